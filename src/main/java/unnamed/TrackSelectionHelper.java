/*
 * Static helpers that return the given MediaSource.Factory unchanged, ignoring the index, flag or source.
 */
package unnamed;

import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.text.SubtitleParser;

public abstract class TrackSelectionHelper {

    public static MediaSource.Factory setIndex(MediaSource.Factory r, int index) {
        return r;
    }

    public static MediaSource.Factory setEnabled(MediaSource.Factory r, boolean enabled) {
        return r;
    }

    public static MediaSource.Factory setSource(MediaSource.Factory r, SubtitleParser.Factory source) {
        return r;
    }
}
