/*
 * Keeps the app's settings and saved state in one private SharedPreferences file. Every property
 * reads the stored value each time it is read and writes with apply(), so nothing is cached in
 * memory. Doubles are kept as raw long bits. Lists are kept as delimited strings and cut down to
 * their newest entries.
 */
package jp.solvitix.bousainavi

import android.content.Context
import android.content.SharedPreferences

/** アプリ設定・状態を SharedPreferences に保存する。 */
class AppPrefs(context: Context) {
    /**
     * The application context is used so that an Activity passed in is not kept alive by this
     * object.
     */
    private val sp = context.applicationContext.getSharedPreferences("bousai_navi", Context.MODE_PRIVATE)

    /** 注意報（advisory）もアラートに含めるか */
    var includeAdvisory: Boolean
        get() = sp.getBoolean("include_advisory", false)
        set(v) = sp.edit().putBoolean("include_advisory", v).apply()

    /** 全アプリを対象にするか（既定OFF） */
    var scanAllApps: Boolean
        get() = sp.getBoolean("scan_all_apps", false)
        set(v) = sp.edit().putBoolean("scan_all_apps", v).apply()

    /** 気象庁フィードを有効にするか */
    var jmaEnabled: Boolean
        get() = sp.getBoolean("jma_enabled", true)
        set(v) = sp.edit().putBoolean("jma_enabled", v).apply()

    // --- 音 ---
    var soundEnabled: Boolean
        get() = sp.getBoolean("sound_enabled", true)
        set(v) = sp.edit().putBoolean("sound_enabled", v).apply()
    /**
     * The setter clamps the value, so 150 is saved as 100 and -5 is saved as 0. Reads are not
     * clamped.
     */
    var soundVolume: Int // 0..100
        get() = sp.getInt("sound_volume", 80)
        set(v) = sp.edit().putInt("sound_volume", v.coerceIn(0, 100)).apply()
    /**
     * Unlike the volume, this value is saved as given, including zero or negative values.
     */
    var soundSeconds: Int // 再生する秒数
        get() = sp.getInt("sound_seconds", 30)
        set(v) = sp.edit().putInt("sound_seconds", v).apply()

    /** 音量スライダーの最大値 */
    val maxVolumeStep: Int get() = 100

    // --- 最後に取得した位置・地域 ---
    var lastLat: Double?
        get() = if (sp.contains("last_lat")) java.lang.Double.longBitsToDouble(sp.getLong("last_lat", 0)) else null
        set(v) { if (v != null) sp.edit().putLong("last_lat", java.lang.Double.doubleToLongBits(v)).apply() }
    /**
     * A missing key reads as null, so an unset value is not confused with 0.0. Setting null does
     * nothing and keeps the old value.
     */
    var lastLng: Double?
        get() = if (sp.contains("last_lng")) java.lang.Double.longBitsToDouble(sp.getLong("last_lng", 0)) else null
        set(v) { if (v != null) sp.edit().putLong("last_lng", java.lang.Double.doubleToLongBits(v)).apply() }
    /**
     * Reads 0 until a time is first saved.
     */
    var lastLocTime: Long
        get() = sp.getLong("last_loc_time", 0L)
        set(v) = sp.edit().putLong("last_loc_time", v).apply()
    /**
     * Writing null removes the key, so the getter returns null again.
     */
    var lastPrefecture: String?
        get() = sp.getString("last_pref", null)
        set(v) = sp.edit().putString("last_pref", v).apply()

    // --- トリガーごとの最終発火時刻（ms） ---
    fun lastTrigger(key: String): Long = sp.getLong("trig_$key", 0L)
    /**
     * Each key gets its own "trig_" entry. An unknown key reads as 0.
     */
    fun setLastTrigger(key: String, time: Long) = sp.edit().putLong("trig_$key", time).apply()

    // --- 最近のハッシュ履歴（最大60件）---
    fun recentHashes(): List<Int> =
        sp.getString("recent_hashes", "")!!.split(',').mapNotNull { it.toIntOrNull() }
    /**
     * Duplicates are kept. With 60 hashes already stored, adding one drops the oldest.
     */
    fun addRecentHash(h: Int) {
        val list = (recentHashes() + h).takeLast(60)
        sp.edit().putString("recent_hashes", list.joinToString(",")).apply()
    }

    // --- 気象庁フィードの既読ID（最大400件）---
    fun seenJmaIds(): List<String> =
        sp.getString("jma_seen", "")!!.split('\n').filter { it.isNotBlank() }
    /**
     * Only the last 400 IDs are kept. An empty list reads back as empty because blank lines are
     * filtered out.
     */
    fun saveSeenJmaIds(ids: List<String>) =
        sp.edit().putString("jma_seen", ids.takeLast(400).joinToString("\n")).apply()

    var lastJmaCheck: Long
        get() = sp.getLong("last_jma_check", 0L)
        set(v) = sp.edit().putLong("last_jma_check", v).apply()
}
