// Issue 8: the live TV screen (list and guide), playing a channel, the guide import, channel order and hidden groups.
package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalriria.app.ui.AddActivity
import com.zalriria.app.ui.LiveActivity
import com.zalriria.app.ui.PlayerActivity
import com.zalriria.app.ui.refreshGuide
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.DeviceKeyStore
import stubs.StandIns
import unnamed.OliveUi
import unnamed.PlaybackController
import unnamed.PlaybackQueue
import unnamed.TimelineView
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs on a landscape 960x540 dp screen with native graphics, so that drawing a view into a bitmap
 * gives real pixels to check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTvTest {
    /**
     * One StandIns instance serves the whole class. DeviceKeyStore is installed before it starts,
     * and the instance is closed after the last test.
     */
    companion object {
        lateinit var s: StandIns
        @BeforeClass @JvmStatic fun up() { DeviceKeyStore.install(); s = StandIns.start() }
        @AfterClass @JvmStatic fun down() = s.close()
    }

    private val app get() = RuntimeEnvironment.getApplication() as OliveApp

    @Test
    fun channelListShowsAllChannelsPagedWithFavouritesFirstThenFavouritesAndOneGroup() {
        // The list holds the provider's channels plus 125 "Music Hits" channels in front, one
        // sports channel and one adult channel.
        loadM3u()
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // All channels: 120 at a time; a long press makes TF1 a favourite, which then leads the list once.
        waitUntil { list(live).adapter!!.itemCount == 120 }
        views(list(live)).first { it is TextView && it.text == "TF1" }.let { (it.parent as View).performLongClick() }
        waitUntil { list(live).adapter!!.itemCount == 121 }
        assertEquals("★  TF1", rows(live)[0])
        waitUntil { rows(live).size == 135 }
        // Once every page is in (135 rows), the favourite appears only once, at the top, not again
        // in its usual place.
        assertEquals(1, rows(live).count { it.endsWith("TF1") })
        click(live.window.decorView, "★  Favourites")
        waitUntil { rows(live) == listOf("★  TF1") }
        // Measuring unspecified and laying out 500 by 5000 px creates a row for every group before
        // one is clicked.
        sidebar(live).let { it.measure(0, 0); it.layout(0, 0, 500, 5000) }
        click(live.window.decorView, "Music Hits")
        waitUntil { list(live).adapter!!.itemCount == 120 }
        // The group's 125 channels come in two pages: 120 first, then all 125 after the tall
        // layout asks for more.
        waitUntil { rows(live).size == 125 }
        assertTrue(rows(live).all { it.startsWith("Hits ") })
    }

    @Test
    fun aChannelPlaysFromTheListAndThePlayerStepsThroughIt() {
        loginProvider()
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // A provider login gives nine channels in total.
        waitUntil { rows(live).size == 9 }
        views(list(live)).first { it is TextView && it.text == "Sky Sports 1" }.let { (it.parent as View).performClick() }
        val intent = shadowOf(live).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // Clicking one channel queues every listed channel for the player.
        assertEquals(9, PlaybackQueue.items.size)
        // Records the request count before the player starts, so the wait can prove the player
        // itself reached the provider.
        val before = s.provider.requestCount()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        waitUntil { PlaybackController.currentPlaybackItem?.title == "Sky Sports 1" && PlaybackController.isPlaying && s.provider.requestCount() > before }
        // D-pad down steps to the next channel in the queue.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        waitUntil { PlaybackController.currentPlaybackItem?.title == "Sky Sports 2" }
        // The channels played go to the recent list, the sidebar's second mode.
        click(live.window.decorView, "Recent")
        // Recent channels are listed newest first.
        waitUntil { rows(live) == listOf("Sky Sports 2", "Sky Sports 1") }
    }

    @Test
    fun guideViewShowsTheProgrammesOnTheTimeAxisAndMovesWithTheDpad() {
        loginProvider()
        app.settings.guide = "provider"
        app.settings.guideMode = true
        val controller = Robolectric.buildActivity(LiveActivity::class.java).setup()
        // Opening the guide starts the due guide refresh (refreshLive); its rows are read again on resume.
        waitUntil { app.settings.guideAt > 0 }
        controller.pause().resume()
        // The guide is the first TimelineView in the view tree.
        val guide = views(controller.get().window.decorView).filterIsInstance<TimelineView>()[0]
        waitUntil { guide.items.size == 9 }
        // Each pass draws the guide so it lays out, until a programme is under the focus.
        waitUntil { draw(guide); guide.findSegmentAtFocus() != null }
        assertEquals(airing("skysports1.uk", System.currentTimeMillis()), guide.findSegmentAtFocus()!!.title)
        // Channel logos come from the provider and are drawn on their own background.
        waitUntil { draw(guide).getPixel(OliveUi.dp(app, 41), OliveUi.dp(app, 28 + 24)) == TimelineView.LOGO_BACKGROUND }
        // Every 30 seconds the focus of an unfocused guide catches up with the clock.
        val focusTime = TimelineView::class.java.getDeclaredField("focusTime").apply { isAccessible = true }
        // Moving focus to the sidebar leaves the guide unfocused, which is the only case the timer
        // updates.
        sidebar(controller.get()).getChildAt(0).requestFocus()
        val before = focusTime.getLong(guide)
        // The short real sleep moves the clock forward before the 30 virtual seconds of looper
        // time run.
        Thread.sleep(5)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(focusTime.getLong(guide) > before)
        guide.requestFocus()
        // Down moves to the second row and right to the next programme. The expected title is the
        // first programme of that channel that starts after now.
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        waitUntil { draw(guide); guide.findSegmentAtFocus() != null }
        val now = System.currentTimeMillis()
        val next = app.currentGuideDatabase().programmesFor(guide.items[1]).first { it.startMs > now }
        assertEquals(1, guide.row)
        assertEquals(next.title, guide.findSegmentAtFocus()!!.title)
        // A full press and release of the centre key opens the player on the focused row's
        // channel.
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(PlayerActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertEquals("Sky Sports 2", PlaybackQueue.current()!!.title)
        // Closing the screen releases the player its preview holds: PlaybackController outlives the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun guideImportReadsPlainAndGzipXmltvKeepsTheGuideOnAMismatchAndTheShortEpgFillsNowNext() {
        loginProvider()
        val channel = app.currentUserDatabase().findByNames(listOf("Sky Sports 1"))[0]
        // Returns the title of the programme on this channel whose start-to-end range holds the
        // current time, or null if there is none.
        val onAir = { app.currentGuideDatabase().programmesFor(channel).firstOrNull { System.currentTimeMillis() in it.startMs until it.endMs }?.title }
        app.settings.guide = "provider"
        assertTrue(refresh().startsWith("TV guide ready"))
        assertEquals(airing("skysports1.uk", System.currentTimeMillis()), onAir())
        try {
            // The gzip guide is switched back off in finally, because the provider server is
            // shared by every test in the class.
            s.provider.setGzipGuide(true)
            // Emptying the programme table makes the gzip import refill it, instead of leaving the
            // earlier rows to pass the check.
            app.currentGuideDatabase().writableDatabase.delete("programme", null, null)
            assertTrue(refresh().startsWith("TV guide ready"))
        } finally {
            s.provider.setGzipGuide(false)
        }
        assertEquals(airing("skysports1.uk", System.currentTimeMillis()), onAir())
        // A guide file whose channels do not match this list is rejected with a message. The guide
        // already stored stays as it was.
        app.settings.guide = s.provider.guideFileUrl("es", true)
        assertEquals("The guide file has nothing for your channels.", refresh())
        assertEquals(airing("skysports1.uk", System.currentTimeMillis()), onAir())
        // The standard guide setting asks the provider's short EPG channel by channel.
        app.currentGuideDatabase().writableDatabase.delete("programme", null, null)
        app.settings.guide = ""
        app.settings.guideMode = true
        app.settings.isPreview = false
        // With the guide setting empty, the open guide view gets its programmes from the short
        // EPG, filling the table emptied above.
        val guide = views(Robolectric.buildActivity(LiveActivity::class.java).setup().get().window.decorView).filterIsInstance<TimelineView>()[0]
        waitUntil { draw(guide); guide.findSegmentAtFocus() != null }
        assertEquals(airing("skysports1.uk", System.currentTimeMillis()), guide.findSegmentAtFocus()!!.title)
    }

    @Test
    fun sportsGroupsLeadAndHiddenLockedAndAdultGroupsStayOut() {
        loadM3u()
        var live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // Groups as ChannelTagger orders them: sports first (UK leading), then by region (UK first), unknown regions last.
        waitUntil { rows(live).size == 135 }
        sidebar(live).let { it.measure(0, 0); it.layout(0, 0, 500, 5000) }
        // After the sidebar's first three texts come the groups, in tagger order. The adult group
        // is not among them.
        assertEquals(listOf("UK | Sports", "ES | Deportes", "UK | Entertainment", "DE | Deutschland", "FR | France", "US | News", "Music Hits"), texts(sidebar(live)).drop(3))
        assertEquals(listOf("Sky Sports 1", "Sky Sports 2", "LaLiga TV", "BBC One"), rows(live).take(4))
        // Adult channels are hidden unless the adult setting is on.
        assertTrue("Night" !in rows(live))
        app.settings.setHidden(setOf("DE | Deutschland"))
        // A PIN is set before the group is locked.
        app.settings.setPin("1234")
        app.settings.setLocked(setOf("FR | France"))
        // A new screen reads the changed settings.
        live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // Hiding one group and locking another brings the 135 rows down to 131.
        waitUntil { rows(live).size == 131 }
        assertTrue(rows(live).none { it in setOf("Das Erste", "TF1", "Night") })
        sidebar(live).let { it.measure(0, 0); it.layout(0, 0, 500, 5000) }
        // The hidden group disappears from the sidebar. The locked group stays listed, but its
        // channels are left out.
        assertTrue("DE | Deutschland" !in texts(sidebar(live)) && "FR | France" in texts(sidebar(live)))
        app.unlocked = true
        app.settings.isAdult = true
        live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // Unlocking brings back the locked group's channels, and the adult setting adds the adult
        // channel, giving 134 rows.
        waitUntil { rows(live).size == 134 }
        assertTrue("TF1" in rows(live) && "Night" in rows(live))
    }

    /** A forced guide refresh as the settings screen starts it; returns its closing message. */
    private fun refresh(): String {
        // The refresh is expected to show exactly two toasts. The second is the closing message
        // that is returned.
        val shown = ShadowToast.shownToastCount()
        refreshGuide(app, true)
        waitUntil { ShadowToast.shownToastCount() == shown + 2 }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun airing(epg: String, at: Long): String {
        // Each line of guide.tsv holds a channel id, a title and a length in minutes. The guide
        // repeats with a period equal to the sum of the lengths, and the minute of the epoch
        // modulo that period picks the slot. For example, slots of 30 and 60 minutes at minute 100
        // give 100 % 90 = 10, and 10 − 30 < 0 selects the first title.
        val slots = File("stubs/data/provider/guide.tsv").readLines().filter { it.startsWith("$epg\t") }.map { it.split("\t") }
        var minute = at / 60_000 % slots.sumOf { it[2].toInt() }
        return slots.first { minute -= it[2].toInt(); minute < 0 }[1]
    }

    /**
     * Draws the view into a fresh ARGB bitmap of its current size and returns the bitmap.
     */
    private fun draw(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** The provider's M3U with 125 more channels in front and a sports and an adult group behind, opened as a file. */
    private fun loadM3u() {
        // Fetches the provider's M3U with the app's own HTTP client.
        val m3u = app.apiClient.newCall(okhttp3.Request.Builder().url(s.provider.m3uUrl("demo", "demo123")).build()).execute().use { it.body.string() }
        val extra = (1..125).joinToString("") { "#EXTINF:-1 group-title=\"Music Hits\",Hits $it\nhttp://127.0.0.1/hits/$it.ts\n" }
        // Splits off the header line so the 125 extra entries go right after it.
        val (head, body) = m3u.split("\n", limit = 2)
        val text = "$head\n$extra$body\n#EXTINF:-1 group-title=\"ES | Deportes\",LaLiga TV\nhttp://127.0.0.1/es/1.ts\n" +
            "#EXTINF:-1 group-title=\"XXX | Adults\",Night\nhttp://127.0.0.1/x/1.ts\n"
        // The text is registered under a content URI and returned as the picker's result, so the
        // app imports it as a chosen file.
        val uri = Uri.parse("content://com.example.files/document/big.m3u")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        click(add.window.decorView, "Open M3U file")
        val picker = shadowOf(add).nextStartedActivityForResult.intent
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // AddActivity finishing marks the end of the import.
        waitUntil { add.isFinishing }
    }

    private fun loginProvider() {
        val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        val boxes = views(add.window.decorView).filterIsInstance<EditText>()
        // The first three text boxes take the server address, the user name and the password, in
        // that order.
        listOf(s.provider.serverUrl(), "demo", "demo123").forEachIndexed { i, v -> boxes[i].setText(v) }
        click(add.window.decorView, "Load playlist")
        waitUntil { add.isFinishing }
    }

    /**
     * The sidebar is the first RecyclerView in tree order and the channel list is the second.
     */
    private fun sidebar(live: LiveActivity) = views(live.window.decorView).filterIsInstance<RecyclerView>()[0]
    private fun list(live: LiveActivity) = views(live.window.decorView).filterIsInstance<RecyclerView>()[1]

    /** Every row of the channel list, laid out tall enough for all (which also asks for the next page). */
    private fun rows(live: LiveActivity): List<String> {
        val list = list(live)
        // An exact 1000 by 100000 px layout binds every loaded row at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 100000)
        // In each row, the second child is the TextView holding the channel name.
        return (0 until list.childCount).map { ((list.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
    }

    private fun click(root: View, label: String) {
        // Clicks the first TextView whose text equals the label, then runs the main-thread work
        // that the click posted.
        views(root).first { it is TextView && it.text.toString() == label }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Pre-order list of the view and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // 20 000 ms / 20 gives 1000 checks. Each failed check runs 500 ms of looper time and
        // sleeps 20 ms of real time, and the test fails with "timed out" once the checks run out.
        var left = timeoutMs / 20
        while (!done()) {
            assertTrue("timed out", left-- > 0)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
