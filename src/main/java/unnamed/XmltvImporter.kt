/*
 * Downloads an XMLTV guide and rebuilds the local guide database from it, keeping only channels
 * that match the user's catalogue. importGuide resolves the address, collects guide ids and names
 * from the catalogue, fetches the file and passes the possibly gzipped stream to
 * importXmltvStream. That method reads the XML with a pull parser inside one transaction: it
 * clears both tables, records matching channels as key-to-id rows and inserts programmes inside a
 * time window. Nothing is replaced when no programme matches or any step throws.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Xml
import com.zalriria.app.OliveApp
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * Turns an XMLTV guide into the set of channels and programmes we keep on this device.
 */
object XmltvImporter {

    /**
     * Stores one row of the channel translation table.
     */
    private fun insertChannelRow(rowValues: ContentValues, guide: SQLiteDatabase, key: String, chanId: String) {
        // The same ContentValues is reused for every row, so it is cleared first; CONFLICT_IGNORE
        // skips a row that breaks a constraint of the channel table instead of failing the import.
        rowValues.clear()
        rowValues.put("key", key)
        rowValues.put("channel", chanId)
        guide.insertWithOnConflict("channel", null, rowValues, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * The address to fetch the guide from: the provider's own XMLTV file for a provider
     * account or the configured guide address otherwise; empty when there is no
     * address to use.
     */
    fun resolveGuideUrl(account: Account, guideSource: String): String {
        // With a provider account and password "a b", the result is the server URL plus
        // "/xmltv.php?username=…&password=a%20b", because Uri.encode percent-encodes both
        // credentials. "provider" with any other account gives "", which importGuide treats as no
        // guide, and every other value is used as the address itself.
        return when {
            guideSource == "provider" && account.usesApi -> account.serverUrl +
                "/xmltv.php?username=" + Uri.encode(account.username) +
                "&password=" + Uri.encode(account.password)
            guideSource == "provider" -> ""
            else -> guideSource
        }
    }

    /**
     * Downloads the guide from the configured server on a background thread and loads every
     * programme that ended less than two hours ago or starts within the next two days on one
     * of our channels into the guide database. Returns the number of programmes stored, or 0
     * when there is no guide address.
     */
    suspend fun importGuide(app: OliveApp): Int = withContext(Dispatchers.IO) {
        // Without an account there is nothing to fetch, so 0 is returned before the guide database
        // is touched.
        val account = app.prefs.findActiveAccount() ?: return@withContext 0
        val url = resolveGuideUrl(account, app.prefs.guide)
        if (url.isEmpty()) return@withContext 0
        val gdb = app.currentGuideDatabase()
        val (epgIds, names) = queryFilterSets(app.currentUserDatabase())
        val request = Request.Builder().url(url).build()
        // execute() blocks, which is why the whole function runs on Dispatchers.IO; use closes the
        // response even when parsing throws.
        app.apiClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The guide server answered with error ${response.code}.")
            importXmltvStream(openGzipIfCompressed(response.body.byteStream()), gdb, epgIds, names)
        }
    }

    /**
     * Replaces the guide in [guide] with the channels and programmes of [input] that match
     * [epgIds] (lowercased guide ids) or [names] (normalized channel names).
     */
    private fun importXmltvStream(
        input: InputStream, guide: GuideDatabase,
        epgIds: Set<String>, names: Set<String>
    ): Int {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val db = guide.writableDatabase
        // A programme is kept when it stops after now minus 7,200,000 ms and starts before now
        // plus 172,800,000 ms. A show that ended 90 minutes ago is kept, and one that ended three
        // hours ago is not.
        val from = System.currentTimeMillis() - 2 * 3600_000L
        val to = System.currentTimeMillis() + 48 * 3600_000L
        val kept = HashSet<String>()
        var programmes = 0
        val v = ContentValues()
        // Deleting and reinserting share one transaction. If parsing throws or nothing matches,
        // endTransaction runs without setTransactionSuccessful, which rolls everything back and
        // keeps the old guide.
        db.beginTransactionNonExclusive()
        try {
            db.delete("programme", null, null)
            db.delete("channel", null, null)
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when {
                    event == XmlPullParser.START_TAG && parser.name == "channel" -> {
                        // readTextElements consumes the whole channel element and leaves the
                        // parser on its end tag, ready for parser.next() at the bottom of the
                        // loop.
                        val guideId = parser.getAttributeValue(null, "id") ?: ""
                        val nameKeys = readTextElements(parser, "display-name")
                            .map { TitleParser.normalize(TitleParser.parse(it).text) }
                            .filter { names.contains(it) }
                        // A channel is kept when its lowercased id is a catalogue guide id or any
                        // of its display names normalizes to a catalogue name. It gets one id: row
                        // plus one n: row for each matching name.
                        if (epgIds.contains(guideId.lowercase(Locale.ROOT)) || nameKeys.isNotEmpty()) {
                            kept += guideId
                            insertChannelRow(v, db, "id:${guideId.lowercase(Locale.ROOT)}", guideId)
                            for (key in nameKeys) {
                                insertChannelRow(v, db, "n:$key", guideId)
                            }
                        }
                    }
                    event == XmlPullParser.START_TAG && parser.name == "programme" -> {
                        val channel = parser.getAttributeValue(null, "channel") ?: ""
                        val start = XmltvTime.parse(parser.getAttributeValue(null, "start") ?: "")
                        val stop = XmltvTime.parse(parser.getAttributeValue(null, "stop") ?: "")
                        // A programme is also accepted when its channel was never kept but its
                        // lowercased id is a catalogue guide id. This covers a programme that
                        // comes before its channel element or one with no channel element at all.
                        if ((channel in kept || channel.lowercase(Locale.ROOT) in epgIds) &&
                            stop > from && start < to
                        ) {
                            var title = ""
                            var desc = ""
                            // depth counts open elements inside the programme, and only the first
                            // direct-child title and desc are read. nextText leaves the parser on
                            // that element's end tag, so depth stays the same. Other children
                            // raise depth and their end tags lower it, and the programme's own end
                            // tag brings it to 0.
                            var depth = 1
                            while (depth > 0) {
                                val kind = parser.next()
                                if (kind == XmlPullParser.END_DOCUMENT) break
                                if (kind == XmlPullParser.START_TAG) {
                                    when {
                                        depth == 1 && parser.name == "title" && title.isEmpty() ->
                                            title = parser.nextText()
                                        depth == 1 && parser.name == "desc" && desc.isEmpty() ->
                                            desc = parser.nextText()
                                        else -> depth++
                                    }
                                } else if (kind == XmlPullParser.END_TAG) {
                                    depth--
                                }
                            }
                            // A programme accepted through epgIds creates its channel's id: row
                            // here, once per channel.
                            if (channel !in kept) {
                                kept += channel
                                insertChannelRow(v, db, "id:${channel.lowercase(Locale.ROOT)}", channel)
                            }
                            v.clear()
                            v.put("channel", channel)
                            v.put("start", start)
                            v.put("stop", stop)
                            v.put("title", title)
                            // Descriptions are cut to their first 600 characters.
                            v.put("descr", desc.take(600))
                            db.insert("programme", null, v)
                            programmes++
                        }
                    }
                }
                event = parser.next()
            }
            if (programmes == 0) throw IOException("The guide file has nothing for your channels.")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return programmes
    }

    /**
     * Collects the text of direct children named name and stops on the current element's end tag.
     * For example, <channel><display-name>A</display-name><icon/></channel> yields [A]. nextText
     * consumes display-name, icon goes to depth 2 and back, and the channel end tag reaches 0.
     */
    private fun readTextElements(parser: XmlPullParser, name: String): List<String> {
        val out = ArrayList<String>()
        var depth = 1
        while (depth > 0) {
            val kind = parser.next()
            when (kind) {
                XmlPullParser.END_DOCUMENT -> depth = 0
                XmlPullParser.START_TAG -> if (depth == 1 && parser.name == name) out.add(parser.nextText()) else depth++
                XmlPullParser.END_TAG -> depth--
                else -> {}
            }
        }
        return out
    }

    // Wraps the stream in a gzip decompressor when it starts with the gzip magic bytes.
    private fun openGzipIfCompressed(raw: InputStream): InputStream {
        val buffered = BufferedInputStream(raw)
        // mark(2) lets two bytes be peeked and reset, so the parser or decompressor still reads
        // from the first byte. A stream shorter than two bytes reads -1 and is passed through
        // unchanged.
        buffered.mark(2)
        val b0 = buffered.read()
        val b1 = buffered.read()
        buffered.reset()
        return if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(buffered) else buffered
    }

    // Collects the lowercased guide ids and the search names of all channels (kind = 0).
    private fun queryFilterSets(catalog: CatalogDatabase): Pair<Set<String>, Set<String>> {
        // Guide ids are lowercased and empty ones dropped, to match the lowercase lookups in
        // importXmltvStream. Search names are added as stored and compared directly with
        // normalized display names.
        val epgIds = HashSet<String>()
        val names = HashSet<String>()
        catalog.readableDatabase.rawQuery(
            "SELECT epg, search FROM item WHERE kind = 0", null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                cursor.getString(0)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { epgIds += it.lowercase(Locale.ROOT) }
                names += cursor.getString(1)
            }
        }
        return epgIds to names
    }
}
