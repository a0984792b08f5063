/*
 * Polls two Atom feeds from the Japan Meteorological Agency and hands each new, recent alert that
 * mentions the user's prefecture to EvacuationEngine. schedule registers the job once. doWork
 * resolves the prefecture, reads the feeds through fetchFeed and httpGet, and saves the seen ids
 * and check time in AppPrefs at the end. Every outcome returns success, so WorkManager never
 * retries a run early.
 */
package jp.solvitix.bousainavi

import android.content.Context
import android.util.Xml
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * ポーリング方式の気象庁XMLフィードチェック。
 */
class JmaFeedWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        private const val WORK = "jma_feed_check"

        private val FEEDS = listOf(
            "https://www.data.jma.go.jp/developer/xml/feed/extra.xml",
            "https://www.data.jma.go.jp/developer/xml/feed/eqvol.xml",
        )

        fun schedule(ctx: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval, and each run waits for a
            // connected network.
            val req = PeriodicWorkRequestBuilder<JmaFeedWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).build()
            // KEEP leaves an already enqueued job untouched, so calling schedule repeatedly does
            // not restart the period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = AppPrefs(ctx)
        if (!prefs.jmaEnabled) return Result.success()

        val loc = LocationHelper.getLocation(ctx, true)
        // A fresh location's prefecture wins; without it the stored prefecture is used, and with
        // neither the run ends before any id is recorded.
        val pref = loc?.let { LocationHelper.prefecture(ctx, it) } ?: prefs.lastPrefecture
        if (pref == null) return Result.success()

        val seen = prefs.seenJmaIds().toMutableList()
        val now = System.currentTimeMillis()
        var detailFetches = 0

        for (feedUrl in FEEDS) {
            // A feed that fails to download or parse is skipped, and the other feed still runs.
            val entries = try { fetchFeed(feedUrl) } catch (e: Throwable) { continue }
            for (entry in entries) {
                if (entry.id in seen) continue
                // The id is recorded before the age and classification filters, so an old,
                // unclassified or unmatched entry is never examined again.
                seen.add(entry.id)
                // 直近90分以内のもののみ対象
                if (now - entry.updated > 90 * 60 * 1000L) continue

                // A null result from classifyJma skips the entry; includeAdvisory is passed
                // through to it.
                val detected = AlertClassifier.classifyJma(entry.title, entry.content, prefs.includeAdvisory)
                    ?: continue

                // 対象都道府県が本文に含まれるか
                var match = entry.content.contains(pref) || entry.title.contains(pref)
                // 含まれなければ詳細ページを取得して確認（1回の実行で最大10件）
                if (!match && entry.link.isNotBlank() && detailFetches < 10) {
                    // The counter spans both feeds, so at most ten detail pages are downloaded per
                    // run. A failed download still counts and leaves the entry unmatched.
                    detailFetches++
                    match = try { httpGet(entry.link).contains(pref) } catch (e: Throwable) { false }
                }
                if (match) {
                    EvacuationEngine.handle(
                        ctx, detected, "気象庁", entry.title + "\n" + entry.content, true
                    )
                }
            }
        }
        // lastJmaCheck is updated even when both feeds failed.
        prefs.saveSeenJmaIds(seen)
        prefs.lastJmaCheck = now
        return Result.success()
    }

    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "BousaiNavi/1.0 (bousainavi.example)")
        // The whole body is decoded as UTF-8, and the connection is closed whether or not reading
        // succeeds.
        return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    }

    data class Entry(val id: String, val title: String, val content: String, val link: String, val updated: Long)

    private fun fetchFeed(url: String): List<Entry> {
        val xml = httpGet(url)
        val parser = Xml.newPullParser()
        /**
         * With namespace processing off, tags are matched by their raw names, so prefixed names
         * would not match.
         */
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))

        val list = mutableListOf<Entry>()
        var inEntry = false
        var id = ""; var title = ""; var content = ""; var link = ""; var updated = ""
        /**
         * END_TAG clears currentTag, so whitespace between elements is not appended to any field.
         */
        var currentTag = ""
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    currentTag = parser.name
                    if (currentTag == "entry") {
                        // Text outside an entry, such as the feed's own title, is ignored because
                        // inEntry is false.
                        inEntry = true; id = ""; title = ""; content = ""; link = ""; updated = ""
                    } else if (inEntry && currentTag == "link") {
                        // A missing href gives an empty link, which doWork treats as having no
                        // detail page.
                        link = parser.getAttributeValue(null, "href") ?: ""
                    }
                }
                XmlPullParser.TEXT -> {
                    if (inEntry) {
                        val t = parser.text ?: ""
                        // Values are appended, so text split across several TEXT events is joined.
                        when (currentTag) {
                            "id" -> id += t
                            "title" -> title += t
                            "content" -> content += t
                            "updated" -> updated += t
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && inEntry) {
                        inEntry = false
                        // A timestamp that Instant.parse rejects becomes 0. doWork's 90-minute
                        // check then always discards that entry, since now minus 0 exceeds the
                        // limit.
                        val t = try { Instant.parse(updated.trim()).toEpochMilli() } catch (e: Throwable) { 0L }
                        list.add(Entry(id.trim(), title.trim(), content.trim(), link.trim(), t))
                    }
                    currentTag = ""
                }
            }
            event = parser.next()
        }
        return list
    }
}
