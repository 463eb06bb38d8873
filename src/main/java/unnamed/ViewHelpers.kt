// Kotlin forms of OliveUi's builders for the screens: Context/View extensions and default arguments.
@file:JvmName("ViewHelpers")

package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalriria.app.OliveApp

// --- app, theme and device ---

val Context.app: OliveApp get() = applicationContext as OliveApp

/**
 * palette, currentTheme() and theme() all ask OliveUi.currentTheme again on every read, so they
 * reflect whatever theme is current at that moment.
 */
val Context.palette: ColorScheme get() = OliveUi.currentTheme(this)

fun Context.currentTheme(): ColorScheme = OliveUi.currentTheme(this)

/**
 * Written as a call, theme() gives the app's ColorScheme, while the property theme from
 * Context.getTheme() still gives the platform Resources.Theme.
 */
fun Context.theme(): ColorScheme = OliveUi.currentTheme(this)

val Context.isTouchDevice: Boolean get() = SystemUiHelper.isTouchDevice(this)

val Context.isCompactScreen: Boolean get() = SystemUiHelper.isCompactScreen(this)

fun Context.dp(value: Int): Int = OliveUi.dp(this, value)

// --- labels, buttons and fields (defaults as in OliveUi's Defaults methods) ---

fun createLabel(
    context: Context, text: String, sizeSp: Float = 14f, color: Int = OliveUi.currentTheme(context).textColor,
    bold: Boolean = false, maxLines: Int = 1,
): TextView = OliveUi.createLabel(context, text, sizeSp, color, bold, maxLines)

/**
 * label, txt and text are the same builder as createLabel with the Context as receiver. When color
 * is omitted, its default is read from the current theme at each call, not once.
 */
fun Context.label(text: String, size: Float = 14f, color: Int = OliveUi.currentTheme(this).textColor, bold: Boolean = false, maxLines: Int = 1): TextView =
    OliveUi.createLabel(this, text, size, color, bold, maxLines)

fun Context.txt(text: String, size: Float = 14f, color: Int = OliveUi.currentTheme(this).textColor, bold: Boolean = false, maxLines: Int = 1): TextView =
    OliveUi.createLabel(this, text, size, color, bold, maxLines)

fun Context.text(text: String, size: Float = 14f, color: Int = OliveUi.currentTheme(this).textColor, bold: Boolean = false, maxLines: Int = 1): TextView =
    OliveUi.createLabel(this, text, size, color, bold, maxLines)

/**
 * The top-level form takes the Context as its first argument; Context.button below is the receiver
 * form of the same OliveUi call.
 */
fun createButton(context: Context, label: String, primary: Boolean = false, iconRes: Int = 0, onClick: () -> Unit): TextView =
    OliveUi.createButton(context, label, primary, iconRes, onClick)

fun Context.button(label: String, primary: Boolean = false, icon: Int = 0, onClick: () -> Unit): TextView =
    OliveUi.createButton(this, label, primary, icon, onClick)

/** A button that shows only its icon on narrow screens (see OliveUi.shrinkTextToIcon). */
fun Context.createButtonFitting(label: String, iconRes: Int = 0, onClick: () -> Unit): TextView =
    OliveUi.shrinkTextToIcon(this, OliveUi.createButton(this, label, false, iconRes, onClick))

/**
 * Like createButtonFitting, but for a button that has already been built; it returns whatever
 * OliveUi.shrinkTextToIcon returns for it.
 */
fun Context.toolbarItem(button: TextView): TextView = OliveUi.shrinkTextToIcon(this, button)

/**
 * createInputField and editBox are one and the same call.
 */
fun Context.createInputField(hint: String): EditText = OliveUi.createInputField(this, hint)

fun Context.editBox(hint: String): EditText = OliveUi.createInputField(this, hint)

fun HostActivity.createBackIcon(): ImageView = SystemUiHelper.createBackButton(this, false, null, 3, null)

// --- layouts and layout params ---

fun Context.row(): LinearLayout = OliveUi.createHorizontalLayout(this)

/**
 * row, horizontal and horizontalLayout all build the same OliveUi horizontal layout; column,
 * vertical and verticalLayout below do the same for the vertical one.
 */
