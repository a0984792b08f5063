package jp.solvitix.bousainavi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StaticHosts

/**
 * The app's start here, where Robolectric is its host; this class does the host's part only. The
 * host starts the app (BousaiApp), opens MainActivity, then SettingsActivity through the main
 * screen's ⚙ button, writes a PNG of each screen under target/ and prints each screen's visible
 * texts. The weather agency's and the survey authority's hosts are served from stubs/www.
 * Run by the README's start command; it is not among the tests.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StaticHosts.serve(File("stubs/www").absoluteFile)
        ActivityScenario.launch(MainActivity::class.java).use { main ->
            show("main", main)
            compose.onNodeWithText("⚙", substring = true).performClick()
        }
        ActivityScenario.launch<SettingsActivity>(shadowOf(app).nextStartedActivity).use { show("settings", it) }
    }

    private fun show(name: String, scenario: ActivityScenario<*>) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        val png = File("target/$name-screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $name screen (${png.path}) ==\n" + texts.joinToString("\n"))
    }
}
