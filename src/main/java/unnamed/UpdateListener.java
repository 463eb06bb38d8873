/*
 * Callback contract for receiving playback events and updated item lists.
 */
package unnamed;

import java.util.List;

public interface UpdateListener {
    void onPlaybackEvent(rl event);
    void onListUpdated(List items);
}
