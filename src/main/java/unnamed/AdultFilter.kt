// Tells adult channel groups by their name, so they can be hidden while adult content is off and locked while it is on.
package unnamed

import java.util.Locale

object AdultFilter {
    private val words = setOf("adult", "adults", "xxx", "porn", "porno", "erotic", "erotica", "sex", "sexy", "playboy", "hustler", "brazzers", "hentai")
    private val ageMark = Regex("""(^|[^0-9])(18\s*\+|\+\s*18)""")

    /** True for group names such as "XXX | Adults", "For Adults" or "Cinema 18+". */
    fun isAdult(group: String): Boolean {
        val lower = group.lowercase(Locale.ROOT)
        return ageMark.containsMatchIn(lower) || lower.split(Regex("""[^\p{L}\p{N}]+""")).any { it in words }
    }
}
