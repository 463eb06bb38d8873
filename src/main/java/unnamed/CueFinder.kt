// Finds the subtitle text to show at a playback position in a cue list sorted by start time.
package unnamed

class CueFinder {
    companion object {
        /** The text of every cue that covers [positionMs], one per line; "" when none does. */
        fun findCueText(cues: List<*>, positionMs: Long): CharSequence {
            if (positionMs < 0 || cues.isEmpty()) return ""
            // Binary search for the first cue starting after the position; only cues before it can
            // cover the position.
            var low = 0
            var high = cues.size
            while (low < high) {
                val mid = (low + high) ushr 1
                if ((cues[mid] as SubtitleDecoder.Cue).start <= positionMs) low = mid + 1 else high = mid
            }
            val lines = ArrayList<String>()
            for (i in low - 1 downTo 0) {
                val cue = cues[i] as SubtitleDecoder.Cue
                if (positionMs < cue.end) lines.add(0, cue.text)
            }
            return lines.joinToString("\n")
        }
    }
}
