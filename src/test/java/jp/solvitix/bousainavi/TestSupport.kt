package jp.solvitix.bousainavi

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.StaticHosts

internal val app: Application get() = ApplicationProvider.getApplicationContext()

internal const val TILES = "cyberjapandata.gsi.go.jp"
internal const val FEEDS = "www.data.jma.go.jp"

/** A fresh, empty folder served by the stand-in servers; history and sound start empty too. */
internal fun served(): File {
    AlertStore.clear(app)
    AlertSound.stop()
    val root = File(app.cacheDir, "www").apply { deleteRecursively(); mkdirs() }
    StaticHosts.serve(root)
    return root
}

internal fun File.put(host: String, path: String, text: String) =
    File(this, "$host/$path").apply { parentFile!!.mkdirs(); writeText(text) }

/** The location that LocationHelper falls back to without a permission. */
internal fun savedLocation(lat: Double, lng: Double, pref: String?) = AppPrefs(app).run {
    lastLat = lat; lastLng = lng; lastPrefecture = pref
}

/** A GeoJSON tile with one point feature per (name, lat, lng). */
internal fun tile(vararg shelters: Triple<String, Double, Double>) = shelters.joinToString(
    ",", """{"type":"FeatureCollection","features":[""", "]}",
) { (name, lat, lng) ->
    """{"type":"Feature","geometry":{"type":"Point","coordinates":[$lng,$lat]},"properties":{"名称":"$name","住所":"住所$name"}}"""
}

/** Serves [json] as the tile of [layer] that holds the point. */
internal fun File.putTile(layer: Int, lat: Double, lng: Double, json: String) {
    val (x, y) = ShelterRepository.tilesAround(lat, lng, 0.0).single()
    put(TILES, "xyz/skhb%02d/10/$x/$y.geojson".format(layer), json)
}

internal fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** Waits for work that the app started off the main thread. */
internal fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Pauses the screen and resumes it, as coming back from another screen does. */
internal fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.resumeAgain() {
    activityRule.scenario.moveToState(Lifecycle.State.STARTED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
}

internal const val LAT = 35.68
internal const val LNG = 139.76

/** A stored result with one shelter about 110 m away. */
internal fun result(source: String, hazard: HazardType = HazardType.HEAVY_RAIN) = AlertResult(
    hazard, "警報", source, "本文", System.currentTimeMillis(), LAT, LNG, "GPS", "東京都",
    listOf(Shelter("近い学校", "住所", LAT + 0.001, LNG, setOf(1, 2), 111.2)), false, null,
)

/** Posts a notification of [pkg] to the listener, as the system does. */
internal fun AlertNotificationListener.post(pkg: String, title: String, text: String) = onNotificationPosted(
    StatusBarNotification(
        pkg, pkg, 1, null, 0, 0,
        Notification.Builder(app, "other").setContentTitle(title).setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis(),
    ),
)
