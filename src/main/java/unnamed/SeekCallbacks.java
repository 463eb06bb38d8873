/*
 * Holds a seek hook that ignores its listener and duration.
 */
package unnamed;

import androidx.media3.common.Player;

public abstract class SeekCallbacks {

    // Intentionally does nothing.
    public static void onSeek(Player.Listener listener, long durationUs) {
    }
}
