/*
 * Keeps the alert history in memory as a StateFlow, newest first, and mirrors it to a JSON array
 * in the app's files directory. load reads the file only once per process. add calls load first,
 * so the saved list is restored before a new alert is prepended and the whole list is rewritten.
 * The synchronized methods share the history, the loaded flag and the file, and entries round-trip
 * through toJson and toAlert, with shelters encoded by ShelterRepository.
 */
package jp.solvitix.bousainavi

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 発報したアラートの履歴を保持し、アプリ内ファイルに保存する（最大 MAX 件）。
 */
object AlertStore {
    private const val MAX = 30
    private const val FILE = "alert_history.json"

    private val _history = MutableStateFlow<List<AlertResult>>(emptyList())
    val history: StateFlow<List<AlertResult>> = _history
    private var loaded = false

    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        // The flag is set before reading, so a missing or unreadable file is not tried again. A
        // parse failure leaves the history empty.
        loaded = true
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return
        _history.value = runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toAlert() }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun add(ctx: Context, r: AlertResult) {
        load(ctx)
        // Prepending and then taking MAX keeps the newest entries: with 30 stored, the new alert
        // makes 31 and the oldest is dropped.
        _history.value = (listOf(r) + _history.value).take(MAX)
        val arr = JSONArray()
        _history.value.forEach { arr.put(it.toJson()) }
        File(ctx.filesDir, FILE).writeText(arr.toString())
    }

    @Synchronized
    fun clear(ctx: Context) {
        // loaded stays true, so a later load does not read the deleted file again.
        _history.value = emptyList()
        File(ctx.filesDir, FILE).delete()
    }

    private fun AlertResult.toJson(): JSONObject = JSONObject().apply {
        put("hazard", hazard.name)
        put("level", level)
        put("source", source)
        put("text", text)
        put("time", time)
        // lat and lng are left out when null, and toAlert checks has, so they come back as null
        // rather than NaN.
        lat?.let { put("lat", it) }
        lng?.let { put("lng", it) }
        // Null strings are written as empty strings, and toAlert turns blank values back into
        // null.
        put("locSrc", locationSource ?: "")
        put("pref", prefecture ?: "")
        val sa = JSONArray(); shelters.forEach { sa.put(ShelterRepository.toJson(it)) }
        put("shelters", sa)
        put("fallback", fallbackUsed)
        put("note", note ?: "")
    }

    /**
     * A missing or unknown hazard name, or a bad shelter object, makes the whole entry null.
     */
    private fun JSONObject.toAlert(): AlertResult? = runCatching {
        val sa = optJSONArray("shelters") ?: JSONArray()
        AlertResult(
            hazard = HazardType.valueOf(getString("hazard")),
            level = optString("level"),
            source = optString("source"),
            text = optString("text"),
            time = optLong("time"),
            lat = if (has("lat")) optDouble("lat") else null,
            lng = if (has("lng")) optDouble("lng") else null,
            locationSource = optString("locSrc").ifBlank { null },
            prefecture = optString("pref").ifBlank { null },
            shelters = (0 until sa.length()).map { ShelterRepository.fromJson(sa.getJSONObject(it)) },
            fallbackUsed = optBoolean("fallback"),
            note = optString("note").ifBlank { null },
        )
    }.getOrNull()
}