fun Context.horizontal(): LinearLayout = OliveUi.createHorizontalLayout(this)

fun Context.horizontalLayout(): LinearLayout = OliveUi.createHorizontalLayout(this)

fun Context.column(): LinearLayout = OliveUi.createVerticalLayout(this)

fun Context.vertical(): LinearLayout = OliveUi.createVerticalLayout(this)

fun Context.verticalLayout(): LinearLayout = OliveUi.createVerticalLayout(this)

/**
 * newLayoutParams, lp, params, linearParams and weightedParams all go to OliveUi.newLayoutParams.
 * params always passes weight 0f, and weightedParams makes the caller give a weight.
 */
fun newLayoutParams(width: Int, height: Int, weight: Float = 0f): LinearLayout.LayoutParams = OliveUi.newLayoutParams(width, height, weight)

fun lp(w: Int, h: Int, weight: Float = 0f): LinearLayout.LayoutParams = OliveUi.newLayoutParams(w, h, weight)

fun params(w: Int, h: Int): LinearLayout.LayoutParams = OliveUi.newLayoutParams(w, h, 0f)

fun linearParams(w: Int, h: Int, weight: Float = 0f): LinearLayout.LayoutParams = OliveUi.newLayoutParams(w, h, weight)

fun weightedParams(w: Int, h: Int, weight: Float): LinearLayout.LayoutParams = OliveUi.newLayoutParams(w, h, weight)

// --- backgrounds ---

fun createRoundedDrawable(context: Context, color: Int, radiusDp: Int = 12, strokeWidth: Int = 0, strokeColor: Int = 0): GradientDrawable =
    OliveUi.createRoundedDrawable(context, color, radiusDp, strokeWidth, strokeColor)

/**
 * roundedBackground always has no stroke, while shape defaults to a 12 radius and no stroke unless
 * a stroke width and colour are given.
 */
fun Context.roundedBackground(color: Int, radius: Int): Drawable = OliveUi.createRoundedDrawable(this, color, radius, 0, 0)

fun Context.shape(color: Int, radius: Int = 12, strokePx: Int = 0, strokeColour: Int = 0): Drawable =
    OliveUi.createRoundedDrawable(this, color, radius, strokePx, strokeColour)

/**
 * Both forms pass primary as false unless the caller says otherwise, and default to the current
 * theme's buttonColor.
 */
fun createButtonBackground(
    context: Context, normalColor: Int = OliveUi.currentTheme(context).buttonColor, radiusDp: Int = 12, primary: Boolean = false,
): Drawable = OliveUi.createButtonBackground(context, normalColor, radiusDp, primary)

/**
 * From Java this receiver form is called buttonBackground; Kotlin callers keep the name
 * createButtonBackground.
 */
@JvmName("buttonBackground")
fun Context.createButtonBackground(radius: Int = 12): Drawable = OliveUi.createButtonBackground(this, OliveUi.currentTheme(this).buttonColor, radius, false)

/**
 * selectableBackground and fieldBackground are the same non-primary button background. Only
 * selectableBackground has defaults for colour and radius.
 */
fun Context.selectableBackground(color: Int = OliveUi.currentTheme(this).buttonColor, radius: Int = 12): Drawable =
    OliveUi.createButtonBackground(this, color, radius, false)

fun Context.fieldBackground(color: Int, radius: Int): Drawable = OliveUi.createButtonBackground(this, color, radius, false)

fun Activity.applyBackground(view: View) = SystemUiHelper.applyBackground(this, view)

// --- focus and images ---

fun <T : View> T.addFocusScale(strength: Float = 1.05f): T = apply { OliveUi.addFocusScale(this, strength) }

fun <T : View> T.scaleFocus(strength: Float = 1.05f): T = apply { OliveUi.addFocusScale(this, strength) }

/** Loads [url] with the initials of [title] as placeholder (defaults as loadThumbnailWithDefaults' mask 12). */
fun ImageView.loadArtwork(url: String, title: String, cornerRadiusRatio: Float = 0f, aggressiveScale: Boolean = true) =
    ImageLoadingHelper.loadThumbnail(this, url, title, cornerRadiusRatio, aggressiveScale)
