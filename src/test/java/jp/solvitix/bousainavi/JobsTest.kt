package jp.solvitix.bousainavi

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class JobsTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val playing get() = AlertSound.playing.value
    private fun listener() = Robolectric.buildService(AlertNotificationListener::class.java).create().get()

    @Test
    fun appStartCreatesTheChannelAndSchedulesTheFeedCheckOnce() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("alerts"))
        JmaFeedWorker.schedule(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("jma_feed_check").get().single()
        assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        val boot = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
        assertEquals(listOf("androidx.work.impl.background.systemalarm.RescheduleReceiver"), boot.map { it.activityInfo.name })
    }

    @Test
    fun knownAppsAlertIsStoredNotifiedAndSoundedAndOtherAppsOnlyWithScanAll() {
        served()
        val listener = listener()
        listener.post("com.example.game", "避難指示", "○○市に避難指示（大雨）")
        listener.post("com.android.cellbroadcastreceiver", "緊急速報", "○○市に避難指示を発令しました（大雨）")
        waitFor("the notification") { notifications().isNotEmpty() }
        val alert = AlertStore.history.value.single()
        assertEquals("緊急速報（エリアメール）", alert.source)
        assertEquals(HazardType.HEAVY_RAIN to "避難指示", alert.hazard to alert.level)
        assertEquals("緊急速報\n○○市に避難指示を発令しました（大雨）", alert.text)
        val notification = notifications().single()
        assertEquals("アラーム停止", notification.actions.single().title)
        waitFor("the alarm") { looper.idle(); playing }

        AppPrefs(app).scanAllApps = true
        listener.post("com.example.game", "避難指示", "△△市に避難指示（洪水）")
        waitFor("the other app's alert") { AlertStore.history.value.size == 2 }
        assertEquals("その他アプリ(com.example.game)", AlertStore.history.value.first().source)
    }

    @Test
    fun stopActionOfTheNotificationStopsTheAlarm() {
        served()
        AlertSound.play(app, 50, 30)
        looper.idle()
        val stop = Intent(app, MainActivity::class.java).putExtra("stop_sound", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, stop).setup()
        assertFalse(playing)
        assertFalse(main.get().intent.hasExtra("stop_sound"))
        Notifier.notifyAlert(app, result("元"), isRealAlert = true)
        looper.idle()
        assertTrue(playing)
        main.newIntent(shadowOf(notifications().single().actions[0].actionIntent).savedIntent)
        assertFalse(playing)
        main.pause().stop().destroy()
        looper.idle()
    }

    @Test
    fun navigationFallsBackFromTheMapsAppToTheDirectionsPage() {
        val shelter = Shelter("近い学校", "", LAT, LNG, setOf(1))
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        shadowOf(app).checkActivities(true)
        Navigation.startNavigation(app, shelter)
        assertEquals(Navigation.directionsIntent(shelter).data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun alarmStopsAfterItsSecondsExceptInTheNoAutoStopMode() {
        AlertSound.play(app, 80, 3)
        looper.idle()
        assertTrue(playing)
        looper.idleFor(Duration.ofSeconds(4))
        assertFalse(playing)
        AlertSound.play(app, 80, AlertSound.UNLIMITED_SECONDS)
        looper.idleFor(Duration.ofMinutes(10))
        assertTrue(playing)
        AlertSound.stop()
        assertFalse(playing)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        assertTrue(AlertSound.isAlarmStreamMuted(app))
    }

    @Test
    fun settingsAreObeyedByTheListenerTheWorkerAndTheSound() {
        served()
        val prefs = AppPrefs(app)
        prefs.soundEnabled = false
        AlertSound.playForAlert(app)
        looper.idle()
        assertFalse(playing)

        prefs.jmaEnabled = false
        savedLocation(LAT, LNG, "東京都")
        runBlocking { TestListenableWorkerBuilder<JmaFeedWorker>(app).build().doWork() }
        assertEquals(0L, prefs.lastJmaCheck)

        val listener = listener()
        listener.post("jp.or.nhk.news", "NHK", "東京都に大雨注意報")
        prefs.includeAdvisory = true
        listener.post("jp.or.nhk.news", "NHK", "東京都に大雨注意報")
        waitFor("the advisory") { AlertStore.history.value.isNotEmpty() }
        assertEquals("注意報", AlertStore.history.value.single().level)
    }

    @Test
    fun setupStatusNeedsLocationAndNotificationPermission() {
        assertFalse(SetupStatus.requiredOk(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertFalse(SetupStatus.requiredOk(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(SetupStatus.requiredOk(app))
        assertFalse(SetupStatus.of(app).backgroundLocation)
    }

    @Test
    fun historyKeepsTheNewest30AcrossRestarts() {
        served()
        repeat(31) { AlertStore.add(app, result("元$it")) }
        // A restart: the process forgets what it held.
        AlertStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        (AlertStore::class.java.getDeclaredField("_history").apply { isAccessible = true }.get(null)
            as MutableStateFlow<List<AlertResult>>).value = emptyList()
        AlertStore.load(app)
        assertEquals((30 downTo 1).map { "元$it" }, AlertStore.history.value.map { it.source })
        assertEquals(result("元30").shelters, AlertStore.history.value.first().shelters)
    }
}
