package jp.solvitix.bousainavi

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 検出テスト: 選んだ災害種別の模擬警報を EvacuationEngine に通す（強制・現在地向け）。 */
object AlertProcessor {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun test(ctx: Context, hazard: HazardType): Job {
        val app = ctx.applicationContext
        return scope.launch {
            runCatching {
                EvacuationEngine.handle(
                    app, Detection(hazard, "テスト"), "検出テスト",
                    "【検出テスト】${hazard.label}の警報を模擬しています。", targeted = true, force = true,
                )
            }
        }
    }
}
