/*
 * Turns a detected warning into at most one stored and notified AlertResult, returning null when
 * the warning is suppressed. The mutex serialises calls, so each duplicate check and its record
 * happen together. A hash check comes first, then the prefecture filter, then a cooldown per
 * hazard and level, then a shelter search. Passing force skips all three suppressions.
 */
package jp.solvitix.bousainavi

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 警報→避難先算出→通知の統合ロジック。
 * 重複抑制・都道府県フィルタ・クールダウンをここで一元管理する。
 */
object EvacuationEngine {

    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private const val COOLDOWN_MS = 10 * 60 * 1000L  // 同一警報の再通知クールダウン

    private val mutex = Mutex()

    /**
     * @param targeted true なら都道府県フィルタを適用しない。
     */
    suspend fun handle(
        ctx: Context, detection: Detection, source: String, rawText: String,
        targeted: Boolean, force: Boolean = false
    ): AlertResult? = mutex.withLock {
        val app = ctx.applicationContext
        val prefs = AppPrefs(app)
        val now = System.currentTimeMillis()

        // 厳密な重複（災害種別＋本文先頭300文字のハッシュ）
        if (!force) {
            // Only the first 300 characters are hashed, so texts that differ only after that point
            // count as duplicates.
            val hash = (detection.hazard.name + rawText.take(300)).hashCode()
            if (hash in prefs.recentHashes()) return null
            // The hash is recorded before the prefecture filter, so a filtered-out warning still
            // blocks a later identical text.
            prefs.addRecentHash(hash)
        }

        // 現在地取得（都道府県判定・避難先算出の起点）
        val loc = LocationHelper.getLocation(app)
        // Without a location, the last saved prefecture is used.
        val pref = loc?.let { LocationHelper.prefecture(app, it) } ?: prefs.lastPrefecture

        // 広域扱い/テスト以外は、現在地都道府県が明確に別なら通知しない
        if (!force && !targeted && !PrefectureFilter.isRelevant(rawText, pref)) return null

        // クールダウン（緩い重複抑制）
        if (!force) {
            val key = detection.hazard.name + "_" + detection.level
            // If a trigger was recorded at 0, the same key is suppressed at 5 minutes and allowed
            // again at 10 minutes.
            if (now - prefs.lastTrigger(key) < COOLDOWN_MS) return null
            prefs.setLastTrigger(key, now)
        }

        val result = if (loc == null) {
            // 位置情報なし → 警報だけ通知（避難先なし）
            AlertResult(
                hazard = detection.hazard, level = detection.level, source = source,
                text = rawText, time = now, lat = null, lng = null, locationSource = null,
                prefecture = pref, shelters = emptyList(), fallbackUsed = false,
                note = "現在地を取得できませんでした。位置情報をONにしてアプリを開いてください。"
            )
        } else {
            val search = ShelterRepository.findNearest(app, loc.lat, loc.lng, detection.hazard)
            // Branch order matters: missing data takes priority over an empty result.
            val note = when {
                search.noData ->
                    "避難場所データを取得できませんでした（圏外）。平常時に「周辺データを事前ダウンロード」を実行してください。"
                search.shelters.isEmpty() ->
                    "周辺約15km以内に該当する指定緊急避難場所が見つかりませんでした。"
                search.fallbackUsed ->
                    "「${detection.hazard.label}」対応の避難場所が近くに無いため、他の災害種別の避難場所を表示しています。"
                else -> null
            }
            AlertResult(
                hazard = detection.hazard, level = detection.level, source = source,
                text = rawText, time = now, lat = loc.lat, lng = loc.lng,
                locationSource = loc.source, prefecture = pref,
                shelters = search.shelters,
                fallbackUsed = search.fallbackUsed, note = note
            )
        }

        AlertStore.add(app, result)
        // Forced (test) runs are flagged as not real alerts.
        Notifier.notifyAlert(app, result, isRealAlert = !force)
        result
    }
}
