/*
 * Drives the licence, tamper and self-update screens end to end under Robolectric, with the
 * servers from StandIns plus small loopback sockets opened here. Each test starts StandIns and
 * closes it through use. The tests change shared state by hand (the trial's start time, the
 * package name, package signatures, the licence endpoint) and then read the outcome from on-screen
 * text, toasts, stored preferences and the queue of started activities. Because started() empties
 * that queue as it reads it, tests call it once first to clear it and then again to see only what
 * the following steps started.
 */
package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zalriria.app.data.UpdateReceiver
import com.zalriria.app.ui.HomeActivity
import com.zalriria.app.ui.LicenceActivity
import com.zalriria.app.ui.SettingsActivity
import com.zalriria.app.ui.TamperActivity
import com.zalriria.app.ui.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.StandIns
import unnamed.Endpoints
import unnamed.LicenceState
import unnamed.ReleaseInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

// Issue 10: the licence trial and its end, the tamper screen, and the self-update against the stand-ins.
@RunWith(RobolectricTestRunner::class)
class LicenceUpdateTest {
    /**
     * Pulls started intents until the queue returns null and maps each to its class name. Reading
     * the queue also empties it, so a bare call clears earlier starts.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun trialShowsItsCodeAndAnEndedTrialHoldsEveryScreen() = StandIns.start().use { s ->
        val settings = open(Intent(app, SettingsActivity::class.java))
        click("Licence", settings.window.decorView)
        val trial = open(shadowOf(settings).nextStartedActivity)
        assertNotNull(trial.find("Free trial: 7 days left"))
        val code = app.licenceManager.getShortFingerprint()
        // The device code is two groups of four lowercase hex digits split by one space. It must
        // match the licence manager's short fingerprint and also appear on the screen.
        assertTrue(code, code.matches(Regex("[0-9a-f]{4} [0-9a-f]{4}")) && trial.find(code) != null)
        // The QR code's text must end with the URL-encoded message naming the same code.
        assertTrue(qrText(trial).endsWith(Uri.encode("My device code is $code")))
        // The trial's first start moved eight days back, stored as the app stores it.
        app.getSharedPreferences("licence", 0).edit().putLong("firstRun", System.currentTimeMillis() - 8 * 86_400_000L).commit()
        // Clears the started queue so that the loop below sees only the starts its own screens
        // cause.
        started()
        for (screen in listOf(HomeActivity::class.java, SettingsActivity::class.java)) {
            Robolectric.buildActivity(screen).setup()
            // An ended trial makes both HomeActivity and SettingsActivity start LicenceActivity.
            assertTrue(screen.name, LicenceActivity::class.java.name in started())
        }
        val ended = open(Intent(app, LicenceActivity::class.java))
        waitUntil { s.licence.refusedCount() > 0 } // let the screen's own first refresh finish before the button's
        // The extra pause and idle let the refused refresh finish updating the screen, so the
        // count read next is final.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // This baseline shows that the button sends a request of its own, because the count must
        // rise above it.
        val refused = s.licence.refusedCount()
        click("Check again", ended.window.decorView)
        waitUntil { ended.find("Could not reach") != null }
        assertTrue(s.licence.refusedCount() > refused)
        // An answer without a valid signature is not stored either.
        val asked = CopyOnWriteArrayList<String>()
        // The answer carries an active state with an empty signature. The server records the first
        // head line of each request so that the target path can be checked.
        val unsigned = serve { asked += it.first(); "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\n\r\n{\"state\":\"active\",\"left\":31536000,\"sig\":\"\"}".toByteArray() }
        Endpoints.licence = "http://127.0.0.1:${unsigned.localPort}"
        // Clears the earlier error so that the next wait needs a new failure message.
        ended.find("Could not reach")!!.text = ""
        click("Check again", ended.window.decorView)
        waitUntil { ended.find("Could not reach") != null }
        unsigned.close()
        assertTrue(asked.toString(), asked.any { it.startsWith("POST /wp-json/player/v1/licence") })
        assertNotNull(ended.find("Your free 7 days have ended"))
        assertEquals(LicenceState.ENDED, app.licenceManager.checkStatus().state)
        // The stored answer is still empty, so the unsigned reply was not saved, and the state is
        // still ENDED.
        assertEquals("", app.getSharedPreferences("licence", 0).getString("answer", ""))
        // The licence screen started no other screen while the trial was ended.
        assertTrue(started().isEmpty())
    }

    @Test
    fun aCopyUnderAnotherPackageNameIsSentToTheTamperScreen() = StandIns.start().use {
        // Renamed, as a changed copy is (the package name comes from the built resources, not from @Config).
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(app.baseContext, "mPackageInfo"), "mPackageName", "com.zalriria.app.copy")
        // Confirms that the reflected change is what app.packageName now reports.
        assertNotEquals("com.zalriria.app", app.packageName)
        for (screen in listOf(HomeActivity::class.java, SettingsActivity::class.java, LicenceActivity::class.java)) {
            Robolectric.buildActivity(screen).setup()
            // Each of the three screens sends a renamed package to TamperActivity.
            assertTrue(screen.name, TamperActivity::class.java.name in started())
        }
        assertNotNull(open(Intent(app, TamperActivity::class.java)).find("cannot run"))
        assertTrue(started().isEmpty())
    }

    @Test
    fun updateCheckTurnsDownTheUnsignedRelease() = StandIns.start().use { s ->
        click("Check for update", open(Intent(app, SettingsActivity::class.java)).window.decorView)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast())
        assertTrue(s.release.requestCount() > 0)
        // No toast other than "latest version" appears, and UpdateActivity is never started, even
        // though the release endpoint was queried.
        assertFalse(UpdateActivity::class.java.name in started())
    }

    @Test
    fun updateResumesAfterACutChecksItsSha256AndGoesToTheInstaller() = StandIns.start().use { s ->
        val from = open(Intent(app, SettingsActivity::class.java))
        // Starts an update from the settings screen with the given checksum and URL, then builds
        // UpdateActivity from the intent that startUpdate queued. The result is the controller, so
        // callers can pause, resume or get the activity.
        fun update(sha: String, url: String) = UpdateActivity.startUpdate(from, ReleaseInfo(s.release.latestCode(), s.release.latestName(), url, sha, ""))
            .let { Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup() }
        val apk = File(app.cacheDir, "update.apk")
        // A checksum of 64 zeros cannot match the download, so the screen reports a failed
        // download and no update.apk is left behind.
        val damaged = update("0".repeat(64), s.release.latestUrl()).get()
        waitUntil { damaged.find("The update did not download") != null }
        assertFalse(apk.exists())

        // This copy and the release are signed with one key.
        val key = arrayOf(Signature("0c1e"))
        // The installed package and the downloaded archive get the same signature array, so a
        // comparison of the two agrees.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = key
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signatures = key })
        val ranges = CopyOnWriteArrayList<String>()
        // The first answer ends after 300 bytes, which forces the client to resume the download
        // with a Range request.
        val front = cutFirstAnswer(s.release.latestUrl(), 300, ranges)
        val screen = update(s.release.latestSha256(), "http://127.0.0.1:${front.localPort}/olive-0.5.apk")
        waitUntil { screen.get().find("One permission is needed") != null }
        // The first request carries no Range. The second asks for the rest, starting at byte 300.
        assertEquals(listOf("", "bytes=300-"), ranges)
        click("Open the setting", screen.get().window.decorView)
        // Permission is granted while the screen waits. Pause and resume make the screen check
        // again and move on to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        screen.pause().resume()
        // The session was committed: under Robolectric the installer's answer comes back at once, without a status.
        waitUntil { shadowOf(app).broadcastIntents.any { it.component?.className == UpdateReceiver::class.java.name } }
        // With no status from the installer, the screen shows the general install failure.
        waitUntil { screen.get().find("The update could not be installed.") != null }
        front.close()

        // The installer's answer is shown; once the new build is in, the file goes and the app starts again.
        app.sendBroadcast(Intent(app, UpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        ShadowLooper.idleMainLooper()
        assertNotNull(screen.get().find("There is not enough free space."))
        // After a failed install the downloaded file is kept.
        assertTrue(apk.exists())
        // Clears the started queue so that the final check sees only the restart.
        started()
        // The package-replaced broadcast deletes update.apk and starts HomeActivity, and nothing
        // else.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertFalse(apk.exists())
        assertEquals(listOf(HomeActivity::class.java.name), started())

        // A release whose signatures cannot be read is turned down.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName })
        val unsigned = update(s.release.latestSha256(), s.release.latestUrl()).get()
        waitUntil { unsigned.find("This copy cannot update itself") != null }
    }

    /**
     * Takes the bitmap of the first ImageView under the window whose drawable is a BitmapDrawable.
     * It feeds the ARGB pixels to ZXing's QRCodeReader through a luminance source and
     * HybridBinarizer and returns the decoded text. It throws if there is no such image or no
     * readable code.
     */
    private fun qrText(a: Activity): String {
        val bitmap = all(a.window.decorView).filterIsInstance<ImageView>().map { it.drawable }.filterIsInstance<BitmapDrawable>().first().bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /** A server on 127.0.0.1 that answers each request with the raw response [answer] gives for its head lines. */
    private fun serve(answer: (List<String>) -> ByteArray) = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            // Port 0 with a backlog of 5 picks a free loopback port. Once the socket is closed,
            // accept fails, runCatching turns that into null, and the loop ends with isClosed.
            while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.use { socket ->
                val reader = socket.getInputStream().bufferedReader()
                // Reads the request line and headers up to the first blank line. A null from
                // readLine also ends the sequence.
                val head = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                // Reads a body of Content-Length characters before answering, so that the client's
                // upload is consumed.
                head.firstOrNull { it.startsWith("Content-Length:", true) }?.let { reader.read(CharArray(it.substringAfter(":").trim().toInt())) }
                socket.getOutputStream().run { write(answer(head)); flush() }
            }
        }
    }

    /** A front for [target] that cuts its first answer after [cut] bytes; each request's Range goes to [ranges]. */
    private fun cutFirstAnswer(target: String, cut: Int, ranges: MutableList<String>) = serve { head ->
        val range = head.firstOrNull { it.startsWith("Range:", ignoreCase = true) }?.substringAfter(":")?.trim() ?: ""
        // Forwards the request to the target, copying the client's Range header if there is one.
        val conn = URL(target).openConnection() as HttpURLConnection
        if (range.isNotEmpty()) conn.setRequestProperty("Range", range)
        val body = conn.inputStream.readBytes()
        // Only the first request finds the list empty, and each request's Range (or "") is
        // recorded. The status line copies the target's code. Content-Length is always the full
        // body size, but the first body is cut after the given number of bytes: for example, 300
        // of a larger file, which leaves the client short.
        val first = ranges.isEmpty().also { ranges += range }
        "HTTP/1.1 ${conn.responseCode} OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body.copyOf(if (first) cut else body.size)
    }
}
