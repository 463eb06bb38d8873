/*
 * Holds a seek hook that ignores its timeline state and duration.
 */
package unnamed;

import androidx.media3.common.Player;

public abstract class SeekCallbacks {

    // Intentionally does nothing.
    public static void onSeek(Player.Listener timelineState, long durationUs) {
    }
}
