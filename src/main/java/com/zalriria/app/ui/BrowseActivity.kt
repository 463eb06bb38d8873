/*
 * Shows a browsable list of streams for one mode (movies, series, catch-up or search) and opens,
 * plays or stars the chosen item. For movies and series, a group sidebar from createRecycler sets
 * scope and showFavourites and then calls reloadList, which resets paging and calls loadPage; the
 * scroll listener keeps calling loadPage as the end of the list comes near. Search runs runQuery
 * on every edit, and catch-up and the favourites group go through showMessage, which loads one
 * fixed list and sets endReached. Every loader writes into the shared items list and loadJob, so
 * starting a new load cancels the one before it.
 */
package com.zalriria.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ContentType
import unnamed.HostActivity
import unnamed.Icons
import unnamed.ImageLoadingHelper
import unnamed.PosterCard
import unnamed.StreamItem
import unnamed.app
import unnamed.applyBackground
import unnamed.createBackIcon
import unnamed.createButtonBackground
import unnamed.createButtonFitting
import unnamed.createInputField
import unnamed.currentTheme
import unnamed.dp
import unnamed.horizontal
import unnamed.isCompactScreen
import unnamed.isTouchDevice
import unnamed.params
import unnamed.PinPrompts
import unnamed.txt
import unnamed.vertical
import unnamed.weightedParams

class BrowseActivity : HostActivity() {
    /**
     * Read from the intent's "mode" extra in onCreate, with "movies" as the default. It must be
     * set before isVodMode, vodType or the adapter are used.
     */
    private lateinit var mode: String
    /**
     * Search filter from the intent's "scope" ordinal or the search bar buttons; null means all
     * types.
     */
    private var category: ContentType? = null
    /**
     * Selected sidebar group name, or null for the Favourites and All entries.
     */
    private var scope: String? = null
    private var query = ""
    /**
     * Number of favourite items at the head of items after the first page; later pages skip them
     * when counting how far paging has got.
     */
    private var pageOffset = 0
    /**
     * Set when a page comes back short, and always set by runQuery and showMessage, so loadPage
     * does nothing until reloadList clears it.
     */
    private var endReached = false
    /**
     * Backing list for ChannelAdapter, filled on the main thread after each background load.
     */
    private val items = ArrayList<StreamItem>()
    /**
     * The running load, search or message job; each starter cancels it first so an old result
     * can't overwrite a newer one.
     */
    private var loadJob: Job? = null
    /**
     * Filter set from loadFavourites, passed to every store query and reloaded after premium
     * unlocks or group pins change.
     */
    private var hidden = setOf<String>()
    private var sortAlphabetical = false
    /**
     * True while the sidebar's Favourites entry (index 0) is chosen.
     */
    private var showFavourites = false
    private lateinit var list: RecyclerView
    private lateinit var status: TextView

