// Issue 7: the player — playing the queue, errors and the backup engine, flash text, added audio, subtitles, catch-up.
package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import com.zalriria.app.ui.AddActivity
import com.zalriria.app.ui.PlayerActivity
import com.zalriria.app.ui.SubtitleStylePreview
import com.zalriria.app.ui.playList
import com.zalriria.app.ui.startReplay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import unnamed.Endpoints
import unnamed.OnlineSubtitles
import unnamed.PlaybackController
import unnamed.PlaybackItem
import unnamed.PlaybackQueue
import unnamed.PlaylistSource
import unnamed.Programme
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        lateinit var s: StandIns
        @BeforeClass @JvmStatic fun up() { DeviceKeyStore.install(); s = StandIns.start() }
        @AfterClass @JvmStatic fun down() = s.close()
    }

    private var players = mutableListOf<ActivityController<PlayerActivity>>()

    @After fun closePlayers() = players.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    @Test
    fun aChannelAndAFilmPlayResumeSaveTheirPlaceAndTheQueueStepsOn() {
        login()
        val shown = mutableListOf<String>()
        val watch: () -> Unit = { players.lastOrNull()?.get()?.let { shown += status(it) } }
        PlaybackController.addListener(watch)
        open(listOf(item("Sky Sports 1")), 0)
        run { PlaybackController.position > 2000 }
        PlaybackController.removeListener(watch)
        assertTrue(shown.toString(), shown.any { it == "Sky Sports 1  ·  Buffering…" })
        players.last().pause().stop().destroy()

        // The film runs on the backup engine ("Always" in settings): under Robolectric ExoPlayer's audio
        // clock counts bytes written, so only the stand-in engine keeps time while paused.
        app.prefs.backup = 1
        val films = listOf(item("The Last Lighthouse"), item("Paper Kites"))
        val keys = films.map { com.zalriria.app.ui.itemKey(it) }
        app.currentUserDatabase().savePosition(keys[0], 5000)
        val film = open(films, 0)
        run { PlaybackController.duration > 0 && PlaybackController.isPlaying && !PlaybackController.isBuffering && PlaybackController.position >= 5000 }
        assertTrue(PlaybackController.isUsingBackup)
        // Play/pause says so for 1.2 s.
        press(film, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(PlaybackController.isPlaying)
        assertTrue(status(film), status(film).contains("·  Paused"))
        assertTrue("Paused" in texts(film.window.decorView))
        step(1100)
        assertTrue("Paused" in texts(film.window.decorView))
        step(200)
        assertFalse("Paused" in texts(film.window.decorView))
        // Leaving the player keeps the place.
        PlaybackController.seekTo(7000)
        step(400)
        val at = PlaybackController.position
        players.last().pause()
        run { app.currentUserDatabase().getPosition(keys[0]) == at }
        players.last().resume()
        // A seek waits 600 ms after the last press, then jumps (30 s on is clamped near the end).
        press(film, KeyEvent.KEYCODE_DPAD_RIGHT)
        step(500)
        assertEquals(at, PlaybackController.position)
        step(200)
        assertTrue(PlaybackController.position >= 18_000)
        // At the end the next film plays, and the first is stored as watched, to start over next time.
        press(film, KeyEvent.KEYCODE_DPAD_CENTER)
        run { PlaybackController.currentPlaybackItem?.key == keys[1] }
        run { app.currentUserDatabase().getRecentWatched(10).any { it.key == keys[0] } }
        assertEquals(0L, app.currentUserDatabase().getPosition(keys[0]))
    }

    @Test
    fun aFailingStreamEndsOnTheBackupEngineAndARefusedOneRetriesThenSaysSo() {
        login()
        // France 24 is a stream ExoPlayer cannot read: after its .m3u8 form fails too, the backup engine plays it.
        val player = open(listOf(item("France 24")), 0)
        run(40_000) { PlaybackController.isUsingBackup && PlaybackController.position > 1000 }
        assertTrue(status(player), status(player).contains("Backup player"))
        assertEquals("", PlaybackController.error)
        players.last().pause().stop().destroy()

        // A refused address (no fallback) is prepared again after 1.5 s once, then the message shows.
        val url = s.provider.serverUrl() + "/movie/demo/demo123/999.mp4"
        PlaybackQueue.set(listOf(PlaybackItem("Lost film", url, key = "movie:999")))
        val before = s.provider.requestCount()
        val refused = open(null)
        run { s.provider.requestCount() == before + 1 }
        step(1000)
        assertEquals("", PlaybackController.error)
        run { PlaybackController.error.isNotEmpty() }
        assertEquals(before + 2, s.provider.requestCount())
        assertTrue(status(refused), status(refused).contains("Your provider refused this stream"))
        assertFalse(PlaybackController.isUsingBackup)
    }

    @Test
    fun anAddedAudioFileBecomesTheSelectedAudioTrack() {
        login()
        val player = open(listOf(item("Paper Kites")), 0)
        run { PlaybackController.isPlaying && PlaybackController.getAudioTracks().size == 1 }
        val wav = File(app.cacheDir, "commentary.wav")
        app.apiClient.newCall(okhttp3.Request.Builder().url(s.provider.serverUrl() + "/movie/demo/demo123/204.mp4").build())
            .execute().use { wav.writeBytes(it.body.bytes()) }
        menu(player, "Add an audio file")
        pick(player, Uri.fromFile(wav))
        run { PlaybackController.getAudioTracks().let { it.size == 2 && it[1].selected } }
    }

    @Test
    fun aFilmThatPlayedToItsEndPlaysAgainWhenOpenedRightAway() {
        login()
        val film = listOf(item("Paper Kites"))
        val first = open(film, 0)
        run { PlaybackController.isPlaying && PlaybackController.duration > 0 }
        PlaybackController.seekTo(PlaybackController.duration - 1000)
        run { first.isFinishing }
        // Opened again before the ended screen is gone, the film is fetched and played through once more.
        val asked = s.provider.requestCount()
        val again = open(film, 0)
        run { s.provider.requestCount() > asked && again.isFinishing }
    }

    @Test
    fun subtitlesFromAFileAndOnlineShowTheirCuesAndComeBackFromTheCache() {
        login()
        File(app.cacheDir, "subtitles").deleteRecursively()
        val film = item("The Last Lighthouse")
        // The automatic search (on by default) finds English subtitles; their download is held until a file is picked.
        val fetching = CountDownLatch(1)
        val held = CountDownLatch(1)
        val cdn = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        cdn.createContext("/") {
            fetching.countDown(); held.await()
            it.responseHeaders.add("Location", s.subdl.downloadBaseUrl() + it.requestURI); it.sendResponseHeaders(302, -1); it.close()
        }
        Endpoints.subdlCdn = "http://127.0.0.1:${cdn.address.port}"
        var player = open(listOf(film), 0)
        // A picked file: its first cue runs from 1 s to 4 s, the second from 5 s. It wins over the search's late answer.
        val srt = File("stubs/data/subtitles/files/The.Last.Lighthouse.2019.1080p.WEB-DL.de.srt").readBytes()
        val uri = Uri.parse("content://com.example.files/document/film.de.srt")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(srt))
        menu(player, "Load a subtitle file")
        run { fetching.count == 0L }
        val fetched = s.subdl.requestCount() + 1
        pick(player, uri)
        run { all(player.window.decorView).filterIsInstance<SubtitleStylePreview>()[0].name == "film.de.srt" }
        held.countDown()
        run { s.subdl.requestCount() == fetched }
        assertEquals("Das Boot kommt erst in einer Woche wieder.", cueAt(player, 2000))
        assertEquals("", cueAt(player, 4500))
        assertEquals("Dann lassen wir das Licht besser brennen.", cueAt(player, 6000))
        // Online: the search lists the results; a pick downloads, shows and caches it.
        menu(player, "Search subtitles online")
        run { roots().size > 1 && find(roots().last(), "kitewriter") != null }
        click("kitewriter")
        run { player.find("Subtitles added") != null }
        assertEquals("The boat won't be back for a week.", cueAt(player, 2000))
        assertNotNull(OnlineSubtitles.readFromCache(app, com.zalriria.app.ui.itemKey(film), "en"))
        // Played again, the film takes its subtitles from the cache, not from SubDL.
        players.last().pause().stop().destroy()
        val asked = s.subdl.requestCount()
        player = open(listOf(film), 0)
        assertEquals("The boat won't be back for a week.", cueAt(player, 2000))
        assertEquals(asked, s.subdl.requestCount())
        // A style change shows the sample line in the new style.
        val size = app.prefs.subSize
        menu(player, "Subtitle style")
        click("Size:")
        assertEquals((size + 1) % 4, app.prefs.subSize)
        assertEquals("Subtitles will look like this", cue(player))
        Endpoints.subdlCdn = s.subdl.downloadBaseUrl()
        cdn.stop(0)
    }

    @Test
    fun aSubtitleSearchThatFindsNothingSaysSoForThreeAndAHalfSeconds() {
        login()
        val player = open(listOf(item("The Moon Bakery")), 0)
        menu(player, "Search subtitles online")
        run { player.find("No subtitles found") != null }
        assertEquals("No subtitles found for The Moon Bakery", player.find("No subtitles found")!!.text.toString())
        step(3300)
        assertNotNull(player.find("No subtitles found"))
        step(300)
        assertEquals(null, player.find("No subtitles found"))
    }

    @Test
    fun aCatchUpProgrammePlaysFromTheProvidersTimeshiftAddress() {
        login()
        val channel = item("Sky Sports 1")
        val account = app.prefs.findActiveAccount()!!
        val programme = runBlocking { PlaylistSource(app).getStaleEpgEntries(account, channel) }.first()
        startReplay(host, channel, programme)
        val player = open(null)
        assertTrue(PlaybackController.currentPlaybackItem!!.url.contains("/timeshift/demo/demo123/"))
        run { PlaybackController.position > 2000 }
        assertEquals("", PlaybackController.error)
        assertFalse(PlaybackController.isUsingBackup)
        assertTrue(status(player).startsWith("Sky Sports 1  ·  " + programme.title))
    }

    // ---- helpers

    /** The screen the player is opened from. */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun login() {
        val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        val boxes = all(add.window.decorView).filterIsInstance<EditText>()
        listOf(s.provider.serverUrl(), "demo", "demo123").forEachIndexed { i, v -> boxes[i].setText(v) }
        click("Load playlist", add.window.decorView)
        waitUntil(30_000) { add.isFinishing }
    }

    private fun item(name: String): Programme = app.currentUserDatabase().queryRaw("name LIKE ?", listOf("$name%"), "ord", 1, 0).first()

    /** Queues [items] as the screens do (null: the queue is already set) and opens the player. */
    private fun open(items: List<Programme>?, index: Int = 0): PlayerActivity {
        val intent = if (items != null) {
            playList(host, items, index)
            shadowOf(host).nextStartedActivity
        } else Intent(app, PlayerActivity::class.java)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).also { players.add(it) }.setup().get()
    }

    private fun status(p: PlayerActivity) = texts(p.window.decorView).firstOrNull { it.contains(PlaybackController.currentPlaybackItem?.title ?: "?") } ?: ""
    private fun cue(p: PlayerActivity) = all(p.window.decorView).filterIsInstance<SubtitleStylePreview>()[0].label.let { if (it.isShown) it.text.toString() else "" }

    private fun press(p: PlayerActivity, key: Int) = p.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))

    /** The subtitle line shown at [ms], the player paused there once subtitles are loaded. */
    private fun cueAt(p: PlayerActivity, ms: Long): String {
        val view = all(p.window.decorView).filterIsInstance<SubtitleStylePreview>()[0]
        run { PlaybackController.duration > 0 && view.cues.isNotEmpty() }
        if (PlaybackController.isPlaying) PlaybackController.togglePlayPause()
        PlaybackController.seekTo(ms)
        step(400)
        assertEquals(ms, PlaybackController.position)
        return cue(p)
    }

    private fun menu(p: PlayerActivity, entry: String) {
        (p.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as View).performClick()
        click(entry)
    }

    private fun pick(p: PlayerActivity, uri: Uri) {
        val picker = shadowOf(p).nextStartedActivityForResult
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Moves the clock [ms] in small steps, letting the player's threads keep up. */
    private fun step(ms: Long) {
        repeat((ms / 50).toInt()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(2) }
    }

    private fun run(ms: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out at ${PlaybackController.position} ms: ${roots().map { texts(it) }}", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
