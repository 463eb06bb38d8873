/*
 * Shows a detail page for one catalogue title taken from the companion's pendingItem. The page has
 * a backdrop under a themed gradient, a poster, fact chips, plot, director, play or resume
 * buttons, a cast row and, for series, season tabs with episode cards. onCreate builds the whole
 * view tree once and fills it from the title alone. loadDetails then fetches a richer SeriesInfo
 * in a coroutine and reruns buildFacts, buildCastRow, refreshImages, refreshActionButtons and
 * buildSeasonTabs against it. Every builder reads the shared details field. Watch positions and
 * favourites come from the app's catalog database and are reread whenever buttons or episodes are
 * rebuilt, including in onResume.
 */
package com.zalriria.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.CastMember
import unnamed.ContentType
import unnamed.Icons
import unnamed.HostActivity
import unnamed.ImageLoadingHelper
import unnamed.LoadingSpinner
import unnamed.OliveUi
import unnamed.PlaylistSource
import unnamed.Programme
import unnamed.SeriesInfo
import unnamed.SystemUiHelper
import unnamed.TitleParser
import unnamed.TmdbClient

class DetailActivity : HostActivity() {

    /**
     * The Programme being shown, assigned once in onCreate before any builder reads it.
     */
    private lateinit var title: Programme
    private lateinit var backdrop: ImageView
    private lateinit var poster: ImageView
    private lateinit var plot: TextView
    private lateinit var people: TextView
    private lateinit var facts: LinearLayout
    private lateinit var loader: LoadingSpinner
    private lateinit var actions: LinearLayout

    private lateinit var castRow: LinearLayout
    private lateinit var castTitle: TextView
    private lateinit var seasonTitle: TextView
    private lateinit var seasons: LinearLayout
    private lateinit var episodes: LinearLayout
    /**
     * The coroutine that adds episode cards. It is kept so that a new build cancels the previous
     * one before clearing the list; otherwise cards from two seasons could interleave.
     */
    private var episodesJob: Job? = null

    /**
     * Becomes true on the first buildEpisodes call; onResume rebuilds episodes only after that.
     */
    private var episodesLoaded = false
    /**
     * Compared with Programme.season and with the season buttons' text; empty means no season is
     * chosen yet.
     */
    private var selectedSeason = ""

    /**
     * Starts as an empty SeriesInfo so the builders can run in onCreate before any fetch;
     * loadDetails replaces it.
     */
    private var details = SeriesInfo()

