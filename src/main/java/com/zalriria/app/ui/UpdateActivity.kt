/*
 * Drives a self-update screen that downloads a release, checks it and hands it to the system
 * installer. Launch data travels as intent extras from startUpdate into onCreate and becomes the
 * release that every later step reads. The flow is download, signature check, install-permission
 * gate and install, and each stage redraws the same title, message, bar and buttons through
 * showState. Updater reports install failures through a hook that is set before install and
 * cleared when the activity is destroyed. The settings round trip shares state through
 * sourcesSettingOpened and the action button's label, which onResume checks.
 */
package com.zalriria.app.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.zalriria.app.OliveApp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.OliveUi
import unnamed.ReleaseInfo
import unnamed.SystemUiHelper
import unnamed.Updater
import unnamed.createButton
import unnamed.createLabel
import unnamed.HostActivity

class UpdateActivity : HostActivity() {
    private lateinit var release: ReleaseInfo
    private lateinit var title: TextView
    private lateinit var message: TextView
    private lateinit var bar: ProgressBar
    private lateinit var action: TextView
    private lateinit var later: TextView
    private var downloadJob: Job? = null
    private var downloadedFile: File? = null
    private var sourcesSettingOpened = false

    /**
     * Used by Back and Later; sets the shared flag that other screens can read through isDismissed
     * before closing.
     */
    fun dismissUpdate() {
        dismissed = true
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Missing extras fall back to 0 and empty strings, so a bare launch builds a release with
        // no name or address rather than crashing.
        release = ReleaseInfo(
            intent.getLongExtra("code", 0L),
            intent.getStringExtra("name") ?: "",
            intent.getStringExtra("url") ?: "",
            intent.getStringExtra("sha256") ?: "",
            intent.getStringExtra("notes") ?: ""
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The views must exist before startDownload, because its first showState writes to these
        // lateinit fields.
        buildLayout()
        onBackPressedDispatcher.addCallback(this) { dismissUpdate() }
        startDownload()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only after the user was sent to the install-source setting, a file is ready, and
        // the permission is now granted.
        if (sourcesSettingOpened && downloadedFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.canRequestPackageInstalls()
        ) {
            // Matches the label set by the permission prompt in installDownloaded, so renaming
            // that label stops the automatic continue after returning from settings.
            if (action.text.toString() == "Open the setting") {
                lifecycleScope.launch { installDownloaded() }
            }
        }
    }

    override fun onDestroy() {
        // Drops the install callback so Updater cannot call back into a destroyed activity.
        Updater.updateHook = null
        super.onDestroy()
    }

    private fun buildLayout() {
        title = createLabel(this, "", 24f, bold = true, maxLines = 2).also {
            it.gravity = Gravity.CENTER
        }
        message = createLabel(
            this, "", 15f, OliveUi.currentTheme(this).secondaryText, maxLines = 8
        ).also {
            it.gravity = Gravity.CENTER
        }
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).also {
            it.max = 100
            it.progressTintList = ColorStateList.valueOf(OliveUi.currentTheme(this).accent)
            it.indeterminateTintList = ColorStateList.valueOf(OliveUi.currentTheme(this).accent)
        }
        // The click handler is a placeholder; showState sets the real one every time it runs.
        action = createButton(this, "", primary = true) {}
        later = createButton(this, "Later") { dismissUpdate() }

        val actionsRow = OliveUi.createHorizontalLayout(this)
        actionsRow.let {
            it.gravity = Gravity.CENTER
            it.clipChildren = false
            it.addView(action, OliveUi.newLayoutParams(-2, -2).also { lp ->
                lp.marginEnd = OliveUi.dp(this@UpdateActivity, 12)
            })
            it.addView(later)
        }

        val verticalLayout = OliveUi.createVerticalLayout(this)
        verticalLayout.let {
            it.gravity = Gravity.CENTER
            it.setPadding(OliveUi.dp(this@UpdateActivity, 48), OliveUi.dp(this@UpdateActivity, 18), OliveUi.dp(this@UpdateActivity, 48), OliveUi.dp(this@UpdateActivity, 18))
            it.addView(title, OliveUi.newLayoutParams(-1, -2))
            // The notes label is added only for non-blank notes, so an empty release skips it and
            // its top margin.
            if (!release.notes.isBlank()) {
                it.addView(
                    createLabel(this@UpdateActivity, release.notes, 13f, maxLines = 6).also { noteView ->
                        noteView.gravity = Gravity.CENTER
                    },
                    OliveUi.newLayoutParams(-1, -2).also { lp ->
                        lp.topMargin = OliveUi.dp(this@UpdateActivity, 8)
                    }
                )
            }
            it.addView(bar, OliveUi.newLayoutParams(OliveUi.dp(this@UpdateActivity, 360), OliveUi.dp(this@UpdateActivity, 16)).also { lp ->
                lp.topMargin = OliveUi.dp(this@UpdateActivity, 18)
            })
            it.addView(message, OliveUi.newLayoutParams(-1, -2).also { lp ->
                lp.topMargin = OliveUi.dp(this@UpdateActivity, 12)
            })
            it.addView(actionsRow, OliveUi.newLayoutParams(-1, -2).also { lp ->
                lp.topMargin = OliveUi.dp(this@UpdateActivity, 18)
            })
        }

        val scrollView = ScrollView(this).also {
            SystemUiHelper.applyBackground(this, it)
            it.isFillViewport = true
            it.addView(verticalLayout)
        }
        setContentView(scrollView)
    }

