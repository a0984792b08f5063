package jp.solvitix.bousainavi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 設定画面: 手動の避難場所検索、オフライン用データの保存、アラーム音の設定。 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { BousaiNaviTheme { SettingsScreen() } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPrefs(ctx) }
    // One busy, message and tileCount state is shared by the search and the save sections.
    val selected = remember { mutableStateOf(HazardType.HEAVY_RAIN) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val tileCount = remember { mutableIntStateOf(ShelterRepository.cachedTileCount(ctx)) }
    val soundPlaying = AlertSound.playing.collectAsStateWithLifecycle()
    // Rises on each resume, so the mute warning is checked again, e.g. back from the volume settings.
    val refresh = remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh.intValue++ }
    val rows = remember {
        MainScreenRows(
            prefs, mutableStateOf(prefs.soundEnabled), mutableIntStateOf(prefs.soundVolume),
            mutableIntStateOf(prefs.soundSeconds), ctx, soundPlaying, refresh,
        )
    }

    Scaffold(topBar = { TopAppBar(title = { Text("設定") }) }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HazardSectionItem(scope, ctx, selected, busy, message, tileCount)
            ShelterDataItem(scope, ctx, tileCount, busy, message)
            SectionCard("アラーム音") { rows.Content() }
        }
    }
}