    companion object {
        // Title to show; set before the activity is started.
        var pendingItem: Programme? = null
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without a pending title there is nothing to show, so the activity closes. The early
        // return leaves every lateinit view unset, which is why onResume checks
        // ::actions.isInitialized.
        val item = pendingItem ?: run { finish(); return }
        title = item
        val c = OliveUi.currentTheme(this)

        val page = FrameLayout(this)
        SystemUiHelper.applyBackground(this, page)

        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        page.addView(backdrop, FrameLayout.LayoutParams(-1, -1))

        // Builds the theme background colour at a given alpha. The gradient runs from alpha 250 on
        // the left to 120 on the right, so the left side stays nearly opaque behind the poster and
        // text while the backdrop shows through on the right.
        fun tone(alpha: Int) = Color.argb(alpha, Color.red(c.background), Color.green(c.background), Color.blue(c.background))
        page.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(tone(250), tone(230), tone(120))
            )
        }, FrameLayout.LayoutParams(-1, -1))

        // Television gets a wider start padding (58 dp instead of 32). Turning off child and
        // padding clipping lets elevated or scaled children draw past the layout's edges.
        val layout = OliveUi.createVerticalLayout(this).apply {
            setPadding(
                dp(if (SystemUiHelper.isTouchDevice(this@DetailActivity)) 58 else 32),
                dp(24), dp(32), dp(26)
            )
            clipChildren = false
            clipToPadding = false
        }

        val header = OliveUi.createHorizontalLayout(this).apply { clipChildren = false }

        val coverImage = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = OliveUi.createRoundedDrawable(this@DetailActivity, c.surface, 16)
            clipToOutline = true
            elevation = dp(8).toFloat()
        }
        poster = coverImage
        header.addView(coverImage, OliveUi.newLayoutParams(dp(184), dp(272)))

        val meta = OliveUi.createVerticalLayout(this).apply { clipChildren = false }
        meta.addView(OliveUi.createLabel(
            this,
            if (isSeriesTitle()) "SERIES" else "MOVIE",
            11f, c.accentColor, true
        ))

        // Falls back to the raw thumb text when cleanName leaves nothing.
        val nameText = TitleParser.cleanName(title.thumb).ifEmpty { title.thumb }
        meta.addView(OliveUi.createLabelDefaults(this, nameText, 29f, 0, true, 2, 4, null))

        facts = OliveUi.createHorizontalLayout(this)
        meta.addView(facts, OliveUi.newLayoutParams(-1, -2).apply { topMargin = dp(8) })

        // Stays visible until loadDetails finishes and hides it.
        loader = LoadingSpinner(this)
        meta.addView(loader, OliveUi.newLayoutParams(dp(58), dp(28)).apply { topMargin = dp(10) })

        plot = OliveUi.createLabelDefaults(this, "", 14f, 0, false, 5, 12, null).apply {
            setLineSpacing(dp(3).toFloat(), 1f)
        }
        meta.addView(plot, OliveUi.newLayoutParams(dp(600), -2).apply { topMargin = dp(10) })

        people = OliveUi.createLabel(this, "", 12f, c.textColor, false, 2)
        meta.addView(people, OliveUi.newLayoutParams(-1, -2).apply { topMargin = dp(8) })

        actions = OliveUi.createHorizontalLayout(this).apply {
            clipChildren = false
            setPadding(dp(3), dp(4), dp(3), dp(4))
        }
        meta.addView(actions, OliveUi.newLayoutParams(-1, -2).apply { topMargin = dp(10) })

        // Zero width with weight 1 gives the text column all the width left after the 184 dp
        // poster and the 26 dp start margin.
        header.addView(meta, OliveUi.newLayoutParams(0, -2, 1f).apply {
            marginStart = dp(26)
        })
        layout.addView(header)

        // The cast and episode headers start hidden; refreshCastRow and buildSeasonTabs show them
        // only when there is something to list.
        castTitle = OliveUi.createLabelDefaults(this, "Cast", 16f, 0, true, 0, 20, null).apply {
            visibility = View.GONE
        }
        layout.addView(castTitle, OliveUi.newLayoutParams(-1, -2).apply { topMargin = dp(18) })

        castRow = OliveUi.createHorizontalLayout(this).apply {
            clipChildren = false
            setPadding(dp(4), dp(8), dp(4), dp(4))
        }
        layout.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(castRow)
        })

        seasonTitle = OliveUi.createLabelDefaults(this, "Episodes", 16f, 0, true, 0, 20, null).apply {
            visibility = View.GONE
        }
        layout.addView(seasonTitle, OliveUi.newLayoutParams(-1, -2).apply { topMargin = dp(14) })

        seasons = OliveUi.createHorizontalLayout(this).apply {
            clipChildren = false
            setPadding(dp(4), dp(6), dp(4), dp(6))
        }
        layout.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(seasons)
        }, OliveUi.newLayoutParams(-1, -2))

        episodes = OliveUi.createVerticalLayout(this).apply { setPadding(dp(4), dp(4), dp(4), dp(4)) }
        layout.addView(episodes)

        val scroll = ScrollView(this)
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(layout)

        page.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        setContentView(page)
        if (SystemUiHelper.isTouchDevice(this)) SystemUiHelper.addBackButton(this)

        // This first pass uses only the title and the empty details. loadDetails repeats the same
        // calls once details arrive.
        refreshImages()
        buildFacts()
        refreshActionButtons()
        loadDetails()
    }

    override fun onResume() {
        super.onResume()
        // onResume still runs after onCreate has called finish() and returned early, and in that
        // case no views exist.
        if (!::actions.isInitialized) return
        refreshActionButtons()
        // Rebuilds the episodes so that progress reflects any playback since the page was left.
        // The rebuild is skipped while an episode card holds focus, because clearing the list
        // would drop that focus.
        if (episodesLoaded && !episodes.hasFocus()) buildEpisodes()
    }

    private fun dp(value: Int): Int = OliveUi.dp(this, value)

    private fun refreshImages() {
        // The poster prefers details.poster and falls back to title.image. The backdrop prefers
        // details.backdrop and falls back to that same cover. The backdrop is requested through
        // Coil at 960x540, and nothing is requested when both sources are empty.
        val cover = details.poster.ifEmpty { title.image }
        ImageLoadingHelper.loadThumbnailWithDefaults(poster, cover, title.thumb, 0f, false, 12, null)
        val wide = details.backdrop.ifEmpty { cover }
        if (wide.isNotEmpty()) {
            val request = ImageRequest.Builder(backdrop.context)
                .data(wide)
                .target(backdrop)
                .size(960, 540)
                .build()
            Coil.imageLoader(backdrop.context).enqueue(request)
        }
    }

    private fun buildFacts() {
        facts.removeAllViews()
        // The score is the details rating if it is positive, otherwise the title rating if that is
        // positive, otherwise null, which means no star chip. For example, a details rating of 0
        // with a title rating of 7.46 gives "★ 7.5".
        val score = details.rating.takeIf { it > 0 } ?: title.rating.takeIf { it > 0 }
        // Counts distinct season strings among the episodes. A count of 0 adds no chip, 1 gives "1
        // season" and 3 gives "3 seasons".
        val seasonCount = details.episodes.map { it.season }.distinct().size
        val items = listOfNotNull(
            score?.let { "\u2605 %.1f".format(it) },
            details.year.takeIf { it.isNotEmpty() },
            details.runtime.takeIf { it.isNotEmpty() },
            seasonCount.takeIf { it > 0 }?.let { if (it == 1) "1 season" else "$it seasons" },
            title.group.takeIf { it.isNotEmpty() }
        )
        // Splits genres on commas or slashes, trims them, drops blanks and keeps the first three.
        // For example, "Drama / Crime, Thriller, War" becomes Drama, Crime and Thriller.
        val genres = details.genres.split(',', '/').map { it.trim() }.filter { it.isNotEmpty() }.take(3)
        (items + genres).forEachIndexed { placement, text ->
            val topFact = placement == 0 && score != null
            val c = OliveUi.currentTheme(this)
            val chip = OliveUi.createLabel(this, text, 12f, if (topFact) c.highlight else c.foreground, true).apply {
                background = OliveUi.createRoundedDrawable(this@DetailActivity, if (topFact) c.accentColor else c.defaultColor, 40)
                setPadding(dp(10), dp(4), dp(10), dp(4))
            }
            facts.addView(chip, OliveUi.newLayoutParams(-2, -2).apply { marginEnd = dp(8) })
        }
    }

    private fun refreshActionButtons() {
        // Move focus to the first button unless focus is somewhere else on the page.
        val hadFocus = actions.hasFocus() || currentFocus == null
        actions.removeAllViews()
        if (isSeriesTitle()) {
            // For series the buttons target getCurrentEpisode. While details has no episodes, for
            // example before loadDetails completes, no play button appears at all.
            val episode = getCurrentEpisode()
            if (episode != null) {
                val position = OliveUi.getOliveApp(this).currentUserDatabase().getPosition(itemKey(episode))
                // Keeps the part of the episode thumb after the first " - "; substringAfter
                // returns the whole string when there is none. Anything over 26 characters becomes
                // the first 25, with trailing spaces trimmed, plus an ellipsis.
                val short = episode.thumb.substringAfter(" - ").let { if (it.length > 26) it.take(25).trimEnd().toString() + "\u2026" else it }
                // Positions are in milliseconds, as formatRuntime divides by 60000. Above 10,000
                // ms (ten seconds) the row offers Resume and Start over; otherwise it offers only
                // Play.
                if (position > 10000L) {
                    addActionButton("\u25B6  Resume $short ${formatRuntime(position)}", primary = true) { playAt(episode) }
                    addActionButton("Start over") { startOverAt(episode) }
                } else {
                    addActionButton("\u25B6  Play $short", primary = true) { playAt(episode) }
                }
            }
        } else {
            val position = OliveUi.getOliveApp(this).currentUserDatabase().getPosition(itemKey(title))
            if (position > 10000L) {
                addActionButton("\u25B6  Resume ${formatRuntime(position)}", primary = true) { playTitle() }
                addActionButton("Start over") {
                    // Resets the stored position for this title to 0 before starting playback.
                    OliveUi.getOliveApp(this).currentUserDatabase().savePosition(itemKey(title), 0L)
                    playTitle()
                }
            } else {
                addActionButton("\u25B6  Play", primary = true) { playTitle() }
            }
        }
        if (details.trailer.isNotEmpty()) addActionButton("Trailer") { openTrailer() }
        // After a toggle the whole row is rebuilt so the label matches the new state. Because the
        // row held focus, focus then moves to the first button.
        val isFav = OliveUi.getOliveApp(this).currentUserDatabase().isFavourite(title)
        addActionButton(if (isFav) "\u2605  In My List" else "\u2606  My List") {
            toggleFavourite(this, title)
            refreshActionButtons()
        }
        // Runs only when focus was in the row or nowhere, so a focused cast member or episode
        // keeps its focus.
        if (hadFocus) actions.getChildAt(0)?.requestFocus()
    }

    private fun addActionButton(text: String, primary: Boolean = false, onClick: () -> Unit) {
        val button = OliveUi.createButton(this, text, primary, 0, onClick)
        actions.addView(button, OliveUi.newLayoutParams(-2, -2).apply { marginEnd = dp(10) })
    }

    /**
     * The number is the card's 1-based position in the season, shown as a badge. A null progress
     * hides the bar. A value from 0 to 1 maps onto the 1000-step bar, so 0.42 becomes 420.
     */
    private fun createEpisodeCard(number: Int, episode: Programme, progress: Float?): View {
        val card = OliveUi.createHorizontalLayout(this)
        card.gravity = Gravity.CENTER_VERTICAL
        card.background = OliveUi.createButtonBackgroundDefaults(this, 0, 12, false, 5, null)
        card.setPadding(dp(10), dp(8), dp(14), dp(8))
        card.isFocusable = true
        card.setOnClickListener { playAt(episode) }

        val thumbBox = FrameLayout(this)
        val thumb = ImageView(this)
        thumb.background = OliveUi.createRoundedDrawable(this, OliveUi.currentTheme(this).defaultColor, 8)
        thumb.clipToOutline = true
        ImageLoadingHelper.loadThumbnailWithDefaults(thumb, episode.image, episode.thumb, 0f, false, 12, null)
        thumbBox.addView(thumb, FrameLayout.LayoutParams(-1, -1))
        val badge = OliveUi.createLabel(this, number.toString(), 12f, OliveUi.getDefaultColor(), true)
        badge.background = OliveUi.createRoundedDrawable(this, OliveUi.shadowColor(210), 20)
        badge.setPadding(dp(8), dp(1), dp(8), dp(1))
        val badgeParams = FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START)
        badgeParams.setMargins(dp(5), 0, 0, dp(5))
        thumbBox.addView(badge, badgeParams)
        card.addView(thumbBox, OliveUi.newLayoutParams(dp(128), dp(72)))

        val text = OliveUi.createVerticalLayout(this)
        text.addView(OliveUi.createLabelDefaults(this, episode.thumb, 14f, 0, true, 0, 20, null))
        // The description is looked up by episode id in details.episodePlots; when it is absent
        // the card shows only the name.
        val description = details.episodePlots[episode.id]
        if (description != null) {
            text.addView(OliveUi.createLabel(this, description, 12f, OliveUi.currentTheme(this).textColor, false, 3))
        }
        if (progress != null) {
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = 1000
            bar.progress = (progress * 1000f).toInt()
            bar.progressTintList = ColorStateList.valueOf(OliveUi.currentTheme(this).accentColor)
            text.addView(bar, OliveUi.newLayoutParams(dp(200), dp(8)).apply { topMargin = dp(4) })
        }
        card.addView(text, OliveUi.newLayoutParams(0, -2, 1f).apply { marginStart = dp(14) })

        val icon = ImageView(this)
        icon.setImageDrawable(OliveUi.tintedIcon(icon.context, Icons.play, OliveUi.currentTheme(this).accentColor, 18))
        card.addView(icon, OliveUi.newLayoutParams(dp(18), dp(18)).apply { marginStart = dp(10) })
        return card
    }

    private fun refreshCastRow(cast: List<CastMember>, aggressiveScale: Boolean) {
        // Remembers the index of the member that held focus so the same position is focused after
        // the rebuild. The value is -1 when nothing is focused, and if the new row is shorter,
        // getChildAt returns null and nothing is focused.
        val focused = (0 until castRow.childCount).firstOrNull { castRow.getChildAt(it).hasFocus() } ?: -1
        castRow.removeAllViews()
        castTitle.visibility = if (cast.isEmpty()) View.GONE else View.VISIBLE
        // The photo attribution appears only when at least one member has a photo.
        castTitle.text = if (cast.any { it.photo.isNotEmpty() }) "Cast   \u00B7   photos: TMDB and Wikipedia" else "Cast"
        for (member in cast) {
            val picture = ImageView(this).apply {
                background = OliveUi.createRoundedDrawable(this@DetailActivity, OliveUi.currentTheme(this@DetailActivity).defaultColor, 60)
                clipToOutline = true
                // buildCastRow passes true for the first list of plain names and false for the
                // enriched list.
                ImageLoadingHelper.loadThumbnail(this, member.photo, member.name, 0f, aggressiveScale)
            }
            val box = FrameLayout(this).apply {
                background = OliveUi.createButtonBackgroundDefaults(this@DetailActivity, 0, 60, false, 5, null)
                setPadding(dp(3), dp(3), dp(3), dp(3))
                // The ring takes its pressed and focused state from its parent, so the button
                // background shows focus for the whole cell.
                isDuplicateParentStateEnabled = true
                addView(picture, FrameLayout.LayoutParams(-1, -1))
            }
            val column = OliveUi.createVerticalLayout(this).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                clipChildren = false
            }
            column.addView(box, OliveUi.newLayoutParams(dp(82), dp(82)))
            column.addView(OliveUi.createLabelDefaults(this, member.name, 12f, 0, true, 0, 20, null).apply { gravity = Gravity.CENTER }, OliveUi.newLayoutParams(-1, -2).apply { topMargin = dp(5) })
            if (member.role.isNotEmpty()) {
                column.addView(OliveUi.createLabel(this, member.role, 11f, OliveUi.currentTheme(this).textColor).apply { gravity = Gravity.CENTER }, OliveUi.newLayoutParams(-1, -2))
            }
            castRow.addView(OliveUi.addFocusScaleDefault(column, 0f, 1, null), OliveUi.newLayoutParams(dp(100), -2).apply { marginEnd = dp(8) })
        }
        if (focused >= 0) castRow.getChildAt(focused)?.requestFocus()
    }

    private fun isSeriesTitle(): Boolean = title.type == ContentType.SERIES

    private fun loadDetails() {
        // With no active account nothing loads, the spinner stays visible and details stays empty.
        val account = OliveUi.getOliveApp(this).prefs.findActiveAccount() ?: return
        lifecycleScope.launch {
            // runCatching turns any thrown error into a failed Result. On failure, details becomes
            // a SeriesInfo holding only the title's rating, and the plot text later reports a
            // connection problem.
            val result = runCatching { PlaylistSource(OliveUi.getOliveApp(this@DetailActivity)).getDetails(account, title) }
            details = result.getOrDefault(SeriesInfo(rating = title.rating))
            var plotText: CharSequence = details.plot
            // TmdbClient is asked only when the playlist gave no plot. Its image also fills the
            // backdrop when the playlist supplied none.
            if (plotText.isEmpty()) {
                val tmdb = TmdbClient(OliveUi.getOliveApp(this@DetailActivity))
                    .loadInfo(isSeriesTitle(), title.thumb, details.year)
                plotText = tmdb.plot
                if (details.backdrop.isEmpty()) details = details.copy(backdrop = tmdb.backdrop)
            }
            loader.visibility = View.GONE
            // If both sources gave no plot, the message depends on whether the playlist fetch
            // itself succeeded.
            plot.text = plotText.ifEmpty {
                if (result.isSuccess) "There is no description for this title."
                else "Could not load the information. Check your connection."
            }
            people.text = if (details.director.isEmpty()) "" else "Director:  ${details.director}"
            people.visibility = if (people.text.isEmpty()) View.GONE else View.VISIBLE
            buildFacts()
            buildCastRow()
            refreshImages()
            // Opens the tabs on the season of the current episode, else the first episode's
            // season, else "". This must happen before buildSeasonTabs, which marks the selected
            // button and filters episodes by it.
            selectedSeason = (getCurrentEpisode() ?: details.episodes.firstOrNull())?.season ?: ""
            refreshActionButtons()
            if (isSeriesTitle()) buildSeasonTabs()
        }
    }

    /**
     * For example, 5,400,000 ms is 90 minutes and gives "from 1h 30m". 30,000 ms is 0 minutes,
     * which is raised to give "from 1 min".
     */
    private fun formatRuntime(ms: Long): String {
        val minutes = ms / 60000
        return if (minutes >= 60) "from ${minutes / 60}h ${minutes % 60}m" else "from ${minutes.coerceAtLeast(1)} min"
    }

    /**
     * Indexes the episodes by their itemKey, keeping the last one when keys repeat. It
     * then walks up to 300 recent-watched entries in the order the database returns them, and the
     * first entry that matches an episode wins. Without a match it returns the first episode, or
     * null when there are none.
     */
    private fun getCurrentEpisode(): Programme? {
        val byKey = details.episodes.associateBy { itemKey(it) }
        return OliveUi.getOliveApp(this).currentUserDatabase().getRecentWatched(300).firstNotNullOfOrNull { byKey[it.key] }
            ?: details.episodes.firstOrNull()
    }

    private fun playTitle() {
        // A movie plays as a one-item queue starting at index 0.
        playList(this, listOf(title), 0)
    }

    private fun playAt(episode: Programme) {
        // The queue is every episode of every season, starting at the chosen one.
        val queue = details.episodes
        playList(this, queue, queue.indexOf(episode))
    }

    private fun startOverAt(episode: Programme) {
        OliveUi.getOliveApp(this).currentUserDatabase().savePosition(itemKey(episode), 0L)
        playAt(episode)
    }

    private fun buildCastRow() {
        // Splits the cast on commas, slashes or semicolons, keeping up to 20 names. These show at
        // once as plain entries, then the coroutine replaces the row with TmdbClient's enriched
        // list.
        val names = details.cast.split(",", "/", ";").map { it.trim() }.filter { it.isNotEmpty() }.take(20)
        refreshCastRow(names.map { CastMember(it) }, true)
        lifecycleScope.launch {
            val enriched = TmdbClient(OliveUi.getOliveApp(this@DetailActivity)).loadCast(
                isSeriesTitle(), details.externalId, title.thumb, details.year, names
            )
            refreshCastRow(enriched, false)
        }
    }

    private fun buildEpisodes() {
        // Set first so that onResume knows the episode list exists.
        episodesLoaded = true
        episodesJob?.cancel()
        episodes.removeAllViews()
        val list = details.episodes.filter { it.season == selectedSeason }
        seasonTitle.text = "Episodes   \u00B7   ${list.size}"
        episodesJob = lifecycleScope.launch {
            // Maps each recent-watched key to its stored value, which each card receives as its
            // progress.
            val marks = OliveUi.getOliveApp(this@DetailActivity).currentUserDatabase()
                .getRecentWatched(300).associate { it.key to it.done }
            // Cards are added in batches so the UI stays responsive on long seasons.
            list.take(400).forEachIndexed { index, episode ->
                if (index > 0 && index % 12 == 0) delay(32)
                episodes.addView(createEpisodeCard(index + 1, episode, marks[itemKey(episode)]), OliveUi.newLayoutParams(-1, -2).also {
                    it.bottomMargin = dp(8)
                })
            }
        }
    }

    private fun buildSeasonTabs() {
        seasons.removeAllViews()
        // Season names appear in first-appearance order. Each button's text is the name, which
        // selectSeason compares against.
        val seasonNames = details.episodes.map { it.season }.distinct()
        seasonTitle.visibility = if (seasonNames.isEmpty()) View.GONE else View.VISIBLE
        seasonNames.forEach { name ->
            val button = OliveUi.createButton(this, name) {
                selectSeason(name)
            }
            button.isSelected = name == selectedSeason
            seasons.addView(button, OliveUi.newLayoutParams(-2, -2).also { it.marginEnd = dp(10) })
        }
        buildEpisodes()
    }

    private fun selectSeason(name: String) {
        selectedSeason = name
        for (index in 0 until seasons.childCount) {
            // Marks as selected only the button whose text equals the chosen season, casting each
            // child to TextView to read it.
            seasons.getChildAt(index).isSelected = (seasons.getChildAt(index) as TextView).text == selectedSeason
        }
        buildEpisodes()
    }

    private fun openTrailer() {
        val raw = details.trailer
        // A value starting with "http" is used as a URL; anything else is treated as a YouTube
        // video id.
        val uri = if (raw.startsWith("http")) raw
        else "https://www.youtube.com/watch?v=$raw"
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "This device has no app that can open the trailer.", Toast.LENGTH_LONG).show()
        }
    }
}
