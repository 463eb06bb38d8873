/*
 * Callback contract for receiving playback events and updated item lists.
 */
package unnamed;

import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface UpdateListener {
    void onPlaybackEvent(CueGroup event);
    void onListUpdated(List items);
}