    private fun startDownload() {
        // Cancels any earlier attempt so a retry never runs two downloads into the same state.
        downloadJob?.cancel()
        downloadJob = lifecycleScope.launch {
            try {
                showState(
                    "Olive Player is updating",
                    "Downloading version " + release.name + ". Your playlists and settings are kept.",
                    0
                )
                // The progress callback may run off the main thread, so every view change it makes
                // is posted through runOnUiThread.
                val file = Updater.downloadRelease(application as OliveApp, release) { percent ->
                    runOnUiThread {
                        bar.isIndeterminate = false
                        bar.progress = percent
                        message.text = "Downloading version " + release.name + ": " + percent +
                            "%. Your playlists and settings are kept."
                    }
                } ?: error("The downloaded update is damaged.")
                // Stored before the signature check, so the file stays known even when the update
                // is refused.
                downloadedFile = file
                if (!Updater.hasMatchingSignature(this@UpdateActivity, file)) {
                    showState(
                        "This copy cannot update itself",
                        "It was installed from a different build. Remove Olive Player, then install it again from mediaapp.example/phone (phones) or mediaapp.example/tv (TVs). You will need to add your playlist again.",
                        null
                    )
                    return@launch
                }
                installDownloaded()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showState(
                    "The update did not download",
                    "Check the internet connection and free space, then try again.",
                    null,
                    "Try again"
                ) { startDownload() }
            }
        }
    }

    fun showInstallFailed(reason: String?) {
        // Brings Later back, since installDownloaded hides it while the installer runs.
        later.visibility = View.VISIBLE
        showState(
            "The update was not installed",
            (reason ?: "Android stopped the installation.") +
                " You can try again, or install it from mediaapp.example/phone (phones) or mediaapp.example/tv (TVs).",
            null,
            "Try again"
        ) { lifecycleScope.launch { installDownloaded() } }
    }

    private suspend fun installDownloaded() {
        // Without a finished download there is nothing to install, so the call does nothing.
        val file = downloadedFile ?: return
        // The prompt appears only once: after openInstallSetting sets the flag, later calls go on
        // to install even if the permission is still off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls() && !sourcesSettingOpened) {
            showState(
                "One permission is needed",
                "Android must allow Olive Player to install its own update. Press the button, switch on \"Allow from this source\", then press Back.",
                null,
                "Open the setting"
            ) { openInstallSetting() }
            return
        }
        showState(
            "Installing the update",
            "If Android asks, choose Update (or Install). The app closes while it installs. If it does not open again by itself, open Olive Player from your apps.",
            -1
        )
        later.visibility = View.GONE
        // Only failures are handled; on success the app closes while the installer replaces it.
        Updater.updateHook = { installed, reason ->
            runOnUiThread {
                if (!installed) {
                    showInstallFailed(reason)
                }
            }
        }
        try {
            Updater.installApk(this, file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Leaves before the delay, so the failure screen is not overwritten by the Install
            // again prompt.
            showInstallFailed(null)
            return
        }
        // Still running after the wait: let the user start the installer again.
        delay(25000L)
        later.visibility = View.VISIBLE
        action.visibility = View.VISIBLE
        action.text = "Install again"
        action.setOnClickListener { lifecycleScope.launch { installDownloaded() } }
        action.requestFocus()
    }

    fun openInstallSetting() {
        // Set before launching settings so both onResume and the fallback below see that the user
        // was sent there.
        sourcesSettingOpened = true
        try {
            startActivity(
                Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + packageName))
            )
        } catch (e: Exception) {
            // When the settings screen cannot be opened, installing is tried directly; the flag
            // set above lets it get past the permission gate.
            lifecycleScope.launch { installDownloaded() }
        }
    }

    private fun showState(
        titleText: String,
        messageText: String,
        progress: Int?,
        actionText: String? = null,
        onAction: () -> Unit = {}
    ) {
        title.text = titleText
        message.text = messageText
        // INVISIBLE keeps the bar's space so the layout does not jump, while the action button
        // below uses GONE.
        bar.visibility = if (progress == null) View.INVISIBLE else View.VISIBLE
        if (progress != null) {
            // A negative value means the duration is unknown.
            bar.isIndeterminate = progress < 0
            if (progress >= 0) {
                bar.progress = progress
            }
        }
        action.visibility = if (actionText == null) View.GONE else View.VISIBLE
        action.text = actionText ?: ""
        // Replaced on every call, so a button left over from an earlier state never runs an old
        // action.
        action.setOnClickListener { onAction() }
        // Moves focus to the button that matters, so remote and keyboard users land on the action
        // when there is one and on Later otherwise.
        if (actionText != null) {
            action.requestFocus()
        } else {
            later.requestFocus()
        }
    }

    companion object {
        /**
         * Kept in the companion, so it lasts for the whole process rather than one activity
         * instance.
         */
        private var dismissed = false

        val isDismissed: Boolean get() = dismissed

        fun startUpdate(context: Context, relInfo: ReleaseInfo) {
            // The extra keys must match the ones onCreate reads, or those fields arrive as their
            // defaults.
            context.startActivity(
                Intent(context, UpdateActivity::class.java)
                    .putExtra("code", relInfo.code)
                    .putExtra("name", relInfo.name)
                    .putExtra("url", relInfo.url)
                    .putExtra("sha256", relInfo.sha256)
                    .putExtra("notes", relInfo.notes)
            )
        }
    }
}
