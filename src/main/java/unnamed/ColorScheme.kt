// One colour theme of OliveUi.themes: its name, eight colours, the text colour on the accent, dark flag and background style.
package unnamed

import android.graphics.Color

/**
 * The fourteen-argument constructor is the Java form of the defaults: mask bits 512, 1024 and 2048
 * give [onAccentColor] white, [isDark] false and [backgroundStyle] 0. The short properties at the
 * end are other names the screens read for the same colours.
 */
class ColorScheme(
    val name: String,
    val backgroundColor: Int,
    val surfaceColor: Int,
    val buttonColor: Int,
    val textColor: Int,
    val secondaryTextColor: Int,
    val accentColor: Int,
    val highlightColor: Int,
    val borderColor: Int,
    val onAccentColor: Int = Color.WHITE,
    val isDark: Boolean = false,
    val backgroundStyle: Int = 0,
) {
    constructor(
        name: String, backgroundColor: Int, surfaceColor: Int, buttonColor: Int, textColor: Int,
        secondaryTextColor: Int, accentColor: Int, highlightColor: Int, borderColor: Int,
        onAccentColor: Int, isDark: Boolean, backgroundStyle: Int, mask: Int, marker: Any?,
    ) : this(
        name, backgroundColor, surfaceColor, buttonColor, textColor, secondaryTextColor, accentColor,
        highlightColor, borderColor,
        if (mask and 512 != 0) Color.WHITE else onAccentColor,
        if (mask and 1024 != 0) false else isDark,
        if (mask and 2048 != 0) 0 else backgroundStyle,
    )

    /** Placeholder gradients run from the selection colour to the background. */
    val gradientStartColor: Int get() = borderColor
    val gradientEndColor: Int get() = backgroundColor

    val background: Int get() = backgroundColor
    val surface: Int get() = surfaceColor
    val card: Int get() = surfaceColor
    val tile: Int get() = surfaceColor
    val field: Int get() = surfaceColor
    val defaultColor: Int get() = surfaceColor
    val surfaceSelected: Int get() = borderColor
    val text: Int get() = textColor
    val foreground: Int get() = textColor
    val primaryText: Int get() = textColor
    val secondaryText: Int get() = secondaryTextColor
    val textSecondary: Int get() = secondaryTextColor
    val muted: Int get() = secondaryTextColor
    val dimText: Int get() = secondaryTextColor
    val accent: Int get() = accentColor
    val primary: Int get() = accentColor
    val secondary: Int get() = highlightColor
    val highlight: Int get() = highlightColor
    val onAccent: Int get() = onAccentColor

    // Method-style names read from Java (TimelineView); a focused row is filled like a selected button.
    fun textPrimary(): Int = textColor
    fun headerText(): Int = textColor
    fun textSecondary(): Int = secondaryTextColor
    fun surface(): Int = surfaceColor
    fun surfaceHighlight(): Int = borderColor
    fun accent(): Int = accentColor
    fun onAccent(): Int = onAccentColor
}
