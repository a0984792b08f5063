package jp.solvitix.bousainavi

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    @Test
    fun manualSearchSavingTilesAndTheSoundRowsWork() {
        served().putTile(1, LAT, LNG, tile(Triple("近い学校", LAT + 0.001, LNG)))
        savedLocation(LAT, LNG, "東京都")
        compose.onNodeWithText("洪水").performClick()
        compose.onNodeWithText("避難場所を検索（洪水を選択中）").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("最寄り: 近い学校（約110m）").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(HazardType.FLOOD, AlertStore.history.value.single().hazard)

        compose.onNodeWithText("現在地周辺の避難場所を保存（オフライン用）").performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("タイルを保存しました", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        val tiles = 8 * ShelterRepository.tilesAround(LAT, LNG, 0.15).size
        compose.onNodeWithText("周辺（約15km四方）の避難場所データ ${tiles}タイルを保存しました。").assertExists()
        compose.onNodeWithText("保存済みタイル: ${ShelterRepository.cachedTileCount(app)}件").assertExists()

        val prefs = AppPrefs(app)
        compose.onNodeWithText("60秒").performClick()
        assertEquals(60, prefs.soundSeconds)
        compose.onNode(isToggleable()).performClick()
        assertFalse(prefs.soundEnabled)
    }
}
