// Formats a clock time for the guide in the device's 12- or 24-hour style.
package unnamed

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object TimeFormatter {
    @JvmStatic
    fun format(context: Context, millis: Long): String = DateFormat.getTimeFormat(context).format(Date(millis))
}
