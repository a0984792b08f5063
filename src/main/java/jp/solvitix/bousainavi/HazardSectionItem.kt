/*
 * Renders a card where the user picks a hazard type from a horizontal row of chips and runs a
 * manual shelter search for it from the current location. The caller owns the state that both
 * parts share: the selected hazard, a busy flag, a message line and the cached tile count.
 * Pressing the button sets busy and clears the message before it launches loadShelters in the
 * given scope. loadShelters writes the outcome message, refreshes the tile count and clears busy
 * last, which enables the button again.
 */
package jp.solvitix.bousainavi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun HazardSectionItem(
    scope: CoroutineScope,
    ctx: Context,
    selected: MutableState<HazardType>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    tileCount: MutableIntState,
) {
    SectionCard("災害を選んで避難先を探す（手動・テスト）") {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per HazardType entry, in declaration order; tapping a chip only changes
            // selected and does not start a search.
            items(HazardType.entries) { hazard ->
                FilterChip(
                    selected = selected.value == hazard,
                    onClick = { selected.value = hazard },
                    label = { Text(hazard.label, fontWeight = FontWeight.Bold) },
                    colors = FilterChipDefaults.filterChipColors(
                         selectedContainerColor = Red,
                         selectedLabelColor = Color.White,
                         containerColor = White,
                         labelColor = DarkGray
                     ),
                    border = FilterChipDefaults.filterChipBorder(
                        borderColor = if (selected.value == hazard) Red else Gray,
                        enabled = true,
                        selected = selected.value == hazard,
                        borderWidth = 2.dp,
                    ),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The button is disabled while busy is true, and busy is set before the launch, so a
        // second search cannot start while one is running.
        Button(
            onClick = {
                busy.value = true
                message.value = null
                scope.launch { loadShelters(ctx, selected, tileCount, message, busy) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            // While busy, a small spinner replaces the label.
            if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("避難場所を検索（${selected.value.label}を選択中）", fontWeight = FontWeight.Bold)
        }
        // The red note appears only when message is non-null; each new search clears it first.
        message.value?.let { Text(text = it, color = Red, fontSize = 13.sp) }
    }
}

/**
 * 手動検索: 選んだ災害種別を現在地から強制実行し、結果をメイン画面の最新結果にする。
 * message には結果の注記（位置なし・データなし・周辺になし・代替表示）か最寄りの避難場所を入れる。
 */
internal suspend fun loadShelters(
    ctx: Context,
    selected: MutableState<HazardType>,
    tileCount: MutableIntState,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The hazard is read once, so switching chips during a search does not change the running one.
    val hazard = selected.value
    // Any exception from EvacuationEngine.handle becomes a null result, which leads to the
    // fallback text below.
    val result = runCatching {
        EvacuationEngine.handle(
            ctx, Detection(hazard, "手動検索"), "手動検索",
            "${hazard.label}の避難場所を手動で検索しました。", targeted = true, force = true,
        )
    }.getOrNull()
    // The note wins if present, then the first shelter's name and formatted distance, then the
    // failure text; for example, a result with no note and shelters [A, B] shows A.
    message.value = result?.note
        ?: result?.shelters?.firstOrNull()?.let { "最寄り: ${it.name}（${Navigation.formatDistance(it.distanceM)}）" }
        ?: "避難場所を検索できませんでした。"
    // The count is re-read from ShelterRepository so the tile total in ShelterDataItem matches the
    // cache after this search.
    tileCount.intValue = ShelterRepository.cachedTileCount(ctx)
    // busy is cleared only after the message and count are written.
    busy.value = false
}
