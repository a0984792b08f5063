/*
 * Gets the device position on demand and turns it into a prefecture name, falling back to values
 * stored in AppPrefs when live data is not available. getLocation tries a live fix from each
 * enabled provider, then the newest last-known fix, then the saved point. Any live or last-known
 * result is written back through remember, so it becomes the saved fallback for later calls.
 * prefecture reverse-geocodes off the main thread and keeps the last non-blank name. Every
 * live-fix callback runs on one shared background thread.
 */
package jp.solvitix.bousainavi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import java.util.Locale
import java.util.concurrent.Executors

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/** 位置取得（オンデマンド）+ 都道府県（逆ジオコーディング）の取得とキャッシュ。 */
object LocationHelper {

    /**
     * Shared by every getCurrentLocation request, so all location callbacks run on this single
     * thread and do nothing but resume the waiting coroutine.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun hasLocationPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** 背景位置権限の有無（Android 10 未満は通常の位置権限で判定）。 */
    fun hasBackgroundPermission(ctx: Context): Boolean =
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) hasLocationPermission(ctx)
        else ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * 現在地（ベストエフォート）。GPS → ネットワークの順に即時測位を試み、失敗時は最終既知位置にフォールバック。
     * 取れない場合は最終既知位置（quick=false は30分以内）or 前回保存値。null = 不明
     * （権限拒否・位置取得不可など）。
     * quick=true は最終既知位置＋前回保存値への即時フォールバックに限定（GPS待ちなし）。
     */
    suspend fun getLocation(ctx: Context, quick: Boolean = false): GeoPoint? {
        val prefs = AppPrefs(ctx)
        // Non-null only when both lat and lng are stored; the time is whatever lastLocTime holds.
        val saved = prefs.lastLat?.let { lat ->
            prefs.lastLng?.let { lng -> GeoPoint(lat, lng, prefs.lastLocTime, "保存済み位置") }
        }
        // Without permission, the saved point is returned as is.
        if (!hasLocationPermission(ctx)) return saved
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return saved

        if (!quick) {
            for ((provider, timeoutMs) in listOf(
                LocationManager.GPS_PROVIDER to 20_000L,
                LocationManager.NETWORK_PROVIDER to 10_000L
            )) {
                // Disabled providers, and providers whose check throws, are skipped.
                if (runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false).not()) continue
                // GPS waits up to 20 s and network up to 10 s. On timeout the inner coroutine is
                // cancelled, invokeOnCancellation cancels the signal, loc is null, and the loop
                // tries the next provider.
                val loc = withTimeoutOrNull(timeoutMs) {
                    suspendCancellableCoroutine<Location?> { cont ->
                        val cancel = CancellationSignal()
                        cont.invokeOnCancellation { cancel.cancel() }
                        try {
                            // The isActive check keeps a callback that arrives after a timeout, or
                            // after the catch has already resumed, from resuming a second time;
                            // the callback itself may deliver null.
                            LocationManagerCompat.getCurrentLocation(
                                lm, provider, cancel, executor
                            ) { l -> if (cont.isActive) cont.resume(l) }
                        } catch (_: Exception) {
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                }
                if (loc != null) {
                    val source = if (provider == LocationManager.GPS_PROVIDER) "GPS" else "ネットワーク位置"
                    // Stamped with the current clock rather than the fix's own time.
                    return remember(prefs, GeoPoint(loc.latitude, loc.longitude, System.currentTimeMillis(), source))
                }
            }
        }

        // Picks the newest fix across all providers; a provider that throws is dropped.
        val lastKnownBest = lm.allProviders
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }
        // 30*60*1000 is 1,800,000 ms, so a 20-minute-old fix is used, while a 40-minute-old one is
        // used only when quick is true.
        if (lastKnownBest != null && (quick || System.currentTimeMillis() - lastKnownBest.time < 30 * 60 * 1000)) {
            return remember(prefs, GeoPoint(lastKnownBest.latitude, lastKnownBest.longitude, lastKnownBest.time, "最終測位位置"))
        }
        return saved
    }

    private fun remember(prefs: AppPrefs, p: GeoPoint): GeoPoint {
        prefs.lastLat = p.lat; prefs.lastLng = p.lng; prefs.lastLocTime = p.time
        return p
    }

    /** 都道府県（ジオコーダ失敗時は前回値で継続）。 */
    suspend fun prefecture(ctx: Context, p: GeoPoint): String? =
        withContext(Dispatchers.IO) {
            val prefs = AppPrefs(ctx)
            val fetched = runCatching {
                if (!Geocoder.isPresent()) return@runCatching null
                Geocoder(ctx, Locale.JAPAN).getFromLocation(p.lat, p.lng, 1)?.firstOrNull()?.adminArea
            }.getOrNull()
            // A failed or blank geocode returns the previous name instead, which is null until a
            // first success.
            if (!fetched.isNullOrBlank()) {
                prefs.lastPrefecture = fetched
                fetched
            } else prefs.lastPrefecture
        }
}
