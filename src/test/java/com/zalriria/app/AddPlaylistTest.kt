// Issue 5: every route of AddActivity, driven from a fresh install's start (language, notice, then AddActivity).
package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalriria.app.ui.AddActivity
import com.zalriria.app.ui.HomeActivity
import com.zalriria.app.ui.PlayerActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import stubs.DeviceKeyStore
import stubs.StandIns
import unnamed.ContentType
import unnamed.PlaybackQueue
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

/**
 * Each test drives AddActivity against the provider, pairing and file servers of one StandIns
 * started for the whole class. The tests share the app's settings and catalogue, so an account
 * added by one test may still be present in the next.
 */
@RunWith(RobolectricTestRunner::class)
class AddPlaylistTest {
    companion object {
        lateinit var s: StandIns
        /**
         * DeviceKeyStore is installed before StandIns starts, and the same StandIns instance
         * serves every test until down closes it.
         */
        @BeforeClass @JvmStatic fun up() { DeviceKeyStore.install(); s = StandIns.start() }
        @AfterClass @JvmStatic fun down() = s.close()
    }

    private val app get() = RuntimeEnvironment.getApplication() as OliveApp
    /**
     * Set by openAdd, so it always holds the Home screen that started the most recent AddActivity.
     */
    private lateinit var home: ActivityController<HomeActivity>

    @Test
    fun serverLoginFillsTheHomeTiles() {
        login(openAdd(), s.provider.serverUrl(), "demo", "demo123")
        // Home is paused and resumed so its resume path runs again after the login; the tile
        // counts are then polled for.
        home.pause().resume()
        // These counts match the 9 live, 6 film and 2 series items that assertCatalogue checks in
        // the database.
        waitUntil { texts(home.get().window.decorView).containsAll(listOf("9 channels", "6 titles", "2 shows")) }
    }

    @Test
    fun typedM3uLinkFillsTheCatalogue() {
        // An M3U address typed into the server field, with empty username and password.
        login(openAdd(), s.provider.m3uUrl("demo", "demo123"), "", "")
        assertCatalogue()
    }

    @Test
    fun m3uFileFromThePickerFillsTheCatalogue() {
        val add = openAdd()
        val m3u = s.provider.m3uUrl("demo", "demo123")
        // The playlist text is fetched through app.apiClient and registered as the content of a
        // content URI, so the file picker path reads the same playlist that the typed link gives.
        val text = app.apiClient.newCall(okhttp3.Request.Builder().url(m3u).build()).execute().use { it.body.string() }
        val uri = Uri.parse("content://com.example.files/document/list.m3u")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        click(add, "M3U file")
        // The button must start an ACTION_OPEN_DOCUMENT request for a result; the test then
        // answers that request with RESULT_OK and the URI.
        val picker = shadowOf(add).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { add.isFinishing }
        assertCatalogue()
    }

    @Test
    fun phonePairingLoadsTheSentLogin() {
        // The pairing session lives for the whole process; one made by an earlier test class points at its stand-in.
        ReflectionHelpers.setStaticField(AddActivity::class.java, "pairSession", null)
        // Clears the static pairSession field so AddActivity makes a session against this class's
        // pairing server.
        val add = openAdd()
        // Waits until the pairing server has issued a code and the screen shows it; spaces are
        // removed because the shown code may be split into groups.
        waitUntil { s.pairing.latestCode().isNotEmpty() && texts(add.window.decorView).any { it.replace(" ", "") == s.pairing.latestCode() } }
        // Some ImageView must hold a bitmap more than 100 px wide.
        assertTrue(views(add.window.decorView).any { it is ImageView && (it.drawable as? BitmapDrawable)?.bitmap?.width ?: 0 > 100 })
        s.pairing.phoneSendsLogin(s.pairing.latestCode(), s.provider.serverUrl(), "demo", "demo123", "Phone")
        // A longer limit of 60 s is used, as the login has to travel from the pairing server to
        // the app before the load starts.
        waitUntil(60_000) { add.isFinishing }
        // The account takes the name "Phone", which was sent with the login.
        assertEquals("Phone", app.settings.findActiveAccount()!!.name)
        assertCatalogue()
    }

