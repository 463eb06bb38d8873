// One subtitle found by the search: release name, language, author, download address, season, episode, whole season.
package unnamed

data class SubtitleResult(
    val name: String,
    val language: String,
    val author: String,
    val url: String,
    val season: Int,
    val episode: Int,
    val fullSeason: Boolean,
)
