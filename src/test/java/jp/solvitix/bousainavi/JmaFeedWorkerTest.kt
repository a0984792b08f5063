package jp.solvitix.bousainavi

import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class JmaFeedWorkerTest {
    private fun entry(id: String, minutesAgo: Long, title: String, content: String, link: String = "") = """
        <entry><title>$title</title><id>$id</id>
        <updated>${Instant.now().minusSeconds(minutesAgo * 60)}</updated>
        <link type="application/xml" href="$link"/><content type="text">$content</content></entry>"""

    @Test
    fun freshEntriesOfThePrefectureReachTheEngineOldAndSeenOnesDont() {
        val www = served()
        savedLocation(LAT, LNG, "東京都")
        www.putTile(1, LAT, LNG, tile(Triple("近い学校", LAT + 0.001, LNG)))
        val detail = "https://$FEEDS/developer/xml/data/landslide.xml"
        www.put(FEEDS, "developer/xml/data/landslide.xml", "<Report>東京都 土砂災害警戒情報</Report>")
        www.put(
            FEEDS, "developer/xml/feed/extra.xml",
            """<?xml version="1.0" encoding="utf-8"?><feed xmlns="http://www.w3.org/2005/Atom"><title>随時</title>""" +
                entry("fresh", 10, "気象特別警報・警報・注意報", "東京都に大雨特別警報を発表") +
                entry("old", 180, "気象特別警報・警報・注意報", "東京都に暴風雪特別警報と大雨特別警報") +
                entry("seen", 5, "気象特別警報・警報・注意報", "東京都に高潮特別警報を発表") +
                entry("detail", 5, "土砂災害警戒情報", "土砂災害警戒情報を発表", detail) +
                "</feed>",
        )
        val prefs = AppPrefs(app)
        prefs.saveSeenJmaIds(listOf("seen"))

        runBlocking { TestListenableWorkerBuilder<JmaFeedWorker>(app).build().doWork() }

        val history = AlertStore.history.value
        assertEquals(listOf(HazardType.LANDSLIDE, HazardType.HEAVY_RAIN), history.map { it.hazard })
        assertEquals(listOf("気象庁"), history.map { it.source }.distinct())
        assertEquals(listOf("近い学校"), history.last().shelters.map { it.name })
        assertEquals(listOf("seen", "fresh", "old", "detail"), prefs.seenJmaIds())
        assertTrue(prefs.lastJmaCheck > 0)
    }
}
