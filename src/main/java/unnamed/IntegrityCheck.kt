// Tells whether this copy is the official app rather than a changed one: it must run under the app's own package name.
package unnamed

import android.content.Context

object IntegrityCheck {
    private const val OFFICIAL_PACKAGE = "com.zalriria.app"

    fun isGenuine(context: Context): Boolean = context.packageName == OFFICIAL_PACKAGE
}
