/*
 * Builds and runs the settings screen: SettingsItem records, each pairing a label with a lambda
 * that computes its current value and a lambda run on click, are laid out as focusable tiles four
 * to a row inside a ScrollView. Each tile's value TextView is kept in labelRows with its lambda,
 * so after most changes updateRowLabels rewrites every value text without rebuilding views.
 * Changes that alter colours or language call buildSettingsScreen instead, which discards the
 * views and the label list and builds both again. Most actions open dialogs, write into the shared
 * settings store and then relabel. Slow work such as copying a picture, reading history or
 * importing a playlist runs in lifecycleScope, with file access on Dispatchers.IO.
 */
package com.zalriria.app.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import unnamed.CatalogDatabase
import unnamed.PinPrompts
import unnamed.HistoryEntry
import unnamed.HostActivity
import unnamed.IconRes
import unnamed.LanguageSource
import unnamed.LicenceState
import unnamed.Localizer
import unnamed.OliveUi
import unnamed.PlaybackDialogs
import unnamed.PlaylistSource
import unnamed.SettingsStore
import unnamed.SwatchDrawable
import unnamed.SystemUiHelper

/**
 * The settings screen: every option is a tile in a four-column grid inside
 * one scrolling panel.
 *
 * The home picture button opens the device's document picker and copies the
 * chosen picture into the app's own files.
 */
class SettingsActivity : HostActivity() {

    /** Value label of each tile, with what computes its text. */
    private val labelRows = mutableListOf<Pair<TextView, () -> String>>()

    /** True while a playlist refresh runs; a second one is not started meanwhile. */
    private var refreshing = false

    /** The theme index the screen was built for, to redraw when it changes. */
    private var savedColourIndex = -1

    /**
     * Registered as a property initializer so it exists before the activity is started, as the
     * Activity Result API requires. A cancelled picker delivers a null uri, which is ignored.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { savePictureFromUri(it) }
        }

    /**
     * Builds the screen once. onResume follows, and since the theme still matches savedColourIndex
     * at that point, it only refreshes the labels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildSettingsScreen()
    }

    /**
     * Coming back from another screen such as Accounts or Licence can leave values stale. If the
     * theme index differs from the one the views were built with, every tile must be redrawn in
     * the new colours; otherwise recomputing the label texts is enough.
     */
    override fun onResume() {
        super.onResume()
        if (savedColourIndex != OliveUi.app(this).settings.theme) buildSettingsScreen() else updateRowLabels()
    }

