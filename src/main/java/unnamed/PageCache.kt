// Process-wide cache of built catalogue pages; the app drops it whenever the account, the playlist or the guide changes.
package unnamed

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class PageCache(context: Context) {
    private val pages = ConcurrentHashMap<String, Any>()

    fun clear() {
        pages.clear()
    }
}
