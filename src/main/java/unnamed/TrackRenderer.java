/*
 * Abstract base that holds one listener and one stream between attach and detach, and leaves track
 * selection, track groups, readiness, timeline and playback data to subclasses. The notify methods
 * reach the listener only while one is attached, and otherwise do nothing.
 */
package unnamed;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.TrackSelectorResult;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public abstract class TrackRenderer {
    public BandwidthMeter stream;
    public Listener listener;

    /**
     * Passes the stored stream through checkStateNotNull before returning it.
     */
    public final BandwidthMeter getStream() {
        return Assertions.checkStateNotNull(this.stream);
    }

    public abstract RendererCapabilities.Listener getCapabilities();

    public abstract TrackSelectorResult selectTracks(RendererCapabilities[] renderers, TrackGroupArray streams, MediaSource.MediaPeriodId mediaPeriodId, Timeline allocator)
            throws ExoPlaybackException;

    public abstract TrackSelectionParameters getTrackGroups();

    public abstract boolean isReady();

    /**
     * checkState receives whether no listener is set yet; the listener and stream are always stored
     * together, and detach resets both to null.
     */
    public void attach(Listener listener, BandwidthMeter stream) {
        Assertions.checkState(this.listener == null);
        this.listener = listener;
        this.stream = stream;
    }

    public void detach() {
        listener = null;
        stream = null;
    }

    public final void notifyListenerError(Renderer error) {
        // Reads the field once so the null check and the call use the same listener.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onRendererError(error);
        }
    }

    public final void notifyListenerEnded() {
        // Same single read as above, forwarding to onRendererReady.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onRendererReady();
        }
    }

    public abstract void setTimeline(AudioAttributes timeline);

    public abstract void setTrackGroups(TrackSelectionParameters trackGroups);

    public abstract void setPlaybackData(Object o);

    public interface Listener {
        void onRendererReady();

        void onRendererError(Renderer error);
    }
}
