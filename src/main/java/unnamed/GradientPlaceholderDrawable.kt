// The artwork placeholder of the gradient loader: a diagonal two-colour fill, flagged with a faint play mark.
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * The gradient runs from the top-left to the bottom-right corner; flagged only decides whether the
 * play mark is drawn.
 */
class GradientPlaceholderDrawable(private val startColor: Int, private val endColor: Int, private val flagged: Boolean) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The mark is off-white at alpha 0x40, about a quarter opaque.
     */
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40FFF8EE }
    private val path = Path()

    override fun onBoundsChange(bounds: Rect) {
        // The shader is rebuilt on every bounds change, so the gradient always spans the current
        // bounds.
        fill.shader = LinearGradient(
            bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(),
            startColor, endColor, Shader.TileMode.CLAMP,
        )
        // The triangle's half-height is 18% of the shorter side; for example, 200×100 gives 18,
        // with points at (cx−10.8, cy−18), (cx+18, cy) and (cx−10.8, cy+18), pointing right.
        val size = minOf(bounds.width(), bounds.height()) * 0.18f
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        path.reset()
        path.moveTo(cx - size * 0.6f, cy - size)
        path.lineTo(cx + size, cy)
        path.lineTo(cx - size * 0.6f, cy + size)
        path.close()
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn until bounds have been set.
        if (bounds.isEmpty) return
        canvas.drawRect(bounds, fill)
        if (flagged) canvas.drawPath(path, mark)
    }

    /**
     * Alpha and colour filters are ignored, so only the view's own alpha can fade this drawable.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
