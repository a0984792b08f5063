package jp.solvitix.bousainavi

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Loaded before setContent so the first composition sees stored alerts.
        AlertStore.load(this)
        handleStopSound(intent)
        setContent { BousaiNaviTheme { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleStopSound(intent)
    }

    // 停止指示付きの intent ならアラート音を止める
    private fun handleStopSound(intent: Intent?) {
        if (intent?.getBooleanExtra("stop_sound", false) == true) {
            AlertSound.stop()
            // Removed so the same intent does not stop the sound again when it is handled later.
            intent.removeExtra("stop_sound")
        }
    }
}
