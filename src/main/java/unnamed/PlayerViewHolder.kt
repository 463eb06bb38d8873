// The player's video surfaces: a media3 PlayerView for ExoPlayer and libVLC's layout for the backup engine over it; only one is shown at a time.
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.videolan.libvlc.util.VLCVideoLayout

class PlayerViewHolder(context: Context) : FrameLayout(context) {
    private val playerView = PlayerView(context).apply { useController = false }
    val backupLayout = VLCVideoLayout(context)

    init {
        addView(playerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(backupLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        backupLayout.visibility = View.GONE
    }

    fun getMain(): PlayerView = playerView

    fun setBackupVisible(visible: Boolean) {
        backupLayout.visibility = if (visible) View.VISIBLE else View.GONE
        playerView.visibility = if (visible) View.GONE else View.VISIBLE
    }
}
