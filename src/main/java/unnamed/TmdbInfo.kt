// What TMDB gives for a title: its plot and a backdrop picture address ("" when unknown).
package unnamed

data class TmdbInfo(val plot: String = "", val backdrop: String = "")