    /**
     * Rebuilds the whole view tree and replaces the content view. labelRows is cleared first
     * because buildRow appends one entry per tile; without clearing, later updates would also keep
     * writing to the detached TextViews of the old tiles.
     */
    private fun buildSettingsScreen() {
        // Recorded before building, so onResume can later tell whether the theme changed while
        // another screen was showing.
        savedColourIndex = OliveUi.app(this).settings.theme
        labelRows.clear()
        val settings = OliveUi.app(this).settings

        val rows = listOf(
            SettingsItem(IconRes.language, "Language", { (LanguageSource.optionFor(settings.language) ?: LanguageSource.languages.first()).displayName }, {
                // A new language changes every translated text, so the screen is rebuilt rather
                // than just relabelled.
                OliveUi.showLanguageDialog(this) { buildSettingsScreen() }
            }),
            SettingsItem(IconRes.accounts, "Accounts", { settings.findActiveAccount()?.name ?: "None" }, { startActivity(Intent(this, AccountsActivity::class.java)) }),
            SettingsItem(IconRes.refresh, "Refresh playlist", { refreshLabel() }, { performRefresh() }),
            SettingsItem(IconRes.palette, "Colours & themes", { OliveUi.currentTheme(this).name }, { showColourPicker() }),
            SettingsItem(IconRes.darkMode, "Dark mode", { if (OliveUi.currentTheme(this).isDark) "On" else "Off" }, {
                // Flipping the lowest bit moves between neighbouring theme indices in pairs: 4
                // becomes 5 and 5 becomes 4. The rebuild then redraws in the new theme, and the
                // label reads that theme's isDark.
                settings.theme = settings.theme xor 1
                buildSettingsScreen()
            }),
            SettingsItem(IconRes.page, "Start screen", { if (settings.view == 1) "Olive Guide" else "Olive Home" }, {
                // Only the label needs refreshing after the choice. A view value of 1 reads as
                // Olive Guide; any other value reads as Olive Home.
                PlaybackDialogs.showHomeLayoutDialog(this) { updateRowLabels() }
            }),
            SettingsItem(IconRes.guide, "TV guide (EPG)", this::guideName, { showGuideMenu() }),
            SettingsItem(IconRes.guide, "Live preview", { if (settings.isPreview) "On" else "Off" }, {
                // Plain toggles flip the stored flag and relabel. No rebuild is needed because
                // only the tile's text changes.
                settings.isPreview = !settings.isPreview
                updateRowLabels()
            }),
            SettingsItem(IconRes.lock, "Parental PIN",
                { if (!settings.hasPin()) "Not set" else if (settings.isLockStart) "Asks on start" else "On" }, { handlePinAction() }),
            SettingsItem(IconRes.history, "Watch history", { "Remove or clear" }, { showWatchHistory() }),
            SettingsItem(IconRes.groups, "Adult groups", { if (settings.isAdult) "Shown" else "Hidden" }, {
                // The PIN is asked before the adult-group switch is flipped, in either direction.
                PinPrompts.requirePin(this, force = true) { toggleAdultGroups() }
            }),
            SettingsItem(IconRes.groups, "Hidden & locked groups", { "${settings.hidden.size} hidden, ${settings.locked.size} locked" }, {
                openHiddenGroupsDialog()
            }),
            SettingsItem(IconRes.player, "Backup player", { PlaybackDialogs.autoOffOptions[settings.backup.coerceAtMost(PlaybackDialogs.autoOffOptions.lastIndex)] }, {
                // Clicking cycles through the options and wraps at the end: with three options the
                // stored index goes 0, 1, 2, 0. The label clamps with coerceAtMost, so a stored
                // index past the end, say 7 with three options, shows the last option instead of
                // throwing.
                settings.backup = (settings.backup + 1) % PlaybackDialogs.autoOffOptions.size
                updateRowLabels()
            }),
            SettingsItem(IconRes.aspect, "Picture size", { PlaybackDialogs.aspectOptions[settings.scale.coerceAtMost(PlaybackDialogs.aspectOptions.lastIndex)] }, {
                // Same wrap-around cycling as the backup player, but over the aspect options.
                settings.scale = (settings.scale + 1) % PlaybackDialogs.aspectOptions.size
                updateRowLabels()
            }),
            SettingsItem(IconRes.people, "Cast photos", { if (settings.tmdb.isNotEmpty()) "TMDB and Wikipedia" else "Wikipedia only" }, { saveTmdbKeyDialog() }),
            SettingsItem(IconRes.picture, "Home picture", { if (settings.background.isEmpty()) "Theme background" else "My picture" }, { choosePicture() }),
            SettingsItem(IconRes.banners, "Moving banners", { if (settings.isRotate) "On" else "Off" }, {
                settings.isRotate = !settings.isRotate
                updateRowLabels()
            }),
            SettingsItem(IconRes.update, "Check for update", { "Version 0.6.4" }, {
                checkForUpdates(this, true)
            }),
            SettingsItem(IconRes.licence, "Licence", this::licenceName, { startActivity(Intent(this, LicenceActivity::class.java)) }),
            SettingsItem(IconRes.page, "Legal & privacy", { "Disclaimer, policy" }, { OliveUi.showLegalMenu(this) }),
        )

        // Children are not clipped, so a tile drawn larger than its slot is not cut off at the
        // panel's padding.
        val content = OliveUi.createVerticalLayout(this).apply {
            setPadding(
                OliveUi.dp(this@SettingsActivity, 26), OliveUi.dp(this@SettingsActivity, 14),
                OliveUi.dp(this@SettingsActivity, 26), OliveUi.dp(this@SettingsActivity, 18))
            clipChildren = false
            clipToPadding = false
        }

        // Title row: optional back button, title, Home button.
        content.addView(
            OliveUi.createHorizontalLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The back button is added only when SystemUiHelper reports a television;
                // elsewhere the title starts the row.
                if (SystemUiHelper.isTouchDevice(this@SettingsActivity)) {
                    addView(SystemUiHelper.createBackButton(this@SettingsActivity, false, null, 3, null),
                        OliveUi.newLayoutParams(
                            OliveUi.dp(this@SettingsActivity, 40),
                            OliveUi.dp(this@SettingsActivity, 40),
                        ).apply { marginEnd = OliveUi.dp(this@SettingsActivity, 12) })
                }
                // Width 0 with weight 1 lets the title take all the space left between the back
                // button and the Home button.
                addView(OliveUi.createLabelDefaults(this@SettingsActivity, "Settings", 22f, 0, true, 0, 20, null), OliveUi.newLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Home just finishes this activity, returning to whatever screen opened it.
                addView(OliveUi.createButton(this@SettingsActivity, "Home") { finish() })
            },
        )

        // Four tiles a row, in equal quarters, every row the same height;
        // a short last row is padded with empty cells.
        var firstTile: View? = null
        // chunked(4) splits the items into rows of four. The current twenty items make five full
        // rows, while eighteen would leave a last row of two.
        rows.chunked(4).forEach { line ->
            val rowLayout = OliveUi.createHorizontalLayout(this).apply {
                clipChildren = false
                line.forEachIndexed { index, item ->
                    val tile = buildRow(item)
                    // The first tile built, at top left, is remembered so keyboard or remote focus
                    // starts there once the screen is shown.
                    if (firstTile == null) firstTile = tile
                    // Width 0 and weight 1 give each cell an equal quarter of the row.
                    // MATCH_PARENT height stretches every tile to the row's fixed height.
                    addView(tile, OliveUi.newLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        // Only cells after the first get a start margin, so the gaps sit between
                        // tiles and the row's edges line up with the title row.
                        marginStart = if (index == 0) 0 else OliveUi.dp(this@SettingsActivity, 12)
                    })
                }
                // Spacers fill the missing cells of a short last row with the same weight and
                // margin, so its tiles keep the width and position of the tiles above. With two
                // items in the row, two 1px-high spacers are added.
                repeat(4 - line.size) {
                    addView(View(this@SettingsActivity),
                        OliveUi.newLayoutParams(0, 1, 1f).apply { marginStart = OliveUi.dp(this@SettingsActivity, 12) })
                }
            }
            // Every row gets the same fixed 104dp height whatever the length of its labels, with a
            // 10dp gap above it.
            content.addView(rowLayout, OliveUi.newLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, OliveUi.dp(this, 104)).apply { topMargin = OliveUi.dp(this@SettingsActivity, 10) })
        }

        val scroll = ScrollView(this)
        SystemUiHelper.applyInsets(this, scroll)
        SystemUiHelper.applyBackground(this, scroll)
        // isFillViewport lets the content stretch to the full screen height when it is shorter
        // than the screen.
        scroll.isFillViewport = true
        scroll.addView(content)
        setContentView(scroll)
        // Focus is requested after setContentView, once the tile is part of the window's view
        // tree.
        firstTile?.requestFocus()
    }

    /**
     * Builds one tile: an icon in a round accent badge, a bold title, then the value text. The
     * value TextView is registered in labelRows with the item's value lambda, so later updates
     * rewrite it in place. The whole tile, not its inner views, takes clicks and the focus scale.
     */
    private fun buildRow(item: SettingsItem): View {
        val value = OliveUi.createLabel(this, item.value(), 12f, OliveUi.currentTheme(this).textSecondary).also {
            labelRows += it to item.value
        }
        val inner = OliveUi.createVerticalLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = OliveUi.createButtonBackgroundDefaults(this@SettingsActivity, 0, 16, false, 5, null)
            setPadding(OliveUi.dp(context, 16), OliveUi.dp(context, 10), OliveUi.dp(context, 14), OliveUi.dp(context, 10))
            addView(ImageView(context).apply {
                // The icon is tinted in the theme's primary colour and sits centred, unscaled, in
                // a 38dp badge of the selection colour.
                setImageDrawable(OliveUi.tintedIcon(context, item.iconRes, OliveUi.currentTheme(this@SettingsActivity).primary, 22))
                background = OliveUi.createRoundedDrawable(this@SettingsActivity, OliveUi.currentTheme(this@SettingsActivity).borderColor, 40)
                scaleType = ImageView.ScaleType.CENTER
            }, OliveUi.newLayoutParams(OliveUi.dp(context, 38), OliveUi.dp(context, 38)))
            addView(OliveUi.createLabelDefaults(context, item.label, 14f, 0, true, 0, 20, null), OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = OliveUi.dp(context, 6) })
            addView(value)
        }
        return inner.apply {
            OliveUi.addFocusScale(this)
            // The action lambda runs on every click. Each item's action decides whether to
            // relabel, rebuild or open another screen.
            setOnClickListener { item.action() }
        }
    }

    /** One settings row. All rows are built the same way. */
    private class SettingsItem(
        val iconRes: Int,
        val label: String,
        val value: () -> String,
        val action: () -> Unit,
    )

    /**
     * Recomputes every recorded value lambda and passes the result through Localizer.translate
     * before showing it. Only the text changes; layout and colours stay as built.
     */
    private fun updateRowLabels() {
        labelRows.forEach { (view, compute) -> view.text = Localizer.translate(compute()) }
    }

    // ---------- Background picture ----------

    /** Copies the chosen picture into the app's own files before use. */
    private fun savePictureFromUri(uri: Uri) {
        // The copy runs on the IO dispatcher, while the settings write and the label update happen
        // back on the main thread. The job belongs to lifecycleScope, so it is cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch {
            // The time stamp in the name gives each pick a file name of its own inside filesDir.
            val keep = File(filesDir, "background-${System.currentTimeMillis()}")
            val saved = withContext(Dispatchers.IO) {
                // runCatching turns any failure into false: a stream that cannot be opened, the
                // null-assertion on a null stream, or an error while copying. Both streams are
                // closed by use even when the copy fails.
                runCatching {
                    contentResolver.openInputStream(uri)!!.use { input ->
                        FileOutputStream(keep).use { output -> input.copyTo(output) }
                    }
                }.isSuccess
            }
            // The path is stored only after a successful copy, so a failed copy leaves the setting
            // unchanged.
            if (saved) {
                OliveUi.app(this@SettingsActivity).settings.background = keep.absolutePath
                updateRowLabels()
            } else {
                postMessage("That picture could not be opened.")
            }
        }
    }

    private fun postMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /** Opens the device picture picker, or clears the current picture. */
    private fun choosePicture() {
        val settings = OliveUi.app(this).settings
        // The same tile both sets and clears the picture: with no picture stored it opens the
        // picker, otherwise it removes the current one.
        if (settings.background.isEmpty()) {
            try {
                pickImageLauncher.launch(arrayOf("image/*"))
            } catch (gone: ActivityNotFoundException) {
                // Reached when no app on the device can handle the document picker request.
                postMessage("This device has no file picker.")
            }
            return
        }
        // The copied file is deleted before the setting is emptied, so no stale copy stays in the
        // app's files.
        File(settings.background).delete()
        settings.background = ""
        updateRowLabels()
    }

    // ---------- Sync ----------

    /** Re-fetches the playlist and guide for the active account. */
    private fun performRefresh() {
        // Nothing happens when there is no active account, or while an earlier refresh is still
        // running.
        val source = OliveUi.app(this).settings.findActiveAccount() ?: return
        if (refreshing) return
        // The flag is set before relabelling so the Refresh tile shows Working… at once. The
        // coroutine resets it whether the import succeeded or failed.
        refreshing = true
        updateRowLabels()
        postMessage("Refreshing your playlist\u2026")

        lifecycleScope.launch {
            // runCatching catches any exception from the import, so a failure only shows a message
            // and the previously saved list stays. The progress callback passed to importPlaylist
            // is empty.
            val outcome = runCatching {
                PlaylistSource(OliveUi.app(this@SettingsActivity)).importPlaylist(applicationContext, source, replace = true) { }
            }
            if (outcome.isSuccess) {
                postMessage("Playlist refreshed.")
                // After a successful import, the app's refresh() collection is cleared and
                // updateGuide is called with false. The guide menu's actions call it with true.
                OliveUi.app(this@SettingsActivity).pageCache.clear()
                refreshGuide(applicationContext, false)
            }
            if (outcome.isFailure) {
                postMessage("Could not refresh. Your saved list is still here.")
            }
            refreshing = false
            updateRowLabels()
        }
    }

    /**
     * Read by the Refresh tile's value lambda, so every updateRowLabels call shows whether a
     * refresh is running.
     */
    private fun refreshLabel(): String = if (refreshing) "Working\u2026" else "Get new content"

    // ---------- Colour picker ----------

    /** Shows the themes as a two-row grid of swatches. */
    private fun showColourPicker() {
        // A plain Dialog with no title. Its rounded, bordered panel comes from the content's own
        // background drawable, because the window background is made transparent below.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val content = OliveUi.createVerticalLayout(this).apply {
            setPadding(
                OliveUi.dp(context, 18), OliveUi.dp(context, 16),
                OliveUi.dp(context, 18), OliveUi.dp(context, 18))
            // The OR with 0xFF000000 forces full alpha, so even a translucent theme background
            // gives the dialog an opaque panel.
            background = OliveUi.createRoundedDrawable(
                this@SettingsActivity,
                OliveUi.currentTheme(this@SettingsActivity).background or 0xFF000000.toInt(), 20,
                1, OliveUi.currentTheme(this@SettingsActivity).accent)
            clipChildren = false
            addView(OliveUi.createLabelDefaults(context, "Choose your colours", 18f, 0, true, 0, 20, null))
        }

        var focused: View? = null
        // Themes are laid out column by column across two rows, at index column * 2 + line. With
        // six themes, half is 3: the first row shows themes 0, 2 and 4, and the second shows 1, 3
        // and 5.
        repeat(2) { line ->
            val row = OliveUi.createHorizontalLayout(this).apply { clipChildren = false }
            val half = OliveUi.themes.size / 2
            repeat(half) { column ->
                val index = column * 2 + line
                val theme = OliveUi.themes[index]
                val swatch = OliveUi.createVerticalLayout(this).apply {
                    background = SwatchDrawable(theme)
                    gravity = Gravity.BOTTOM
                    setPadding(OliveUi.dp(context, 10), OliveUi.dp(context, 8), OliveUi.dp(context, 10), OliveUi.dp(context, 8))
                    addView(View(context).apply { background = OliveUi.createRoundedDrawable(this@SettingsActivity, theme.primary, 20) }, OliveUi.newLayoutParams(OliveUi.dp(context, 54), OliveUi.dp(context, 12)))
                    addView(View(context).apply { background = OliveUi.createRoundedDrawable(this@SettingsActivity, theme.secondary, 6) }, OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, OliveUi.dp(context, 18)).apply { topMargin = OliveUi.dp(context, 5) })
                    addView(OliveUi.createLabel(context, theme.name, 12f, theme.textColor, true), OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = OliveUi.dp(context, 5) })
                }
                val tile = OliveUi.createVerticalLayout(this).apply {
                    background = OliveUi.createButtonBackgroundDefaults(this@SettingsActivity, 0, 10, false, 5, null)
                    setPadding(OliveUi.dp(context, 4), OliveUi.dp(context, 4), OliveUi.dp(context, 4), OliveUi.dp(context, 4))
                    addView(swatch, OliveUi.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    OliveUi.addFocusScale(this)
                    setOnClickListener {
                        // Choosing a swatch stores its index, closes the dialog and rebuilds the
                        // settings screen. The rebuild also updates savedColourIndex, so onResume
                        // will not rebuild a second time.
                        OliveUi.app(this@SettingsActivity).settings.theme = index
                        dialog.dismiss()
                        buildSettingsScreen()
                    }
                }
                // The tile of the theme in use is remembered so focus opens on it.
                if (index == OliveUi.app(this).settings.theme) focused = tile
                row.addView(tile, OliveUi.newLayoutParams(OliveUi.dp(this, 142), OliveUi.dp(this, 104)).apply {
                    marginStart = if (column == 0) 0 else OliveUi.dp(this@SettingsActivity, 8)
                })
            }
            content.addView(row, OliveUi.newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = OliveUi.dp(this@SettingsActivity, 10) })
        }

        val scroll = ScrollView(this)
        scroll.addView(content)
        dialog.setContentView(scroll)
        // A transparent window background lets the panel's rounded corners show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The fixed 778dp width is applied after show(), once the dialog's window exists; the
        // height follows the content.
        dialog.window?.setLayout(OliveUi.dp(this, 778), ViewGroup.LayoutParams.WRAP_CONTENT)
        focused?.requestFocus()
    }

    /**
     * Builds the guide options for the active account; with no active account the menu does not
     * open. The guide setting holds one of three kinds of value: empty for per-channel lookups,
     * the word provider for the full guide file, or a web link. guideName maps the same three
     * cases to the tile's text.
     */
    private fun showGuideMenu() {
        val source = OliveUi.app(this).settings.findActiveAccount() ?: return

        val choices = mutableListOf<Pair<String, () -> Unit>>()
        choices.add("Standard: ask the provider channel by channel" to {
            OliveUi.app(this).settings.guide = ""
            // Each change of guide source clears the app's refresh() collection before
            // relabelling.
            OliveUi.app(this).pageCache.clear()
            updateRowLabels()
        })
        // The full-file option is offered only when the active account reports hasFullGuide.
        if (source.usesApi) {
            choices.add("Download the provider's full guide file (XMLTV)" to {
                OliveUi.app(this).settings.guide = "provider"
                OliveUi.app(this).pageCache.clear()
                updateRowLabels()
                refreshGuide(this, true)
            })
        }
        choices.add("Import a guide from a web link (XMLTV)" to {
            askGuideUrl()
        })
        // Update now is offered only when the guide setting is not empty, that is, not in the
        // standard per-channel mode.
        if (OliveUi.app(this).settings.guide.isNotEmpty()) {
            choices.add("Update the guide now" to { refreshGuide(this, true) })
        }
        OliveUi.showListDialog(this, "TV guide", choices)
    }

    private fun guideName(): String {
        val guide = OliveUi.app(this).settings.guide
        return when {
            guide.isEmpty() -> "From your provider"
            guide == "provider" -> "Full guide file"
            else -> "My guide link"
        }
    }

    private fun askGuideUrl() {
        OliveUi.showInputDialog(this, "TV guide link", "https://\u2026/guide.xml or .xml.gz") { url ->
            if (url.startsWith("http://") || url.startsWith("https://")) {
                OliveUi.app(this).settings.guide = url
                OliveUi.app(this).pageCache.clear()
                updateRowLabels()
                refreshGuide(this, true)
            } else if (url.isNotEmpty()) {
                postMessage("A guide link starts with http:// or https://")
            }
        }
    }

    private fun licenceName(): String {
        val state = OliveUi.app(this).licenceManager.checkStatus()
        // when covers the three statuses with no else branch. paidUntil is used as epoch
        // milliseconds and formatted as a date in the device's default locale.
        return when (state.state) {
            LicenceState.ACTIVE -> "Paid until " + DateFormat.getDateInstance().format(Date(state.expiresAt))
            LicenceState.TRIAL -> "Free trial, ${state.daysLeft} days left"
            LicenceState.ENDED -> "Ended"
        }
    }

    // ---------- Watch lists, PIN, hidden groups ----------

    /**
     * Offers the ways to trim or clear watch history. Favourites and My List
     * are kept.
     */
    private fun showWatchHistory() {
        // The dialog is built inside a coroutine because the recent-watched query and the hidden
        // groups both load on Dispatchers.IO; it opens on the main thread once both are ready. At
        // most 200 recent entries are read, and those whose group is among the hidden groups are
        // dropped before counting.
        lifecycleScope.launch {
            val continueWatching = withContext(Dispatchers.IO) { OliveUi.app(this@SettingsActivity).catalog.getRecentWatched(200) }
            val channels = OliveUi.app(this@SettingsActivity).settings.recent
            val hidden = withContext(Dispatchers.IO) { hiddenGroups(applicationContext) }
            val visibleRows = continueWatching.filterNot { it.item.group in hidden }

            // The counts are taken when the menu opens, and the remove-movies dialog receives this
            // same snapshot of visible rows.
            val choices = listOf(
                "${Localizer.translate("Remove movies or episodes")}  (${visibleRows.size})" to { showRemoveMovies(visibleRows) },
                "${Localizer.translate("Remove live channels")}  (${channels.size})" to { showRemoveChannels() },
                "Clear movies and series history" to {
                    confirmClear("Clear movies and series history") { OliveUi.app(this@SettingsActivity).catalog.clearAllProgress() }
                },
                "Clear live TV history" to {
                    confirmClear("Clear live TV history") { OliveUi.app(this@SettingsActivity).settings.run { clearRecent(active) } }
                },
                "Clear everything" to {
                    // Clear everything runs clearCaches, which reaches further than the two
                    // options above: it also covers other accounts and the subtitles cache.
                    confirmClear("Clear everything") {
                        clearCaches()
                    }
                },
            )

            OliveUi.showListDialog(this@SettingsActivity, "Watch history", choices)
        }
    }

    /**
     * After each removal the recent channels are read again from settings and the list reopens
     * while any remain, so several can be removed in a row. After the last one, the list simply
     * closes.
     */
    private fun showRemoveChannels() {
        val channels = OliveUi.app(this).settings.recent
        if (channels.isEmpty()) {
            postMessage(Localizer.translate("Nothing to remove"))
            return
        }
        val choices = channels.map { name ->
            "\u2715   $name" to {
                OliveUi.app(this).settings.dropRecent(name)
                postMessage(Localizer.translate("Removed"))
                if (OliveUi.app(this).settings.recent.isNotEmpty()) showRemoveChannels()
            }
        }
        OliveUi.showListDialog(this, "Remove live channels", choices)
    }

    /**
     * Unlike the channel list, the remaining rows come from the list passed in minus the removed
     * key, not from a new query. Removing one of three rows reopens the dialog with the other two.
     */
    private fun showRemoveMovies(rows: List<HistoryEntry>) {
        if (rows.isEmpty()) {
            postMessage(Localizer.translate("Nothing to remove"))
            return
        }
        val choices = rows.map { row ->
            "\u2715   ${row.item.title}" to {
                OliveUi.app(this).catalog.clearProgressFor(row.key)
                postMessage(Localizer.translate("Removed"))
                val remaining = rows.filterNot { it.key == row.key }
                if (remaining.isNotEmpty()) showRemoveMovies(remaining)
            }
        }
        OliveUi.showListDialog(this, "Remove movies or episodes", choices)
    }

    /**
     * Clears progress in the active account's catalog and the shared recent-channels list, then
     * each account's own recent list. Another account's store is opened only when its database
     * file exists, so accounts with no store on disk are skipped, and use closes each store again.
     * Finally, the subtitles folder in the cache directory is removed with all its contents.
     */
    private fun clearCaches() {
        OliveUi.app(this).catalog.clearAllProgress()
        OliveUi.app(this).settings.run { clearRecent(active) }

        for (account in OliveUi.app(this).settings.accounts) {
            OliveUi.app(this).settings.clearRecent(account.id)

            val name = CatalogDatabase.NAMES.getFileName(account.id)

            // The active account's store was cleared above through the catalog.
            if (account.id != OliveUi.app(this).settings.active && getDatabasePath(name).exists()) {
                CatalogDatabase(applicationContext!!, name).use { it.clearAllProgress() }
            }
        }
        File(cacheDir, "subtitles").deleteRecursively()
    }

    private fun confirmClear(title: String, clear: () -> Unit) {
        // The confirmation text says Favourites and My List are kept. The clear action runs first,
        // and the History cleared message follows it.
        OliveUi.showConfirmDialog(this, title, Localizer.translate("Favourites and My List are kept."), "Clear") { clear(); postMessage(Localizer.translate("History cleared")) }
    }

    /**
     * Without a PIN, the tile goes straight to setting one. With a PIN, the current one must be
     * entered before the PIN menu opens.
     */
    private fun handlePinAction() {
        val settings = OliveUi.app(this).settings
        if (!settings.hasPin()) {
            PinPrompts.setUpPin(this) { updateRowLabels() }
            return
        }
        PinPrompts.requirePin(this, force = true) { showPinDialog(settings) }
    }

    private fun showPinDialog(settings: SettingsStore) {
        OliveUi.showListDialog(this, "Parental PIN", listOf(
            (if (settings.isLockStart) "Stop asking when the app starts" else "Ask for the PIN when the app starts") to {
                settings.isLockStart = !settings.isLockStart
                OliveUi.app(this).unlocked = false
                updateRowLabels()
            },
            "Change the PIN" to { PinPrompts.setUpPin(this) { updateRowLabels() } },
            "Remove the PIN" to {
                // Setting pin to null is the whole removal. The tile's label is derived from
                // hasPin and isLockStart.
                settings.setPin(null)
                updateRowLabels()
            }
        ))
    }

    /**
     * Whatever is entered is stored as typed. An empty entry leaves tmdb empty, which the Cast
     * photos tile shows as Wikipedia only.
     */
    private fun saveTmdbKeyDialog() {
        val settings = OliveUi.app(this).settings
        OliveUi.showInputDialog(this, "TMDB API key (leave empty to remove)", "Key from themoviedb.org") { value ->
            settings.tmdb = value
            updateRowLabels()
        }
    }

    /**
     * The PIN is checked before any hidden or locked group is listed. Groups are sorted
     * alphabetically, hidden ones first, and each entry removes one group by assigning a new set.
     * The list is not rebuilt after a choice. With both sets empty, a hint is shown instead of an
     * empty dialog.
     */
    private fun openHiddenGroupsDialog() {
        val settings = OliveUi.app(this).settings
        PinPrompts.requirePin(this, force = true) {
            val choices = mutableListOf<Pair<String, () -> Unit>>()
            val hidden = settings.hidden.sorted()
            hidden.forEach { group ->
                choices.add("Show again:  $group" to {
                    settings.hidden = settings.hidden - group
                    updateRowLabels()
                })
            }
            val locked = settings.locked.sorted()
            locked.forEach { group ->
                choices.add("Unlock:  $group" to {
                    settings.locked = settings.locked - group
                    updateRowLabels()
                })
            }
            if (choices.isEmpty()) {
                postMessage("Hold OK on a group name to hide it or lock it.")
            } else {
                OliveUi.showListDialog(this, "Hidden and locked groups", choices)
            }
        }
    }

    /**
     * Called only after askPin succeeds on the Adult groups tile. Besides relabelling, flipping
     * the flag is all it does.
     */
    private fun toggleAdultGroups() {
        val settings = OliveUi.app(this).settings
        settings.isAdult = !settings.isAdult
        updateRowLabels()
    }
}
