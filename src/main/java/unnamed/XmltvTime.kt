// Reads XMLTV time stamps such as "20240131193000 +0100" as epoch milliseconds.
package unnamed

import java.util.Calendar
import java.util.TimeZone

object XmltvTime {
    /**
     * The digits give the local time (seconds and minutes may be left off); an offset such as
     * "+0100" or "-0530" follows, and without one the time is taken as UTC. Text that cannot be
     * read gives 0.
     */
    fun parse(text: String): Long {
        val value = text.trim()
        val digits = value.takeWhile { it.isDigit() }
        if (digits.length < 12) return 0L
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.clear()
        cal.set(
            digits.substring(0, 4).toInt(), digits.substring(4, 6).toInt() - 1, digits.substring(6, 8).toInt(),
            digits.substring(8, 10).toInt(), digits.substring(10, 12).toInt(),
            if (digits.length >= 14) digits.substring(12, 14).toInt() else 0,
        )
        val zone = value.substring(digits.length).trim()
        var offsetMin = 0
        if (zone.length >= 5 && (zone[0] == '+' || zone[0] == '-')) {
            val hh = zone.substring(1, 3).toIntOrNull() ?: return 0L
            val mm = zone.substring(3, 5).toIntOrNull() ?: return 0L
            offsetMin = (hh * 60 + mm) * if (zone[0] == '-') -1 else 1
        }
        return cal.timeInMillis - offsetMin * 60_000L
    }
}
