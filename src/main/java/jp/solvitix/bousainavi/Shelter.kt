package jp.solvitix.bousainavi

/** 避難場所。layers は対応する skhb レイヤ番号、distanceM は検索地点からの距離（parse では未設定）。 */
data class Shelter(
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val layers: Set<Int>,
    val distanceM: Double = 0.0,
)

/** findNearest の結果。noData はタイルを1枚も読めなかったとき。 */
data class ShelterSearch(
    val shelters: List<Shelter>,
    val fallbackUsed: Boolean,
    val noData: Boolean,
)

/** 通知元アプリの種類。locationTargeted は現在地向けに配信される速報か。 */
data class SourceApp(val label: String, val locationTargeted: Boolean)
