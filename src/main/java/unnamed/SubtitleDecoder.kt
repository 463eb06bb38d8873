// Reads subtitle files (SubRip, WebVTT, SubStation) into timed cues: decode parses the bytes, convert cleans the text and sorts the cues.
package unnamed

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Callers run decode and then convert; decode keeps the raw cue text and times in file order, and
 * convert does the cleaning, filtering and sorting.
 */
object SubtitleDecoder {
    /** One subtitle line shown from [start] until [end] (ms). */
    class Cue(val start: Long, val end: Long, val text: String)

    /**
     * SubRip form: the hours field is required, the fraction follows a comma or dot and has 1 to 3
     * digits, so "00:00:01,5" gives 1500 ms after padding.
     */
    private val TIMING = Regex("""(\d+):(\d{2}):(\d{2})[,.](\d{1,3})\s*-->\s*(\d+):(\d{2}):(\d{2})[,.](\d{1,3})""")
    /**
     * WebVTT form: the hours are optional, and the fraction must be a dot with exactly three
     * digits, so a cue like "01:02.500 --> 01:04.000" still matches.
     */
    private val SHORT_TIMING = Regex("""(?:(\d+):)?(\d{2}):(\d{2})\.(\d{3})\s*-->\s*(?:(\d+):)?(\d{2}):(\d{2})\.(\d{3})""")

    /** Parses [bytes]; the format comes from [name]'s extension, else from the content. */
    fun decode(bytes: ByteArray, name: String): List<Cue> {
        /**
         * Line endings are made "\n" first, because the block splitting and the line checks below
         * look only for "\n".
         */
        val text = readText(bytes).replace("\r\n", "\n").replace('\r', '\n')
        val lower = name.lowercase()
        return when {
            // The SubStation test comes first, so text containing "[Events]" is read as SubStation
            // even when the name ends in .vtt or .srt.
            lower.endsWith(".ass") || lower.endsWith(".ssa") || text.contains("[Events]") -> decodeAss(text)
            lower.endsWith(".vtt") || text.startsWith("WEBVTT") -> decodeVtt(text)
            else -> decodeSrt(text)
        }
    }

    /** Strips markup from the cues, drops empty ones and sorts them by start time. */
    fun convert(cues: List<Cue>): List<Cue> =
        cues.map { Cue(it.start, it.end, clean(it.text)) }
            .filter { it.text.isNotBlank() && it.end > it.start }
            .sortedBy { it.start }

    private fun readText(bytes: ByteArray): String {
        // A UTF-8 byte order mark is skipped by starting the decode three bytes in.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        // The UTF-16 decoders keep the byte order mark as U+FEFF, hence removePrefix.
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) return String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) return String(bytes, Charsets.UTF_16BE).removePrefix("\uFEFF")
        // Files that are not valid UTF-8 are read as Windows-1252, the usual encoding of older files.
        return try {
            // REPORT makes malformed bytes throw instead of turning into U+FFFD, which is what
            // sends such files to the fallback below.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1252"))
        }
    }

    /**
     * Adds up the parts and pads the fraction on the right, so h="1", m="02", s="03", f="4" gives
     * (3600+120+3)*1000 + 400 = 3723400 ms; a null hour counts as 0.
     */
    private fun ms(h: String?, m: String, s: String, f: String): Long =
        ((h?.toLongOrNull() ?: 0L) * 3600 + m.toLong() * 60 + s.toLong()) * 1000 + f.padEnd(3, '0').toLong()

    private fun decodeSrt(text: String): List<Cue> {
        val cues = ArrayList<Cue>()
        // Cues are separated by blank lines; \s* also accepts lines holding only spaces.
        for (block in text.split(Regex("\n\\s*\n"))) {
            val lines = block.trim('\n').lines()
            // A cue number may come before the timing line; blocks with no timing line, such as a
            // header, are skipped.
            val at = lines.indexOfFirst { TIMING.containsMatchIn(it) }
            if (at < 0) continue
            // find cannot return null here because the same line has just matched.
            val g = TIMING.find(lines[at])!!.groupValues
            cues.add(Cue(ms(g[1], g[2], g[3], g[4]), ms(g[5], g[6], g[7], g[8]), lines.drop(at + 1).joinToString("\n")))
        }
        return cues
    }

    private fun decodeVtt(text: String): List<Cue> {
        val cues = ArrayList<Cue>()
        for (block in text.split(Regex("\n\\s*\n"))) {
            val lines = block.trim('\n').lines()
            val at = lines.indexOfFirst { SHORT_TIMING.containsMatchIn(it) }
            if (at < 0) continue
            val g = SHORT_TIMING.find(lines[at])!!.groupValues
            // An absent optional hour group yields "", turned into null so ms counts 0 hours.
            cues.add(Cue(ms(g[1].ifEmpty { null }, g[2], g[3], g[4]), ms(g[5].ifEmpty { null }, g[6], g[7], g[8]), lines.drop(at + 1).joinToString("\n")))
        }
        return cues
    }

    private fun decodeAss(text: String): List<Cue> {
        val cues = ArrayList<Cue>()
        // Standard event columns, used until a Format: line in the events section replaces them.
        var format = listOf("Layer", "Start", "End", "Style", "Name", "MarginL", "MarginR", "MarginV", "Effect", "Text")
        var inEvents = false
        for (line in text.lines()) {
            val trimmed = line.trim()
            // Every section header resets the flag, so only lines after an [Events] header and
            // before the next header are read.
            if (trimmed.startsWith("[")) inEvents = trimmed.equals("[Events]", ignoreCase = true)
            if (!inEvents) continue
            if (trimmed.startsWith("Format:")) {
                format = trimmed.substringAfter(':').split(',').map { it.trim() }
            } else if (trimmed.startsWith("Dialogue:")) {
                // The limit keeps commas inside the last column together, so with ten columns
                // "0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hi, you" gives the text "Hi, you".
                val fields = trimmed.substringAfter(':').split(',', limit = format.size).map { it.trim() }
                // Lines with fewer fields than the format has columns are dropped.
                if (fields.size < format.size) continue
                val start = assTime(fields[format.indexOf("Start")]) ?: continue
                val end = assTime(fields[format.indexOf("End")]) ?: continue
                cues.add(Cue(start, end, fields[format.indexOf("Text")]))
            }
        }
        return cues
    }

    private fun assTime(value: String): Long? {
        val g = Regex("""(\d+):(\d{2}):(\d{2})[.:](\d{1,3})""").find(value)?.groupValues ?: return null
        // SubStation times count hundredths of a second.
        val fraction = if (g[4].length == 2) (g[4].toLong() * 10).toString() else g[4]
        // With two fraction digits, "0:00:01.50" becomes "500" and so 1500 ms.
        return ms(g[1], g[2], g[3], fraction)
    }

    /**
     * Turns SubStation breaks (\N, \n) into newlines and \h into a space, removes {...} override
     * blocks and <...> tags, decodes four HTML entities, and trims each line, dropping empty ones;
     * "{\i1}Hi\Nthere" becomes "Hi" and "there" on two lines.
     */
    private fun clean(text: String): String =
        text.replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ")
            .replace(Regex("""\{[^}]*\}"""), "")
            .replace(Regex("""<[^>]*>"""), "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
}