    /** Adapter for the main item list: poster cards or rows. */
    private inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        /** VOD titles render as poster cards unless the list layout is chosen; everything else stays rows. */
        override fun getItemViewType(position: Int): Int =
            if (isVodMode() && !app.settings.isRows) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 1) {
                val card = PosterCard(this@BrowseActivity)
                // Width left after the sidebar plus 90dp of padding and margins, split across
                // spanCount columns. For example, 1200 px left and 6 spans gives 200 px; the
                // height is then 280 px plus 24dp for the caption.
                val cardWidth = (card.resources.displayMetrics.widthPixels - dp(sidebarWidth() + 90)) / spanCount()
                card.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (cardWidth * 1.4f).toInt() + dp(24)
                ).apply { setMargins(dp(5), dp(5), dp(5), dp(5)) }
                CardHolder(card)
            } else createRowHolder()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val clickTarget: View
            if (holder is CardHolder) {
                holder.card.bind(item)
                clickTarget = holder.card
            } else {
                val row = holder as RowHolder
                // Shows a 1-based position, so the first row reads "1".
                row.number.text = (position + 1).toString()
                ImageLoadingHelper.loadThumbnail(row.logo, item.logoUrl, item.name, 0.15f, false)
                row.name.text = item.name
                row.kind.text = when (item.type) {
                    ContentType.LIVE -> item.group.ifEmpty { "Channel" }
                    ContentType.MOVIE -> "Movie"
                    ContentType.SERIES -> "Series"
                    ContentType.EPISODE -> item.group
                }
                // The listeners read bindingAdapterPosition when clicked, not the bound position,
                // so they still hit the right item after inserts above the row.
                row.starView.setOnClickListener { toggleFavouriteAt(row.bindingAdapterPosition) }
                clickTarget = row.row
            }
            bindStar(holder, item)
            clickTarget.setOnClickListener { openItemAt(holder.bindingAdapterPosition) }
            // Long press stars or unstars the item, and returns true so no click follows.
            clickTarget.setOnLongClickListener {
                toggleFavouriteAt(holder.bindingAdapterPosition)
                true
            }
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            // A "star" payload only refreshes the favourite mark and skips reloading the thumbnail
            // and texts. Any other payload falls back to a full bind.
            if (payloads.contains("star")) {
                bindStar(holder, items[position])
            } else super.onBindViewHolder(holder, position, payloads)
        }

        private fun bindStar(holder: RecyclerView.ViewHolder, item: StreamItem) {
            // Asks the store for each bind, so the mark follows the store even when items itself
            // hasn't changed.
            val isStarred = app.contentStore.isFavourite(item)
            if (holder is CardHolder) holder.card.setFavourite(isStarred)
            else if (holder is RowHolder) {
                holder.starView.text = if (isStarred) "★" else "☆"
                holder.starView.setTextColor(if (isStarred) currentTheme().accent else currentTheme().primaryText)
            }
        }
    }

    class CardHolder(val card: PosterCard) : RecyclerView.ViewHolder(card)

    class RowHolder(
        itemView: View,
        val row: View,
        val number: TextView,
        val logo: ImageView,
        val name: TextView,
        val kind: TextView,
        val starView: TextView
    ) : RecyclerView.ViewHolder(itemView)

    /** Wide screens fit more posters per row. */
    private fun spanCount(): Int = when {
        /**
         * Compact screens are checked first, so they get 5 columns at any width; otherwise 900dp
         * or wider gives 6 and anything else gives 4.
         */
        isCompactScreen -> 5
        resources.configuration.screenWidthDp >= 900 -> 6
        else -> 4
    }

    /** Width of the group sidebar; narrower on compact screens. */
    private fun sidebarWidth(): Int = if (isCompactScreen) 160 else 210

    /**
     * Every mode except "series" maps to MOVIE, including catch-up and search.
     */
    private fun vodType(): ContentType =
        if (mode == "series") ContentType.SERIES else ContentType.MOVIE

    /** True while browsing movies or series. */
    private fun isVodMode(): Boolean = mode == "movies" || mode == "series"

    private fun loadPage() {
        // Stops on a finished list, a running load, or any mode other than movies and series, so
        // repeated scroll events start at most one load.
        if (endReached || loadJob?.isActive == true || !isVodMode()) return
        loadJob = lifecycleScope.launch {
            val offset = items.size
            // The items after the favourites prefix; the ones whose name isn't a favourite are
            // counted to give the store the number of regular items already shown.
            val loaded = items.drop(pageOffset).toList()
            var favouriteCount = 0
            var hasMore = false
            val page = withContext(Dispatchers.IO) {
                val favouriteNames = app.contentStore.getFavouriteNames(vodType())
                val pageItems = app.contentStore.queryItems(
                    vodType(),
                    scope,
                    hidden,
                    sortAlphabetical,
                    loaded.count { it.name !in favouriteNames },
                    120, true
                )
                // A full page is 120 items, so a shorter page ends paging. For example, the first
                // call gets 3 favourites and 120 items, so items holds 123 and pageOffset becomes
                // 3. The next call counts 120 regular items and asks from there, and if it gets 45
                // back, endReached becomes true.
                hasMore = pageItems.size == 120
                // The first page starts with the favourites, followed by the regular page.
                if (offset > 0) pageItems
                else app.contentStore.queryFavourites(vodType(), scope, hidden, sortAlphabetical)
                    .also { favouriteCount = it.size } + pageItems
            }
            if (offset == 0) pageOffset = favouriteCount
            endReached = !hasMore
            items.addAll(page)
            // Insertion starts at the old size, so rows already on screen keep their state.
            list.adapter?.notifyItemRangeInserted(offset, page.size)
            if (items.isEmpty()) {
                status.text = "Nothing here yet."
            }
            // On the first page, focus goes to the first child only when nothing else holds focus,
            // which gives D-pad users a starting point.
            if (offset == 0 && currentFocus == null) {
                list.post { list.layoutManager?.getChildAt(0)?.requestFocus() }
            }
        }
    }

    private fun showResults(found: List<StreamItem>, message: String) {
        items.clear()
        items.addAll(found)
        status.text = message
        list.adapter?.notifyDataSetChanged()
        // A replaced list always starts at the top.
        list.scrollToPosition(0)
    }

    private fun reloadList() {
        // The Favourites group isn't paged. It loads all matching items through showMessage with
        // no group scope, which also sets endReached.
        if (showFavourites) {
            showMessage("Press and hold OK on a title to add it to your favourites.") {
                app.contentStore.queryFavourites(vodType(), null, hidden, sortAlphabetical)
            }
            return
        }
        // The old job must be cancelled and cleared before loadPage, because loadPage returns
        // early while loadJob is active, and a stale page would otherwise be appended to the
        // cleared list.
        loadJob?.cancel()
        loadJob = null
        endReached = false
        pageOffset = 0
        items.clear()
        list.adapter?.notifyDataSetChanged()
        status.text = ""
        loadPage()
    }

    private fun createRowHolder(): RowHolder {
        val number = txt("", 13f, currentTheme().primaryText)
        val logo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val name = txt("", 16f, bold = true)
        val kind = txt("", 12f, currentTheme().dimText)
        val row = horizontal().apply {
            gravity = Gravity.CENTER_VERTICAL
            background = createButtonBackground(radius = 10)
            setPadding(dp(12), dp(7), dp(12), dp(7))
            isFocusable = true
            // The -2 and -1 passed to params are WRAP_CONTENT and MATCH_PARENT.
            addView(number, params(dp(44), -2))
            addView(logo, params(dp(52), dp(36)).apply { marginEnd = dp(14) })
            addView(name, weightedParams(0, -2, 1f))
            addView(kind)
        }
        // The star is its own focusable view beside the row, so a D-pad user can reach it apart
        // from the row's open action.
        val star = txt("", 21f).apply {
            gravity = Gravity.CENTER
            background = createButtonBackground(radius = 10)
            isFocusable = true
            contentDescription = "Favourite"
        }
        return RowHolder(
            horizontal().apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(52)
                ).apply { bottomMargin = dp(6) }
                addView(row, weightedParams(0, -1, 1f))
                addView(star, params(dp(46), -1).apply { marginStart = dp(6) })
            },
            row,
            number,
            logo,
            name,
            kind,
            star
        )
    }

    private fun titleFor(mode: String): String = when (mode) {
        "movies" -> "Movies"
        "series" -> "Series"
        "catchup" -> "Catch Up"
        else -> "Search"
    }

    private fun runQuery() {
        loadJob?.cancel()
        // Search results are never paged; this also stops the scroll listener from starting
        // loadPage while a search runs.
        endReached = true
        // The text and scope are read now, so the results always match the inputs that started
        // this run.
        val queryText = query
        val scopeType = category
        loadJob = lifecycleScope.launch {
            // Each keystroke cancels the previous job during this wait, so only the last edit
            // within 250 ms reaches the store.
            delay(250)
            val results = withContext(Dispatchers.IO) {
                val found = app.contentStore.search(queryText, hidden, scopeType, 200)
                val favouriteSets = ContentType.entries.associateWith { app.contentStore.getFavouriteNames(it) }
                // Favourites of each item's own type go first. sortedWith is stable, so the
                // store's order holds within each half.
                found.sortedWith(compareByDescending<StreamItem> { favouriteSets.getValue(it.type).contains(it.name) })
            }
            showResults(
                results,
                if (queryText.isBlank()) searchHint()
                else if (results.isEmpty()) "Nothing found."
                else "${results.size}${if (results.size >= 200) "+" else ""} found"
            )
        }
    }

    private fun buildSearchBar(): LinearLayout {
        val bar = horizontal()
        bar.gravity = Gravity.CENTER_VERTICAL
        val field = createInputField("Search channels, movies and series")
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Each edit updates query and starts a new debounced search.
                query = editable.toString()
                runQuery()
            }

            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
        bar.addView(field, weightedParams(0, -2, 1f))
        val buttons = ArrayList<Pair<TextView, ContentType?>>()
        listOf("All" to null, "Channels" to ContentType.LIVE, "Movies" to ContentType.MOVIE, "Series" to ContentType.SERIES)
            .forEach { (label, scopeType) ->
                val button = createButtonFitting(label) { selectCategory(scopeType, buttons) }
                // The button matching the starting category, from the intent scope, begins
                // selected; "All" matches null.
                button.isSelected = scopeType == category
                buttons += button to scopeType
                bar.addView(button, params(-2, -2).apply { marginStart = dp(8) })
            }
        field.requestFocus()
        return bar
    }

    private fun toggleFavouriteAt(index: Int) {
        val item = items.getOrNull(index) ?: return
        toggleFavourite(this, item)
        // Favourite state is matched by name, so every row with the same name gets a "star"
        // payload, not just the one pressed.
        items.forEachIndexed { position, it ->
            if (it.name == item.name) list.adapter?.notifyItemChanged(
                position,
                "star"
            )
        }
    }

    private fun openItemAt(index: Int) {
        val item = items.getOrNull(index) ?: return
        // Catch-up items play straight away with no detail screen.
        if (mode == "catchup") {
            showCatchUp(this, lifecycleScope, item)
            return
        }
        if (item.type != ContentType.LIVE) {
            openItem(this, item)
        } else {
            // The player receives only the live items, with the index taken in that filtered list,
            // not in items.
            val live = items.filter { it.type == ContentType.LIVE }
            playList(this, live, live.indexOf(item))
        }
    }

    private fun showMessage(message: String, source: () -> List<StreamItem>) {
        loadJob?.cancel()
        endReached = true
        loadJob = lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) { source() }
            // The message shows only for an empty result; otherwise the status line is cleared.
            showResults(found, if (found.isEmpty()) message else "")
        }
    }

    private fun selectCategory(scopeType: ContentType?, buttons: List<Pair<TextView, ContentType?>>) {
        category = scopeType
        // Only the button whose type equals the new category stays highlighted.
        buttons.forEach { it.first.isSelected = it.second == category }
        runQuery()
    }

    private fun searchHint(): String =
        "Type part of a name. The words can be in any order, and small spelling mistakes are fine."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = intent.getStringExtra("mode") ?: "movies"
        // A missing scope extra gives -1, which getOrNull turns into null, meaning all types.
        category = ContentType.entries.getOrNull(intent.getIntExtra("scope", -1))
        hidden = hiddenGroups(this)

        val root = vertical()
        applyBackground(root)
        root.setPadding(dp(24), dp(14), dp(24), dp(10))

        // Title row: back arrow (TV only), title and, for movies and series, sort, layout and search buttons.
        root.addView(horizontal().apply {
            gravity = Gravity.CENTER_VERTICAL
            if (isTouchDevice) addView(
                createBackIcon(),
                params(dp(40), dp(40)).apply { marginEnd = dp(12) }
            )
            addView(txt(titleFor(mode), 22f, bold = true), weightedParams(0, -2, 1f))
            if (isVodMode()) {
                // The lambda must refer to the button it belongs to, so the variable is declared
                // before the button is created.
                lateinit var sort: TextView
                sort = createButtonFitting("Sort: Default") {
                    sortAlphabetical = !sortAlphabetical
                    sort.text = if (sortAlphabetical) "Sort: A to Z" else "Sort: Default"
                    // Changing the sort order restarts paging from the first page.
                    reloadList()
                }
                addView(sort)
                addView(createButtonFitting(
                    if (app.settings.isRows) "Show posters" else "Show as list"
                ) {
                    app.settings.isRows = !app.settings.isRows
                    // The layout setting is read while building the adapter and layout manager, so
                    // the activity is rebuilt to apply it.
                    recreate()
                }, params(-2, -2).apply { marginStart = dp(10) })
                addView(createButtonFitting("Search", iconRes = Icons.search) {
                    // Opens a new search screen whose scope is this screen's type, MOVIE or
                    // SERIES, passed as its ordinal.
                    startActivity(
                        Intent(
                            this@BrowseActivity,
                            BrowseActivity::class.java
                        ).putExtra("mode", "search").putExtra("scope", vodType().ordinal)
                    )
                }, params(-2, -2).apply { marginStart = dp(10) })
            }
        })

        if (mode == "search") root.addView(
            buildSearchBar(),
            params(-1, -2).apply { topMargin = dp(10) })

        // Main body: group sidebar + items
        val body = horizontal()
        if (isVodMode()) {
            val side = createRecycler()
            body.addView(side, params(dp(sidebarWidth()), -1).apply { marginEnd = dp(if (isCompactScreen) 8 else 16) })
        }

        val itemsPanel = vertical().apply {
            status = txt("", 14f, currentTheme().primaryText, maxLines = 3)
            addView(status)

            list = RecyclerView(this@BrowseActivity).apply {
                // The grid is used under the same condition that makes getItemViewType return
                // cards.
                layoutManager = if (isVodMode() && !app.settings.isRows) SmoothGrid(context, spanCount())
                else SmoothList(context)
                adapter = ChannelAdapter()
                // Animations are off, so payload updates and range inserts redraw in place.
                itemAnimator = null
                setHasFixedSize(true)
                setItemViewCacheSize(if (isCompactScreen) 20 else 12)
                clipToPadding = false
                setPadding(dp(6), dp(6), dp(6), dp(24))
                // Load the next page when the end of the list comes near.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // The cast needs the layout manager to be a LinearLayoutManager. Paging
                        // starts when the last visible position is within 30 of the end; with 150
                        // items, position 121 or later triggers it. loadPage's own guards absorb
                        // the repeated calls.
                        if ((recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() > items.size - 30) {
                            loadPage()
                        }
                    }
                })
            }
            addView(list, weightedParams(-1, 0, 1f))
        }
        body.addView(itemsPanel, weightedParams(0, -1, 1f))
        root.addView(body, weightedParams(-1, 0, 1f).apply { topMargin = dp(10) })

        setContentView(root)

        when (mode) {
            "catchup" -> {
                // Catch-up loads once: favourite live channels come first, and the message shows
                // only when none qualify.
                showMessage("No channels in this playlist offer catch-up.") {
                    val favouriteNames = app.contentStore.getFavouriteNames(ContentType.LIVE)
                    app.contentStore.getArchivedExcluding(hidden)
                        .sortedWith(compareByDescending<StreamItem> { it.name in favouriteNames })
                }
            }

            "search" -> {
                // Search shows only the hint until the first edit starts runQuery.
                status.text = searchHint(); Unit
            }

            else -> reloadList()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume can run before onCreate has built the list, so the check comes first. On
        // return, every row's star is refreshed from the store through the payload path, without a
        // full rebind.
        if (::list.isInitialized) {
            list.adapter?.notifyItemRangeChanged(0, items.size, "star")
        }
    }

    private fun createRecycler(): RecyclerView {
        // Index 0 is always "★ Favourites" and index 1 is "All"; real group names start at index
        // 2, which is why the checks below compare against 2.
        val names = ArrayList<String>()
        // Starts on "All", matching the showFavourites = false and scope = null defaults.
        var selected = 1
        var lockedGroups = emptySet<String>()
        val recycler = RecyclerView(this)
        recycler.layoutManager = SmoothList(recycler.context)
        recycler.itemAnimator = null

        // Reloads the group names and the locked groups off the main thread.
        fun loadGroups() {
            lifecycleScope.launch {
                val (groups, locked) = withContext(Dispatchers.IO) {
                    visibleGroups(this@BrowseActivity, vodType()) to lockedGroups(this@BrowseActivity)
                }
                lockedGroups = locked
                names.clear()
                // The two fixed entries are added again on every reload, so positions 0 and 1
                // never change.
                names.addAll(listOf("★ Favourites", "All") + groups)
                recycler.adapter?.notifyDataSetChanged()
            }
        }

        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = names.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = txt("", 14f).apply {
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    background = createButtonBackground(radius = 8)
                    isFocusable = true
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(4) }
                }
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val view = holder.itemView as TextView
                val name = names[position]
                // The lock mark shows only for real groups, and only when the user isn't premium.
                view.text = if (position >= 2 && name in lockedGroups && !app.unlocked) "🔒 $name" else name
                view.isSelected = position == selected
                view.setOnClickListener {
                    val index = holder.bindingAdapterPosition
                    // The click checks lockedGroups without isPremium and leaves that decision to
                    // requirePremium. Its callback re-reads the hidden groups before selecting the group
                    // and redraws to drop the lock marks.
                    if (index >= 2 && names[index] in lockedGroups) {
                        PinPrompts.requirePin(this@BrowseActivity) {
                            hidden = hiddenGroups(this@BrowseActivity)
                            selectIndex(index)
                            notifyDataSetChanged()
                        }
                    } else selectIndex(index)
                }
                view.setOnLongClickListener {
                    val index = holder.bindingAdapterPosition
                    // Long press on a real group toggles its pin. The callback resets the sidebar
                    // to "All", reloads the groups and the hidden ones, and restarts the list.
                    if (index >= 2) {
                        openGroupMenu(this@BrowseActivity, names[index]) {
                            hidden = hiddenGroups(this@BrowseActivity)
                            selected = 1
                            scope = null
                            showFavourites = false
                            loadGroups()
                            reloadList()
                        }
                    }
                    true
                }
            }

            fun selectIndex(position: Int) {
                val old = selected
                selected = position
                // The old and new entries are both redrawn, so only one stays highlighted.
                notifyItemChanged(old)
                notifyItemChanged(position)
                showFavourites = position == 0
                // Index 0 (Favourites) and 1 (All) clear the group scope; any other index scopes
                // the list to that group's name.
                scope = if (position < 2) null else names[position]
                reloadList()
            }
        }
        loadGroups()
        return recycler
    }

    companion object
}
