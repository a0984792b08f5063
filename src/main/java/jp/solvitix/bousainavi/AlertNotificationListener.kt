/*
 * Watches posted notifications and keeps those from recognised alert apps, or from any app when
 * scanAllApps is set. It joins their text fields and passes classified alerts to EvacuationEngine
 * on a background coroutine. The scope lives as long as the service and is cancelled in onDestroy.
 */
package jp.solvitix.bousainavi

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 緊急速報通知の読み取りサービス。
 *
 * 既知の速報アプリ(設定で全アプリ走査が有効ならその他のアプリも)の通知について、
 * extras(タイトル/本文/bigText/サブテキスト)と tickerText を結合した文章を
 * classify にかけ、緊急警報と判定されたものだけ EvacuationEngine に渡す。
 */
class AlertNotificationListener : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope for later notifications.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName ?: return
        // Skips this app's own notifications so they never feed back into classification.
        if (pkg == packageName) return
        // Preferences are read for each notification, so a setting change applies to the next one
        // posted.
        val prefs = AppPrefs(this)
        val rawApp = SourceApps.classify(pkg)
        val src = rawApp ?: if (prefs.scanAllApps) SourceApp(label = "その他アプリ($pkg)", locationTargeted = false) else return

        val ex = sbn.notification.extras
        fun s(k: String): String? = ex.getCharSequence(k)?.toString()
        val title = s("android.title")
        val bodyText = s("android.text")
        val bigText = s("android.bigText")
        val subText = s("android.subText")
        val ticker = sbn.notification.tickerText?.toString()
        // distinct keeps repeated fields only once, e.g. a bigText equal to the text field.
        val text = listOfNotNull(title, bodyText, bigText, subText, ticker)
            .distinct()
            .joinToString("\n")
            .trim()
        if (text.isBlank()) return

        val det = AlertClassifier.classify(text, prefs.includeAdvisory) ?: return

        scope.launch {
            // runCatching swallows any exception from handle, so a failed alert does not escape
            // the coroutine.
            runCatching {
                EvacuationEngine.handle(applicationContext, det, src.label, text, src.locationTargeted)
            }
        }
    }

    override fun onDestroy() {
        // Cancels in-flight handle calls before the service is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
