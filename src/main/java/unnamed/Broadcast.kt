// One programme of the TV guide, from the provider's EPG or the XMLTV guide database.
package unnamed

typealias EpgEntry = Broadcast

data class Broadcast(
    @get:JvmName("title") val title: String = "",
    val startText: String = "",
    val endText: String = "",
    @get:JvmName("startMillis") val startMs: Long = 0L,
    @get:JvmName("endMillis") val endMs: Long = 0L,
    val catchup: Boolean = false,
    val description: String = "",
)
