// Streaming M3U/M3U8 reader: the #EXTM3U guide address and each #EXTINF entry with its URL, sorted into live, movie or episode.
package unnamed

import java.io.BufferedReader

object PlaylistParser {

    enum class ItemKind { LIVE, MOVIE, EPISODE }

    /** One playlist entry; [seriesTitle] is the show's name for an episode and "" otherwise. */
    class ParsedItem(
        val name: String,
        val group: String,
        val kind: ItemKind,
        val seriesTitle: String,
        val logo: String,
        val url: String,
        val catchup: Boolean,
        val tvgId: String,
    )

    private val attribute = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")
    private val episodeMark = Regex("""(?i)\bS(\d{1,2})\s*[ ._-]?\s*E(\d{1,4})\b""")
    private val videoFile = Regex("""(?i)\.(mp4|mkv|avi|mov|m4v|wmv|flv|webm|mpg|mpeg)$""")

    /**
     * Reads the whole playlist. [onHeader] gets the guide address of the #EXTM3U line (url-tvg, x-tvg-url or
     * tvg-url; the first of a comma list) when it has one; [onEntry] gets every #EXTINF entry that has a URL.
     */
    fun parse(reader: BufferedReader, onHeader: (String) -> Unit, onEntry: (ParsedItem) -> Unit) {
        var info: String? = null
        var groupLine = ""
        while (true) {
            val line = reader.readLine()?.trim()?.removePrefix("\uFEFF") ?: break
            when {
                line.isEmpty() -> {}
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    val attrs = attributes(line)
                    val guide = (attrs["url-tvg"] ?: attrs["x-tvg-url"] ?: attrs["tvg-url"]).orEmpty()
                        .split(',').first().trim()
                    if (guide.isNotEmpty()) onHeader(guide)
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    info = line
                    groupLine = ""
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) -> groupLine = line.substring(8).trim()
                line.startsWith("#") -> {}
                else -> {
                    val extinf = info ?: continue
                    info = null
                    onEntry(entry(extinf, groupLine, line))
                }
            }
        }
    }

    private fun entry(extinf: String, groupLine: String, url: String): ParsedItem {
        val comma = nameComma(extinf)
        val attrs = attributes(if (comma < 0) extinf else extinf.substring(0, comma))
        val name = (if (comma < 0) "" else extinf.substring(comma + 1).trim())
            .ifEmpty { attrs["tvg-name"].orEmpty() }.ifEmpty { url.substringAfterLast('/') }
        val path = url.substringBefore('?').substringBefore('#')
        val mark = episodeMark.find(name)
        val kind = when {
            path.contains("/series/") || mark != null -> ItemKind.EPISODE
            path.contains("/movie/") || videoFile.containsMatchIn(path) -> ItemKind.MOVIE
            else -> ItemKind.LIVE
        }
        val seriesTitle = if (kind != ItemKind.EPISODE) "" else
            (if (mark != null && mark.range.first > 0) name.substring(0, mark.range.first) else name)
                .trim().trimEnd('-', '|', ':', '.', ' ').ifEmpty { name }
        val catchup = attrs["catchup"].let { it != null && it.isNotEmpty() && it != "0" && !it.equals("false", true) } ||
            (attrs["catchup-days"] ?: attrs["tvg-rec"] ?: attrs["timeshift"])?.toIntOrNull().let { it != null && it > 0 }
        return ParsedItem(
            name = name,
            group = attrs["group-title"].orEmpty().trim().ifEmpty { groupLine },
            kind = kind,
            seriesTitle = seriesTitle,
            logo = attrs["tvg-logo"].orEmpty().trim(),
            url = url,
            catchup = catchup,
            tvgId = attrs["tvg-id"].orEmpty().trim(),
        )
    }

    private fun attributes(text: String): Map<String, String> =
        attribute.findAll(text).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /** Index of the comma before the display name: the first one outside quotes, or -1. */
    private fun nameComma(extinf: String): Int {
        var quoted = false
        for (i in extinf.indices) {
            when (extinf[i]) {
                '"' -> quoted = !quoted
                ',' -> if (!quoted) return i
            }
        }
        return -1
    }
}
