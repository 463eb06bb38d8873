/*
 * Declares buffer transformation, track listing, duration, seeking and position queries for sample
 * sources.
 */
package unnamed;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;

public interface SampleSource {
   PlaybackParameters applyTransform(PlaybackParameters srcBuffer);

   long getDurationUs();

   AudioProcessor[] getTracks();

   boolean seekTo(long seekTimeUs);

   long getPositionUs(long currentPositionUs);
}
