/*
 * Holds a seek hook that ignores its timeline state and duration.
 */
package unnamed;

public abstract class SeekCallbacks {

    // Intentionally does nothing.
    public static void onSeek(TimelineState timelineState, long durationUs) {
    }
}
