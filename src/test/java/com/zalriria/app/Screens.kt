// Test helpers for the screen tests: find views by their text in every window, press them, wait for background work.
package com.zalriria.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalriria.app.ui.AddActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.StandIns
import java.util.concurrent.TimeUnit

val app get() = RuntimeEnvironment.getApplication() as OliveApp

// Every window's root view in order (activities, then dialogs over them).
fun roots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val field = global.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    return (field.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
}

fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
fun texts(v: View) = all(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
/** The shown text view whose text (or, for an icon button, description) is [text], else the first that contains it. */
fun find(root: View, text: String): TextView? {
    val shown = all(root).filter { it is TextView && it.isShown }.map { it as TextView }
    fun says(v: TextView) = listOf(v.text, v.contentDescription ?: "").map { it.toString() }
    return shown.firstOrNull { text in says(it) } ?: shown.firstOrNull { v -> says(v).any { it.contains(text) } }
}
fun Activity.find(text: String) = find(window.decorView, text)

/** Presses the view (or its clickable parent) showing [text]: in [root], or else in the topmost window that shows it. */
fun click(text: String, root: View? = null, long: Boolean = false) {
    var v: View = (if (root != null) find(root, text) else roots().reversed().firstNotNullOfOrNull { find(it, text) })
        ?: throw AssertionError("no \"$text\" in ${roots().map { texts(it) }}")
    while (!(if (long) v.isLongClickable else v.isClickable)) v = v.parent as View
    if (long) v.performLongClick() else v.performClick()
    ShadowLooper.idleMainLooper()
}

fun waitUntil(ms: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

fun open(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }
}

/** Types a provider login into the add screen and loads it, as a user does. */
fun addAccount(s: StandIns, user: String, pass: String, intent: Intent = Intent(app, AddActivity::class.java)) {
    val add = open(intent)
    fun field(hint: String) = all(add.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith(hint) }
    field("Server").setText(s.provider.serverUrl())
    field("Username").setText(user)
    field("Password").setText(pass)
    click("Load playlist", add.window.decorView)
    waitUntil(30000) { add.isFinishing }
}

/** Types [pin] into the PIN prompt on top and presses OK. */
fun enterPin(pin: String) {
    val dialog = roots().last()
    assertTrue(texts(dialog).toString(), texts(dialog).any { it.contains("PIN") })
    all(dialog).filterIsInstance<EditText>().first().setText(pin)
    click("OK", dialog)
}
