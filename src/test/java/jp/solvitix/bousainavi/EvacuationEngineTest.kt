package jp.solvitix.bousainavi

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class EvacuationEngineTest {
    private fun handle(text: String, level: String = "特別警報", targeted: Boolean = false) = runBlocking {
        EvacuationEngine.handle(app, Detection(HazardType.HEAVY_RAIN, level), "テスト元", text, targeted)
    }

    @Test
    fun storesAndNotifiesThenDropsDuplicatesOtherPrefecturesAndRepeatsInTheCooldown() {
        served().putTile(1, LAT, LNG, tile(Triple("近い学校", LAT + 0.001, LNG)))
        savedLocation(LAT, LNG, "東京都")
        val first = handle("東京都に大雨特別警報")!!
        assertEquals(listOf("近い学校"), first.shelters.map { it.name })
        assertEquals("東京都", first.prefecture)
        assertNull(first.note)
        assertEquals(listOf(first), AlertStore.history.value)
        assertEquals("大雨・特別警報", notifications().single().extras.getString("android.title"))

        assertNull(handle("東京都に大雨特別警報"))
        assertNull(handle("大阪府に大雨特別警報"))
        assertNull(handle("東京都23区に大雨特別警報"))
        assertNotNull(handle("東京都23区に大雨警報", level = "警報"))
        assertEquals(2, AlertStore.history.value.size)
    }

    @Test
    fun notesWhyNoShelterOfTheHazardIsShown() {
        val www = served()
        assertTrue(handle("a", "a", true)!!.note!!.startsWith("現在地を取得できませんでした"))
        savedLocation(LAT, LNG, null)
        assertTrue(handle("b", "b", true)!!.note!!.startsWith("周辺約15km以内に該当する"))
        savedLocation(34.69, 135.50, null)
        www.putTile(4, 34.69, 135.50, tile(Triple("地震用広場", 34.69, 135.50)))
        assertTrue(handle("c", "c", true)!!.note!!.contains("他の災害種別の避難場所を表示しています"))
        savedLocation(43.06, 141.35, null)
        www.deleteRecursively()
        assertTrue(handle("d", "d", true)!!.note!!.startsWith("避難場所データを取得できませんでした"))
    }
}
