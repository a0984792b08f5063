/*
 * At startup, creates notification channels, loads stored alerts, then schedules the feed worker.
 */
package jp.solvitix.bousainavi

import android.app.Application

class BousaiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.createChannels(this)
        AlertStore.load(this)
        // 気象庁フィードのワーカーを登録
        JmaFeedWorker.schedule(this)
    }
}
