/*
 * Downloads evacuation-site GeoJSON tiles at zoom 10 for numbered layers, caches each tile as a
 * file under filesDir, turns Point features into Shelter records and ranks them by distance for a
 * hazard. findNearest calls collect, which asks tilesAround for tile coordinates, gets text from
 * loadTile, parses it and merges duplicates by name and rounded position. The on-disk cache is the
 * shared state: loadTile reads and writes it, prefetch refreshes it and cachedTileCount counts its
 * files.
 */
package jp.solvitix.bousainavi

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 国土地理院の避難場所 GeoJSON タイル（skhb01〜08）を直接読み取り、
 * **ハザード種別ごとの絞り込み**を行う基盤。
 *
 * タイル構造: cyberjapandata.gsi.go.jp/xyz/skhb%02d/10/<x>/<y>.geojson（z=10固定）
 */
object ShelterRepository {

    /**
     * One zoom level is used both for tile math and for URL and cache paths; 1 shl 10 gives 1024
     * tiles per axis, each about 0.35 degrees of longitude wide.
     */
    private const val Z = 10
    private const val CACHE_DAYS = 30L

    /**
     * Web Mercator column, for example lng 139.7 gives 319.7/360*1024 = 909.4, floored to 909.
     */
    private fun tileX(lng: Double) = floor((lng + 180.0) / 360.0 * (1 shl Z)).toInt()
    /**
     * Mercator row, which grows southward, so a higher latitude yields a smaller y.
     */
    private fun tileY(lat: Double): Int {
        val lr = Math.toRadians(lat)
        return floor(
            (1.0 - ln(tan(lr) + 1.0 / cos(lr)) / PI) / 2.0 * (1 shl Z)
        ).toInt()
    }

    /** 中心＋マージン(度)をカバーするタイル座標集合 */
    fun tilesAround(lat: Double, lng: Double, marginDeg: Double): Set<Pair<Int, Int>> {
        val x1 = tileX(lng - marginDeg); val x2 = tileX(lng + marginDeg)
        // Because y falls as latitude rises, the northern edge (lat + margin) gives the lower
        // bound; both ranges are inclusive, so a ±0.05 margin touches one or two tiles per axis.
        val y1 = tileY(lat + marginDeg); val y2 = tileY(lat - marginDeg)
        val out = mutableSetOf<Pair<Int, Int>>()
        for (x in x1..x2) for (y in y1..y2) out.add(x to y)
        return out
    }

    /**
     * The cache path mirrors the URL layout, so each layer, x and y pair maps to exactly one file.
     */
    private fun cacheFile(ctx: Context, layer: Int, x: Int, y: Int) =
        File(ctx.filesDir, "shelters/skhb%02d/$Z/$x/$y.geojson".format(layer))

