package jp.solvitix.bousainavi

/**
 * source is copied into AlertResult.locationSource.
 */
data class GeoPoint(val lat: Double, val lng: Double, val time: Long, val source: String)
