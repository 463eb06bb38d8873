/*
 * Imports a playlist into the current user's catalog database and fetches show details, programme
 * guides and playback addresses from the provider's server. An account that uses the API is loaded
 * through login, which checks the account and then, for each content kind, fetches a category map
 * and streams the JSON array of items into a CatalogDatabase writer. Any other account is loaded
 * by importFromUri, which hands a local or remote playlist to PlaylistParser and turns each entry
 * into Programme rows. Every network call goes through fetch, which turns HTTP errors into
 * SubtitleException, and all blocking work runs on Dispatchers.IO.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import com.zalriria.app.OliveApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Reader

class PlaylistSource(
    private val app: OliveApp
) {
    /**
     * Stores the playlist's guide address only while the guide setting is still empty, so the first
     * value seen is kept and later calls never overwrite it.
     */
    private fun rememberGuideUrl(url: String) {
        if (app.prefs.guide.isEmpty()) app.prefs.guide = url
    }

    /**
     * Turns one parsed playlist entry into catalog rows; seenSeries and count live across all
     * entries of one import, so they must be the same objects for every call.
     */
    private fun processEntry(
        seenSeries: HashSet<String>,
        bucket: CatalogDatabase.ItemWriter,
        count: EntryCounter,
        onProgress: (String) -> Unit,
        entry: PlaylistParser.ParsedItem
    ) {
        val parsed = TitleParser.parse(entry.name)
        // The entry's own group wins; the category taken from the title is used only when the
        // group is empty.
        val group = entry.group.ifEmpty { parsed.category }
        val type = when (entry.kind) {
            PlaylistParser.ItemKind.LIVE -> ContentType.LIVE
            PlaylistParser.ItemKind.MOVIE -> ContentType.MOVIE
            PlaylistParser.ItemKind.EPISODE -> ContentType.EPISODE
        }
        // An episode row carries the cleaned series title as its id, and the first episode of each
        // series also writes one SERIES row with that same id, so episodes can be found from their
        // series; later episodes of a seen series skip that row because add returns false.
        if (type == ContentType.EPISODE) {
            val seriesName = TitleParser.parse(entry.seriesTitle).title
            if (seenSeries.add(seriesName)) {
                bucket.insert(
                    Programme(
                        kind = ContentType.SERIES,
                        name = seriesName,
                        group = group,
                        cover = entry.logo,
                        id = seriesName
                    )
                )
            }
            // The episode keeps the raw entry name rather than the parsed title.
            bucket.insert(
                Programme(
                    kind = type,
                    name = entry.name,
                    group = group,
                    cover = entry.logo,
                    url = entry.url,
                    id = seriesName
                )
            )
        } else {
            bucket.insert(
                Programme(
                    kind = type,
                    name = parsed.title,
                    year = parsed.year,
                    group = group,
                    cover = entry.logo,
                    url = entry.url,
                    archive = entry.catchup,
                    epgId = entry.tvgId
                )
            )
        }
        // Progress is reported once every 2000 entries, for example at 2000 and 4000, to keep
        // updates cheap on large playlists.
        count.count += 1
        if (count.count % 2000 == 0) {
            onProgress("Read ${count.count} entries\u2026")
        }
    }

    /**
     * Builds a category id to name map from one API action; the whole response is read inside
     * fetch before the map is returned.
     */
    private fun loadCategoryMap(account: Account, action: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        fetch(buildUrl(account, action)) { reader ->
            collectCategories(map, reader)
        }
        return map
    }

    /**
     * A missing category_id or category_name becomes an empty string, and a repeated id keeps the
     * name that came last.
     */
    private fun putCategory(target: MutableMap<String, String>, item: Map<String, String>) {
        target[item["category_id"].orEmpty()] = item["category_name"].orEmpty()
    }

    /**
     * Loads one content kind; the category map is fetched first, outside replaceItems, so a
     * failure there throws before the writer for this kind is opened.
     */
    private fun loadKind(
        onProgress: (String) -> Unit,
        replace: Boolean,
        account: Account,
        kind: ContentType,
        categories: String,
        streams: String,
        label: String
    ) {
        onProgress("Loading $label\u2026")
        val catMap = loadCategoryMap(account, categories)
        app.currentUserDatabase().replaceItems(arrayOf(kind), replace) { bucket ->
            loadStreams(account, streams, kind, catMap, onProgress, label, bucket)
        }
    }

    private fun parseStreams(
        kind: ContentType,
        bucket: CatalogDatabase.ItemWriter,
        categories: Map<String, String>,
        onProgress: (String) -> Unit,
        label: String,
        reader: Reader
    ) {
        parseJsonEntries(reader) { obj ->
            addStream(kind, bucket, categories, onProgress, label, obj)
        }
    }

    /**
     * Writes one API item; series and other kinds read their id, cover and date from different
     * keys, and an object with no id is dropped without counting.
     */
    private fun addStream(
        kind: ContentType,
        bucket: CatalogDatabase.ItemWriter,
        categories: Map<String, String>,
        onProgress: (String) -> Unit,
        label: String,
        obj: Map<String, String>
    ) {
        val isSeries = kind == ContentType.SERIES
        val id = obj[if (isSeries) "series_id" else "stream_id"] ?: return
        val rawName = obj["name"].orEmpty().ifEmpty { "Untitled" }
        val parsed = TitleParser.parse(rawName)
        val cat = obj["category_id"].orEmpty()
        val folder = categories[cat].orEmpty()
        bucket.insert(
            Programme(
                kind = kind,
                name = parsed.title,
                year = parsed.year,
                id = id,
                group = folder,
                cover = obj[if (isSeries) "cover" else "stream_icon"].orEmpty(),
                extension = obj["container_extension"].orEmpty(),
                rating = obj["rating"]?.toDoubleOrNull() ?: 0.0,
                added = (obj[if (isSeries) "last_modified" else "added"])?.toLongOrNull() ?: 0L,
                archive = obj["tv_archive"] == "1",
                epgId = obj["epg_channel_id"].orEmpty()
            )
        )
        // Progress uses the writer's count for this kind, so the message shows every multiple of
        // 2000 written.
        val n = bucket.countOf(kind)
        if (n % 2000 == 0) onProgress("Loading $label: $n")
    }

    /**
     * PlaylistParser gets a BufferedReader, and the given reader is wrapped only when it is not
     * one already.
     */
    private fun parseEntries(reader: Reader, onProgress: (String) -> Unit, bucket: CatalogDatabase.ItemWriter) {
        val seenSeries = HashSet<String>()
        val count = EntryCounter()
        PlaylistParser.parse(
            if (reader is BufferedReader) reader else BufferedReader(reader),
            { rememberGuideUrl(it) }
        ) { entry -> processEntry(seenSeries, bucket, count, onProgress, entry) }
    }

    private fun parseReader(onProgress: (String) -> Unit, reader: Reader) {
        parseAllTypes(onProgress, reader)
    }

    /**
     * Checks the account, then loads live channels, movies and series in that order; the response
     * must have user_info with auth equal to "1", and an Expired, Banned or Disabled status (any
     * case) stops the load with a message.
     */
    fun login(account: Account, replace: Boolean, onProgress: (String) -> Unit) {
        onProgress("Checking your login\u2026")
        val body = fetchText(buildUrl(account, ""))
        val root = JSONObject(body)
        val info = root.optJSONObject("user_info")
        if (info == null || info.optString("auth") != "1") {
            throw SubtitleException("Your provider rejected this username or password.")
        }
        val status = info.optString("status")
        for (flag in listOf("Expired", "Banned", "Disabled")) {
            if (flag.equals(status, ignoreCase = true)) {
                throw SubtitleException(
                    "Your provider says this subscription is ${status.lowercase()}."
                )
            }
        }
        // Credentials are dropped from the account info before it is saved to prefs.
        info.remove("password")
        info.remove("username")
        // The live load is not wrapped, so a failure here throws before userInfo is saved and
        // before movies and series are tried.
        loadKind(onProgress, replace, account, ContentType.LIVE, "get_live_categories", "get_live_streams", "live channels")
        app.prefs.setAccount(info.toString())
        // When not replacing, old episode rows are removed.
        if (!replace) { app.currentUserDatabase().deleteKind(ContentType.EPISODE) }
        for ((kind, categories, streams) in listOf(
            Triple(ContentType.MOVIE, "get_vod_categories", "get_vod_streams"),
            Triple(ContentType.SERIES, "get_series_categories", "get_series")
        )) {
            // Movie and series failures are caught so one failing kind does not stop the other;
            // when not replacing, the failed kind's rows are deleted.
            val outcome = runCatching {
                loadKind(onProgress, replace, account, kind, categories, streams,
                    if (kind == ContentType.MOVIE) "movies" else "series")
            }
            if (outcome.isFailure && !replace) { app.currentUserDatabase().deleteKind(kind) }
        }
        // The load fails as empty only if live, movies and series all have zero rows after every
        // step.
        if (
            app.currentUserDatabase().countItems(ContentType.LIVE) +
            app.currentUserDatabase().countItems(ContentType.MOVIE) +
            app.currentUserDatabase().countItems(ContentType.SERIES) == 0
        ) {
            throw CatalogDatabase.EmptyPlaylistException()
        }
    }

    /**
     * Orders broadcasts newest start first by comparing b against a.
     */
    private class StartTimeDescending : Comparator<Broadcast> {
        override fun compare(a: Broadcast, b: Broadcast): Int =
            b.startMs.compareTo(a.startMs)
    }

    /**
     * Returns at most the 200 most recent archived programmes that have ended, newest first, from
     * the full guide table.
     */
    suspend fun getStaleEpgEntries(account: Account, item: Programme): List<Broadcast> {
        val rows = getGuide(account, item, "get_simple_data_table", "")
        val collection = ArrayList<Broadcast>()
        // Only programmes that have already ended and are kept in the archive.
        for (row in rows) {
            if (row.catchup && row.endMs < System.currentTimeMillis()) collection.add(row)
        }
        return collection.sortedWith(StartTimeDescending()).take(200)
    }

    /**
     * Orders episodes by their season and episode key only; sortedWith is stable, so equal keys
     * keep the order they were read in.
     */
    private class EpisodeKeyComparator : Comparator<Pair<Int, Programme>> {
        override fun compare(a: Pair<Int, Programme>, b: Pair<Int, Programme>): Int =
            a.first.compareTo(b.first)
    }

    /**
     * For accounts that do not use the API, only series get episodes, read from the local
     * database, and nothing else is filled.
     */
    suspend fun getDetails(account: Account, item: Programme): SeriesInfo =
        withContext(Dispatchers.IO) {
            val isSeries = item.kind == ContentType.SERIES
            if (!account.usesApi) {
                val eps = if (isSeries) app.currentUserDatabase().findEpisodes(item.id)
                          else emptyList()
                return@withContext SeriesInfo(episodes = eps)
            }

            val action = if (isSeries) "get_series_info" else "get_vod_info"
            val idParam = if (isSeries) "&series_id=" else "&vod_id="
            // The id is URL encoded here because buildUrl appends extra text as it is.
            val body = fetchText(buildUrl(account, action, idParam + encode(item.id)))

            val root = JSONObject(body)
            val info = root.optJSONObject("info") ?: JSONObject()

            val backdropArr = info.optJSONArray("backdrop_path")
            // backdrop_path may be an array, whose first element is used, or a plain string read
            // through firstNonEmpty.
            val backdrop = backdropArr?.optString(0) ?: firstNonEmpty(info, "backdrop_path")

            val episodesObj = root.optJSONObject("episodes")
            val episodeDescriptions = HashMap<String, String>()
            val keyedEpisodes = ArrayList<Pair<Int, Programme>>()

            // Episodes arrive as an object whose keys are season numbers and whose values are
            // arrays of episode objects; entries that are not arrays or objects are skipped.
            episodesObj?.let { eps ->
                val seasons = eps.keys()
                while (seasons.hasNext()) {
                    val seasonNum = seasons.next()
                    val entries = eps.optJSONArray(seasonNum) ?: continue
                    for (i in 0 until entries.length()) {
                        val ep = entries.optJSONObject(i) ?: continue
                        val epNum = ep.optInt("episode_num")
                        val epId = ep.optString("id")
                        val epInfo = ep.optJSONObject("info")
                        // Descriptions are kept by episode id, leaving out empty and literal
                        // "null" plots.
                        epInfo?.optString("plot")?.let { p ->
                            if (p.isNotEmpty() && p != "null") episodeDescriptions[epId] = p
                        }
                        // Season * 10000 + episode keeps episodes ordered by season first.
                        val sortKey = (seasonNum.toIntOrNull() ?: 0) * 10000 + epNum
                        keyedEpisodes.add(
                            sortKey to Programme(
                                kind = ContentType.EPISODE,
                                name = ep.optString("title").ifEmpty { "Episode $epNum" },
                                group = "Season $seasonNum",
                                cover = epInfo?.optString("movie_image").orEmpty().ifEmpty { item.cover },
                                id = epId,
                                extension = ep.optString("container_extension")
                            )
                        )
                    }
                }
            }

            val plot = firstNonEmpty(info, "plot", "description")
            val cast = firstNonEmpty(info, "cast", "actors")
            val director = firstNonEmpty(info, "director")
            val genre = firstNonEmpty(info, "genre")
            // Only the first four characters are kept, so a full release date is cut down to its
            // year.
            val released = firstNonEmpty(info, "releasedate", "release_date", "releaseDate", "year").take(4)
            val durSecs = info.optLong("duration_secs")
            // A duration of 5400 seconds gives "1h 30m", 1800 gives "30m", and 0 or a missing
            // value gives an empty string.
            val runtime = if (durSecs > 0) (if (durSecs >= 3600) "${durSecs / 3600}h " else "") +
                "${(durSecs % 3600) / 60}m" else ""
            // Falls back to the item's stored rating when the server's value is missing or not a
            // number.
            val rating = firstNonEmpty(info, "rating", "rating_imdb").toDoubleOrNull() ?: item.rating
            val movieImage = firstNonEmpty(info, "movie_image", "cover_big", "cover")
            val youtube = firstNonEmpty(info, "youtube_trailer", "trailer")
            val tmdb = firstNonEmpty(info, "tmdb_id", "tmdb")

            SeriesInfo(
                plot = plot, cast = cast, director = director, genres = genre,
                year = released, runtime = runtime, rating = rating,
                backdrop = backdrop, poster = movieImage,
                trailer = youtube, externalId = tmdb,
                episodes = keyedEpisodes.sortedWith(EpisodeKeyComparator()).map { it.second },
                episodePlots = episodeDescriptions
            )
        }

    private fun encode(text: String): String = Uri.encode(text)

    /**
     * The response is closed once block returns, so block must finish reading the body before
     * returning; an unsuccessful status throws before block runs.
     */
    private fun <T> fetch(url: String, block: (Reader) -> T): T =
        app.apiClient.newCall(
            Request.Builder().url(url).build()
        ).execute().use { response ->
            if (!response.isSuccessful) {
                // 401 and 403 get a login message; every other failing code gets a general server
                // error.
                val m = if (response.code == 401 || response.code == 403) {
                    "Your provider refused this login (error ${response.code})." +
                    " Check that the subscription has not expired."
                } else {
                    "Your provider's server answered with error ${response.code}."
                }
                throw SubtitleException(m)
            }
            block(response.body.charStream())
        }

    private fun fetchText(url: String): String =
        fetch(url) { it.readText() }

    /**
     * Returns the first value among the keys, in the given order, that is not empty after trimming
     * and is not the text "null", "N/A" or "[]"; if none qualifies the result is empty.
     */
    private fun firstNonEmpty(obj: JSONObject, vararg keys: String): String =
        keys.asSequence()
            .map { optTrimmedString(obj, it) }
            .firstOrNull { it.isNotEmpty() && it != "null" && it != "N/A" && it != "[]" }
            .orEmpty()

    private fun importFromUri(context: Context, account: Account, replace: Boolean, onProgress: (String) -> Unit) {
        onProgress("Reading playlist\u2026")
        val uri = account.m3u
        // content: URIs are opened through the ContentResolver as UTF-8, and a null stream becomes
        // a "could not be opened" error; any other URI is downloaded with fetch.
        if (uri.startsWith("content:")) {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
                parseAllTypes(onProgress, InputStreamReader(input, Charsets.UTF_8))
            } ?: throw SubtitleException("The file could not be opened.")
        } else {
            fetch(uri) { parseReader(onProgress, it) }
        }
        // User info is cleared after a playlist import.
        app.prefs.setAccount("")
    }

    /**
     * Every ContentType is rewritten in one replaceItems call, since a playlist can hold all kinds
     * together.
     */
    private fun parseAllTypes(onProgress: (String) -> Unit, reader: Reader) {
        app.currentUserDatabase().replaceItems(ContentType.entries.toTypedArray(), true) {
            parseEntries(reader, onProgress, it)
        }
    }

    /**
     * Username and password are URL encoded, the action parameter is left out when action is
     * empty, and extra is appended unchanged, so callers encode its values.
     */
    private fun buildUrl(account: Account, action: String, extra: String = ""): String =
        account.serverUrl +
            "/player_api.php?username=" + encode(account.username) +
            "&password=" + encode(account.password) +
            (if (action.isEmpty()) "" else "&action=$action") + extra

    suspend fun importPlaylist(context: Context, account: Account, replace: Boolean, onProgress: (String) -> Unit): Unit =
        withContext(Dispatchers.IO) {
            if (account.usesApi) {
                login(account, replace, onProgress)
            } else {
                importFromUri(context, account, replace, onProgress)
            }
        }

    /**
     * Streams the response straight into the writer without first reading it into a string.
     */
    private fun loadStreams(
        account: Account,
        action: String,
        kind: ContentType,
        categories: Map<String, String>,
        onProgress: (String) -> Unit,
        label: String,
        bucket: CatalogDatabase.ItemWriter
    ) {
        fetch(buildUrl(account, action)) { reader ->
            parseStreams(kind, bucket, categories, onProgress, label, reader)
        }
    }

    /**
     * Reads a top-level JSON array object by object; if the body is not an array, nothing is read
     * and no entry is reported.
     */
    private fun parseJsonEntries(source: Reader, onEntry: (Map<String, String>) -> Unit) {
        val reader = JsonReader(source)
        reader.setLenient(true)
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return
        // One map is cleared and reused for each object, so onEntry must copy any values it keeps
        // instead of holding the map.
        val map = HashMap<String, String>()
        reader.beginArray()
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            map.clear()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                when (reader.peek()) {
                    // Strings and numbers are kept as text and booleans become "1" or "0"; nested
                    // objects, arrays and nulls are skipped.
                    JsonToken.STRING, JsonToken.NUMBER -> map[name] = reader.nextString()
                    JsonToken.BOOLEAN -> map[name] = if (reader.nextBoolean()) "1" else "0"
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            onEntry(map)
        }
        reader.endArray()
    }

    private fun collectCategories(target: HashMap<String, String>, reader: Reader) {
        parseJsonEntries(reader) { putCategory(target, it) }
    }

    /**
     * Asks for up to 24 guide rows for a channel.
     */
    suspend fun getShortEpg(account: Account, item: Programme): List<Broadcast> =
        getGuide(account, item, "get_short_epg", "&limit=24")

    /**
     * Returns an empty list for accounts that do not use the API, items with no id, and responses
     * without epg_listings.
     */
    private suspend fun getGuide(account: Account, item: Programme, action: String, extra: String): List<Broadcast> =
        withContext(Dispatchers.IO) {
            if (!account.usesApi || item.id.isEmpty()) return@withContext emptyList()
            val body = fetchText(buildUrl(account, action, "&stream_id=${encode(item.id)}$extra"))
            val rows = JSONObject(body).optJSONArray("epg_listings") ?: return@withContext emptyList()
            val collection = ArrayList<Broadcast>()
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                collection.add(Broadcast(
                    title = decodeBase64Field(row, "title"),
                    startText = row.optString("start"),
                    endText = row.optString("end"),
                    startMs = (row.optString("start_timestamp").toLongOrNull() ?: 0L) * 1000,
                    endMs = (row.optString("stop_timestamp").toLongOrNull() ?: 0L) * 1000,
                    catchup = row.optString("has_archive") == "1",
                    description = decodeBase64Field(row, "description")
                ))
            }
            collection
        }

    /**
     * The field is Base64 text, and text that fails to decode gives an empty string instead of an
     * error.
     */
    private fun decodeBase64Field(obj: JSONObject, field: String): String =
        runCatching {
            String(Base64.decode(obj.optString(field), Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault("")

    /**
     * Returns the main playback address and a second one, which is empty except for live channels
     * where it is the .m3u8 form; an item with its own URL, or an account that does not use the
     * API, gets that URL unchanged.
     */
    fun buildStreamUrl(account: Account, item: Programme): Pair<String, String> {
        if (!item.url.isEmpty() || !account.usesApi) {
            return item.url to ""
        }
        val base = encode(account.username) + "/" + encode(account.password) + "/" + item.id
        return when (item.kind) {
            ContentType.LIVE -> "${account.serverUrl}/live/$base.ts" to "${account.serverUrl}/live/$base.m3u8"
            ContentType.MOVIE ->
                "${account.serverUrl}/movie/$base.${item.extension.ifEmpty { "mp4" }}" to ""
            else ->
                "${account.serverUrl}/series/$base.${item.extension.ifEmpty { "mp4" }}" to ""
        }
    }

    /**
     * The length in minutes is the whole-minute duration, at least 1, so a programme shorter than
     * a minute still asks for one minute.
     */
    fun buildTimeshiftUrl(account: Account, item: Programme, broadcast: Broadcast): String {
        val minutes = ((broadcast.endMs - broadcast.startMs) / 60000).coerceAtLeast(1)
        // "YYYY-MM-DD HH:MM" becomes "YYYY-MM-DD:HH-MM".
        val stamp = broadcast.startText.take(16).replace(' ', ':')
        // The first 13 characters keep the date and hour, and substring(14) keeps the minutes
        // after the replaced colon, joined by a hyphen.
        val fixed = stamp.take(13) + "-" + stamp.substring(14)
        return "${account.serverUrl}/timeshift/" + encode(account.username) + "/" + encode(account.password) +
            "/$minutes/$fixed/" + item.id + ".ts"
    }

    /**
     * Missing fields read as empty text, and surrounding whitespace is removed before
     * firstNonEmpty checks the value.
     */
    private fun optTrimmedString(obj: JSONObject, field: String): String =
        obj.optString(field).trim()

}
