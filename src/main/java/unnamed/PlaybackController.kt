/*
 * Coordinates playback between a Media3 ExoPlayer and a libVLC-based backup player, and exposes
 * one set of state getters and controls that route to whichever engine is active. Callers attach a
 * view holder (reference-counted), load items and subscribe with change listeners, and both
 * engines report back through notifyListeners. Errors go through handlePlayerError, which tries
 * the item's fallback URL first, then timed re-prepares, then the backup player or an error
 * message. A stall watch and a check for unsupported tracks can also force the switch. Delayed
 * coroutine jobs re-check that currentItem is still the same object, so work left over from an
 * earlier load does nothing.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import com.zalriria.app.OliveApp
import java.net.ProtocolException
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.MediaPlayer

/** Singleton that owns the ExoPlayer instance. */
object PlaybackController {
    /**
     * Main-thread scope, so delayed jobs touch player state on the same thread as the player
     * callbacks.
     */
    private val scope = MainScope()
    private var exoPlayer: ExoPlayer? = null
    private var backupPlayer: BackupPlayer? = null
    /**
     * Selects which engine the getters and controls address; only startBackupPlayback sets it, and
     * stopBackup and release clear it.
     */
    private var usingBackup = false
    private var playerView: PlayerViewHolder? = null
    private var mediaSourceFactory: DefaultMediaSourceFactory? = null
    /**
     * Shared by the media source factory built in createExoPlayer; returning C.TIME_UNSET makes
     * the load fail at once, so the error reaches onPlayerError instead of being retried inside
     * the loader.
     */
    private val loadErrorPolicy = object : DefaultLoadErrorHandlingPolicy() {
        // Client errors are not retried by the loader.
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            return if (isClientError(loadErrorInfo.exception)) C.TIME_UNSET else super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
    private var app: OliveApp? = null
    /**
     * 0 = fit, 1 = zoom, 2 = fill; attach clamps the stored setting and cycleAspectMode wraps it,
     * so it stays in 0..2.
     */
    private var aspectMode = 0
    private var currentItem: PlaybackItem? = null
    /**
     * Ensures an item's fallbackUrl is tried at most once per load.
     */
    private var sourceFallbackUsed = false
    /**
     * Counts delayed re-prepares for the current load; reset on a new load and whenever ExoPlayer
     * reaches STATE_READY.
     */
    private var retryCount = 0
    /**
     * Number of attach calls not yet matched by release; the shared players are torn down only
     * when it drops to zero.
     */
    private var refCount = 0
    /**
     * Empty means no error; a non-empty message hides the buffering state and stops the stall
     * watch from switching engines.
     */
    private var errorMessage = ""
    private var endedCallback: (() -> Unit)? = null
    /**
     * Set by addExternalAudio and cleared in onTracksChanged once an audio group from the added source
     * appears and is selected.
     */
    private var addedAudioPending = false
    /**
     * Holds the pending delayed retry or replay; cancelling it before launching keeps at most one
     * pending.
     */
    private var prepareJob: Job? = null
    private var stallWatchJob: Job? = null
    /**
     * No-argument callbacks run after every state change; notifyListeners iterates a copy, so a
     * listener may remove itself while being called.
     */
    val listeners = mutableSetOf<() -> Unit>()

    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)

