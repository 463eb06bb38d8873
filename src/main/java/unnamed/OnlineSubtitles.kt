/*
 * Looks up subtitles for a film or episode through SubDL's search API, downloads the chosen zip
 * archive, pulls one subtitle file out of it and keeps a small on-disk cache. search calls ask,
 * which builds the query URL with apiKey and parses the JSON reply into SubtitleResult entries.
 * fetch then takes one of those entries, plus the original query, to pick a file from the archive.
 * The network methods move to the IO dispatcher themselves and turn HTTP or API errors into
 * SubtitleException. The cache methods share one directory under the app cache, with file names
 * prefixed by a hash of a caller-supplied key.
 */
package unnamed

import com.zalriria.app.OliveApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Searches and downloads subtitles from SubDL.
 *
 * The user's own SubDL API key from Settings is used when one is set, else a built-in one.
 * Network work runs on the IO dispatcher; failures are thrown to the caller.
 */
object OnlineSubtitles {

    /**
     * Search requests go to this endpoint; download URLs from results are resolved against CDN
     * unless they already start with http.
     */
    private val ENDPOINT get() = "${Endpoints.subdlApi}/api/v1/subtitles"
    private val CDN get() = Endpoints.subdlCdn
    /**
     * Upper limit on the unpacked size of any single subtitle entry; fetch aborts with an
     * IOException once a file grows past it.
     */
    private const val MAX_FILE_BYTES = 3_000_000

    /**
     * The key the app sends when the user has not set one in Settings. A key of the user's own
     * always takes precedence.
     */
    private const val BUILT_IN_KEY = "YOUR_SUBDL_API_KEY"

    /** The shared network client with a longer read timeout; subtitle files can take a beat. */
    private fun client(app: OliveApp) = app.apiClient
        .newBuilder()
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Any non-empty stored key wins; only an empty stored value falls back to the built-in key.
     */
    fun apiKey(app: OliveApp): String =
        app.prefs.subdlKey.ifEmpty { BUILT_IN_KEY }

    /**
     * Searches SubDL for [wanted] and returns the matching subtitle entries.
     *
     * If a year-qualified search comes back empty, it retries once without the year.
     */
    suspend fun search(app: OliveApp, wanted: SubtitleQuery): List<SubtitleResult> {
        val found = ask(app, wanted)
        // A non-empty first answer, or a query without a year, is returned as is, so at most two
        // requests are made.
        if (found.isNotEmpty() || wanted.year.isEmpty()) return found
        // The retry copies every field but blanks the year.
        return ask(app, SubtitleQuery(wanted.name, "", wanted.season, wanted.episode, wanted.language))
    }

