package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import com.zalriria.app.ui.AddActivity
import com.zalriria.app.ui.HomeActivity
import com.zalriria.app.ui.TamperActivity
import com.zalriria.app.ui.UpdateActivity
import unnamed.ReleaseInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DeviceKeyStore
import stubs.StandIns
import unnamed.OliveUi

// Issue 4: the start's gates in order, then every screen with the chosen theme and language.
@RunWith(RobolectricTestRunner::class)
class StartGatesTest {
    companion object {
        @BeforeClass @JvmStatic fun keys() = DeviceKeyStore.install()
    }

    @Test
    fun gatesInOrderThenHome() = StandIns.start().use { s ->
        val start = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = start.get()
        click("English")
        // The language pick comes first, then the notice; after both, home starts AddActivity.
        click("I understand")
        val add = shadowOf(home).nextStartedActivity
        assertEquals(AddActivity::class.java.name, add.component!!.className)
        addAccount(s, "demo", "demo123")
        app.prefs.setPin("1234")
        app.prefs.isLockStart = true
        // With a PIN set and the start lock on, pausing and resuming home must put up the PIN
        // prompt, which enterPin checks for.
        start.pause().resume()
        enterPin("0000")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        // Home shows nothing of its content while the PIN is wrong.
        assertNull(home.find("Live TV"))
        enterPin("1234")
        assertTrue(home.find("Live TV")!!.isShown)
        // The regex needs a count that does not start with zero: "12 channels" passes, "0
        // channels" does not.
        waitUntil { texts(home.window.decorView).any { it.matches(Regex("[1-9]\\d* channels")) } }
    }

    @Test
    fun everyScreenShowsTheChosenThemeAndLanguage() = StandIns.start().use { s ->
        app.prefs.setLanguage("de"); app.prefs.setLanguageAsked(true); app.prefs.isNoticeSeen = true; app.prefs.setTheme(1)
        // View 0 is not the guide, which homeLayoutDialogStoresThePickAndOpensTheGuide stores as
        // view 1.
        app.prefs.setView(0)
        unnamed.Localizer.setAppLanguage(app, "de")
        addAccount(s, "demo", "demo123")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Any of the three text colours of theme 1 counts, since a label may be plain, secondary
        // or on the accent colour.
        val colours = OliveUi.themes[1].run { setOf(textColor, secondaryTextColor, onAccentColor) }
        fun check(a: Activity, label: String) {
            waitUntil { a.find(label) != null }
            assertTrue(label, a.find(label)!!.currentTextColor in colours)
            // The theme's own background, not the window's default white.
            assertTrue(label, a.window.decorView.background is GradientDrawable)
        }
        check(home, "Live-TV")
        // Each pair is a German button on home and the label the opened screen must show; the
        // accounts screen is checked by its English title "Accounts".
        for ((button, label) in listOf("Einstellungen" to "Einstellungen", "Konto" to "Accounts", "Suchen" to "Suchen")) {
            click(button, home.window.decorView)
            check(open(shadowOf(home).nextStartedActivity), label)
        }
        waitUntil { home.find("Welcome to Olive Player") == null }
        click("Jetzt ansehen", home.window.decorView)
        check(open(shadowOf(home).nextStartedActivity), "Play")
        val settings = open(Intent(app, com.zalriria.app.ui.SettingsActivity::class.java))
        click("Licence", settings.window.decorView)
        check(open(shadowOf(settings).nextStartedActivity), "Check again")
        check(open(Intent(app, TamperActivity::class.java)), "cannot run")
        check(open(Intent(app, AddActivity::class.java)), "Or enter it here")
        UpdateActivity.startUpdate(home, ReleaseInfo(13, "0.5", s.release.latestUrl(), s.release.latestSha256(), ""))
        check(open(shadowOf(home).nextStartedActivity), "Später")
    }
}
