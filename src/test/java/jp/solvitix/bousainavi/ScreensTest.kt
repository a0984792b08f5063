package jp.solvitix.bousainavi

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w900dp-h3000dp")
class ScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(t: String, substring: Boolean = false) = compose.onNodeWithText(t, substring)

    @Test
    fun mainScreenShowsItsCardsAndItsControlsSave() {
        served()
        listOf(
            "防災ナビ", "セットアップ（必須項目が未完了です）", "最新の結果", "テスト", "避難所データ", "未キャッシュ",
            "アラーム音", "通知・検出", "バージョン 1.0",
        ).forEach { text(it).assertExists() }
        val prefs = AppPrefs(app)
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(AlertSound.UNLIMITED_SECONDS.toFloat()) }
        assertEquals(50 to AlertSound.UNLIMITED_SECONDS, prefs.soundVolume to prefs.soundSeconds)
        text("音量50%（自動停止なし＝停止ボタンまで継続）").assertExists()
        val switches = compose.onAllNodes(isToggleable())
        for (i in 0..3) switches[i].performClick()
        assertEquals(
            listOf(false, true, false, true),
            listOf(prefs.soundEnabled, prefs.includeAdvisory, prefs.jmaEnabled, prefs.scanAllApps),
        )
        File(app.filesDir, "shelters/skhb01/10/1/1.geojson").apply { parentFile!!.mkdirs(); writeText("{}") }
        text("↻ 再チェック").performClick()
        text("タイル1件キャッシュ").assertExists()
        // The settings screen saves the sound too: back here, the card shows what it saved.
        prefs.soundEnabled = true
        compose.resumeAgain()
        text("音量50%（自動停止なし＝停止ボタンまで継続）").assertExists()
    }

    @Test
    fun detectionTestShowsTheSimulatedAlertAsTheLatestResult() {
        served()
        text("洪水").performClick()
        text("検出テスト（洪水）").performClick()
        compose.waitUntil(20_000) { notifications().isNotEmpty() }
        text("洪水・テスト").assertExists()
        assertTrue(notifications().single().extras.getString("android.title")!!.endsWith("（テスト）"))
    }

    @Test
    fun setupRowsAskForPermissionsAndAreRecheckedOnResume() {
        compose.onAllNodesWithText("設定")[0].performClick()
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        compose.resumeAgain()
        text("セットアップ（完了）").assertExists()
    }

    @Test
    fun historyShowsTheNewestAsTheLatestCardAndTheNext15Below() {
        served()
        repeat(20) { AlertStore.add(app, result("元$it")) }
        text("発信元: 元19", substring = true).assertExists()
        text("（元18）", substring = true).assertExists()
        text("（元4）", substring = true).assertExists()
        text("（元3）", substring = true).assertDoesNotExist()
        text("近い学校／約110m").assertDoesNotExist()
        text("（元18）", substring = true).performClick()
        text("近い学校／約110m").assertExists()
        assertFalse(AlertStore.history.value.isEmpty())
    }
}
