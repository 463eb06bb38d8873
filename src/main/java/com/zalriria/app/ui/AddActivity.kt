/*
 * Builds a two-column setup screen that adds a playlist in one of three ways: a pairing flow
 * driven from a phone, a typed server login or link, or an M3U file chosen with the system picker;
 * a fourth button plays a picked video or audio file at once. Every route that adds a playlist
 * ends in submitPlaylist, which makes the new entry active, loads it through PlaylistSource, saves
 * it and finishes, or restores the earlier choice on failure. pollPairing runs while the screen is
 * started and shares the busy flag and statusText with submitPlaylist, so polling pauses during a
 * load and the last load error shows under the code. The pairing session lives in the companion
 * object, so a new instance of this screen reuses it until it expires or is used.
 */
package com.zalriria.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalriria.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import unnamed.Account
import unnamed.Endpoints
import unnamed.PairKey
import unnamed.PlaybackItem
import unnamed.SubtitleException
import unnamed.PlaylistSource
import unnamed.LoadingSpinner
import unnamed.CatalogDatabase
import unnamed.PlaybackQueue
import unnamed.SystemUiHelper
import unnamed.button
import unnamed.column
import unnamed.dp
import unnamed.editBox
import unnamed.fieldBackground
import unnamed.HostActivity
import unnamed.lp
import unnamed.OliveUi
import unnamed.row
import unnamed.scaleFocus
import unnamed.app
import unnamed.shape
import unnamed.text
import unnamed.theme
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * Adds a playlist: paired from a phone through a QR code and a short code,
 * typed in by hand, or opened from a local M3U file. A local video file can
 * also be played straight away.
 */
class AddActivity : HostActivity() {

    /**
     * Pairing session.
     *
     * @property key the key pair whose public half goes to the server and into the QR link
     * @property reference the code shown on screen
     * @property poll a separate secret that lets us read back only our own result
     * @property expires when this session should be rebuilt
     */
    class PairSession(
        val key: PairKey,
        val reference: String,
        val poll: String,
        val expires: Long,
    )

    /**
     * These views are assigned in onCreate and later rewritten by pollPairing, submitPlaylist and
     * runWithFilePicker, so none of those may run before onCreate has built the layout.
     */
    private lateinit var qr: ImageView
    private lateinit var code: TextView
    private lateinit var hint: TextView
    private lateinit var status: TextView
    private lateinit var loader: LoadingSpinner

    // Set while we are busy loading, so a second tap cannot start anything.
    private var busy = false
    /**
     * Holds the last load error, or is empty; submitPlaylist clears it on each submit. pollPairing
     * puts it in the hint under the code in the accent colour, so a failed load of a paired
     * playlist stays visible after the next code appears.
     */
    private var statusText = ""

