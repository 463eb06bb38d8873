// Reports a failure the user meets to the system log, as a warning; it never throws.
package unnamed

import android.util.Log

object FailureLog {
    fun report(message: String) {
        Log.w("Olive", message)
    }
}
