/*
 * Draws the main screen's alert-sound settings from state holders passed in by the caller. Each
 * control writes to that shared state and to AppPrefs, and calls AlertSound directly. Volume is
 * applied live while dragging but saved only when the drag ends. The test and stop buttons are
 * gated on the caller-supplied soundPlaying state. The alarm-stream mute check is repeated only
 * when the caller changes refresh.
 */
package jp.solvitix.bousainavi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** メイン画面の設定行（サウンド設定）。 */
class MainScreenRows(
    private val prefs: AppPrefs,
    private val soundOn: MutableState<Boolean>,
    private val volume: MutableIntState,
    private val seconds: MutableIntState,
    private val ctx: Context,
    private val soundPlaying: State<Boolean>,
    private val refresh: MutableIntState,
) {
    @Composable
    fun Content() {
        // サウンド設定 (SW / ボリューム / 秒数 / テスト再生 / 停止)
        SwitchRow("警告を検知したら警告音を鳴らす", soundOn.value) { v ->
            soundOn.value = v; prefs.soundEnabled = v; if (!v) AlertSound.stop()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("音量", modifier = Modifier.width(40.dp), color = if (soundOn.value) Color.Unspecified else Color.Gray, fontSize = 14.sp)
            // The float is cut to an Int (42.7 becomes 42) on every move and sent to AlertSound at
            // once, so the level can be heard live.
            Slider(
                value = volume.intValue.toFloat(),
                onValueChange = { v -> volume.intValue = v.toInt(); AlertSound.setVolume(volume.intValue) },
                modifier = Modifier.weight(1f),
                enabled = soundOn.value,
                valueRange = 0f..prefs.maxVolumeStep.toFloat(),
                onValueChangeFinished = { prefs.soundVolume = volume.intValue }
            )
            Text("${volume.intValue}%", modifier = Modifier.width(48.dp), color = if (soundOn.value) Color.Unspecified else Color.Gray, fontSize = 14.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("長さ", modifier = Modifier.width(40.dp), color = if (soundOn.value) Color.Unspecified else Color.Gray, fontSize = 14.sp)
            // Only these three lengths can be picked, so a stored value like 20 leaves every chip
            // unselected.
            listOf(10, 30, 60).forEach { sec ->
                val selected = seconds.intValue == sec
                FilterChip(
                    selected = selected,
                    enabled = soundOn.value,
                    onClick = { seconds.intValue = sec; prefs.soundSeconds = sec },
                    label = { Text("${sec}秒") },
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Disabled while a sound is playing, at volume 0, or with sound off, so a test cannot
            // overlap another sound.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = { AlertSound.play(ctx, volume.intValue, 3) },
                enabled = soundOn.value && volume.intValue > 0 && !soundPlaying.value,
                content = { Text("テスト再生") }
            )
            // Depends only on soundPlaying, so it stays usable even when the switch is off.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = { AlertSound.stop() },
                enabled = soundPlaying.value,
                content = { Text("停止") }
            )
        }
        if (soundOn.value) {
            // The result is cached per refresh value, so the mute check runs again only when
            // refresh changes. It is skipped entirely while sound is off.
            val muted = remember(refresh.intValue) { AlertSound.isAlarmStreamMuted(ctx) }
            if (muted) {
                Text(
                    "※端末の「アラーム音量」が0のため鳴りません。端末の音量設定でアラーム音量を上げてください。",
                    color = Red,
                    fontSize = 12.sp
                )
            }
        }
        // Shown whatever the switch state.
        Text("アラーム音として鳴らすため、マナーモード中でも鳴ります。実際の大きさは「端末のアラーム音量 × この音量」です。OFFにしても通知とバイブは届きます。", fontSize = 12.sp)
    }
}
