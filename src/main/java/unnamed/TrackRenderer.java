/*
 * Abstract base that holds one listener and one stream between attach and detach, and leaves track
 * selection, track groups, readiness, timeline and playback data to subclasses. The notify methods
 * reach the listener only while one is attached, and otherwise do nothing.
 */
package unnamed;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

public abstract class TrackRenderer {
    public pa stream;
    public Listener listener;

    /**
     * Passes the stored stream through r6.i before returning it.
     */
    public final pa getStream() {
        return r6.i(this.stream);
    }

    public abstract RendererCapabilities.Listener getCapabilities();

    public abstract ru1 selectTracks(RendererCapabilities[] renderers, hu1 streams, ru0.b mediaPeriodId, lt1 allocator)
            throws s20;

    public abstract ou1 getTrackGroups();

    public abstract boolean isReady();

    /**
     * r6.g receives whether no listener is set yet; the listener and stream are always stored
     * together, and detach resets both to null.
     */
    public void attach(Listener listener, pa stream) {
        r6.g(this.listener == null);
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

    public abstract void setTimeline(m7 timeline);

    public abstract void setTrackGroups(ou1 trackGroups);

    public abstract void setPlaybackData(Object o);

    public interface Listener {
        void onRendererReady();

        void onRendererError(Renderer error);
    }
}
