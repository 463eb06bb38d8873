// Issue 6 from the start: a playlist loaded from the provider stand-in through AddActivity's form, then the home
// screen, the browse lists and the detail page shown and used as a user would.
package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import com.zalriria.app.ui.BrowseActivity
import com.zalriria.app.ui.DetailActivity
import com.zalriria.app.ui.HomeActivity
import com.zalriria.app.ui.itemKey
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.DeviceKeyStore
import stubs.StandIns
import stubs.TmdbServer
import unnamed.ContentType
import unnamed.PlaybackQueue
import unnamed.Programme
import java.util.concurrent.TimeUnit

/**
 * Every test first loads the demo playlist from the StandIns provider with startWithPlaylist, then
 * checks a screen against the texts it shows. StandIns is started once for the class.
 */
@RunWith(RobolectricTestRunner::class)
class CatalogueScreensTest {
    companion object {
        lateinit var s: StandIns
        @BeforeClass @JvmStatic fun up() { DeviceKeyStore.install(); s = StandIns.start() }
        @AfterClass @JvmStatic fun down() { s.close() }
    }

    @Test
    fun homeShowsCountsShelvesAndARotatingBannerAndItsTilesOpenEveryScreen() {
        val home = startWithPlaylist()
        val shown = texts(home.get())
        // Counts and shelf headings that Home shows once the playlist is loaded.
        for (t in listOf("9 channels", "6 titles", "2 shows", "3 channels", "Recommended movies for you", "Series you might like"))
            assertTrue(t, t in shown)
        // The film cards carry the plot resolveMetadata fetched from the provider (get_vod_info).
        assertTrue(shown.any { it.startsWith("A dock worker uncovers") })
        // bannerName takes the text that follows the "FOR YOU" label. After 9.5 s of looper time,
        // or 14.5 s when app.lowMemory is set, the banner must show another title.
        val first = bannerName(home.get())
        idle(if (app.lowMemory) 14500 else 9500)
        assertTrue(bannerName(home.get()) != first)
        // The title on the banner is starred through its My List button, after which Home shows a
        // "My List" shelf.
        val starred = bannerName(home.get())
        click(home.get(), "♡  My List")
        idle(1000)
        assertTrue("My List" in texts(home.get()))
        // Saving 0.4 watched for the film found by "kites" is what puts a "Continue watching"
        // shelf on Home.
        val kites = app.catalog.search("kites", emptySet<String>(), ContentType.MOVIE, 5).first()
        app.catalog.saveWatched(itemKey(kites), kites, 0.4f)
        // A starred channel shows with what is on now, from the provider's guide (the default guide setting).
        app.catalog.toggleFavourite(app.catalog.queryItems(ContentType.LIVE, null, emptySet<String>(), false, 0, 50, false).first { it.epgId == "skysports1.uk" })
        // Lines of the provider's guide file are tab separated; the lines for skysports1.uk give
        // the titles in their second column, and Home must show one of them for the starred
        // channel.
        val onAir = java.io.File("stubs/data/provider/guide.tsv").readLines().filter { it.startsWith("skysports1.uk") }.map { it.split("\t")[1] }
        home.pause().resume()
        waitUntil { texts(home.get()).any { it in onAir } }
        val after = texts(home.get())
        assertTrue("Continue watching" in after)
        // Recommendations leave the starred film out and put the groups of the starred and the watched film first.
        val groups = app.catalog.queryItems(ContentType.MOVIE, null, emptySet<String>(), false, 0, 50, false).associate { it.name to it.group }
        val recs = after.drop(after.indexOf("Recommended movies for you")).filter { it in groups }
        val liked = groups.filter { it.value in setOf(groups[starred], kites.group) && it.key != starred }.keys
        assertEquals(liked, recs.take(liked.size).toSet())
        assertTrue(starred !in recs)
        // Each tile's click is recorded as the short class name of the started activity plus its
        // "mode" extra, which is empty when the extra is absent.
        val opened = listOf("Live TV", "Movies", "Series", "Search", "Settings", "Account").map { label ->
            click(home.get(), label)
            shadowOf(home.get()).nextStartedActivity.let { it.component!!.shortClassName + ":" + (it.getStringExtra("mode") ?: "") }
        }
        assertEquals(listOf(".ui.LiveActivity:", ".ui.BrowseActivity:movies", ".ui.BrowseActivity:series",
            ".ui.BrowseActivity:search", ".ui.SettingsActivity:", ".ui.AccountsActivity:"), opened)
    }

