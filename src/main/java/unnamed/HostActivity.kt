// Base activity of every screen (the window setup and redirects run from OliveApp's lifecycle callbacks).
package unnamed

import androidx.activity.ComponentActivity

open class HostActivity : ComponentActivity()
