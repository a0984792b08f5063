/*
 * Starts walking navigation to a shelter, trying three intents in turn, and formats distance and
 * walking time for display.
 */
package jp.solvitix.bousainavi

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 避難所ナビ: Google マップの徒歩ナビを起動する。
 */
object Navigation {

    /** Google マップの徒歩経路 URL を開く intent。 */
    fun directionsIntent(s: Shelter): Intent {
        val uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${s.lat},${s.lng}&travelmode=walking")
        return Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** 徒歩ナビ開始（Google マップ。未導入時は経路 URL→地点表示へ段階的にフォールバック） */
    fun startNavigation(ctx: Context, s: Shelter) {
        val nav = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("google.navigation:q=${s.lat},${s.lng}&mode=w")
        ).setPackage("com.google.android.apps.maps").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The first intent is pinned to the Maps package. If no activity handles it, the web
        // directions URL is opened in any handler. If that also fails, a geo URI is opened, with
        // the URL-encoded shelter name as its label.
        try {
            ctx.startActivity(nav)
        } catch (e: ActivityNotFoundException) {
            try {
                ctx.startActivity(directionsIntent(s))
            } catch (e2: ActivityNotFoundException) {
                ctx.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("geo:${s.lat},${s.lng}?q=${s.lat},${s.lng}(${Uri.encode(s.name)})")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * Metres are truncated to tens, so 987 gives 約980m; from 1000 up, 1234 gives 約1.2km.
     */
    fun formatDistance(m: Double): String =
        if (m < 1000) "約${((m / 10).toInt() * 10)}m" else "約%.1fkm".format(m / 1000)

    /**
     * Distance is multiplied by 1.3 at 4000 m per hour, so 1000 m gives 19.5, truncated to 19; the
     * result is never below 1, so 0 m gives 1.
     */
    fun walkMinutes(m: Double): Int = ((m * 1.3 / 4000.0) * 60).toInt().coerceAtLeast(1)
}
