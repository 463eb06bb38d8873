// Focus scrolling for SmoothGrid and SmoothList: a focused child is brought to the middle of the list.
package unnamed

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

object ScrollUtils {
    /**
     * Scrolls [parent] so that [rect] (in [child]'s coordinates) is centred along the list's
     * scroll direction; smoothly unless [immediate]. Returns true when it scrolled.
     */
    @JvmStatic
    fun requestChildRect(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
        val vertical = parent.layoutManager?.canScrollVertically() ?: true
        val delta = if (vertical) {
            val centre = child.top + rect.top + rect.height() / 2
            centre - (parent.paddingTop + (parent.height - parent.paddingTop - parent.paddingBottom) / 2)
        } else {
            val centre = child.left + rect.left + rect.width() / 2
            centre - (parent.paddingLeft + (parent.width - parent.paddingLeft - parent.paddingRight) / 2)
        }
        if (delta == 0) return false
        val dx = if (vertical) 0 else delta
        val dy = if (vertical) delta else 0
        if (immediate) parent.scrollBy(dx, dy) else parent.smoothScrollBy(dx, dy)
        return true
    }
}
