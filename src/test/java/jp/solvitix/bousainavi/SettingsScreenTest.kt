/*
 * Drives the settings screen end to end against tiles served from a local folder, so no real
 * network is used. One test runs a manual flood search, saves tiles around the saved location,
 * changes the sound length and volume, and switches sound off, in that order. The search and the
 * tile save finish off the main thread, so their text is polled with waitForText. The sound
 * settings are read back through AppPrefs.
 */
package jp.solvitix.bousainavi

import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w900dp-h3000dp")
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<SettingsActivity>()

    /** The screen's coroutines resume on the test's frame clock, which waitForIdle advances. */
    private fun waitForText(text: String, substring: Boolean = false) = waitFor(text) {
        // Advancing the frame clock on each poll lets the screen's coroutines resume and recompose
        // before the next check.
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun manualSearchSavingTilesAndTheSoundRowsWork() {
        // The shelter is 0.001° north of the saved point, about 111 m away, which the screen is
        // expected to show as about 110 m.
        served().putTile(1, LAT, LNG, tile(Triple("近い学校", LAT + 0.001, LNG)))
        // With no location permission, the search starts from this saved location.
        savedLocation(LAT, LNG, "東京都")
        compose.onNodeWithText("洪水").performClick()
        compose.onNodeWithText("避難場所を検索（洪水を選択中）").performClick()
        waitForText("最寄り: 近い学校（約110m）")
        assertEquals(HazardType.FLOOD, AlertStore.history.value.single().hazard)

        compose.onNodeWithText("現在地周辺の避難場所を保存（オフライン用）").performClick()
        waitForText("タイルを保存しました", substring = true)
        // The expected count is eight layers for each tile within 0.15 of the point, the same rule
        // that ShelterRepositoryTest checks for prefetch.
        val tiles = 8 * ShelterRepository.tilesAround(LAT, LNG, 0.15).size
        compose.onNodeWithText("周辺（約15km四方）の避難場所データ ${tiles}タイルを保存しました。").assertExists()
        compose.onNodeWithText("保存済みタイル: ${ShelterRepository.cachedTileCount(app)}件").assertExists()

        val prefs = AppPrefs(app)
        compose.onNodeWithText("60秒").performClick()
        // The volume slider is the only node that takes SetProgress; it is set to 35.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(35f) }
        assertEquals(60 to 35, prefs.soundSeconds to prefs.soundVolume)
        // The mute warning is checked again on resume, e.g. back from the volume settings.
        val muted = "が0のため鳴りません"
        compose.onNodeWithText(muted, substring = true).assertExists()
        // Raising the alarm stream above 0 clears the mute condition, but the screen only checks
        // it again on resume, so the warning stays until resumeAgain.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        compose.resumeAgain()
        compose.onNodeWithText(muted, substring = true).assertDoesNotExist()
        // The sound switch has to be the only toggleable node, or onNode fails.
        compose.onNode(isToggleable()).performClick()
        assertFalse(prefs.soundEnabled)
    }
}
