/*
 * Fetches movie and series details and cast from the TMDB API, and fills in missing cast portraits
 * from a Wikipedia search. Both public loaders run on the IO dispatcher and turn every failure
 * into an empty result, so callers never see exceptions. A title search first filters by year and
 * then retries without it. A cast lookup uses a numeric id when one is given, otherwise the id of
 * the matched title. Wikipedia thumbnails are kept in one LRU cache shared by all instances.
 */
package unnamed

import android.net.Uri
import android.util.LruCache
import com.zalriria.app.OliveApp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class TmdbClient(val app: OliveApp) {
    suspend fun loadInfo(series: Boolean, name: String, year: String): TmdbInfo = withContext(Dispatchers.IO) {
        // Without a key, an empty TmdbInfo is returned without any network call.
        if (!hasApiKey()) return@withContext TmdbInfo()
        runCatching {
            val type = if (series) "tv" else "movie"
            val match = findTitle(type, name, year)
            // The backdrop is kept only when its path starts with "/", so "/abc.jpg" becomes the
            // w780 URL; any other value becomes empty.
            TmdbInfo(match.optString("overview"), match.optString("backdrop_path").takeIf { it.startsWith("/") }?.let { "${Endpoints.tmdbImage}/t/p/w780$it" }.orEmpty())
        }.getOrElse { TmdbInfo() }
    }

    suspend fun loadCast(series: Boolean, id: String, name: String, year: String, names: List<String>): List<CastMember> = withContext(Dispatchers.IO) {
        val type = if (series) "tv" else "movie"
        val fromTmdb: List<CastMember> = if (!hasApiKey()) emptyList() else runCatching {
            // The id is used only if it parses to a positive Long. Values like "0" or "tt123"
            // become empty, fetchCastCredits returns null, and the title search supplies the id
            // instead.
            val cast = fetchCastCredits(type, id.takeIf { (it.toLongOrNull() ?: 0L) > 0L }.orEmpty()) ?: run { val match = findTitle(type, name, year); fetchCastCredits(type, match.optString("id")) }
            val total = minOf(cast?.length() ?: 0, 20)
            (0 until total).mapNotNull { i -> cast!!.optJSONObject(i)?.let { CastMember(it.optString("name"), it.optString("character"), it.optString("profile_path").takeIf { p -> p.startsWith("/") }?.let { p -> "${Endpoints.tmdbImage}/t/p/w185$p" }.orEmpty()) } }
        }.getOrElse { emptyList() }
        // When TMDB yields nothing, the plain names list is used instead.
        val members = fromTmdb.ifEmpty { names.map(::CastMember) }
        coroutineScope {
            // Missing portraits come from Wikipedia, at most four lookups at a time
            val permits = Semaphore(4)
            // awaitAll keeps the results in the same order as members.
            members.map { member -> async { if (member.photo.isNotEmpty()) member else permits.withPermit { member.copy(photo = fetchWikipediaThumbnail(member.name)) } } }.awaitAll()
        }
    }

    private fun findTitle(type: String, name: String, year: String): JSONObject {
        val clean = TitleParser.cleanName(name)
        // With no year given, one is taken from the name, so "Heat 1995" gives "1995". The suffix
        // is added only for a four-character value.
        val param = if (year.isEmpty()) Regex("(19|20)\\d\\d").find(name)?.value.orEmpty() else year
        val suffix = if (param.length == 4) "&${if (type == "tv") "first_air_date_year" else "year"}=$param" else ""
        // An empty JSONObject stands for no match, so optString calls on it return "".
        return searchFirstResult(type, clean, suffix) ?: (if (suffix.isNotEmpty()) searchFirstResult(type, clean, "") else null) ?: JSONObject()
    }

    private fun searchFirstResult(type: String, query: String, suffix: String): JSONObject? = requestTmdb("search/$type", "&query=${Uri.encode(query)}$suffix").optJSONArray("results")?.optJSONObject(0)

    private fun fetchCastCredits(type: String, id: String): JSONArray? {
        if (id.isEmpty()) return null
        // An empty cast array counts as no result, which lets loadCast fall back to the title
        // search.
        return runCatching { requestTmdb("$type/$id/credits").optJSONArray("cast") }.getOrNull()?.takeIf { it.length() > 0 }
    }

    fun requestTmdb(path: String, extraQuery: String = ""): JSONObject = fetchJson("${Endpoints.tmdbApi}/3/$path?api_key=${Uri.encode(apiKey)}$extraQuery")

    fun fetchWikipediaThumbnail(name: String): String {
        // A match found or a confirmed no-match ("") is cached, but a request failure returns
        // early without caching, so it is retried next time.
        cache[name]?.let { return it }
        val image = runCatching {
            val pages = fetchJson("${Endpoints.wikipedia}/w/api.php?action=query&format=json&formatversion=2&generator=search&gsrlimit=8&gsrsearch=${Uri.encode("$name actor")}&prop=pageimages%7Cdescription&piprop=thumbnail&pithumbsize=320&pilimit=8").optJSONObject("query")?.optJSONArray("pages")
            // Pages are sorted by search rank before the first matching one is taken.
            val results = (0 until (pages?.length() ?: 0)).map { pages!!.getJSONObject(it) }.sortedBy { it.optInt("index") }
            results.firstOrNull { TitleMatcher.matches(name, it.optString("title"), it.optString("description")) }?.optJSONObject("thumbnail")?.optString("source").orEmpty()
        }.getOrNull() ?: return ""
        cache.put(name, image)
        return image
    }

    private fun fetchJson(url: String): JSONObject = app.apiClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Server answered ${response.code}")
        JSONObject(response.body!!.string())
    }

    /**
     * Read from prefs on every use, so a changed key applies immediately.
     */
    private val apiKey: String get() = app.prefs.tmdb
    fun hasApiKey() = apiKey.isNotEmpty()

    companion object {
        private val cache = LruCache<String, String>(400)
    }
}
