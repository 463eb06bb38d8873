// The live TV screen: a group sidebar beside the channel list or the programme guide (TimelineView), with a live preview above the guide when that setting is on.
package com.zalriria.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Broadcast
import unnamed.HostActivity
import unnamed.OliveUi
import unnamed.PlaybackController
import unnamed.PlaybackQueue
import unnamed.PlayerViewHolder
import unnamed.PlaylistSource
import unnamed.StreamItem
import unnamed.TimelineView

class LiveActivity : HostActivity() {
    /** Groups left out of every list: hidden, adult and locked groups as hiddenGroups decides. */
    internal var excludedGroups: Set<String> = emptySet()
    /** 0 favourites, 1 recent channels, 2 all channels (of [group], or of every group when null). */
    private var mode = 2
    private var group: String? = null
    private val channels = ArrayList<StreamItem>()
    private var hasMore = false
    private var favouriteCount = 0
    private var loadJob: Job? = null
    private var sidebar = listOf<Pair<String, () -> Unit>>()
    private lateinit var groupList: RecyclerView
    private var channelList: RecyclerView? = null
    private var timeline: TimelineView? = null
    /** Guide rows per channel; a channel absent here has not been loaded yet. */
    private val segments = HashMap<StreamItem, List<Broadcast>>()
    private val requested = HashSet<StreamItem>()
    /** The guide's preview window, when live preview is on, and the channel it shows. */
    private var preview: PlayerViewHolder? = null
    private var info: TextView? = null
    private var previewItem: StreamItem? = null
    private var previewJob: Job? = null
    /** Set while the full player is being opened, so onStop leaves its playback running. */
    private var handingOver = false

