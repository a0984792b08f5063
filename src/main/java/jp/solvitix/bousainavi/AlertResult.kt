/*
 * Holds one issued alert: its hazard, level, text and time, an optional position and prefecture,
 * nearby shelters, and a fallback flag.
 */
package jp.solvitix.bousainavi

data class AlertResult(
    val hazard: HazardType,
    val level: String,
    val source: String,
    val text: String,
    val time: Long,
    val lat: Double?,
    val lng: Double?,
    val locationSource: String?,
    val prefecture: String?,
    val shelters: List<Shelter>,
    val fallbackUsed: Boolean,
    val note: String?,
)