    @Test
    fun browseListsAGroupFindsByPartOfANameStarsAndOpensAnItem() {
        val home = startWithPlaylist()
        val movies = open(home.get(), "Movies")
        // The group "Movies | Family" lists exactly two films. A long click stars The Moon Bakery,
        // and the Favourites filter then shows only it.
        click(movies, "Movies | Family"); idle(1000)
        assertEquals(listOf("Snowfield Express", "The Moon Bakery"), listed(movies).sorted())
        click(movies, "The Moon Bakery", long = true)
        click(movies, "★ Favourites"); idle(1000)
        assertEquals(listOf("The Moon Bakery"), listed(movies))
        click(movies, "The Moon Bakery")
        // A plain click starts DetailActivity and hands over the item through the static
        // pendingItem field.
        assertEquals(DetailActivity::class.java.name, shadowOf(movies).nextStartedActivity.component!!.className)
        assertEquals("The Moon Bakery", DetailActivity.pendingItem!!.name)
        assertEquals(3, listed(open(home.get(), "Catch Up")).size)
        val search = open(home.get(), "Search")
        // Part of a name, "last light", finds The Last Lighthouse. A text with no match shows
        // "Nothing found." and leaves the list empty.
        all(search.window.decorView).filterIsInstance<EditText>().first().setText("last light"); idle(1000)
        assertEquals(listOf("The Last Lighthouse"), listed(search))
        all(search.window.decorView).filterIsInstance<EditText>().first().setText("zebra crossing"); idle(1000)
        assertTrue("Nothing found." in texts(search))
        assertEquals(emptyList<String>(), listed(search))
    }

    @Test
    fun filmDetailShowsPlotCastWithPortraitsAndOffersResume() {
        // The TMDB key is set before the playlist loads, so the detail page asks TmdbServer for
        // its plot and cast.
        app.settings.tmdb = TmdbServer.API_KEY
        startWithPlaylist()
        val film = app.catalog.search("lighthouse", emptySet<String>(), ContentType.MOVIE, 5).first()
        val page = detail(film)
        val detail = page.get()
        waitUntil(15000) { "Mara Quill" in texts(detail) }
        val shown = texts(detail)
        assertTrue(shown.any { it.startsWith("A relief keeper arrives") })
        assertTrue("Harbourmaster Jo" in shown)
        // Lena Hart has no TMDB portrait: hers comes from the Wikipedia stand-in.
        val lena = all(detail.window.decorView).first { it is TextView && it.text == "Lena Hart" }.parent as ViewGroup
        assertTrue(CoilUtils.result(all(lena).filterIsInstance<ImageView>().first())?.request?.data.toString().contains("Lena_Hart_2021"))
        click(detail, "▶  Play")
        val playing = PlaybackQueue.current()!!
        assertEquals(itemKey(film), playing.key)
        // A saved position of 95 000 ms, which is 1 min 35 s, must show as "Resume from 1 min".
        // "Start over" then resets the stored position to 0.
        app.catalog.savePosition(playing.key, 95_000L)
        app.catalog.saveWatched(playing.key, film, 0.2f)
        page.pause().resume(); idle(300)
        assertTrue(texts(detail).toString(), "▶  Resume from 1 min" in texts(detail))
        click(detail, "Start over")
        assertEquals(0L, app.catalog.getPosition(itemKey(film)))
    }

