/*
 * Declares buffer transformation, track listing, duration, seeking and position queries for sample
 * sources.
 */
package unnamed;

public interface SampleSource {
   DataBuffer applyTransform(DataBuffer srcBuffer);

   long getDurationUs();

   SampleEntry[] getTracks();

   boolean seekTo(boolean seekTimeUs);

   long getPositionUs(long currentPositionUs);
}