    companion object {
        internal fun getExcludedGroups(activity: LiveActivity): Set<String> = activity.excludedGroups
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = OliveUi.getOliveApp(this)
        excludedGroups = hiddenGroups(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.BLACK)
        }
        groupList = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = GroupAdapter()
        }
        root.addView(groupList, LinearLayout.LayoutParams(OliveUi.dp(this, 220), ViewGroup.LayoutParams.MATCH_PARENT))
        val main: View = if (app.prefs.guideMode) {
            TimelineView(this, { item: StreamItem -> segments[item] }, LiveItemFetcher(this), { item: StreamItem -> app.currentUserDatabase().isFavourite(item) }).also { guide ->
                guide.setOnOpen { item -> play(item) }
                guide.setOnMoved { item -> showPreview(item) }
                guide.setOnHold { item -> toggleFavourite(this, item); guide.invalidate() }
                guide.setOnNearEnd { if (hasMore && loadJob?.isActive != true) loadMore() }
                guide.setOnLeftEdge { guide.items.getOrNull(guide.row)?.let { showCatchUp(this, lifecycleScope, it) } }
                timeline = guide
            }.let { guide ->
                if (!app.prefs.isPreview) return@let guide
                // The preview row takes 40 of 82 parts of the height, as the guide layout card shows.
                val window = PlayerViewHolder(this)
                val text = row("", 14f).apply { gravity = Gravity.TOP; isFocusable = false; isClickable = false }
                val top = LinearLayout(this).apply {
                    addView(window, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 35f))
                    addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 65f))
                }
                preview = window
                info = text
                PlaybackController.attach(this, window)
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(top, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40f))
                    addView(guide, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 42f))
                }
            }
        } else {
            RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = ChannelAdapter()
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                        if (hasMore && loadJob?.isActive != true && last > channels.size - 30) loadMore()
                    }
                })
                channelList = this
            }
        }
        root.addView(main, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        setContentView(root)
        (timeline ?: main).requestFocus()

        showGroups(emptyList(), 0)
        lifecycleScope.launch {
            val (items, groups) = withContext(Dispatchers.IO) { loadSources(this@LiveActivity) }
            showGroups(groups, items.size)
        }
        reload()
        if (timeline != null) refreshGuideIfStale()
    }

    override fun onResume() {
        super.onResume()
        // Guide rows are read again, so a finished guide refresh shows up.
        segments.clear()
        requested.clear()
        timeline?.invalidate()
        handingOver = false
        // Back from the full player, the preview takes the playback back.
        preview?.let { window ->
            PlaybackController.attachPlayerView(window)
            if (PlaybackController.currentPlaybackItem == null) previewItem = null
            timeline?.let { guide -> guide.items.getOrNull(guide.row)?.let { showPreview(it) } }
        }
    }

    override fun onStop() {
        super.onStop()
        if (preview != null && !handingOver) {
            previewJob?.cancel()
            PlaybackController.stop()
        }
    }

    override fun onDestroy() {
        preview?.let {
            PlaybackController.detachPlayerView(it)
            PlaybackController.release()
        }
        super.onDestroy()
    }

    /** Shows the channel's programme at the guide's focus, and plays the channel after a short pause. */
    private fun showPreview(item: StreamItem) {
        val window = preview ?: return
        val programme = timeline?.findSegmentAtFocus()
        info?.text = listOfNotNull(
            item.name,
            programme?.let { "${it.startText} – ${it.endText}   ${it.title}" },
            programme?.description?.takeIf { it.isNotEmpty() },
        ).joinToString("\n")
        if (item == previewItem) return
        previewItem = item
        previewJob?.cancel()
        previewJob = lifecycleScope.launch {
            // Moving quickly through the rows starts no stream until the selection rests.
            delay(700L)
            val index = channels.indexOf(item)
            if (index < 0) return@launch
            queueFromList(this@LiveActivity, channels, index)
            PlaybackQueue.current()?.let { PlaybackController.loadItem(it) }
            PlaybackController.attachPlayerView(window)
        }
    }

    private fun showGroups(groups: List<String>, total: Int) {
        sidebar = listOf<Pair<String, () -> Unit>>(
            "★  Favourites" to { select(0, null) },
            "Recent" to { select(1, null) },
            (if (total > 0) "All channels ($total)" else "All channels") to { select(2, null) },
        ) + groups.map { name -> name to { select(2, name) } }
        groupList.adapter?.notifyDataSetChanged()
    }

    private fun select(newMode: Int, newGroup: String?) {
        mode = newMode
        group = newGroup
        reload()
    }

    private fun reload() {
        channels.clear()
        hasMore = false
        favouriteCount = 0
        loadMore()
    }

    /** Loads the first page, or the next one when channels are already shown. */
    private fun loadMore() {
        loadJob?.cancel()
        val shown = channels.toList()
        val wantedMode = mode
        val wantedGroup = group
        loadJob = lifecycleScope.launch {
            val hasFull = Ref.BooleanRef()
            val count = Ref.IntRef()
            val page = withContext(Dispatchers.IO) {
                loadList(wantedMode, this@LiveActivity, shown, wantedGroup, hasFull, shown.size, count)
            }
            if (shown.isEmpty()) favouriteCount = count.element
            channels.addAll(page)
            hasMore = wantedMode >= 2 && hasFull.element
            channelList?.adapter?.notifyDataSetChanged()
            timeline?.let { guide ->
                guide.setItems(channels.toList(), shown.isNotEmpty())
                guide.items.getOrNull(guide.row)?.let { showPreview(it) }
            }
        }
    }

    private fun play(item: StreamItem) {
        val index = channels.indexOf(item)
        if (index < 0) return
        handingOver = true
        playList(this, channels, index)
    }

    /** Loads the guide rows of one channel once (the provider's short EPG while no guide file is set); TimelineView asks on every frame until they are in. */
    internal fun fetch(item: StreamItem) {
        if (!requested.add(item)) return
        lifecycleScope.launch {
            val rows = runCatching {
                withContext(Dispatchers.IO) { val app = OliveUi.getOliveApp(this@LiveActivity); val account = app.prefs.findActiveAccount(); if (app.prefs.guide.isEmpty() && account != null) PlaylistSource(app).getShortEpg(account, item) else app.currentGuideDatabase().programmesFor(item) }
            }.getOrDefault(emptyList())
            segments[item] = rows
            timeline?.invalidate()
        }
    }

    private fun row(text: String, size: Float): TextView = TextView(this).apply {
        setTextColor(Color.WHITE)
        textSize = size
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isClickable = true
        setPadding(OliveUi.dp(context, 14), OliveUi.dp(context, 10), OliveUi.dp(context, 14), OliveUi.dp(context, 10))
        setOnFocusChangeListener { v, focused -> v.setBackgroundColor(if (focused) 0x40FFFFFF else 0) }
        this.text = text
    }

    private inner class GroupAdapter : RecyclerView.Adapter<GroupRowHolder>() {
        override fun getItemCount() = sidebar.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            GroupRowHolder(row("", 15f).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })

        override fun onBindViewHolder(holder: GroupRowHolder, position: Int) {
            val (label, action) = sidebar[position]
            (holder.itemView as TextView).text = label
            holder.itemView.setOnClickListener { action() }
        }
    }

    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelRowHolder>() {
        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelRowHolder {
            val layout = LinearLayout(this@LiveActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                isFocusable = true
                isClickable = true
                setOnFocusChangeListener { v, focused -> v.setBackgroundColor(if (focused) 0x40FFFFFF else 0) }
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(row("", 13f).apply { isFocusable = false; isClickable = false }, LinearLayout.LayoutParams(OliveUi.dp(context, 60), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(row("", 16f).apply { isFocusable = false; isClickable = false }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            return ChannelRowHolder(layout)
        }

        override fun onBindViewHolder(holder: ChannelRowHolder, position: Int) {
            val item = channels[position]
            val layout = holder.itemView as LinearLayout
            (layout.getChildAt(0) as TextView).text = (position + 1).toString()
            // The favourites that lead the list carry a star.
            (layout.getChildAt(1) as TextView).text = if (position < favouriteCount || mode == 0) "★  " + item.name else item.name
            layout.setOnClickListener { play(item) }
            layout.setOnLongClickListener {
                toggleFavourite(this@LiveActivity, item)
                reload()
                true
            }
        }
    }
}