    // Registered up front, as the Activity Result API requires.
    private val m3uPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // Keep read access to this file across reboots.
            runCatching {
                // Wrapped in runCatching because the system throws when the provider offers no
                // persistable grant; the playlist is submitted with the URI either way.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The URI string is stored as the account's m3u field, so later loads read the same
            // document.
            submitPlaylist(Account("m3u", m3u = uri.toString()))
        }
    }

    /**
     * Unlike the M3U picker, this one asks for no persistable permission, so the URI is used only
     * for this playback.
     */
    private val videoPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) playVideoFile(uri) }

    /** Runs a picker launch and reports a device without a file picker instead of crashing. */
    private fun runWithFilePicker(launchAction: () -> Unit) {
        try {
            launchAction()
        } catch (_: ActivityNotFoundException) {
            // The message goes to the same status line that load errors use, under the form.
            status.text =
                "This device has no file picker. Use your phone or type the details."
        }
    }

    /** Plays a file the user picked by hand. */
    private fun playVideoFile(uri: Uri) {
        // Takes the text after the last slash of the last path segment as a title; for example, a
        // segment "primary:Movies/clip.mp4" gives "clip.mp4", and a URI with no path gives
        // "Video".
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "Video"
        // Replaces the stored item list with this one item and sets position 0, so PlayerActivity
        // opens on just this file.
        PlaybackQueue.set(listOf(PlaybackItem(title = name, url = uri.toString(), key = "file:$uri")))
        PlaybackQueue.start(0)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Loads and saves the playlist. The new playlist is made active while it
     * loads; if it is not saved, the previous one is made active again and a
     * newly created entry is deleted.
     */
    private fun submitPlaylist(account: Account) {
        // A double tap, or a paired result that arrives mid-load, cannot start a second load while
        // one is running.
        if (busy) return

        busy = true
        statusText = ""
        lifecycleScope.launch {
            status.text = "Connecting…"
            loader.visibility = View.VISIBLE
            // The old active id and whether this id already existed are recorded before anything
            // changes, so the finally block can restore the old choice and delete only an entry
            // that this call created.
            val previousId = app.settings.active
            val id = app.settings.accountIdFor(account)
            val isNew = app.settings.accounts.none { it.id == id }
            // The new id stays active only for the load; the finally block switches back unless
            // saving succeeds.
            app.settings.setActive(id)
            var saved = false
            try {
                try {
                    // Each progress message is passed through runOnUiThread before it reaches the
                    // status view; one that arrives after the load has ended would hide its result.
                    PlaylistSource(app).importPlaylist(applicationContext, account, false) { message ->
                        runOnUiThread { if (busy) status.text = message }
                    }
                    val existing = app.settings.accounts.firstOrNull { it.id == id }
                    val store = app.settings
                    // A blank account name keeps the name of an existing entry with this id, or
                    // stays empty for a new one.
                    val name = account.name.ifEmpty { existing?.name ?: "" }
                    store.saveAccount(account.copy(name = name, id = id))
                    // saved becomes true only after store.save returns, so an exception in either
                    // the load or the save leaves it false and triggers the rollback below.
                    saved = true
                    finish()
                } catch (error: Exception) {
                    // Cancellation, for example when lifecycleScope is cancelled as the Activity
                    // is destroyed, is rethrown so the coroutine really ends; the finally block
                    // still rolls back.
                    if (error is CancellationException) throw error
                    // Server and playlist errors show their own message; network failures, replies
                    // that are not JSON, and anything else get fixed text, the last naming the
                    // exception class.
                    statusText = when (error) {
                        is SubtitleException, is CatalogDatabase.EmptyPlaylistException -> error.message ?: ""
                        is UnknownHostException, is ConnectException, is SocketTimeoutException ->
                            "Could not reach the server. Check the address and your internet."
                        is JSONException ->
                            "That address did not answer like a playlist server. Check the server address."
                        else ->
                            "Could not load that playlist (${error.javaClass.simpleName}). Check the details and try again."
                    }
                    status.text = statusText
                    // Posted so the request runs after the new text has been laid out, letting the
                    // scrolling parent bring the whole message into view.
                    status.post {
                        status.requestRectangleOnScreen(Rect(0, 0, status.width, status.height))
                    }
                }
            } finally {
                // Example: with A active, a failed submit for a new id B makes A active again and
                // deletes B; if B equals A, or B already existed, nothing is deleted.
                if (!saved) {
                    app.settings.setActive(previousId)
                    if (isNew && id != previousId) {
                        app.settings.removeAccount(id)
                    }
                }
            }
            // Reached after success as well, because finish() does not stop this coroutine at
            // once; clearing busy also releases the waits in pollPairing.
            loader.visibility = View.GONE
            busy = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays awake while the code is shown and the user works on the phone.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val t = theme()
        val screenHeightDp = resources.configuration.screenHeightDp
        // Screens under 480 dp tall get less padding, smaller text and no wordmark.
        val shortPhone = screenHeightDp < 480
        val pad = if (shortPhone) 18 else 44
        val root = row()
        SystemUiHelper.applyInsets(this, root)
        SystemUiHelper.applyBackground(this, root)
        root.setPadding(dp(pad), dp(if (shortPhone) 10 else 26), dp(pad), dp(if (shortPhone) 10 else 26))

        // --- Left column: pair from a phone ---
        val columnLeft = column().apply { gravity = Gravity.CENTER }

        // "olive" in the default colour, " player" straight after in the foreground colour.
        // Hidden on a short screen.
        val wordmark = row().apply { gravity = Gravity.CENTER }
        wordmark.addView(
            ImageView(wordmark.context).apply {
                setImageResource(R.drawable.logo)
            },
            lp(w = dp(30), h = dp(30)),
        )
        wordmark.addView(
            text("olive", 20f, bold = true),
            lp(w = ViewGroup.LayoutParams.WRAP_CONTENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(10)
            },
        )
        wordmark.addView(text(" player", 20f, t.foreground))
        if (!shortPhone) {
            columnLeft.addView(
                wordmark,
                lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }

        columnLeft.addView(
            text("Add your playlist from your phone", if (shortPhone) 17f else 22f, bold = true, maxLines = 2)
                .apply { gravity = Gravity.CENTER },
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(if (shortPhone) 0 else 12)
            },
        )

        // QR and steps sit side by side.
        val pairRow = row().apply { gravity = Gravity.CENTER_VERTICAL }

        qr =
            ImageView(this).apply {
                background = shape(Color.WHITE, radius = 14)
                setPadding(dp(10), dp(10), dp(10), dp(10))
            }
        // Between 112 and 176 dp, depending on the screen height.
        val qrWidth = (screenHeightDp - 230).coerceIn(112, 176)
        pairRow.addView(qr, lp(w = dp(qrWidth), h = dp(qrWidth)))

        // The numbered steps, to the right of the QR.
        val stepList = column()
        listOf(
            "Point your phone camera at the square",
            "Type or paste your playlist details",
            "Press Send. This screen loads by itself",
        ).forEachIndexed { i, step ->
            val rowStep = row().apply { gravity = Gravity.CENTER_VERTICAL }
            val badge = text("${i + 1}", if (shortPhone) 11f else 13f, t.onAccent, bold = true).apply {
                gravity = Gravity.CENTER
                background = shape(t.accent, radius = 20)
            }
            rowStep.addView(badge, lp(w = dp(if (shortPhone) 22 else 26), h = dp(if (shortPhone) 22 else 26)))
            rowStep.addView(
                text(step, if (shortPhone) 12f else 14f, maxLines = 3),
                lp(w = 0, h = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f).apply { marginStart = dp(10) },
            )
            stepList.addView(
                rowStep,
                lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // The first step has no top margin, so the list lines up with the top of the
                    // QR.
                    topMargin = if (i == 0) 0 else dp(if (shortPhone) 10 else 16)
                },
            )
        }
        pairRow.addView(
            stepList,
            lp(w = 0, h = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f).apply { marginStart = dp(16) },
        )
        columnLeft.addView(
            pairRow,
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(if (shortPhone) 10 else 16)
            },
        )

        // The manual code sits below the QR block, still in the left column.
        val codeBox =
            column().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                background = shape(t.surface, radius = 16, strokePx = 2, strokeColour = t.foreground)
                setPadding(dp(14), dp(if (shortPhone) 5 else 10), dp(14), dp(if (shortPhone) 6 else 10))
            }
        code =
            text("· · · ·", if (shortPhone) 26f else 32f, t.foreground, bold = true).apply {
                letterSpacing = 0.1f
                gravity = Gravity.CENTER
            }
        // Auto-size shrinks the code from 32 sp (26 on a short screen) down to 16 sp in 1 sp
        // steps, so a long code still fits the fixed 44 or 36 dp height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            code,
            16,
            if (shortPhone) 26 else 32,
            1,
            TypedValue.COMPLEX_UNIT_SP,
        )
        codeBox.addView(code, lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = dp(if (shortPhone) 36 else 44)))
        hint =
            text("Getting a code…", if (shortPhone) 11f else 12f, t.muted, maxLines = 4).apply {
                gravity = Gravity.CENTER
            }
        codeBox.addView(hint, lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT))
        columnLeft.addView(
            codeBox,
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(if (shortPhone) 10 else 16)
            },
        )

        // Scrollable so a small screen can still reach all of the left column.
        val leftScroll =
            ScrollView(this).apply {
                isFillViewport = true
                isFocusable = false
                addView(columnLeft)
            }
        // Both columns have width 0, so the weights 52 and 48 alone split the width between them.
        root.addView(leftScroll, lp(w = 0, h = ViewGroup.LayoutParams.MATCH_PARENT, weight = 52f))

        // --- Right column: the playlist form, a loader/status line and the file buttons ---
        val right = column().apply { gravity = Gravity.CENTER_VERTICAL }
        val rightPanel =
            ScrollView(this).apply {
                background = shape(t.surface, radius = 20)
                isFillViewport = true
                addView(right)
            }
        right.setPadding(
            dp(20),
            dp(if (shortPhone) 10 else 16),
            dp(20),
            dp(if (shortPhone) 10 else 16),
        )
        right.clipChildren = false
        right.clipToPadding = false

        right.addView(text("Or enter it here", 19f, bold = true))
        right.addView(text("Xtream Codes login, or one playlist link", 12f, t.muted))

        val liveServer = editBox("Server address or playlist link")
        // The URI variation gives a keyboard suited to addresses; the password field below hides
        // what is typed.
        liveServer.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        val user = editBox("Username (not needed for a link)")
        user.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        val pass = editBox("Password")
        pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        listOf(liveServer, user, pass).forEach {
            it.background = fieldBackground(t.field, 10)
            right.addView(
                it,
                lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(10)
                },
            )
        }
        // Account.fromLogin returns null when the fields do not make an account; that case only
        // shows a prompt and starts no load.
        val load =
            button("Load playlist", true) {
                val account = Account.fromLogin(
                    liveServer.text.toString(),
                    user.text.toString(),
                    pass.text.toString(),
                )
                if (account == null) {
                    status.text = "Enter a server address or playlist link."
                } else {
                    submitPlaylist(account)
                }
            }.scaleFocus(1.02f)
        right.addView(
            load,
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(14)
            },
        )
        status = text("", 14f, t.foreground, true, 4)
        // Shown only while a playlist loads.
        loader = LoadingSpinner(this).apply { visibility = View.GONE }
        right.addView(loader, lp(w = dp(58), h = dp(30)).apply { topMargin = dp(8) })
        // Errors and progress messages land here.
        right.addView(
            status,
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            },
        )
        // Open an M3U file, or play a file directly on this device.
        val fileActions = row()
        fileActions.clipChildren = false
        fileActions.addView(
            button(
                if (shortPhone) "M3U file" else "Open M3U file",
                onClick = { runWithFilePicker { m3uPicker.launch(arrayOf("*/*")) } },
            ),
        )
        fileActions.addView(
            button(
                if (shortPhone) "Video file" else "Play a video file",
                onClick = { runWithFilePicker { videoPicker.launch(arrayOf("video/*", "audio/*")) } },
            ),
            lp(w = ViewGroup.LayoutParams.WRAP_CONTENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(10)
            },
        )
        right.addView(
            fileActions,
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            },
        )
        right.addView(
            text(
                "Olive Player provides no channels. Add only content you have the right to watch.",
                11f,
                t.muted,
                maxLines = 3,
            ),
            lp(w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            },
        )
        root.addView(rightPanel, lp(w = 0, h = ViewGroup.LayoutParams.MATCH_PARENT, weight = 48f).apply {
            marginStart = dp(if (shortPhone) 16 else 24)
        })

        setContentView(root)

        // Only when a playlist already exists.
        if (SystemUiHelper.isTouchDevice(this) && app.settings.findActiveAccount() != null) {
            SystemUiHelper.addBackButton(this)
        }

        // Focus starts on the server field, so the form is ready for typing as soon as the screen
        // opens.
        liveServer.requestFocus()

        // Without any playlist, back leaves the app entirely.
        onBackPressedDispatcher.addCallback(this) {
            if (app.settings.findActiveAccount() == null) finishAffinity() else finish()
        }

        lifecycleScope.launch {
            // repeatOnLifecycle cancels pollPairing when the screen stops and calls it again on
            // the next start; the stored session lets the same code come back if it has not
            // expired.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pollPairing()
            }
        }
    }

    /**
     * Shows a pairing code and QR, then polls the server until the phone has
     * sent a playlist, the session expires, or this screen finishes. If the
     * server cannot be reached, says so and tries again after a pause.
     */
    private suspend fun pollPairing() {
        // Each round shows a code and polls it; a round ends on success, on expiry or on an error,
        // and the loop stops once the Activity is finishing.
        while (!isFinishing) {
            // No new code is shown while a load runs, whether it was started from the form or by a
            // paired result.
            while (busy) delay(500)
            val result = runCatching {
                // The stored session is reused while it has not expired; otherwise a new key pair
                // is made and the server is asked for a code. Example: with no expires_in in the
                // reply, 600 is used, so the session ends ten minutes after it was made.
                val session = pairSession?.takeIf { System.currentTimeMillis() < it.expires } ?: run {
                    val key = PairKey.generate()
                    // postPair blocks on the network, so it runs on the IO dispatcher and never on
                    // the main thread.
                    val json = withContext(Dispatchers.IO) {
                        postPair("", JSONObject().put("pub", key.publicKey()))
                    }
                    PairSession(
                        key,
                        json.getString("code"),
                        json.getString("poll"),
                        System.currentTimeMillis() + json.optLong("expires_in", 600L) * 1000L,
                    )
                }
                pairSession = session
                val reference = session.reference
                // The code is split into groups of four for reading, so "ABCD1234" shows as "ABCD
                // 1234" and a shorter tail forms its own last group.
                code.text = reference.chunked(4).joinToString(" ")
                // The link carries both the code and the public key, and the reply is later
                // decrypted with this session's key, so only this device can read what the phone
                // sends.
                qr.setImageBitmap(
                    OliveUi.createQrCode("${Endpoints.tvSetup}/activate/#c=$reference&k=${session.key.publicKey()}"),
                )
                // A load error from an earlier paired result takes the hint's place, in the accent
                // colour, until the next submit clears it.
                hint.text =
                    statusText.ifEmpty { "Scan the square, or open tv-setup.example/activate and enter this code." }
                hint.setTextColor(if (statusText.isEmpty()) theme().muted else theme().accent)

                while (System.currentTimeMillis() < session.expires) {
                    // The server is asked for a result every three seconds until the session
                    // expires.
                    delay(3_000)
                    // Polls are skipped during a load, so a result cannot arrive while
                    // submitPlaylist would ignore it.
                    if (busy) continue
                    val response =
                        runCatching {
                            withContext(Dispatchers.IO) {
                                postPair("/$reference/result", JSONObject().put("poll", session.poll))
                            }
                        }.getOrNull() ?: continue
                    val state = response.optString("status")
                    if (state == "ready") {
                        // A session is single use.
                        pairSession = null
                        // The code, ephemeral key, IV and data from the reply go to decrypt; a
                        // failure here or in Account.parse escapes to the outer runCatching and
                        // shows the unreachable message.
                        val payload = session.key.decrypt(
                            reference,
                            response.getString("epk"),
                            response.getString("iv"),
                            response.getString("data"),
                        )
                        val account = Account.parse(payload)
                        qr.setImageDrawable(null)
                        code.text = "Received"
                        hint.setTextColor(theme().muted)
                        hint.text = "Loading your playlist. Please wait."
                        submitPlaylist(account)
                        // The loop waits for the load to end. On success submitPlaylist has called
                        // finish() and the outer loop stops on isFinishing; on failure the session
                        // is gone, so the next round fetches a new code.
                        while (busy) delay(500)
                        break
                    }
                    if (state == "expired") {
                        // An expired session is cleared, so the next round of the outer loop
                        // requests a new one.
                        pairSession = null
                        break
                    }
                }
            }
            // A round that ended without error starts the next one at once.
            val error = result.exceptionOrNull() ?: continue
            if (error is CancellationException) throw error
            qr.setImageDrawable(null)
            code.text = ""
            hint.text = "Phone setup is not reachable right now. Type your details instead. Trying again shortly."
            // After a failure the code and QR stay blank for 20 seconds before a new session is
            // tried.
            delay(20_000)
        }
    }

    /**
     * Sends a blocking POST with a JSON body and parses the reply as JSON, so callers must be off
     * the main thread. An empty suffix creates a session, and "/<code>/result" asks for its
     * result; a reply that is not JSON throws JSONException.
     */
    private fun postPair(suffix: String, body: JSONObject): JSONObject {
        val request =
            Request.Builder()
                .url("${Endpoints.tvSetup}/wp-json/pairing/v1/pair$suffix")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
        return app.apiClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    override fun onResume() {
        super.onResume()
        SystemUiHelper.setupImmersiveMode(this)
    }

    /**
     * pollPairing reads and clears this session, so a code the user has already seen stays valid
     * when the screen is recreated, for example after rotation.
     */
    companion object {
        // Kept for the whole process, not tied to this Activity instance.
        private var pairSession: PairSession? = null
    }
}
