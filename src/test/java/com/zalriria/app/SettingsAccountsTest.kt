package com.zalriria.app

import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.zalriria.app.ui.AccountsActivity
import com.zalriria.app.ui.BrowseActivity
import com.zalriria.app.ui.HomeActivity
import com.zalriria.app.ui.LiveActivity
import com.zalriria.app.ui.SettingsActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import unnamed.CatalogDatabase
import unnamed.ContentType

// Issue 9: settings tiles, accounts, the PIN lock of a group, the home layout dialog, the encrypted account list.
@RunWith(RobolectricTestRunner::class)
class SettingsAccountsTest {
    companion object {
        @BeforeClass @JvmStatic fun keys() = DeviceKeyStore.install()
    }

    /**
     * Marks the language question and the notice as answered, so the first-start prompts that
     * gatesInOrderThenHome walks through do not open in front of the screens under test.
     */
    private fun passStart() { app.prefs.setLanguageAsked(true); app.prefs.isNoticeSeen = true }

    @Test
    fun themeLanguageAndLayoutTilesChangeAndSurviveARestart() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = screen.get()
        assertNotNull(settings.find("Ivory Sage"))
        click("Colours & themes", settings.window.decorView)
        click("Neon Olive")
        // Neon Olive is theme 1; check below reads the text colour from OliveUi.themes[1] for the
        // same reason.
        assertEquals(1, app.prefs.theme)
        click("Language", settings.window.decorView)
        click("Deutsch")
        click("Start screen", settings.window.decorView)
        click("Olive Guide")
        // Shown at once (the screen is rebuilt), and again after the activity is recreated.
        fun check(shown: android.app.Activity) {
            for (value in listOf("Neon Olive", "Einstellungen", "Sprache", "Olive Guide")) assertNotNull(value, shown.find(value))
            // The German heading proves the language took effect, and its colour proves the theme
            // did.
            assertEquals(unnamed.OliveUi.themes[1].textColor, shown.find("Einstellungen")!!.currentTextColor)
        }
        check(settings)
        // recreate builds a new activity, so the picks must come back from stored settings, not
        // from the views changed by the clicks.
        check(screen.recreate().get())
    }

    @Test
    fun secondAccountAddedSwitchedAndRemovedLeavesTheFirstCatalogue() = StandIns.start().use { s ->
        passStart()
        addAccount(s, "demo", "demo123")
        val first = app.prefs.active
        // Counted while only the first account exists, so the same count at the end shows that
        // removing the second left this catalogue as it was.
        val channels = app.catalog.countItems(ContentType.LIVE)
        assertTrue(channels > 0)
        val accounts = Robolectric.buildActivity(AccountsActivity::class.java).setup().get()
        click("Add account", accounts.window.decorView)
        // The Add account tile starts AddActivity, and that intent is the one addAccount opens, so
        // the second login runs from the accounts screen.
        addAccount(s, "family", "kites & boats", shadowOf(accounts).nextStartedActivity)
        val second = app.prefs.active
        assertEquals(2, app.prefs.accounts.size)
        // Kept as one encrypted JSON list; settings such as hidden groups are kept per account.
        val raw = app.getSharedPreferences("olive", Context.MODE_PRIVATE).getString("accounts", "")!!
        // The stored string must not hold the password in plain text, yet it must decrypt to
        // exactly two accounts.
        assertFalse(raw.contains("demo123"))
        assertEquals(2, JSONArray(app.prefs.decrypt(raw)).length())
        // Set while the second account is active, so it must vanish on switching to the first and
        // return on switching back.
        app.prefs.hidden = setOf("News")
        // A typed login has no name: the active card is renamed, the other one shows "TV".
        val picker = open(Intent(app, AccountsActivity::class.java))
        // "In use" marks the active card, which is the second account here; a long press opens its
        // menu.
        click("In use", picker.window.decorView, long = true)
        click("Rename")
        all(roots().last()).filterIsInstance<EditText>().first().setText("Family")
        click("OK", roots().last())
        // The first account's card still shows "TV", so clicking it makes the first account active
        // again.
        click("TV", picker.window.decorView)
        assertEquals(first, app.prefs.active)
        assertTrue(app.prefs.hidden.isEmpty())
        click("Family", open(Intent(app, AccountsActivity::class.java)).window.decorView)
        assertEquals(second, app.prefs.active)
        assertEquals(setOf("News"), app.prefs.hidden)
        click("Family", open(Intent(app, AccountsActivity::class.java)).window.decorView, long = true)
        // Removal takes three confirmations in this order; a missing step fails in click with the
        // texts of every window.
        click("Remove from this device")
        click("Continue")
        click("Remove")
        assertEquals(listOf(first), app.prefs.accounts.map { it.id })
        assertEquals(first, app.prefs.active)
        assertEquals(channels, app.catalog.countItems(ContentType.LIVE))
        // The second account's catalogue database file is deleted from the device, not just left
        // unused.
        assertFalse(app.getDatabasePath(CatalogDatabase.NAMES.getFileName(second)).exists())
    }

    @Test
    fun aLockedGroupAsksForThePinAndOpensOnlyWithTheRightOne() = StandIns.start().use { s ->
        passStart()
        addAccount(s, "demo", "demo123")
        val group = app.catalog.getGroups(ContentType.MOVIE).first()
        app.prefs.setPin("1234")
        app.prefs.setLocked(setOf(group))
        val browse = open(Intent(app, BrowseActivity::class.java).putExtra("mode", "movies"))
        // Groups load in the background, so this waits until the locked group shows with its lock
        // mark.
        waitUntil { browse.find("🔒 $group") != null }
        click("🔒 $group", browse.window.decorView)
        enterPin("9999")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        // A wrong PIN neither unlocks the app nor selects the group.
        assertFalse(app.unlocked || browse.find(group)!!.isSelected)
        enterPin("1234")
        assertTrue(app.unlocked)
        // After the right PIN, no group shows a lock mark any more and the chosen group is
        // selected.
        waitUntil { browse.find("🔒") == null && browse.find(group)!!.isSelected }
    }

    @Test
    fun homeLayoutDialogStoresThePickAndOpensTheGuide() = StandIns.start().use { s ->
        passStart()
        addAccount(s, "demo", "demo123")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The layout dialog has its own window, so every window root is searched, not just the
        // home screen.
        waitUntil { roots().any { find(it, "Olive Guide") != null } }
        assertNotNull(roots().firstNotNullOfOrNull { find(it, "Olive Home") })
        click("Olive Guide")
        // Picking Olive Guide stores view 1 and turns on guide mode.
        assertEquals(1, app.prefs.view)
        assertTrue(app.prefs.guideMode)
        // Drains the started intents until LiveActivity turns up; the sequence ends at the first
        // null, which fails the check.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.component!!.className == LiveActivity::class.java.name })
        // The dialog is gone once the pick is made.
        assertNull(roots().firstNotNullOfOrNull { find(it, "Olive Home") })
    }
}
