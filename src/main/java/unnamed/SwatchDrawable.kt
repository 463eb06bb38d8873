// The preview tile of one colour theme: its background with a surface panel across the lower half.
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Paints the theme's backgroundColor as a rounded tile over the whole bounds. It then paints the
 * surfaceColor as a smaller rounded panel running from the vertical middle down, inset 6% on the
 * left, right and bottom.
 */
class SwatchDrawable(private val theme: ColorScheme) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // For 200×100 bounds the corner is 10 px, and the panel spans (12, 50) to (188, 94) with 6
        // px corners.
        val corner = minOf(b.width(), b.height()) * 0.1f
        rect.set(b)
        // The alpha byte is forced to full so the tile is opaque; the surface panel keeps its own
        // alpha.
        fill.color = theme.backgroundColor or 0xFF000000.toInt()
        canvas.drawRoundRect(rect, corner, corner, fill)
        rect.set(b.left + b.width() * 0.06f, b.top + b.height() * 0.5f, b.right - b.width() * 0.06f, b.bottom - b.height() * 0.06f)
        fill.color = theme.surfaceColor
        canvas.drawRoundRect(rect, corner * 0.6f, corner * 0.6f, fill)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