    /**
     * On ExoPlayer this reports playWhenReady, the intent to play, so it stays true while
     * buffering.
     */
    val isPlaying get() = if (usingBackup) backupPlayer?.mediaPlayer?.isPlaying == true else exoPlayer?.playWhenReady == true
    /**
     * Unknown or unset times are negative on both engines and are reported as 0.
     */
    val position get() = if (usingBackup) backupPlayer?.mediaPlayer?.time?.coerceAtLeast(0L) ?: 0L else exoPlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L
    val duration get() = if (usingBackup) backupPlayer?.mediaPlayer?.length?.coerceAtLeast(0L) ?: 0L else exoPlayer?.duration?.coerceAtLeast(0L) ?: 0L
    val currentPlaybackItem get() = currentItem
    val error get() = errorMessage
    /**
     * False when an error is showing or nothing is loaded, so a UI shows the message instead of a
     * spinner.
     */
    val isBuffering get() = errorMessage.isEmpty() && currentItem != null &&
        (if (usingBackup) backupPlayer?.isBuffering == true else exoPlayer?.playbackState == Player.STATE_BUFFERING)
    val isUsingBackup get() = usingBackup
    val playbackSpeed get() = if (usingBackup) backupPlayer?.mediaPlayer?.rate ?: 1f else exoPlayer?.playbackParameters?.speed ?: 1f
    val onMediaEnded get() = endedCallback

    fun setOnMediaEnded(block: (() -> Unit)?) {
        endedCallback = block
    }

    /**
     * The application context must be an OliveApp, or the cast throws. The player is created only
     * once, and later attaches reuse it. A stored aspect mode of 5 is clamped to 2.
     */
    fun attach(context: Context, view: PlayerViewHolder) {
        refCount++
        app = context.applicationContext as OliveApp
        aspectMode = (context.applicationContext as OliveApp).prefs.scale.coerceIn(0, 2)
        if (exoPlayer == null) createExoPlayer(context.applicationContext)
        attachPlayerView(view)
    }

    /**
     * Matches attach calls; only the last release cancels jobs and frees both players. Resetting
     * the count to 0 keeps an extra unmatched release from leaving it negative, where it would
     * absorb the next attach.
     */
    fun release() {
        refCount--
        if (refCount > 0) return
        refCount = 0
        prepareJob?.cancel()
        stallWatchJob?.cancel()
        playerView?.let { it.getMain().player = null }
        playerView = null
        backupPlayer?.release()
        backupPlayer = null
        exoPlayer?.release()
        exoPlayer = null
        mediaSourceFactory = null
        currentItem = null
        usingBackup = false
        errorMessage = ""
    }

    /**
     * Clears the item and error but keeps both players alive for the next load. Cancelling the
     * jobs stops a pending retry or stall switch from restarting playback.
     */
    fun stop() {
        prepareJob?.cancel()
        stallWatchJob?.cancel()
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        backupPlayer?.mediaPlayer?.stop()
        currentItem = null
        errorMessage = ""
        notifyListeners()
    }

    /**
     * Unbinds ExoPlayer from a previous, different view so one player is not rendering into two
     * views, then binds whichever engine is active to the new view.
     */
    fun attachPlayerView(view: PlayerViewHolder) {
        if (playerView != null && playerView !== view) playerView?.getMain()?.player = null
        playerView = view
        view.setBackupVisible(usingBackup)
        if (usingBackup) {
            backupPlayer?.attachViews(view.backupLayout)
            view.setBackupVisible(true)
        } else {
            view.getMain().player = exoPlayer
        }
        applyVideoScale()
    }

    /**
     * Shared state is cleared only if this is the current view, so detaching an old view after a
     * new one was attached leaves the new binding intact.
     */
    fun detachPlayerView(view: PlayerViewHolder) {
        view.getMain().player = null
        if (playerView === view) {
            backupPlayer?.detachViews()
            playerView = null
        }
    }

