// One catalogue item (channel, movie, series or episode) as CatalogDatabase stores and reads it.
package unnamed

import org.json.JSONObject

typealias StreamItem = Programme

/**
 * Kotlin callers use the property names, Java callers (CatalogDatabase) the record-style names
 * given by JvmName. [rowId] is the database row id; [id] is the provider's own id (for episodes
 * of an M3U series, the series name).
 */
data class Programme(
    @get:JvmName("id") val rowId: Long = 0L,
    @get:JvmName("kind") val kind: ContentType,
    @get:JvmName("name") val name: String,
    @get:JvmName("badge") val year: String = "",
    @get:JvmName("group") val group: String = "",
    @get:JvmName("logo") val cover: String = "",
    @get:JvmName("url") val url: String = "",
    @get:JvmName("remoteId") val id: String = "",
    @get:JvmName("ext") val extension: String = "",
    @get:JvmName("rating") val rating: Double = 0.0,
    @get:JvmName("added") val added: Long = 0L,
    @get:JvmName("archive") val archive: Boolean = false,
    @get:JvmName("epg") val epgId: String = "",
) {
    // Other names the screens use for the same fields.
    val title: String @JvmName("title") get() = name
    val thumb: String get() = name
    val type: ContentType get() = kind
    val contentType: ContentType get() = kind
    val image: String get() = cover
    val logoUrl: String @JvmName("logoUrl") get() = cover
    val season: String get() = group

    /** The text form kept in the watched table; [FACTORY] reads it back. */
    fun storageKey(): String = JSONObject()
        .put("rowId", rowId).put("kind", kind.ordinal).put("name", name).put("year", year)
        .put("group", group).put("cover", cover).put("url", url).put("id", id)
        .put("extension", extension).put("rating", rating).put("added", added)
        .put("archive", archive).put("epgId", epgId).toString()

    class Factory {
        /** Reads the form [storageKey] writes; null for text it cannot read. */
        fun parse(text: String): Programme? = runCatching {
            val o = JSONObject(text)
            Programme(
                o.optLong("rowId"), ContentType.entries[o.getInt("kind")], o.getString("name"),
                o.optString("year"), o.optString("group"), o.optString("cover"), o.optString("url"),
                o.optString("id"), o.optString("extension"), o.optDouble("rating", 0.0),
                o.optLong("added"), o.optBoolean("archive"), o.optString("epgId"),
            )
        }.getOrNull()
    }

    companion object {
        @JvmField
        val FACTORY = Factory()
    }
}