    @Test
    fun pickedVideoFilePlaysAtOnce() {
        // A picked video skips the playlist load entirely: PlayerActivity starts at once with a
        // queue of exactly one item, the picked URI.
        val add = openAdd()
        val uri = Uri.parse("content://com.example.files/document/clip.mp4")
        click(add, "Video file")
        val picker = shadowOf(add).nextStartedActivityForResult.intent
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(PlayerActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
        assertEquals(uri.toString(), PlaybackQueue.current()!!.url)
        assertEquals(1, PlaybackQueue.items.size)
    }

    @Test
    fun failedLoadsKeepTheEarlierChoiceAndShowTheError() {
        // The first login leaves one active account. Each failing case then has to show its error
        // text while settings.active and the single account stay unchanged. The four cases are a
        // wrong password, an expired subscription, an unreachable port and a guide file with no
        // channels.
        login(openAdd(), s.provider.serverUrl(), "demo", "demo123")
        val first = app.settings.active
        for ((server, user, pass, error) in listOf(
            listOf(s.provider.serverUrl(), "demo", "wrong", "rejected this username or password"),
            listOf(s.provider.serverUrl(), "lapsed", "lapsed1", "subscription is expired"),
            listOf("http://127.0.0.1:1", "demo", "demo123", "Could not reach the server"),
            listOf(s.provider.guideFileUrl("all", false), "", "", "No channels or videos were found"),
        )) {
            // Each case gets a freshly built AddActivity, without passing through Home.
            val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
            type(add, server, user, pass)
            click(add, "Load playlist")
            waitUntil { texts(add.window.decorView).any { error in it } }
            assertEquals(first, app.settings.active)
            assertEquals(1, app.settings.accounts.size)
        }
    }

    private fun assertCatalogue() {
        val db = app.currentUserDatabase()
        // Counts per type in the current user's database, in the order live, film, series.
        assertEquals(listOf(9, 6, 2), listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES).map { db.countItems(it) })
    }

    // Fresh install: the launcher opens Home, which asks the language, shows the notice, then starts AddActivity.
    private fun openAdd(): AddActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().dismiss()
        ShadowLooper.idleMainLooper()
        click(ShadowDialog.getLatestDialog().window!!.decorView, "I understand")
        val next = shadowOf(home.get()).nextStartedActivity
        assertEquals(AddActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(AddActivity::class.java, next).setup().get()
    }

    /**
     * Waits until AddActivity finishes, which it does after a successful load; a failed load makes
     * waitUntil time out.
     */
    private fun login(add: AddActivity, server: String, user: String, pass: String) {
        type(add, server, user, pass)
        click(add, "Load playlist")
        waitUntil { add.isFinishing }
        assertTrue(app.settings.findActiveAccount() != null)
    }

    /**
     * Fills the EditTexts in view-tree order: server, then username, then password. Passing more
     * values than there are boxes throws IndexOutOfBoundsException.
     */
    private fun type(add: AddActivity, vararg values: String) {
        val boxes = views(add.window.decorView).filterIsInstance<EditText>()
        values.forEachIndexed { i, v -> boxes[i].setText(v) }
    }

    private fun click(add: Activity, label: String) = click(add.window.decorView, label)
    private fun click(root: View, label: String) {
        // The first TextView whose text ends with the label, ignoring case, is clicked, so a
        // leading icon character does not stop the match; if none matches, first throws. The main
        // looper is then run so the click's posted work happens.
        views(root).first { it is TextView && it.text.toString().endsWith(label, ignoreCase = true) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first listing of the tree, root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Runs timeoutMs / 20 rounds, each advancing the main looper by 500 ms and then sleeping 20 ms
     * of real time. The default of 20 000 gives 1000 rounds, about 20 s of sleep. "timed out"
     * fails once the rounds run out while done is still false.
     */
    private fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        var left = timeoutMs / 20
        while (!done()) {
            assertTrue("timed out", left-- > 0)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