    /**
     * Does nothing until attach has created ExoPlayer. The same URL that has unended media and no
     * error only resumes. currentItem still takes the new object, and because pending jobs compare
     * by identity, their delayed work is then skipped.
     */
    fun loadItem(item: PlaybackItem, initialPositionMs: Long = 0L) {
        val player = exoPlayer ?: return
        val hasMedia = if (usingBackup) backupPlayer?.mediaPlayer?.isPlaying == true else player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED
        if (currentItem?.url == item.url && hasMedia && errorMessage.isEmpty()) {
            currentItem = item
            resume()
            return
        }
        prepareJob?.cancel()
        currentItem = item
        errorMessage = ""
        sourceFallbackUsed = false
        retryCount = 0
        addedAudioPending = false
        // Player mode 1 bypasses ExoPlayer entirely for every load.
        if (app?.prefs?.backup == 1) {
            startBackupPlayback(item.url, initialPositionMs)
            return
        }
        stopBackup()
        val audioLanguage = app?.prefs?.language?.takeIf { it.isNotEmpty() }
        val textLanguage = app?.prefs?.language?.takeIf { it.isNotEmpty() }
        // clearOverrides drops manual track picks left from the previous item and text is
        // re-enabled; an empty preferred language becomes null, meaning no preference.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setPreferredAudioLanguage(audioLanguage)
            .setPreferredTextLanguage(textLanguage)
            .build()
        val mediaItem = MediaItem.fromUri(item.url)
        player.setMediaItem(mediaItem, initialPositionMs)
        player.prepare()
        player.play()
        scheduleStallWatch()
        notifyListeners()
    }

    /**
     * Replays the current URL on the backup player from the start after one second; onBackupEnded
     * uses it for live items.
     */
    fun retry() {
        val item = currentItem ?: return
        prepareJob?.cancel()
        prepareJob = scope.launch {
            delay(1_000L)
            if (currentItem === item) backupPlayer?.play(item.url, 0L)
        }
    }

    /**
     * Toggles engines. When on the backup it returns to ExoPlayer, otherwise it moves to the
     * backup. Position is read before stopBackup, so it comes from the engine that was playing;
     * live items always restart at 0.
     */
    fun toggleBackupPlayer() {
        val item = currentItem ?: return
        val startPositionMs = if (item.isLive) 0L else position
        errorMessage = ""
        if (usingBackup) {
            stopBackup()
            sourceFallbackUsed = false
            retryCount = 0
            exoPlayer?.setMediaItem(MediaItem.fromUri(item.url), startPositionMs)
            exoPlayer?.prepare()
            exoPlayer?.play()
            notifyListeners()
            return
        }
        startBackupPlayback(item.url, startPositionMs)
    }

    /**
     * Adds a separate audio source to the current media. ExoPlayer rebuilds a merged source at the
     * current position, and the new audio is picked in onTracksChanged. It does nothing without a
     * current media item or factory.
     */
    fun addExternalAudio(uri: Uri) {
        if (usingBackup) {
            val backup = backupPlayer ?: return
            backup.addExternalAudio(uri, true)
            return
        }
        val player = exoPlayer ?: return
        val mediaItem = player.currentMediaItem ?: return
        val factory = mediaSourceFactory ?: return
        val resumePositionMs = player.currentPosition
        // Tracks of the added source get the "1:" id prefix; its audio is selected once tracks change.
        addedAudioPending = true
        player.setMediaSource(MergingMediaSource(factory.createMediaSource(mediaItem), factory.createMediaSource(MediaItem.fromUri(uri))), resumePositionMs)
        player.prepare()
    }

    fun togglePlayPause() {
        if (usingBackup) {
            backupPlayer?.mediaPlayer?.let { backup ->
                if (backup.isPlaying) backup.pause() else backup.play()
            }
        } else {
            exoPlayer?.let { it.playWhenReady = !it.playWhenReady }
        }
        notifyListeners()
    }

