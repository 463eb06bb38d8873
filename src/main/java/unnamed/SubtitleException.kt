// The general user-facing error: a provider, playlist or subtitle server refused or failed, with a message to show.
package unnamed

import java.io.IOException

open class SubtitleException(message: String) : IOException(message)
