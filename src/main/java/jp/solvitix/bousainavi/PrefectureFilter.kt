package jp.solvitix.bousainavi

/** 本文が現在地の都道府県に関係するかを判定する。 */
object PrefectureFilter {
    private val PREFECTURES = listOf(
        "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県",
        "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
        "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
        "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
        "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県",
    )

    private fun base(name: String) = if (name == "北海道") name else name.removeSuffix("都").removeSuffix("道")
        .removeSuffix("府").removeSuffix("県")

    /** 本文に出てくる都道府県（正式名）。正式名を先に消してから略称を探すので、「東京都」の中の「京都」は数えない。 */
    private fun named(text: String): Set<String> {
        val found = mutableSetOf<String>()
        var rest = text
        for (p in PREFECTURES) if (rest.contains(p)) { found += p; rest = rest.replace(p, "・") }
        for (p in PREFECTURES) if (rest.contains(base(p))) found += p
        return found
    }

    /** 別の都道府県だけを名指ししているときだけ false。pref 不明・現在の都道府県を含む・名指しなしは true。 */
    fun isRelevant(text: String, pref: String?): Boolean {
        if (pref.isNullOrBlank()) return true
        val current = PREFECTURES.firstOrNull { it == pref || base(it) == pref } ?: pref
        val found = named(text)
        return found.isEmpty() || current in found
    }
}
