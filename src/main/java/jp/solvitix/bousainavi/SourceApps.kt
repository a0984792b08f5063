package jp.solvitix.bousainavi

object SourceApps {
    /** Maps a notifying app's package name to its alert source, or null when it is not recognised. */
    fun classify(pkg: String): SourceApp? {
        val p = pkg.lowercase()
        return when {
            // The first matching branch wins, so a name containing both "etws" and "news" gets
            // this source.
            p.contains("cellbroadcast") || p.contains("areamail") || p.contains("etws") ||
                p.contains("emergencyalert") || p.contains("emergency_alert") ||
                p.contains("kinkyusokuho") -> SourceApp("緊急速報（エリアメール）", true)
            // Must precede the prefix check below, or this app would match "jp.co.yahoo.android"
            // and get the plain "Yahoo!" source with false.
            p == "jp.co.yahoo.android.emg" -> SourceApp("Yahoo!防災速報", true)
            p.startsWith("jp.co.yahoo.android") -> SourceApp("Yahoo!", false)
            p.startsWith("jp.or.nhk") -> SourceApp("NHK", false)
            p.contains("news") || p.contains("bousai") || p.contains("weather") || p.contains("tenki") ->
                SourceApp("ニュース・天気アプリ", false)
            else -> null
        }
    }
}
