/*
 * Shows the user's trial or licence state with the device code, and a QR code that opens a
 * WhatsApp message containing that code. Whether the licence had already ended is read once in
 * onCreate, and that flag decides whether playback is released, whether a TV back button is added
 * and whether the screen may leave by itself. While the activity is started, a coroutine refreshes
 * the licence, redraws the labels every ten seconds and returns to Home once an ended licence
 * comes back on. The button runs the same refresh and status update at once.
 */
package com.zalriria.app.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import unnamed.HostActivity
import unnamed.LicenceState
import unnamed.OliveUi
import unnamed.PlaybackController
import unnamed.SystemUiHelper
import unnamed.createButton
import unnamed.createLabel
import unnamed.createRoundedDrawable

/**
 * The licence screen: shows the trial or licence state and the device code to send us.
 * When it was opened because the licence had ended, it returns to Home by itself once
 * the licence is switched on again.
 */
class LicenceActivity : HostActivity() {

    /**
     * Headline label; refreshStatus fills it from the licence state, so it must be built before
     * the first refreshStatus call.
     */
    private lateinit var title: TextView

    /**
     * Detail label; checkLicence also uses it for the "Checking…" placeholder and the failure
     * message.
     */
    private lateinit var state: TextView

    // True when the licence had ended on opening; only then does the screen unlock itself.
    private var ended = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here and never reassigned, so a licence that ends while this screen is open
        // does not make it unlock itself later.
        ended = OliveUi.getOliveApp(this).licenceManager.checkStatus().state == LicenceState.ENDED
        // An ended licence releases the playback.
        if (ended) PlaybackController.release()
        // buildUi runs before the loop starts because refreshStatus needs the lateinit labels;
        // buildUi already calls refreshStatus once itself.
        buildUi()
        // Check the licence every 10 seconds while the screen is started.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the activity stops and starts it again on
            // the next start, so each return to the screen checks at once and then every 10 000
            // ms.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // The result of refresh is ignored here; only checkLicence reports a failed
                    // fetch.
                    OliveUi.getOliveApp(this@LicenceActivity).licenceManager.refresh()
                    refreshStatus()
                    delay(10_000)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkForUpdates(this, false)
    }

    private fun buildUi() {
        title = createLabel(this, "", 24f, bold = true, maxLines = 2)
        state = createLabel(
            this, "", 14f, OliveUi.currentTheme(this).secondaryText, maxLines = 3,
        )

        // The same code is shown in the box and sent inside the prefilled message.
        val code = OliveUi.getOliveApp(this).licenceManager.getShortFingerprint()
        val message = "Olive Player, 1 year please. My device code is $code"
        // Uri.encode escapes the spaces and punctuation, so the whole message stays a single text
        // query value.
        val whatsApp = "https://wa.me/447700900000?text=${Uri.encode(message)}"

        // Left side: the texts, the device code and the check button.
        val panel = OliveUi.createVerticalLayout(this).apply { clipChildren = false }
        // Local copies of the lateinit fields; this local title hides the property inside the rest
        // of buildUi.
        val title = this.title
        val stateLabel = state
        panel.addView(title)
        panel.addView(
            stateLabel,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 6) },
        )
        val editionText = createLabel(
            this@LicenceActivity,
            "Try Olive Player free for 7 days, then continue for £7 per year.",
            17f, bold = true, maxLines = 3,
        )
        panel.addView(
            editionText,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 10) },
        )
        val contact = createLabel(
            this, "Contact us on Whatsapp +44 7700 900000", 16f,
            OliveUi.currentTheme(this).accent, bold = true, maxLines = 2,
        )
        panel.addView(
            contact,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 4) },
        )

        val heading = createLabel(this, "YOUR DEVICE CODE", 11f, OliveUi.currentTheme(this).secondaryText, bold = true)
        panel.addView(
            heading,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 12) },
        )

        // Wide letter spacing and a padded, outlined box keep the code easy to read aloud or copy.
        val codeBox = createLabel(this, code, 34f, bold = true).apply {
            letterSpacing = 0.14f
            background = createRoundedDrawable(
                this@LicenceActivity, OliveUi.currentTheme(this@LicenceActivity).surface, 14,
                strokeWidth = 2, strokeColor = OliveUi.currentTheme(this@LicenceActivity).accent,
            )
            setPadding(OliveUi.dp(this@LicenceActivity, 20), OliveUi.dp(this@LicenceActivity, 8), OliveUi.dp(this@LicenceActivity, 20), OliveUi.dp(this@LicenceActivity, 8))
        }
        panel.addView(
            codeBox,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 4) },
        )

        // The licence is also checked every 10 seconds; the button checks now.
        val refresh = createButton(this, "Check again", primary = true, onClick = ::checkLicence)
        // post waits until the button is attached, so on a D-pad the initial focus lands on "Check
        // again".
        refresh.post { refresh.requestFocus() }
        panel.addView(
            refresh,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 10) },
        )

        // Right side: a QR code that opens a WhatsApp message with the device code.
        val qrPanel = OliveUi.createVerticalLayout(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // The bitmap encodes the message link built above.
        val qrView = ImageView(qrPanel.context).apply {
            setImageBitmap(OliveUi.createQrCode(whatsApp))
            background = OliveUi.createRoundedDrawable(this@LicenceActivity, Color.WHITE, 12)
            setPadding(OliveUi.dp(this@LicenceActivity, 10), OliveUi.dp(this@LicenceActivity, 10), OliveUi.dp(this@LicenceActivity, 10), OliveUi.dp(this@LicenceActivity, 10))
        }
        qrPanel.addView(qrView, OliveUi.newLayoutParams(OliveUi.dp(this, 190), OliveUi.dp(this, 190)))
        val qrCaption = createLabel(this, "Scan to message us", 13f, bold = true)
        qrPanel.addView(
            qrCaption,
            OliveUi.newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = OliveUi.dp(this@LicenceActivity, 8) },
        )

        val row = OliveUi.createHorizontalLayout(this).apply {
            gravity = Gravity.CENTER
            clipChildren = false
            setPadding(OliveUi.dp(this@LicenceActivity, 40), OliveUi.dp(this@LicenceActivity, 14), OliveUi.dp(this@LicenceActivity, 40), OliveUi.dp(this@LicenceActivity, 14))
        }
        // A width of 0 with weight 1 gives the text panel all the width left after the fixed 190
        // dp QR panel and its 30 dp margin.
        row.addView(panel, OliveUi.newLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val qrParams = OliveUi.newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrParams.marginStart = OliveUi.dp(this@LicenceActivity, 30)
        row.addView(qrPanel, qrParams)

        // isFillViewport stretches the row to the full screen height when it is short; taller
        // content scrolls.
        val scroll = ScrollView(this).apply {
            SystemUiHelper.applyBackground(this@LicenceActivity, this)
            isFillViewport = true
            addView(row)
        }
        setContentView(scroll)
        // An ended licence gets no back button on a television, so the user is held on this screen
        // until it unlocks.
        if (SystemUiHelper.isTouchDevice(this) && !ended) SystemUiHelper.addBackButton(this)
        refreshStatus()
    }

    /**
     * Reads the licence status already held by licences and does not fetch it; the fetch happens
     * in refresh.
     */
    private fun refreshStatus() {
        val status = OliveUi.getOliveApp(this).licenceManager.checkStatus()
        // The licence is on again: go back to Home.
        if (ended && status.state != LicenceState.ENDED) {
            // Clearing the task removes this screen and everything behind it, so Back cannot
            // return here; the return skips updating the labels.
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return
        }
        // Date takes milliseconds since the epoch, and the long date style follows the device
        // locale. The date is formatted even when ENDED does not show it.
        val date = DateFormat.getDateInstance(DateFormat.LONG).format(Date(status.expiresAt))
        title.text = when (status.state) {
            LicenceState.ACTIVE -> "Your licence is active"
            // For example, daysLeft 1 gives "1 day left" and daysLeft 0 gives "0 days left".
            LicenceState.TRIAL -> "Free trial: ${status.daysLeft} ${if (status.daysLeft == 1) "day" else "days"} left"
            // isPaid separates an expired paid year from an expired free trial.
            LicenceState.ENDED -> if (OliveUi.getOliveApp(this).licenceManager.isPaid) "Your year has ended" else "Your free 7 days have ended"
        }
        state.text = when (status.state) {
            LicenceState.ACTIVE -> "Paid until $date."
            LicenceState.TRIAL -> "Ends on $date. To continue, send us your device code."
            LicenceState.ENDED -> "Send us your device code. This screen unlocks by itself once your licence is switched on."
        }
    }

    private fun checkLicence() {
        // This placeholder shows until the coroutine below finishes.
        state.text = "Checking…"
        lifecycleScope.launch {
            val fetched = OliveUi.getOliveApp(this@LicenceActivity).licenceManager.refresh()
            refreshStatus()
            // It runs after refreshStatus so that the failure message replaces the status text
            // refreshStatus has just written.
            if (!fetched) state.text = "Could not reach player-licence.example. Check the internet connection."
        }
    }
}
