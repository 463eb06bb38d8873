// A poster card for one catalogue item: artwork, title, favourite star and an optional resume bar.
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Stacks an artwork frame over a one-line title; the artwork frame takes all height left after the
 * title, and bind or setFavourite update the card in place, so a recycled card can be bound again.
 */
class PosterCard(context: Context) : LinearLayout(context) {
    private val poster = ImageView(context)
    private val star: TextView
    private val title: TextView
    private val progressTrack = FrameLayout(context)
    private val progressFill = View(context)

    /**
     * The artwork frame gets its children in the order poster, star, progress bar, so the star and
     * the bar are drawn over the picture, the star in the top-end corner and the bar along the
     * bottom edge.
     */
    init {
        val t = OliveUi.currentTheme(context)
        orientation = VERTICAL
        background = OliveUi.createButtonBackgroundDefaults(context, 0, 12, false, 5, null)
        val pad = OliveUi.dp(context, 4)
        setPadding(pad, pad, pad, pad)
        val art = FrameLayout(context)
        art.addView(poster, FrameLayout.LayoutParams(-1, -1))
        star = OliveUi.createLabel(context, "★", 16f, t.accentColor, true, 1).apply {
            setPadding(OliveUi.dp(context, 6), OliveUi.dp(context, 2), OliveUi.dp(context, 6), OliveUi.dp(context, 2))
            background = OliveUi.createRoundedDrawable(context, OliveUi.shadowColor(170), 20)
            visibility = GONE
        }
        art.addView(star, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
            setMargins(0, OliveUi.dp(context, 4), OliveUi.dp(context, 4), 0)
        })
        progressTrack.background = OliveUi.createRoundedDrawable(context, OliveUi.shadowColor(170), 3)
        progressFill.background = OliveUi.createRoundedDrawable(context, t.accentColor, 3)
        // The fill starts at width 0 and full track height; bind later sets its width in pixels
        // from the watched fraction.
        progressTrack.addView(progressFill, FrameLayout.LayoutParams(0, -1))
        progressTrack.visibility = GONE
        art.addView(progressTrack, FrameLayout.LayoutParams(-1, OliveUi.dp(context, 5), Gravity.BOTTOM).apply {
            setMargins(OliveUi.dp(context, 6), 0, OliveUi.dp(context, 6), OliveUi.dp(context, 6))
        })
        // A height of 0 with weight 1 lets the artwork take whatever height the card has once the
        // title is measured.
        addView(art, OliveUi.newLayoutParams(-1, 0, 1f))
        title = OliveUi.createLabel(context, "", 12f, t.textColor, true, 1).apply { gravity = Gravity.CENTER }
        addView(title, OliveUi.newLayoutParams(-1, -2).apply { topMargin = OliveUi.dp(context, 4) })
        OliveUi.addFocusScale(this, 1.05f)
    }

    /** Shows [item]; [progress] is the watched fraction 0..1, or below 0 for no resume bar. */
    fun bind(item: Programme, isFavourite: Boolean = false, progress: Float = -1f) {
        ImageLoadingHelper.loadThumbnail(poster, item.cover, item.name, 0.06f, true)
        title.text = item.name
        contentDescription = item.name
        setFavourite(isFavourite)
        // Only a negative progress hides the bar; 0 shows an empty track, so an item that was
        // started but not watched still gets a bar.
        if (progress < 0f) {
            progressTrack.visibility = GONE
        } else {
            progressTrack.visibility = VISIBLE
            // Posted so the width is read after the track has been laid out, because a track that
            // was GONE until now still reports width 0; for example a 200 px track with progress
            // 0.4 gets an 80 px fill, and a progress of 1.5 is capped at 200 px.
            progressTrack.post {
                progressFill.layoutParams = progressFill.layoutParams.apply {
                    width = (progressTrack.width * progress.coerceIn(0f, 1f)).toInt()
                }
            }
        }
    }

    /**
     * Lets a caller flip only the star, for example after a favourite toggle, without loading the
     * artwork again.
     */
    fun setFavourite(favourite: Boolean) {
        star.visibility = if (favourite) VISIBLE else GONE
    }
}