    fun seekTo(pos: Long) {
        val dur = duration
        // Keeps the target at least one second before the end: with a duration of 60000 and a
        // request of 70000, the seek goes to 59000. An unknown duration only clamps negatives to
        // 0.
        val target = if (dur > 0) pos.coerceIn(0L, dur - 1000) else pos.coerceAtLeast(0L)
        if (usingBackup) backupPlayer?.mediaPlayer?.setTime(target)
        else {
            val player = exoPlayer ?: return
            val item = currentItem
            // A ready, non-live item that ExoPlayer cannot seek is reopened on the backup player,
            // starting at the target position.
            if (item != null && !item.isLive && player.playbackState == Player.STATE_READY && !player.isCurrentMediaItemSeekable && isBackupAllowed()) {
                startBackupPlayback(item.url, target)
                return
            }
            player.seekTo(target)
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        if (usingBackup) backupPlayer?.mediaPlayer?.setRate(speed) ?: return
        else exoPlayer?.setPlaybackSpeed(speed)
    }

    /**
     * Cycles 0→1→2→0 and stores the result in settings, so the next attach starts from it.
     */
    fun cycleAspectMode() {
        aspectMode = (aspectMode + 1) % 3
        app?.prefs?.scale = aspectMode
        applyVideoScale()
    }

    fun setPreferredLanguage(lang: String) {
        val player = exoPlayer ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(lang.ifEmpty { null })
            .setPreferredTextLanguage(lang.ifEmpty { null })
            .build()
    }

    /**
     * Maps the same mode onto both engines: fit/best fit, zoom/fit screen, fill/fill.
     */
    fun applyVideoScale() {
        playerView?.getMain()?.resizeMode = when (aspectMode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        if (usingBackup) {
            backupPlayer?.mediaPlayer?.let { mediaPlayer ->
                mediaPlayer.setVideoScale(when (aspectMode) {
                    1 -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                    2 -> MediaPlayer.ScaleType.SURFACE_FILL
                    else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
                })
            }
            return
        }
    }

    fun getAspectMode() = aspectMode

    /**
     * On the backup, entries with negative ids are dropped. On ExoPlayer, tracks are numbered from
     * 1 among audio groups only, and each TrackItem carries a lambda that selects its track.
     */
    fun getAudioTracks(): List<TrackItem> {
        if (usingBackup) {
            val p = backupPlayer?.mediaPlayer ?: return emptyList()
            return (p.getAudioTracks() ?: emptyArray())
                .filter { it.id >= 0 }
                .map { TrackItem(it.name, it.id == p.getAudioTrack(), "") { selectAudioTrack(p, it) } }
        }
        val p = exoPlayer ?: return emptyList()
        return p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .mapIndexed { i, group -> TrackItem(formatTrackLabel(group, i + 1), group.isSelected, group.getTrackFormat(0).language ?: "") { selectTrackOf(group) } }
    }

    fun getTextTracks(): List<TrackItem> {
        if (usingBackup) {
            val p = backupPlayer?.mediaPlayer ?: return emptyList()
            val tracks = (p.getSpuTracks() ?: emptyArray())
                .filter { it.id >= 0 }
                .map { TrackItem(it.name, it.id == p.getSpuTrack(), "") { selectSubtitleTrack(p, it) } }
            // The "Off" entry is marked selected when the current subtitle id is negative, which
            // disableSubtitles sets.
            return listOf(TrackItem("Off", p.getSpuTrack() < 0, "") { disableSubtitles(p) }) + tracks
        }
        val p = exoPlayer ?: return emptyList()
        val groups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        // "Off" is marked when no text group is selected, including after disableTextTrack.
        val none = groups.none { it.isSelected }
        val tracks = groups.mapIndexed { i, group -> TrackItem(formatTrackLabel(group, i + 1), group.isSelected, group.getTrackFormat(0).language ?: "") { selectTextGroup(group) } }
        return listOf(TrackItem("Off", none, "") { disableTextTrack(p) }) + tracks
    }

    /**
     * Forces track 0 of the group and re-enables its type. setOverrideForType replaces any earlier
     * override of that type, so only one group per type is forced.
     */
    private fun applyTrackSelection(group: Tracks.Group) {
        val p = exoPlayer ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(group.type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
    }

    private fun scheduleStallWatch() {
        stallWatchJob?.cancel()
        val item = currentItem ?: return
        // Switches to the backup player if playback is not ready after 20 s.
        stallWatchJob = scope.launch {
            delay(20_000L)
            // The switch is abandoned if the item changed, the backup is already in use, or player
            // mode 2 forbids it.
            if (currentItem !== item || usingBackup || !isBackupAllowed()) return@launch
            if (exoPlayer?.playbackState == Player.STATE_READY) return@launch
            if (errorMessage.isNotEmpty()) return@launch
            startBackupPlayback(item.url, if (item.isLive) 0L else position)
        }
    }

    /**
     * Player mode 2 forbids every automatic or seek-driven switch to the backup player.
     */
    private fun isBackupAllowed() = app?.prefs?.backup != 2

    /**
     * usingBackup is cleared before reattaching, so attachPlayerView binds ExoPlayer back to the
     * current view.
     */
    private fun stopBackup() {
        if (!usingBackup) return
        usingBackup = false
        backupPlayer?.mediaPlayer?.stop()
        backupPlayer?.detachViews()
        playerView?.let { attachPlayerView(it) }
    }

    /**
     * With no label, language "en" and 2 channels, this gives "English  ·  Stereo". With label
     * "Main" and language "fr", it gives "Main  ·  French". The language "und" (undetermined) is
     * omitted, and with no label or language the label falls back to "Track 3". isSupported(true)
     * also accepts tracks beyond declared capabilities.
     */
    private fun formatTrackLabel(group: Tracks.Group, index: Int): String {
        val format = group.getTrackFormat(0)
        val language = run {
            val lang = format.language ?: return@run null
            if (lang == "und") null else Locale.forLanguageTag(lang).getDisplayLanguage()
        }
        val base = format.label ?: language ?: "Track $index"
        val extra = if (format.label == null) null else language
        val channels = when (format.channelCount) {
            2 -> "Stereo"
            6 -> "5.1"
            8 -> "7.1"
            else -> null
        }
        val needsBackup = if (group.isSupported(true)) null else "(needs backup player)"
        return listOfNotNull(base, extra, channels, needsBackup).joinToString("  ·  ")
    }

    /**
     * Used for live items that reach STATE_ENDED. After one second, the same media item is set
     * again and prepared from its default position, but only if the item is unchanged and still
     * ended.
     */
    private fun scheduleReplay() {
        val item = currentItem ?: return
        prepareJob?.cancel()
        prepareJob = scope.launch {
            delay(1_000L)
            val player = exoPlayer ?: return@launch
            if (currentItem !== item || player.playbackState != Player.STATE_ENDED) return@launch
            val mediaItem = player.currentMediaItem ?: return@launch
            player.setMediaItem(mediaItem)
            player.prepare()
        }
    }

    /**
     * Handles errors in this order: the fallback URL once, then delayed re-prepares, then the
     * backup player or a message. Codec failures (Media3 error codes 3000–5999: parsing, decoding,
     * audio output) skip re-prepares.
     */
    private fun handlePlayerError(ex: PlaybackException) {
        val item = currentItem ?: return
        val player = exoPlayer ?: return
        val clientError = isClientError(ex)
        val codecFailure = ex.errorCode in 3000..5999
        if (!sourceFallbackUsed && item.fallbackUrl.isNotEmpty()) {
            sourceFallbackUsed = true
            player.setMediaItem(MediaItem.fromUri(item.fallbackUrl))
            player.prepare()
            return
        }
        // Client errors get one re-prepare and others two. For example, an HTTP 403 with no
        // fallback URL is re-prepared once after 1.5 s; a second 403 then shows the provider
        // message.
        if (!codecFailure && retryCount < if (clientError) 1 else 2) {
            retryCount++
            prepareJob?.cancel()
            prepareJob = scope.launch {
                delay(1_500L)
                if (currentItem === item) exoPlayer?.prepare()
            }
            return
        }
        // Non-client errors return from inside this expression when the backup is allowed, so no
        // message is stored.
        errorMessage = if (!clientError) {
            if (isBackupAllowed()) {
                startBackupPlayback(item.url, if (item.isLive) 0L else position)
                return
            } else "This stream cannot be played right now."
        } else "Your provider refused this stream. It may be off air, or your account is in use elsewhere."
        notifyListeners()
    }

    /**
     * Creates the backup player lazily, only once, and routes its callbacks back here. If
     * construction throws, an error is shown instead. The stall watch is cancelled and ExoPlayer
     * stopped first, so the two engines never play at once.
     */
    private fun startBackupPlayback(url: String, startPositionMs: Long) {
        val ctx = app ?: return
        stallWatchJob?.cancel()
        exoPlayer?.stop()
        val backup = backupPlayer ?: runCatching {
            BackupPlayer(
                ctx,
                { PlaybackController.onBackupEnded() },
                { PlaybackController.onBackupFailed() },
                { PlaybackController.onBackupStateChanged() },
            )
        }.getOrNull().also { backupPlayer = it } ?: run {
            showError("This stream cannot be played right now.")
            return
        }
        usingBackup = true
        errorMessage = ""
        // The backup layout is hidden while its views attach, then shown; ExoPlayer is unbound
        // from the view so it no longer renders there.
        playerView?.let { view ->
            view.getMain().player = null
            view.setBackupVisible(false)
            backup.attachViews(view.backupLayout)
            view.setBackupVisible(true)
        }
        backup.play(url, startPositionMs)
        applyVideoScale()
        Log.i("Olive", "backup player in use")
        notifyListeners()
    }

    private fun showError(message: String) {
        errorMessage = message
        notifyListeners()
    }

    /**
     * Live streams on the backup are restarted via retry; other items report the end through the
     * ended callback.
     */
    private fun onBackupEnded() {
        val item = currentItem
        if (item != null && item.isLive) {
            retry()
        } else {
            endedCallback?.invoke()
        }
    }

    private fun onBackupFailed() {
        showError("This stream cannot be played by either player.")
    }

    private fun onBackupStateChanged() = notifyListeners()

    /**
     * Copying first allows listeners to add or remove listeners during notification.
     */
    private fun notifyListeners() {
        listeners.toList().forEach { it() }
    }

    /**
     * Builds ExoPlayer with HTTP loading that follows redirects between http and https. The byte
     * target is one fifth of the memory class: 256 MB gives 51 MB, capped at 64 MB, or 24 MB on
     * low-RAM devices, with 16 MB as the floor. The shl 20 shift converts megabytes to bytes.
     */
    private fun createExoPlayer(context: Context) {
        val dataFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("ZalriRia/0.4")
            .setAllowCrossProtocolRedirects(true)
        mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, dataFactory))
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
        val lowMemoryDevice = app?.lowMemory == true
        val bufferMb = (app?.memoryClass ?: 128) / 5
        val targetBytes = bufferMb.coerceIn(16, if (lowMemoryDevice) 24 else 64) shl 20
        // The buffer keeps 15–40 s (8–20 s on low-RAM devices) and starts after 800 ms, or after 2
        // s following a rebuffer. With time not prioritized, the byte target can stop loading
        // before the time minimum.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (lowMemoryDevice) 8000 else 15000,
                if (lowMemoryDevice) 20000 else 40000,
                800,
                2000,
            )
            .setTargetBufferBytes(targetBytes)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
        // Limits selected video to the physical display size, so larger streams pick a smaller
        // rendition when one exists.
        val trackSelector = DefaultTrackSelector(context).also {
            it.setParameters(
                it.buildUponParameters()
                    .setViewportSizeToPhysicalDisplaySize(context, true)
            )
        }
        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory!!)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build().also {
                // Passing true lets ExoPlayer manage audio focus itself.
                it.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true,
                )
                it.addListener(playerListener)
            }
    }

    /**
     * Ignores state changes while the backup is active. STATE_READY resets retries and stops the
     * stall watch. An end on a live item schedules a replay, otherwise the ended callback runs.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (usingBackup) return
            if (state == Player.STATE_READY) {
                retryCount = 0
                stallWatchJob?.cancel()
            }
            if (state == Player.STATE_ENDED) {
                val item = currentItem
                if (item != null && item.isLive) {
                    scheduleReplay()
                } else {
                    onMediaEnded?.invoke()
                }
            }
            notifyListeners()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = notifyListeners()

        override fun onPlayerError(error: PlaybackException) = handlePlayerError(error)

        // Runs after every track change. It first picks the pending added audio, then checks
        // decodability: a track type counts as fine if absent or if any group of it is supported.
        override fun onTracksChanged(tracks: Tracks) {
            val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }

            tracks.groups.forEach { group ->
                Log.i("Olive", "track ${group.getTrackFormat(0).sampleMimeType} supported=${group.isSupported}")
            }
            if (addedAudioPending) {
                audioGroups.firstOrNull { it.getTrackFormat(0).id?.startsWith("1:") == true }?.let {
                    addedAudioPending = false
                    selectTrackOf(it)
                }
            }

            val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            val hasVideo = videoGroups.none() || videoGroups.any { it.isSupported(true) }
            val hasAudio = audioGroups.none() || audioGroups.any { it.isSupported(true) }

            // If audio exists but none of it decodes, the stream goes to the backup, or, when that
            // is forbidden, shows a message naming the last part of the MIME type in upper case,
            // so "audio/ac3" reads "AC3".
            if (hasVideo && hasAudio) return

            val item = currentItem
            if (item != null) {
                if (isBackupAllowed()) {
                    // Launching defers the switch until after this callback returns; the item and
                    // engine are checked again before switching.
                    scope.launch {
                        if (currentItem === item && !usingBackup) {
                            startBackupPlayback(item.url, if (item.isLive) 0L else position)
                        }
                    }
                } else {
                    val missingGroup = if (!hasAudio) audioGroups else videoGroups
                    val format = missingGroup[0].getTrackFormat(0).sampleMimeType.orEmpty().split('/').last().uppercase()
                    val issue = if (!hasAudio) "No sound" else "No picture"
                    showError("$issue: this device cannot decode the $format format on this stream.")
                }
            }
        }
    }

    /**
     * Walks the whole cause chain. Any 4xx HTTP response counts, so 404 gives true and 503 false,
     * as does a ProtocolException whose message carries 407, proxy authentication required.
     */
    private fun isClientError(throwable: Throwable): Boolean {
        for (cause in generateSequence(throwable) { it.cause }) {
            val responseCode = (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            if (responseCode != null && responseCode in 400..499) return true
            if (cause is ProtocolException && cause.message?.contains("(407)") == true) return true
        }
        return false
    }

    /**
     * Resumes whichever engine is active without reloading; only loadItem calls it, for an
     * unchanged URL.
     */
    private fun resume() {
        if (usingBackup) backupPlayer?.mediaPlayer?.play() else exoPlayer?.play()
    }

    private fun selectTrackOf(group: Tracks.Group) = applyTrackSelection(group)

    private fun selectAudioTrack(mediaPlayer: MediaPlayer, track: MediaPlayer.TrackDescription) = mediaPlayer.setAudioTrack(track.id)

    private fun selectSubtitleTrack(mediaPlayer: MediaPlayer, track: MediaPlayer.TrackDescription) = mediaPlayer.setSpuTrack(track.id)

    private fun disableSubtitles(mediaPlayer: MediaPlayer) = mediaPlayer.setSpuTrack(-1)

    private fun selectTextGroup(group: Tracks.Group) = selectTrackOf(group)

    /**
     * Disables the text type while keeping any override; selecting a text group later re-enables
     * it through applyTrackSelection.
     */
    private fun disableTextTrack(player: ExoPlayer) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }
}
