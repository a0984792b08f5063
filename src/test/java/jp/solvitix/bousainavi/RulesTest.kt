package jp.solvitix.bousainavi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun d(hazard: HazardType, level: String) = Detection(hazard, level)

    @Test
    fun classifyFindsHazardAndLevelThatTheWordsName() {
        assertEquals(d(HazardType.HEAVY_RAIN, "特別警報"), AlertClassifier.classify("○○県に大雨特別警報", false))
        assertEquals(d(HazardType.TSUNAMI, "警報"), AlertClassifier.classify("津波警報 沿岸から離れてください", false))
        // The first strong word in list order is the level, not the catch-all "警報".
        assertEquals(d(HazardType.TSUNAMI, "大津波警報"), AlertClassifier.classify("大津波警報を発表", false))
        assertEquals(d(HazardType.LANDSLIDE, "土砂災害警戒情報"), AlertClassifier.classify("大雨警報を解除し土砂災害警戒情報を発表", false))
        assertEquals(d(HazardType.GENERAL, "Jアラート"), AlertClassifier.classify("Jアラート ミサイル発射情報", false))
    }

    @Test
    fun classifyDropsDenialsClearancesAndAdvisoriesUnlessAsked() {
        assertEquals(d(HazardType.EARTHQUAKE, "緊急地震速報"), AlertClassifier.classify("緊急地震速報 この地震による津波の心配はありません", false))
        assertNull(AlertClassifier.classify("震度3 この地震による津波の心配はありません", false))
        assertNull(AlertClassifier.classify("大雨警報は解除されました", false))
        assertNull(AlertClassifier.classify("大雨注意報", false))
        assertEquals(d(HazardType.HEAVY_RAIN, "注意報"), AlertClassifier.classify("大雨注意報", true))
        // An advisory of no known hazard gets no GENERAL fallback.
        assertNull(AlertClassifier.classify("乾燥注意報", true))
    }

    @Test
    fun classifyJmaBranchesOnTheFeedTitle() {
        fun jma(title: String, content: String, advisory: Boolean = false) = AlertClassifier.classifyJma(title, content, advisory)
        assertEquals(d(HazardType.HEAVY_RAIN, "特別警報"), jma("気象特別警報・警報・注意報", "東京都に大雨特別警報"))
        assertEquals(d(HazardType.FLOOD, "氾濫危険情報"), jma("指定河川洪水予報", "多摩川 氾濫危険情報"))
        assertNull(jma("津波警報・注意報・予報", "津波注意報を発表"))
        assertEquals(d(HazardType.TSUNAMI, "津波注意報"), jma("津波警報・注意報・予報", "津波注意報を発表", true))
        assertEquals(d(HazardType.VOLCANO, "噴火警報"), jma("噴火警報・予報", "噴火警報（居住地域）"))
        assertNull(jma("気象警報・注意報", "大雨注意報を発表"))
        // Every weather entry's title names 特別警報; an advisory under it is no 特別警報.
        assertNull(jma("気象特別警報・警報・注意報", "【東京都気象注意報】大雨注意報を発表"))
        assertEquals(d(HazardType.HEAVY_RAIN, "注意報"), jma("気象警報・注意報", "大雨注意報を発表", true))
        assertNull(jma("気象警報・注意報", "大雨警報を解除"))
        // No hazard of its own: the feed path has no GENERAL fallback.
        assertNull(jma("気象警報・注意報", "暴風警報を発表"))
    }

    @Test
    fun hazardOrderSetsPriority() {
        assertEquals(HazardType.TSUNAMI, AlertClassifier.detectHazard("地震による津波"))
        assertEquals(HazardType.LANDSLIDE, AlertClassifier.detectHazard("大雨による土砂災害"))
        assertEquals(HazardType.FLOOD, AlertClassifier.detectHazard("大雨で川が氾濫"))
        assertNull(AlertClassifier.detectHazard("お知らせ"))
    }

    @Test
    fun sourceAppsTakeTheFirstMatchingBranch() {
        assertEquals(SourceApp("Yahoo!防災速報", true), SourceApps.classify("jp.co.yahoo.android.emg"))
        assertEquals(SourceApp("Yahoo!", false), SourceApps.classify("jp.co.yahoo.android.news"))
        assertEquals(SourceApp("緊急速報（エリアメール）", true), SourceApps.classify("com.android.cellbroadcastreceiver"))
        assertEquals(SourceApp("ニュース・天気アプリ", false), SourceApps.classify("com.example.tenki"))
        assertNull(SourceApps.classify("com.example.game"))
    }

    @Test
    fun prefectureFilterDropsOnlyTextsThatNameAnotherPrefecture() {
        assertTrue(PrefectureFilter.isRelevant("東京都に大雨特別警報", null))
        assertTrue(PrefectureFilter.isRelevant("東京都に大雨特別警報", "東京都"))
        assertTrue(PrefectureFilter.isRelevant("東京に大雨特別警報", "東京都"))
        assertTrue(PrefectureFilter.isRelevant("大阪府と京都府に警報", "京都"))
        assertTrue(PrefectureFilter.isRelevant("大雨特別警報", "東京都"))
        assertFalse(PrefectureFilter.isRelevant("大阪府に大雨特別警報", "東京都"))
        // 京都 inside 東京都 is not Kyoto.
        assertFalse(PrefectureFilter.isRelevant("東京都に大雨特別警報", "京都府"))
    }
}