    /** skhbレイヤのタイルを1枚取得（キャッシュ付き）。404は空FeatureCollection扱い。 */
    fun loadTile(ctx: Context, layer: Int, x: Int, y: Int, forceRefresh: Boolean = false): String? {
        val f = cacheFile(ctx, layer, x, y)
        // A cached file younger than 30 days (86,400,000 ms per day) is returned without network
        // access unless forceRefresh is set.
        if (f.exists() && !forceRefresh &&
            System.currentTimeMillis() - f.lastModified() < CACHE_DAYS * 86_400_000L) {
            return f.readText()
        }
        val url = "https://cyberjapandata.gsi.go.jp/xyz/skhb%02d/$Z/$x/$y.geojson".format(layer)
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds; exceeding them throws and lands in the outer
                // catch.
                connectTimeout = 8000; readTimeout = 15000
                setRequestProperty("User-Agent", "BousaiNavi/1.0 (maker.example)")
            }
            try {
                when (conn.responseCode) {
                    200 -> {
                        val bytes = conn.inputStream.use { it.readBytes() }
                        // ServerがGZIP済みを返す場合に対応（先頭2バイトでマジック判定）
                        val text = if (bytes.size > 2 && bytes[0] == 0x1F.toByte() &&
                            bytes[1] == 0x8B.toByte()) {
                            GZIPInputStream(bytes.inputStream()).use { it.readBytes().toString(Charsets.UTF_8) }
                        } else {
                            bytes.toString(Charsets.UTF_8)
                        }
                        // Decoded text is cached before returning; an exception while writing also
                        // falls to the outer catch.
                        f.parentFile?.mkdirs(); f.writeText(text); text
                    }
                    404 -> { // そのタイルにレイヤ施設なし＝空と同義（キャッシュする）
                        val empty = """{"type":"FeatureCollection","features":[]}"""
                        f.parentFile?.mkdirs(); f.writeText(empty); empty
                    }
                    else -> if (f.exists()) f.readText() else null
                }
            } finally {
                // Runs for every status branch, including when reading the body throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, such as no connectivity, also falls back to the cached file whatever
            // its age.
            if (f.exists()) f.readText() else null // オフライン→古いキャッシュにフォールバック
        }
    }

    /**
     * Returns the first key whose value is non-blank; the literal text "null" is treated as absent
     * too.
     */
    private fun JSONObject.firstString(vararg keys: String): String? {
        for (k in keys) {
            val v = optString(k, "")
            if (v.isNotBlank() && v != "null") return v
        }
        return null
    }

    /** GeoJSONタイル1枚を Shelter リストに変換 */
    private fun parse(json: String, layer: Int): List<Shelter> {
        val out = mutableListOf<Shelter>()
        // Unparseable text or a missing features array yields an empty list instead of an
        // exception.
        val fc = runCatching { JSONObject(json).optJSONArray("features") }.getOrNull() ?: return out
        for (i in 0 until fc.length()) {
            val feat = fc.optJSONObject(i) ?: continue
            val geom = feat.optJSONObject("geometry") ?: continue
            if (geom.optString("type") != "Point") continue
            val coords = geom.optJSONArray("coordinates") ?: continue
            // GeoJSON stores longitude first; optDouble gives NaN for missing entries, which the
            // next check skips.
            val lng = coords.optDouble(0); val lat = coords.optDouble(1)
            if (lat.isNaN() || lng.isNaN()) continue
            // Missing properties become an empty object, so the name falls through to the fixed
            // placeholder.
            val p = feat.optJSONObject("properties") ?: JSONObject()
            // 名称の候補キーを順に試し、なければ最初の空でない値を使う
            val name = p.firstString("name", "名称", "施設・場所名", "施設名")
                ?: p.keys().asSequence().map { p.optString(it) }.firstOrNull { it.isNotBlank() }
                ?: "名称不明の避難場所"
            val addr = p.firstString("address", "住所", "所在地") ?: ""
            // Each record starts with only its own layer; collect unions layers across tiles.
            out.add(Shelter(name, addr, lat, lng, setOf(layer)))
        }
        return out
    }

    /**
     * Haversine distance in metres on a sphere of mean radius 6371 km; 0.01 degree of latitude is
     * about 1.1 km.
     */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** 複数レイヤをまとめて収集（同名+同座標は1件に統合） */
    fun collect(ctx: Context, lat: Double, lng: Double, layers: List<Int>, margin: Double):
        Pair<List<Shelter>, Boolean> {
        // Set when at least one tile yields text, including a cached empty collection from a 404.
        var anyData = false
        val merged = LinkedHashMap<String, Shelter>()
        for (layer in layers) {
            for ((x, y) in tilesAround(lat, lng, margin)) {
                val json = loadTile(ctx, layer, x, y) ?: continue
                anyData = true
                for (s in parse(json, layer)) {
                    // Coordinates round to four decimals (about 11 m), so the same name at
                    // 35.12344 and 35.12341 shares key 35.1234 and merges, keeping first-seen
                    // order.
                    val key = "${s.name}@%.4f,%.4f".format(s.lat, s.lng)
                    merged[key] = merged[key]?.let { it.copy(layers = it.layers + s.layers) } ?: s
                }
            }
        }
        return merged.values.toList() to anyData
    }

    /**
     * 指定ハザードに対応する避難所を距離順に最大[limit]件返す。
     * 絞り込み優先度: ①取得失敗→fallback ②ハザード対応レイヤ ③その他レイヤのみ ④半径拡大
     */
    suspend fun findNearest(
        ctx: Context, lat: Double, lng: Double, hazard: HazardType, limit: Int = 5
    ): ShelterSearch = withContext(Dispatchers.IO) {
        // First pass uses ±0.05 degrees; the second widens to ±0.15 when nothing suitable was
        // found.
        for (margin in listOf(0.05, 0.15)) {
            val (all, ok) = collect(ctx, lat, lng, hazard.allLayers, margin)
            // The third flag marks that no tile could be read at all.
            if (!ok) return@withContext ShelterSearch(emptyList(), false, true)
            val withDist = all.map { it.copy(distanceM = distanceM(lat, lng, it.lat, it.lng)) }
            val matched = withDist.filter { hazard.primaryLayer in it.layers }.sortedBy { it.distanceM }
            if (matched.isNotEmpty()) return@withContext ShelterSearch(matched.take(limit), false, false)
            // Non-matching shelters are returned only on the wider pass, with the second flag
            // marking them as not hazard-specific.
            if (withDist.isNotEmpty() && margin > 0.1)
                return@withContext ShelterSearch(withDist.sortedBy { it.distanceM }.take(limit), true, false)
        }
        // Reached when both passes had readable tiles but found no shelter.
        ShelterSearch(emptyList(), false, false)
    }

    /** オフライン用に周辺タイルを一括プリフェッチ。既定±0.15度 */
    suspend fun prefetch(ctx: Context, lat: Double, lng: Double, marginDeg: Double = 0.15): Int =
        withContext(Dispatchers.IO) {
            var n = 0
            for (layer in 1..8) // skhb01〜08
                for ((x, y) in tilesAround(lat, lng, marginDeg)) {
                    // Forces a download for every layer and tile; the count also includes tiles
                    // served from stale cache after a failure.
                    if (loadTile(ctx, layer, x, y, forceRefresh = true) != null) n++
                }
            n
        }

    /**
     * Counts every cached file across all layers and tiles.
     */
    fun cachedTileCount(ctx: Context): Int =
        File(ctx.filesDir, "shelters").walkTopDown().count { it.isFile }

    // — JSON直列化 —
    @Throws(JSONException::class)
    fun toJson(s: Shelter): JSONObject = JSONObject().apply {
        put("name", s.name); put("address", s.address)
        put("lat", s.lat); put("lng", s.lng); put("dist", s.distanceM)
        put("layers", JSONArray(s.layers.toList()))
    }
    /**
     * Missing numbers become NaN and missing layers an empty set, so this accepts output of toJson
     * as well as partial objects.
     */
    fun fromJson(o: JSONObject): Shelter {
        val la = o.optJSONArray("layers")
        return Shelter(
            o.optString("name"), o.optString("address"),
            o.optDouble("lat"), o.optDouble("lng"),
            buildSet { if (la != null) for (i in 0 until la.length()) add(la.optInt(i)) },
            o.optDouble("dist")
        )
    }
}
