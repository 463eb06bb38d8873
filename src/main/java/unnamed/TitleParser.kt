// Cleans IPTV titles (leading category such as "UK:" or "|EN|", year, quality tags) and makes their search, sort and match keys.
package unnamed

import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

object TitleParser {

    /**
     * [title] is the display title without category, year and bracketed quality tags; [year] a four-digit year or "";
     * [category] the leading prefix ("UK" for "UK: BBC One") or ""; [text] the name without its category, year kept.
     */
    class Parsed(val title: String, val year: String, val category: String, val text: String)

    // "|EN| X", "[FR] X", "UK: X", "UK | X", "EN - X", "4K-NF - X"; a bare prefix is two capitals or a tag with a digit or hyphen.
    private val prefix = Regex("""^\s*(?:\|\s*([^|]{1,16}?)\s*\||\[\s*([^\]]{1,16}?)\s*]|([A-Z]{2}|(?=[A-Z0-9+]*[A-Z])[A-Z0-9+]*\d[A-Z0-9+]*|[A-Z0-9+]{2,5}(?:-[A-Z0-9+]{2,5})+)\s*(?::|\||\s-\s))\s*""")
    private val bracketYear = Regex("""[(\[]\s*((?:19|20)\d\d)\s*[)\]]""")
    private val trailingYear = Regex("""[\s\-|:]+((?:19|20)\d\d)\s*$""")
    private val quality = setOf("4k", "uhd", "fhd", "hd", "sd", "hq", "hdr", "hevc", "h265", "h264", "x265", "x264", "1080p", "720p", "2160p", "480p", "60fps", "50fps", "multi", "multisub")
    private val bracketTag = Regex("""[\[(]\s*([^\])]{1,20}?)\s*[\])]""")
    private val marks = Regex("""\p{M}+""")
    private val nonWord = Regex("""[^\p{L}\p{N}]+""")
    private val articles = Regex("""^(the|a|an|le|la|les|el|der|die|das)\s+""")

    fun parse(raw: String): Parsed {
        var rest = raw.trim()
        var category = ""
        prefix.find(rest)?.let { m ->
            val tag = (m.groups[1] ?: m.groups[2] ?: m.groups[3])?.value.orEmpty().trim()
            if (m.range.last + 1 < rest.length) {
                if (!isQuality(tag)) category = tag
                rest = rest.substring(m.range.last + 1)
            }
        }
        val text = rest.trim()
        var year = ""
        val found = bracketYear.find(rest) ?: trailingYear.find(rest)
        if (found != null && found.range.first > 0 && found.groupValues[1].toInt() <= Calendar.getInstance().get(Calendar.YEAR) + 1) {
            year = found.groupValues[1]
            rest = rest.removeRange(found.range)
        }
        rest = bracketTag.replace(rest) { if (isQuality(it.groupValues[1])) " " else it.value }
        val title = rest.replace(Regex("""\s+"""), " ").trim().trim('-', '|', ':', ' ')
        return Parsed(title.ifEmpty { text }, year, category, text)
    }

    /** The display title of [raw]: [parse]'s title. */
    fun cleanName(raw: String): String = parse(raw).title

    /** Lower case letters and digits only, accents and quality words dropped: the search and guide-matching form. */
    fun normalize(text: String): String {
        val words = words(text)
        val kept = words.filter { it !in quality }
        return (kept.ifEmpty { words }).joinToString("")
    }

    /** Alphabetical sort key: lower case words without accents and without a leading article. */
    fun sortKey(text: String): String {
        val key = words(text).joinToString(" ")
        return articles.replace(key, "").ifEmpty { key }
    }

    /** Key under which copies of one film or show count as the same title. */
    fun titleKey(text: String): String = normalize(parse(text).title)

    /**
     * Fuzzy match of two normalised strings: [candidate] holds a stretch within one edit of [needle]
     * (two edits for needles of six characters or more).
     */
    fun matches(needle: String, candidate: String): Boolean {
        if (needle.isEmpty()) return false
        if (candidate.contains(needle)) return true
        val allowed = if (needle.length >= 6) 2 else 1
        // Edit distance of needle against the best substring of candidate: the start in candidate is free.
        var previous = IntArray(candidate.length + 1)
        var current = IntArray(candidate.length + 1)
        for (i in 1..needle.length) {
            current[0] = i
            for (j in 1..candidate.length) {
                val cost = if (needle[i - 1] == candidate[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + cost)
            }
            val swap = previous
            previous = current
            current = swap
        }
        return previous.min() <= allowed
    }

    private fun isQuality(tag: String): Boolean {
        val words = words(tag)
        return words.isNotEmpty() && words.all { it in quality }
    }

    private fun words(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(marks, "").lowercase(Locale.ROOT)
            .split(nonWord).filter { it.isNotEmpty() }
}
