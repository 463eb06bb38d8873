// One entry of the play queue: what the player shows and plays, and the catalogue item it came from.
package unnamed

/**
 * [fallbackUrl] is tried when [url] fails ("" when there is none, e.g. the .m3u8 form of a live
 * channel); [key] identifies the item for saved positions ("" for live channels).
 */
data class PlaybackItem(
    val title: String,
    val url: String,
    val fallbackUrl: String = "",
    val isLive: Boolean = false,
    val key: String = "",
    val item: StreamItem? = null,
)