    /**
     * Downloads the subtitle archive [found] points at from SubDL's file server, unpacks it, and
     * returns one subtitle file as its name and bytes.
     *
     * For a series it prefers the entry whose name carries [wanted]'s season and episode marker,
     * falling back to the last subtitle in the archive when none does.
     */
    suspend fun fetch(
        app: OliveApp,
        found: SubtitleResult,
        wanted: SubtitleQuery,
    ): Pair<String, ByteArray> = withContext(Dispatchers.IO) {
        // A relative path such as "abc.zip" or "/abc.zip" becomes CDN plus "/abc.zip" either way;
        // a value already starting with http is used unchanged.
        val fileUrl = if (found.url.startsWith("http")) found.url
                      else CDN + (if (found.url.startsWith("/")) "" else "/") + found.url
        val response = client(app)
            .newCall(Request.Builder().url(fileUrl).build())
            .execute()
        // use closes the response whether the archive is read fully or an exception is thrown
        // partway.
        response.use {
            if (!it.isSuccessful) throw SubtitleException("The subtitle could not be downloaded (error ${it.code}).")

            val files = mutableListOf<Pair<String, ByteArray>>()
            ZipInputStream(it.body.byteStream()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Only the last path segment is kept, so files inside folders of the archive
                    // are named without their folders.
                    val entryName = entry.name.substringAfterLast('/')
                    val lower = entryName.lowercase(Locale.ROOT)
                    // Only .srt, .vtt, .ass and .ssa entries are read, compared
                    // case-insensitively; directories and all other files are skipped.
                    if (!entry.isDirectory &&
                        (lower.endsWith(".srt") || lower.endsWith(".vtt") || lower.endsWith(".ass") || lower.endsWith(".ssa"))
                    ) {
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(16_384)
                        // Reads the current entry in 16 KiB chunks until the zip stream reports
                        // its end with -1.
                        while (true) {
                            val read = zip.read(chunk)
                            if (read < 0) break
                            buffer.write(chunk, 0, read)
                            // The check runs after each chunk, so reading stops as soon as the
                            // buffered total passes the limit.
                            if (buffer.size() > MAX_FILE_BYTES) throw IOException("The subtitle file is too large.")
                        }
                        files.add(entryName to buffer.toByteArray())
                    }
                    entry = zip.nextEntry
                }
            }
            // An archive with no matching entries is reported as an error rather than returning an
            // empty file.
            if (files.isEmpty()) throw SubtitleException("That download held no subtitle file.")

            // For a series, prefer the entry for exactly the requested episode;
            // otherwise the last subtitle in the archive.
            val episodeMarker = Regex(
                pattern = "(?i)s0*${wanted.season}[ ._-]*e0*${wanted.episode}(?!\\d)",
            )
            // For season 2 episode 5 the pattern matches "Show.S02E05.srt" or "s2 e5.vtt" but not
            // "S02E15" or "S02E051"; movies, and series with no match, get the last entry.
            files.firstOrNull { wanted.series && episodeMarker.containsMatchIn(it.first) }
                ?: files.last()
        }
    }

    /**
     * Searches SubDL once and returns the reported caption entries.
     *
     * Queries season and episode for series, or the year for movies.
     */
    suspend fun ask(app: OliveApp, wanted: SubtitleQuery): List<SubtitleResult> = withContext(Dispatchers.IO) {
        // Asks for thirty results per page and sends the user or built-in key, plus "tv" or
        // "movie" as the type.
        val url = ENDPOINT.toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey(app))
            .addQueryParameter("film_name", wanted.name)
            .addQueryParameter("type", if (wanted.series) "tv" else "movie")
            .addQueryParameter("languages", wanted.language.code)
            .addQueryParameter("subs_per_page", "30")
            .apply {
                if (wanted.series) {
                    // A season or episode of zero or less is left out of the query.
                    if (wanted.season > 0) addQueryParameter("season_number", wanted.season.toString())
                    if (wanted.episode > 0) addQueryParameter("episode_number", wanted.episode.toString())
                } else if (wanted.year.isNotEmpty()) {
                    // The year is sent only for movies, and only when set.
                    addQueryParameter("year", wanted.year)
                }
            }
            .build()

        val response = client(app)
            .newCall(Request.Builder().url(url).build())
            .execute()
        response.use {
            // A rejected key gets its own message before the general failure check.
            if (it.code == 401 || it.code == 403) {
                throw SubtitleException("SubDL did not accept the key. Check it and try again.")
            }
            if (!it.isSuccessful) throw SubtitleException("The subtitle website answered with error ${it.code}.")

            // A body that is not valid JSON makes this constructor throw a JSONException.
            val body = JSONObject(it.body.string())
            // SubDL may report a problem through "status":false and an "error" message.
            if (!body.optBoolean("status", true) && body.optJSONArray("subtitles") == null) {
                val problem = body.optString("error")
                // Messages mentioning "find" or "not found", in any case, mean no results and give
                // an empty list; any other non-empty message is thrown, cut to 120 characters.
                if (problem.isNotEmpty() && !problem.contains("find", true) &&
                    !problem.contains("not found", true)
                ) {
                    throw SubtitleException(problem.take(120))
                }
                // An empty error text is treated as no results as well.
                return@use emptyList()
            }

            // A reply without a subtitles array gives an empty list.
            val items = body.optJSONArray("subtitles") ?: return@use emptyList()
            (0 until items.length()).mapNotNull { index ->
                val entry = items.optJSONObject(index) ?: return@mapNotNull null
                val url = entry.optString("url")
                // Entries that are not objects or lack a url are dropped, since fetch needs the
                // url to download anything.
                if (url.isEmpty()) return@mapNotNull null
                // The name falls back from release_name to name, and the language from language to
                // lang; missing season, episode and full_season read as 0, 0 and false.
                SubtitleResult(
                    entry.optString("release_name").ifEmpty { entry.optString("name") },
                    entry.optString("language").ifEmpty { entry.optString("lang") },
                    entry.optString("author"),
                    url,
                    entry.optInt("season"),
                    entry.optInt("episode"),
                    entry.optBoolean("full_season"),
                )
            }
        }
    }

    // -- A small on-device cache of downloaded subtitles.

    fun cacheFile(app: OliveApp, key: String, fileName: String): File {
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving a fixed 40-character
        // prefix.
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        // The file name follows the hash after a dash, so one key with different file names gives
        // separate cache entries.
        return File(File(app.cacheDir, "subtitles"), "$digest-$fileName")
    }

    /** Returns the cached caption bytes for this exact file name, or null if none is stored. */
    fun readFromCache(app: OliveApp, key: String, fileName: String): ByteArray? =
        runCatching {
            val file = cacheFile(app, key, fileName)
            // A missing file gives null, and runCatching turns any read error into null as well.
            if (file.isFile) file.readBytes() else null
        }.getOrNull()

    /** Stores [bytes] for this exact file name, first deleting all but the 40 newest cached files. */
    fun saveToCache(app: OliveApp, key: String, fileName: String, bytes: ByteArray) {
        runCatching {
            val file = cacheFile(app, key, fileName)
            // Returns without storing anything when the path has no parent directory.
            val dir = file.parentFile ?: return
            dir.mkdirs()
            // Trimming runs before the write, so the directory can hold up to 41 files afterwards.
            dir.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.drop(40)
                ?.forEach { it.delete() }
            // Any failure here, including the write itself, is swallowed by runCatching, so
            // callers never see cache errors.
            file.writeBytes(bytes)
        }
    }
}
