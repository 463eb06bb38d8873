// The screen background of the current theme: a gradient whose form the theme's background style picks.
package unnamed

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object BackgroundDrawables {
    /** Style 0 is a soft top-to-bottom fade, 1 a diagonal accent sheen, 2 an accent glow from the top left. */
    @JvmStatic
    fun create(activity: Activity): Drawable {
        val t = OliveUi.currentTheme(activity)
        val base = t.backgroundColor or 0xFF000000.toInt()
        return when (t.backgroundStyle) {
            1 -> GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(base, blend(base, t.accentColor, 0.10f), base))
            2 -> GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = activity.resources.displayMetrics.widthPixels * 0.9f
                setGradientCenter(0.15f, 0f)
                colors = intArrayOf(blend(base, t.accentColor, 0.16f), base)
            }
            else -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(base, blend(base, t.borderColor, 0.35f)))
        }
    }

    private fun blend(from: Int, to: Int, amount: Float): Int = Color.rgb(
        (Color.red(from) + (Color.red(to) - Color.red(from)) * amount).toInt(),
        (Color.green(from) + (Color.green(to) - Color.green(from)) * amount).toInt(),
        (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount).toInt(),
    )
}
