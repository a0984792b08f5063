/*
 * Renders a card that shows how many shelter tiles are cached and offers a button to store the
 * tiles around the current location for offline search. The button sets busy and clears the
 * message, then a coroutine in the given scope gets the location, prefetches tiles, re-reads the
 * cached count and reports how many tiles were saved. busy disables the button for the whole run
 * and is reset on both the no-location path and the success path.
 */
package jp.solvitix.bousainavi

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ShelterDataItem(
    scope: CoroutineScope,
    ctx: Context,
    tileCount: MutableIntState,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    SectionCard("避難場所データ（オフライン対策）") {
        // The count reflects tileCount, which this card and loadShelters both update.
        Text(
            text = "保存済みタイル: ${tileCount.intValue}件",
            fontSize = 13.sp
        )
        Text(
            text = "災害時は通信が途絶えることがあります。平常時に自宅・職場などで実行しておくと、圏外でも避難先を検索できます。",
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        // Disabled while busy, so the prefetch and a manual search started with the same busy flag
        // cannot overlap.
        OutlinedButton(
            onClick = {
                busy.value = true
                message.value = null
                // Caches the shelter tiles around the current location for offline search
                scope.launch {
                    val p = LocationHelper.getLocation(ctx)
                    // Without a location the job stops here with its own message and resets busy,
                    // so no prefetch runs.
                    if (p == null) {
                        message.value = "現在地を取得できませんでした。"
                        busy.value = false
                        return@launch
                    }
                    // n, the value prefetch returns, is only used in the message; the displayed
                    // total is re-read from the cache rather than incremented by n.
                    val n = ShelterRepository.prefetch(ctx, p.lat, p.lng)
                    tileCount.intValue = ShelterRepository.cachedTileCount(ctx)
                    message.value = "周辺（約15km四方）の避難場所データ ${n}タイルを保存しました。"
                    busy.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("現在地周辺の避難場所を保存（オフライン用）", fontWeight = FontWeight.Bold)
        }
    }
}
