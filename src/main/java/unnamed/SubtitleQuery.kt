// What to search subtitles for: a title, its year, season and episode (0 for a film) and the wanted language.
package unnamed

data class SubtitleQuery(val name: String, val year: String, val season: Int, val episode: Int, val language: LanguageOption) {
    /** An episode of a series, known by its season or episode number. */
    val series: Boolean get() = season > 0 || episode > 0
}
