// Details of a movie or series from the provider: texts, artwork, trailer and the episode list.
package unnamed

data class SeriesInfo(
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genres: String = "",
    val year: String = "",
    val runtime: String = "",
    val rating: Double = 0.0,
    val backdrop: String = "",
    val poster: String = "",
    val trailer: String = "",
    val externalId: String = "",
    val episodes: List<Programme> = emptyList(),
    /** Episode plots keyed by the episode's provider id. */
    val episodePlots: Map<String, String> = emptyMap(),
    val originalTitle: String = "",
)
