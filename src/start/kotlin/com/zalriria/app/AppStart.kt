// The start: Robolectric is this Android app's host here. It starts the stand-ins of stubs/ that the app calls, points
// unnamed.Endpoints at them, launches the manifest's launcher activity through the real OliveApp, prints the texts that
// the screen shows and saves a PNG of the window under target/. It is not part of the test suite (see README).
package com.zalriria.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import stubs.DeviceKeyStore
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppStart {
    companion object {
        @BeforeClass @JvmStatic fun keys() = DeviceKeyStore.install()
    }

    @Test
    fun start() = StandIns.start().use { stubs ->
        println("stand-ins: provider ${stubs.provider.serverUrl()} (log in as demo / demo123), others in unnamed.Endpoints")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        ShadowLooper.idleMainLooper()
        println("application: ${app.javaClass.name}, launcher: ${type.name}")
        val decor = activity.window.decorView
        val roots = listOf(decor) + windows().filter { it !== decor }.distinct()
        roots.forEach { root -> texts(root).forEach { println("  text: $it") } }
        val shot = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        roots.forEach { root ->
            val canvas = Canvas(shot)
            // A dialog's window is centred over the activity's.
            if (root !== decor) canvas.translate((shot.width - root.width) / 2f, (shot.height - root.height) / 2f)
            root.draw(canvas)
        }
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window saved to target/start.png")
    }

    // Every window's root view (the activity's and any dialog's over it).
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
