/*
 * Checks, under Robolectric, that the application object is OliveApp, that the package's launch
 * intent points at HomeActivity, and that starting that screen from this intent shows a dialog
 * asking for a language. A recursive helper gathers the text of every TextView under the dialog's
 * window so the assertion can look for the prompt.
 */
package com.zalriria.app

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalriria.app.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun freshInstallOpensHomeThroughOliveAppWithTheWelcomeDialog() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is OliveApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(HomeActivity::class.java, launch).setup()
        // Runs the work posted to the main thread during setup, so that a dialog shown later is up
        // before the latest dialog is read.
        ShadowLooper.idleMainLooper()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("Choose your language"))
    }

    /**
     * Depth-first walk: a TextView gives its own text, a ViewGroup gives its children's texts in
     * child order, and any other view gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
