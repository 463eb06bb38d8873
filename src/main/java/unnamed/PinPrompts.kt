// The parental PIN dialogs: asking for the PIN before a locked action, and setting a new PIN.
package unnamed

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.zalriria.app.OliveApp

object PinPrompts {
    /**
     * Runs [onOk] once the right PIN is entered. Without [force], a PIN already entered this
     * session (OliveApp.unlocked) is enough; with no PIN set there is nothing to ask. A wrong PIN
     * is refused and asked again; Cancel or Back runs [onCancel].
     */
    fun requirePin(context: Context, force: Boolean = false, onCancel: () -> Unit = {}, onOk: () -> Unit) {
        val app = context.applicationContext as OliveApp
        if (!app.prefs.hasPin() || (!force && app.unlocked)) {
            onOk()
            return
        }
        askDigits(context, "Enter PIN", onCancel) { pin ->
            if (app.prefs.verifyPin(pin)) {
                app.unlocked = true
                onOk()
            } else {
                Toast.makeText(context, Localizer.translate("Wrong PIN"), Toast.LENGTH_SHORT).show()
                requirePin(context, force, onCancel, onOk)
            }
        }
    }

    /** Asks for a new PIN of at least four digits twice and stores it when both match. */
    fun setUpPin(context: Context, onDone: () -> Unit) {
        val app = context.applicationContext as OliveApp
        askDigits(context, "Choose a PIN (4 digits or more)", {}) { first ->
            if (first.length < 4) {
                Toast.makeText(context, Localizer.translate("The PIN needs at least 4 digits"), Toast.LENGTH_SHORT).show()
                setUpPin(context, onDone)
                return@askDigits
            }
            askDigits(context, "Enter the PIN again", {}) { second ->
                if (second != first) {
                    Toast.makeText(context, Localizer.translate("The PINs do not match"), Toast.LENGTH_SHORT).show()
                    return@askDigits
                }
                app.prefs.setPin(first)
                app.unlocked = true
                onDone()
            }
        }
    }

    /** A styled dialog with one hidden-digits field; OK passes the digits on, Cancel and Back run [onCancel]. */
    private fun askDigits(context: Context, title: String, onCancel: () -> Unit, onEntered: (String) -> Unit) {
        val input: EditText = OliveUi.createInputField(context, "PIN")
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.gravity = Gravity.CENTER
        val dialog = OliveUi.createStyledDialog(context, title) { main, dlg ->
            main.addView(input, OliveUi.newLayoutParams(-1, -2))
            val buttons = OliveUi.createHorizontalLayout(context)
            buttons.gravity = Gravity.END
            buttons.addView(OliveUi.createButton(context, "Cancel") { dlg.cancel() })
            val ok = OliveUi.createButton(context, "OK", true, 0) {
                dlg.setOnCancelListener(null)
                dlg.dismiss()
                onEntered(input.text.toString().trim())
            }
            buttons.addView(ok, OliveUi.newLayoutParams(-2, -2).apply { marginStart = OliveUi.dp(context, 10) })
            main.addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = OliveUi.dp(context, 14) })
        }
        dialog.setOnCancelListener { onCancel() }
        dialog.show()
        dialog.window?.setLayout(OliveUi.dp(context, 360), -2)
        input.requestFocus()
    }
}
