// The backup engine: a libVLC MediaPlayer that PlaybackController switches to when ExoPlayer cannot play a stream; it reports end, failure and state changes through its three callbacks.
package unnamed

import android.content.Context
import android.net.Uri
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class BackupPlayer(
    context: Context,
    private val onEnded: () -> Unit,
    private val onFailed: () -> Unit,
    private val onStateChanged: () -> Unit,
) {
    /**
     * The engine is built on the application context rather than the activity, so it does not hold
     * the screen. The options passed here apply to every media: 1500 ms of network caching, and no
     * statistics collection.
     */
    private var libVLC: LibVLC? = LibVLC(context.applicationContext, arrayListOf("--network-caching=1500", "--no-stats"))
    /**
     * The player exists from construction and becomes null only in release(), which is why every
     * method starts with a null check. The listener routes each libVLC event to one of the three
     * callbacks: EndReached goes to onEnded, EncounteredError to onFailed, and the other listed
     * events to onStateChanged.
     */
    var mediaPlayer: MediaPlayer? = MediaPlayer(libVLC).also { player ->
        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.EndReached -> onEnded()
                MediaPlayer.Event.EncounteredError -> {
                    // Buffering is cleared before onFailed runs, so a callback that reads
                    // isBuffering already sees false.
                    isBuffering = false
                    onFailed()
                }
                MediaPlayer.Event.Buffering -> {
                    // The event carries a fill percentage; for example, 42.5 keeps isBuffering
                    // true and 100 clears it.
                    isBuffering = event.buffering < 100f
                    onStateChanged()
                }
                MediaPlayer.Event.Playing -> {
                    isBuffering = false
                    onStateChanged()
                }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> onStateChanged()
            }
        }
    }
        private set
    var isBuffering = false
        private set

    /** Plays [url] from [startMs]; the previous media is replaced. */
    fun play(url: String, startMs: Long) {
        // After release() this call does nothing.
        val player = mediaPlayer ?: return
        val media = Media(libVLC, Uri.parse(url))
        // Each media gets the same 1500 ms cache and the user agent that is sent on its HTTP
        // requests.
        media.addOption(":network-caching=1500")
        media.addOption(":http-user-agent=ZalriRia/0.4")
        player.stop()
        player.media = media
        // The Media is released right after it is handed to the player, following the usual libVLC
        // pattern once the player has taken the media.
        media.release()
        // This stays true until a Playing event arrives or a Buffering event reaches 100.
        isBuffering = true
        player.play()
        // The seek runs after play(); a start of 0 or less plays from the beginning.
        if (startMs > 0) player.time = startMs
    }

    /** Adds [uri] as an extra audio track of the current media. */
    fun addExternalAudio(uri: Uri, select: Boolean) {
        // When select is true, the added audio becomes the chosen track.
        mediaPlayer?.addSlave(Media.Slave.Type.Audio, uri, select)
    }

    fun attachViews(layout: VLCVideoLayout) {
        val player = mediaPlayer ?: return
        // Views are detached first, so attaching to a new layout never leaves the player bound to
        // two layouts.
        player.detachViews()
        // The arguments give no display manager, subtitles off and texture view off.
        player.attachViews(layout, null, false, false)
    }

    fun detachViews() {
        mediaPlayer?.detachViews()
    }

    fun release() {
        mediaPlayer?.let {
            // The listener is removed first, so the stop and release below fire no callbacks into
            // a closing screen.
            it.setEventListener(null)
            it.stop()
            it.detachViews()
            it.release()
        }
        // Both fields are cleared, so a second release() and any later call are no-ops.
        mediaPlayer = null
        libVLC?.release()
        libVLC = null
    }
}