    @Test
    fun seriesDetailShowsSeasonTabsAndEpisodeCards() {
        startWithPlaylist()
        val show = app.catalog.search("harbour police", emptySet<String>(), ContentType.SERIES, 5).first()
        val detail = detail(show).get()
        // Season 1 is shown first. The episode titles are taken from texts that start "Harbour
        // Police - S", keeping the part after the last " - ".
        waitUntil(10000) { "Season 2" in texts(detail) }
        assertTrue(texts(detail).containsAll(listOf("Season 1", "Season 2")))
        assertEquals(listOf("Low Tide", "Salt", "The Breakwater"), episodes(detail))
        click(detail, "Season 2"); idle(500)
        assertEquals(listOf("New Moorings", "Fog Signal"), episodes(detail))
    }

    @Test
    fun moviesPageThroughABigGroupAsTheEndOfTheListNears() {
        startWithPlaylist()
        // Adds 130 films named "Bulk film 001" to "Bulk film 130", zero padded so they sort in
        // number order, with ids "91" to "9130", all in one group. The sixth film is starred.
        val extra = (1..130).map { Programme(kind = ContentType.MOVIE, name = "Bulk film %03d".format(it), id = "9$it", group = "Movies | Bulk") }
        app.catalog.replaceItems(arrayOf(ContentType.MOVIE), false) { w -> extra.forEach { w.add(it) } }
        app.catalog.toggleFavourite(extra[5])
        val browse = open(Intent(app, BrowseActivity::class.java).putExtra("mode", "movies")).also { idle(1000) }
        click(browse, "Movies | Bulk"); idle(1000)
        val list = all(browse.window.decorView).filterIsInstance<RecyclerView>().last()
        // The bulk group first holds 121 entries. Scrolling to position 110, near the end, must
        // bring in more, reaching 130.
        assertEquals(121, list.adapter!!.itemCount)
        list.scrollToPosition(110); idle(1000)
        assertEquals(130, list.adapter!!.itemCount)
    }

    // The app's start with a playlist: Home sends a fresh install to AddActivity, whose login form loads the playlist.
    private fun startWithPlaylist(): ActivityController<HomeActivity> {
        // With the language asked and the notice already seen, Home shows no dialogs and starts
        // AddActivity at once. Its started intent is what the account is added through.
        app.settings.isLanguageAsked = true
        app.settings.isNoticeSeen = true
        app.settings.view = 0
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        addAccount(s, "demo", "demo123", shadowOf(home.get()).nextStartedActivity)
        home.pause().resume()
        waitUntil { "6 titles" in texts(home.get()) }
        return home
    }

    /**
     * Clicks the label, builds the activity that click started, and gives it 1 s of looper time to
     * load.
     */
    private fun open(from: Activity, label: String): Activity {
        click(from, label)
        return open(shadowOf(from).nextStartedActivity).also { idle(1000) }
    }

    private fun detail(item: Programme): ActivityController<DetailActivity> {
        // DetailActivity reads its item from the static pendingItem field, so that field must be
        // set before the activity is built.
        DetailActivity.pendingItem = item
        return Robolectric.buildActivity(DetailActivity::class.java).setup().also { idle(1000) }
    }

    private fun episodes(a: Activity) = texts(a).filter { it.startsWith("Harbour Police - S") }.map { it.substringAfterLast(" - ") }
    /**
     * If no text ends with "FOR YOU", indexOfFirst gives -1, so the first text on screen is
     * returned instead.
     */
    private fun bannerName(a: Activity) = texts(a).let { it[it.indexOfFirst { t -> t.endsWith("FOR YOU") } + 1] }
    private fun listed(a: Activity): List<String> {
        val list = all(a.window.decorView).filterIsInstance<RecyclerView>().last()
        // Only the rows the last RecyclerView has laid out are read, not its whole adapter. Each
        // row gives its first text longer than 3 characters.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).first { t -> t.length > 3 } }
    }
    private fun texts(a: Activity) = texts(a.window.decorView).filter { it.isNotBlank() }
    private fun click(a: Activity, text: String, long: Boolean = false) { click(text, a.window.decorView, long); idle(300) }
    /**
     * Runs ms / 100 steps, each advancing the main looper 100 ms and sleeping 20 ms. idle(1000) is
     * 10 steps, and any ms under 100 does nothing.
     */
    private fun idle(ms: Long) { repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) } }
}
