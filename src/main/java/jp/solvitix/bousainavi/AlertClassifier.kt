/*
 * Decides whether a notification or feed text counts as an alert and returns a Detection of hazard
 * type and level, or null. Both entry points first strip negation phrases through normalize, then
 * drop clearance notices, then pick a level string, and last look up a hazard with detectHazard.
 * classify falls back to GENERAL when a strong word matched but no hazard keyword did, while
 * classifyJma drops such texts.
 */
package jp.solvitix.bousainavi

/**
 * 通知/速報本文を「緊急警報として扱うか」分類するモジュール。
 *
 * 説明:
 *  - STRONG_WORDS は緊急警報カテゴリ。部分一致で判定する強いカテゴリ。
 *  - ADVISORY_WORDS は「注意報」。既定では拾わず、設定で明示的に受け入れたときだけ拾う。
 *  - NEGATIONS は「津波の心配はありません」などの否定表現を本文から取り除く下処理。
 *  - detectHazard は HazardType のキーワードで災害種別を特定する。
 */
object AlertClassifier {

    // 緊急警報カテゴリ: これらのいずれかを含めば避難トリガーとして扱う強い根拠
    private val STRONG_WORDS = listOf(
        "大津波警報", "特別警報", "緊急安全確保", "避難指示", "高齢者等避難",
        "土砂災害警戒情報", "氾濫発生情報", "氾濫危険情報", "氾濫警戒情報",
        "記録的短時間大雨", "線状降水帯", "緊急地震速報", "噴火警報", "噴火速報",
        "Ｊアラート", "Jアラート", "J-ALERT", "国民保護", "ミサイル", "警戒レベル",
        "緊急速報", "警報",
        // NOTE: 「注意報」はここに入れない。
        // ユーザーが設定の「注意報も拾う」を有効化したときだけ ADVISORY_WORDS 経由で検出する。
    )

    // 注意報カテゴリ: 既定除外。設定で明示的に有効化したときだけ拾う。
    private val ADVISORY_WORDS = listOf("注意報")

    // 否定表現(下処理で本文から取り除く)
    private val NEGATIONS = listOf(
        Regex("津波の心配は?(ありません|なし|ない)"),
        Regex("(この地震による)?津波の?被害の心配は?(ありません|なし|ない)"),
        Regex("若干の海面変動[^。]*"),
    )

    /**
     * Removes every NEGATIONS match, applying the patterns in list order, so a phrase like
     * 津波の心配はありません vanishes before any keyword check and cannot select a tsunami hazard.
     */
    private fun normalize(text: String): String =
        NEGATIONS.fold(text) { acc, re -> acc.replace(re, "") }

    /** 本文から災害種別を特定する。該当なしなら null */
    fun detectHazard(rawText: String): HazardType? {
        val s = normalize(rawText)
        // Returns the first HazardType, in declaration order, that has any keyword contained in
        // the text, so entry order decides which hazard wins when several match.
        return HazardType.entries.firstOrNull { hazard ->
            hazard.keywords.any { s.contains(it) }
        }
    }

    /** 「解除」を含む解除通知か(切り替え・発表を含むものは解除ではない) */
    private fun isClearance(text: String): Boolean =
        text.contains("解除") &&
            !text.contains("発表") && !text.contains("切り替え") && !text.contains("切替")

    /**
     * 通知本文(汎用経路)の分類。
     * 否定表現を除いた本文が解除通知なら除外し、緊急警報語(設定次第で注意報)を含めば返す。
     * 災害種別が特定できない場合、緊急警報語なら GENERAL とし、注意報のみなら対象外とする。
     */
    fun classify(rawText: String, includeAdvisory: Boolean): Detection? {
        val text = normalize(rawText)
        // The clearance test runs on normalized text, so a notice containing 解除 together with 発表
        // or 切り替え still goes on to classification.
        if (isClearance(text)) return null
        // List order matters: specific terms before the bare 警報 become the reported level, e.g.
        // text with 大雨特別警報 yields 特別警報 rather than 警報.
        val strong = STRONG_WORDS.firstOrNull { text.contains(it) }
        // Advisory words are consulted only when no strong word matched and includeAdvisory is
        // true.
        val level = strong ?: if (includeAdvisory) ADVISORY_WORDS.firstOrNull { text.contains(it) } else null
        if (level == null) return null
        val hazard = detectHazard(text)
            ?: if (strong != null) HazardType.GENERAL  // 緊急警報は種別不明でもGENERALで発動
            else return null
        return Detection(hazard, level)
    }

    /**
     * 気象庁防災情報フィード(タイトル/本文)の分類。
     * タイトルの種別ごとに本文から警報レベルを判定し、災害種別が特定できないものは対象外とする。
     */
    fun classifyJma(title: String, content: String, includeAdvisory: Boolean): Detection? {
        // The joined title and content are used only for hazard detection; the level checks below
        // read title and content separately.
        val text = normalize(title + "\n" + content)
        // 解除通知は除外(「警戒」を含むものは残す)
        if (isClearance(content) && !content.contains("警戒")) return null

        // "特別警報" in the content outranks every title-based branch below. The title is left out:
        // every weather entry is titled "気象特別警報・警報・注意報", advisories too.
        val level = when {
            content.contains("特別警報") -> "特別警報"
            title.contains("土砂災害警戒情報") -> "土砂災害警戒情報"
            // Takes the most severe flood stage in the content and appends 情報, e.g. content with
            // 氾濫危険 gives 氾濫危険情報; with none of the three the level is null.
            title.contains("洪水予報") ->
                listOf("氾濫発生", "氾濫危険", "氾濫警戒")
                    .firstOrNull { content.contains(it) }?.plus("情報")
            title.contains("津波") -> when {
                // Checked before 津波警報 because 大津波警報 also contains 津波警報 and would otherwise be
                // reported at the lower level.
                content.contains("大津波") -> "大津波警報"
                content.contains("津波警報") -> "津波警報"
                includeAdvisory && content.contains("津波注意報") -> "津波注意報"
                else -> null   // 「津波の心配はなし」は通知しない
            }
            // 本文に「警報」または「噴火速報」を含む場合のみ対象にする
            title.contains("噴火警報") || title.contains("噴火速報") ->
                if (content.contains("警報") || content.contains("噴火速報")) "噴火警報" else null
            // Any title containing 記録的短時間大雨 is accepted whatever the content says.
            title.contains("記録的短時間大雨") -> "記録的短時間大雨情報"
            // 本文に「警報」「警戒」を含まない警報タイトルは注意報・気象情報として扱う
            title.contains("警報") ->
                if (content.contains("警報") || content.contains("警戒")) "警報"
                else if (includeAdvisory && content.contains("注意報")) "注意報" else null
            else -> null
        }
        if (level == null) return null
        // There is no GENERAL fallback here, so entries with no hazard keyword in title or content
        // are dropped.
        val hazard = detectHazard(text) ?: return null
        return Detection(hazard, level)
    }
}
