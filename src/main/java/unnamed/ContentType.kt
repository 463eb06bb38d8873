// The kinds of catalogue item; CatalogDatabase stores the ordinal, so the order must not change.
package unnamed

enum class ContentType {
    LIVE, MOVIE, SERIES, EPISODE;

    companion object {
        private val byOrdinal = entries.associateBy { it.ordinal }

        /** Every kind keyed by its stored ordinal. */
        @JvmStatic
        fun byId(): Map<Int, ContentType> = byOrdinal
    }
}
