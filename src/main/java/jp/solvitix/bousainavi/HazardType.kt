package jp.solvitix.bousainavi

/**
 * 災害種別。宣言順が AlertClassifier.detectHazard の優先順位になる
 * （「地震」と「津波」を含めば津波、「大雨」と「土砂災害」「氾濫」を含めば土砂災害・洪水）。
 * レイヤは国土地理院の指定緊急避難場所タイル skhb01〜08 の番号。
 */
enum class HazardType(
    val label: String,
    val keywords: List<String>,
    val guidance: String,
    val primaryLayer: Int,
) {
    TSUNAMI("津波", listOf("津波"), "直ちに海岸・川沿いから離れ、できるだけ高い場所へ避難してください。", 5),
    EARTHQUAKE("地震", listOf("地震", "震度"), "頭を守り、揺れが収まったら落ち着いて安全な場所へ避難してください。", 4),
    LANDSLIDE(
        "土砂災害", listOf("土砂災害", "土砂", "崖崩れ", "がけ崩れ", "土石流", "地滑り", "地すべり"),
        "崖や斜面から離れ、早めに安全な避難場所へ避難してください。", 2,
    ),
    FLOOD("洪水", listOf("洪水", "氾濫", "浸水"), "川から離れ、浸水のおそれのない高い場所へ避難してください。", 1),
    HEAVY_RAIN("大雨", listOf("大雨", "豪雨", "線状降水帯"), "危険な場所から離れ、早めに安全な場所へ避難してください。", 1),
    STORM_SURGE("高潮", listOf("高潮"), "海岸から離れ、高い場所へ避難してください。", 3),
    VOLCANO("火山", listOf("噴火", "火山", "噴石"), "火口から離れ、自治体の指示に従って避難してください。", 8),
    FIRE("大規模火災", listOf("大規模な火事", "大規模火災", "火災", "火事"), "煙を避け、風上の広い場所へ避難してください。", 6),
    GENERAL("緊急情報", emptyList(), "自治体の情報を確認し、身の安全を確保してください。", 4);

    /** findNearest が探すレイヤ。自分のレイヤが先頭、残りは近くに無いときの代替。 */
    val allLayers: List<Int> = listOf(primaryLayer) + (1..8).filter { it != primaryLayer }

    companion object {
        private val LAYER_LABELS = listOf(
            "洪水", "崖崩れ・土石流・地滑り", "高潮", "地震", "津波", "大規模な火事", "内水氾濫", "火山現象",
        )

        /** skhb レイヤ番号（1〜8）の名前 */
        fun layerLabel(layer: Int): String = LAYER_LABELS.getOrNull(layer - 1) ?: "不明"
    }
}
