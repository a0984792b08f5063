/*
 * Tests ShelterRepository against GeoJSON tiles that StaticHosts serves from a fresh folder. The
 * cases are the nearest search for one hazard, the fallback to other layers, offline use of an old
 * cache, and prefetch. Each test first calls served(), so the history, the sound and the served
 * files all start empty. Tiles are placed by layer number, and the copies the repository keeps are
 * checked under filesDir/shelters.
 */
package jp.solvitix.bousainavi

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ShelterRepositoryTest {
    /**
     * findNearest suspends, so runBlocking waits for it; every search starts from LAT, LNG.
     */
    private fun search(hazard: HazardType) = runBlocking { ShelterRepository.findNearest(app, LAT, LNG, hazard) }

    @Test
    fun findsTheHazardsOwnLayerByDistanceAndMergesLayers() {
        val www = served()
        www.putTile(1, LAT, LNG, tile(Triple("遠い公園", LAT + 0.02, LNG), Triple("近い学校", LAT + 0.001, LNG)))
        // The same shelter in layers 1 and 2 is expected to come back once, with both layers.
        www.putTile(2, LAT, LNG, tile(Triple("近い学校", LAT + 0.001, LNG)))
        // Layer 4 is at the exact point, yet it is absent from the flood result, because the
        // hazard's own layers have hits.
        www.putTile(4, LAT, LNG, tile(Triple("地震用広場", LAT, LNG)))
        val found = search(HazardType.FLOOD)
        assertEquals(listOf("近い学校", "遠い公園"), found.shelters.map { it.name })
        assertEquals(setOf(1, 2), found.shelters[0].layers)
        assertEquals("住所近い学校", found.shelters[0].address)
        // 0.001° of latitude is about 111.2 m, so the check allows 0.5 m either way.
        assertEquals(111.2, found.shelters[0].distanceM, 0.5)
        assertFalse(found.fallbackUsed || found.noData)
    }

    @Test
    fun fallsBackToOtherLayersWhenTheHazardHasNoneNearby() {
        served().putTile(4, LAT, LNG, tile(Triple("地震用広場", LAT, LNG)))
        val found = search(HazardType.FLOOD)
        assertEquals(listOf("地震用広場"), found.shelters.map { it.name })
        assertTrue(found.fallbackUsed)
    }

    @Test
    fun offlineUsesAStaleCacheAndElseReportsNoData() {
        // Without the folder the stub answers 503, as when offline, and nothing is cached yet.
        served().deleteRecursively()
        assertTrue(search(HazardType.FLOOD).noData)
        // A radius of 0.0 gives only the tile that holds the point.
        val (x, y) = ShelterRepository.tilesAround(LAT, LNG, 0.0).single()
        File(app.filesDir, "shelters/skhb01/10/$x/$y.geojson").apply {
            parentFile!!.mkdirs()
            writeText(tile(Triple("近い学校", LAT, LNG)))
            // The file is made 60 days old, and it is still expected to be used while offline.
            setLastModified(System.currentTimeMillis() - 60 * 86_400_000L)
        }
        assertEquals(listOf("近い学校"), search(HazardType.FLOOD).shelters.map { it.name })
    }

    @Test
    fun prefetchSavesEveryLayerAroundAndCachesA404AsEmpty() {
        served().putTile(1, LAT, LNG, tile(Triple("近い学校", LAT, LNG)))
        val saved = runBlocking { ShelterRepository.prefetch(app, LAT, LNG) }
        // The count covers all eight layers, including the tiles that came back as 404.
        assertEquals(8 * ShelterRepository.tilesAround(LAT, LNG, 0.15).size, saved)
        assertEquals(saved, ShelterRepository.cachedTileCount(app))
        val (x, y) = ShelterRepository.tilesAround(LAT, LNG, 0.0).single()
        // Layer 2 had no file, so the 404 is expected to be stored as an empty FeatureCollection.
        assertEquals(
            """{"type":"FeatureCollection","features":[]}""",
            File(app.filesDir, "shelters/skhb02/10/$x/$y.geojson").readText(),
        )
    }
}
