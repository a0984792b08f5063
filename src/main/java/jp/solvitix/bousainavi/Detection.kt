package jp.solvitix.bousainavi

/** 検知されたハザードとそのレベル */
data class Detection(
    val hazard: HazardType,
    val level: String,
)
