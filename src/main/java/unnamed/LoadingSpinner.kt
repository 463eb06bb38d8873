// A small loading indicator: the platform's indeterminate spinner in the theme's accent colour.
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar

class LoadingSpinner(context: Context) : ProgressBar(context) {
    init {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(OliveUi.currentTheme(context).accentColor)
    }
}
