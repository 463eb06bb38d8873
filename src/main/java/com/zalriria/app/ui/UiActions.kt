/*
 * Shared actions for several screens. They decide which channel groups to show from the settings,
 * the adult-content switch and the PIN state, and they build play queues through PlaylistSource
 * and PlaybackQueue before starting the player. They also run the guide refresh and the update
 * check in the background. Group visibility is recomputed from settings on every call, so changes
 * made in the group menu show up on the next call. Each background job has a file-level flag so
 * only one of that job runs at a time.
 */
package com.zalriria.app.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.zalriria.app.OliveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.AdultFilter
import unnamed.ContentType
import unnamed.OliveUi
import unnamed.EpgEntry
import unnamed.PinPrompts
import unnamed.PlaybackItem
import unnamed.PlaybackQueue
import unnamed.PlaylistSource
import unnamed.StreamItem
import unnamed.Updater
import unnamed.XmltvImporter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONException

/*
 * Shared actions used by several screens: favourites, hiding/locking content, EPG
 * refresh and play-queue building.
 */

private fun Context.app(): OliveApp = applicationContext as OliveApp

/**
 * Groups hidden from view: the user's hidden groups, adult groups while adult content is off,
 * and PIN-locked groups until the PIN has been entered.
 */
fun hiddenGroups(context: Context): Set<String> {
    val app = context.app()
    var hidden = app.settings.hidden
    // With adult content off, also hide the adult groups.
    if (!app.settings.isAdult) hidden = hidden + adultGroups(context)
    // Until the PIN has been entered, locked groups stay hidden too.
    if (!app.unlocked) return hidden + lockedGroups(context)
    return hidden
}

/** Groups behind the PIN lock; empty when no PIN is set. Adult groups are locked while adult content is on. */
fun lockedGroups(context: Context): Set<String> {
    val s = context.app().settings
    if (!s.hasPin()) return emptySet()
    // Without a PIN even the stored locked groups count for nothing. Example: locked {"Kids"},
    // adult content on, adult groups ["X"] gives {"Kids", "X"}; with adult content off it gives
    // just {"Kids"}.
    return s.locked + if (s.isAdult) adultGroups(context) else emptyList()
}

/** Every group of every content type that counts as adult. */
fun adultGroups(context: Context): List<String> {
    val all = ArrayList<String>()
    for (kind in ContentType.entries) {
        // Groups from every content type are gathered, so a group name used by several types
        // appears more than once; the filter keeps those duplicates.
        all.addAll(context.app().catalog.getGroups(kind))
    }
    return all.filter { AdultFilter.isAdult(it) }
}

/** The groups of [kind] to show: hidden groups are left out unless they are hidden only by the PIN lock. */
fun visibleGroups(context: Context, kind: ContentType): List<String> {
    val hidden = hiddenGroups(context)
    val locked = lockedGroups(context)
    // A group that is hidden but also locked stays listed, so the user can still reach it and
    // unlock it. Example: hidden {"A","B"}, locked {"B"} gives "B" but not "A".
    return context.app().catalog.getGroups(kind).filter { it !in hidden || it in locked }
}

/** Items outside the hidden groups, keyed by name. */
fun visibleChannelsByName(context: Context): Map<String, StreamItem> =
    context.app().catalog.queryItems(ContentType.LIVE, null, hiddenGroups(context), false, 0, Int.MAX_VALUE, false).associateBy { it.name }

/**
 * Live items always get an empty key. Other items get type, then series id (or group title when
 * the series id is empty), then name, e.g. a movie "X" in group "Action" with no series id gives
 * "<type>:Action:X".
 */
fun itemKey(item: StreamItem): String =
    if (item.contentType == ContentType.LIVE) "" else "${item.contentType}:${item.id.ifEmpty { item.group }}:${item.name}"

fun toggleFavourite(context: Context, item: StreamItem): Boolean {
    // The catalog's result is true when the item is now a favourite; the toast and the return
    // value both follow it.
    val added = context.app().catalog.toggleFavourite(item)
    Toast.makeText(
        context,
        if (added) "★  Added to favourites" else "Removed from favourites",
        Toast.LENGTH_SHORT,
    ).show()
    return added
}

// ---------- Play a single item (Movies / Series / queue rebuild) ----------

/**
 * Open an item the right way for its type: movies and series open their detail page,
 * anything else plays on its own in the player.
 */
fun openItem(context: Context, item: StreamItem) {
    if (item.contentType == ContentType.MOVIE || item.contentType == ContentType.SERIES) {
        // The intent carries no extras, so the item has to be handed to DetailActivity before the
        // activity starts.
        DetailActivity.pendingItem = item
        context.startActivity(Intent(context, DetailActivity::class.java))
    } else {
        // Any other type is played as a one-item queue starting at index 0.
        playList(context, listOf(item), 0)
    }
}

/** Build a play queue from [items] starting at [startIndex] and open the player. */
fun playList(context: Context, items: List<StreamItem>, startIndex: Int) {
    // The queue must be set before the player starts, since the player gets nothing through its
    // intent.
    queueFromList(context, items, startIndex)
    context.startActivity(Intent(context, PlayerActivity::class.java))
}

/**
 * Record a play queue from [items] starting at [startIndex] — does NOT launch the player.
 * The queue is limited to 150 items before and after [startIndex].
 */
fun queueFromList(context: Context, items: List<StreamItem>, startIndex: Int) {
    // With no active account the queue is left as it was, but playList still opens the player.
    val account = context.app().settings.findActiveAccount() ?: return
    val source = PlaylistSource(context.app())
    val half = 150
    val from = (startIndex - half).coerceAtLeast(0)
    // The subList end is exclusive, so the window holds up to 150 items before the start and 149
    // after it. Example: 400 items with start 300 gives from 150 and to 400, a 250-item window.
    val to = (startIndex + half).coerceAtMost(items.size)
    val window = items.subList(from, to).map { it ->
        val (url, type) = source.buildStreamUrl(account, it)
        PlaybackItem(it.name, url, type, it.contentType == ContentType.LIVE, itemKey(it), it)
    }
    PlaybackQueue.set(window)
    // The start position is counted from the window's first item: 300 - 150 = 150 in the example
    // above.
    PlaybackQueue.start(startIndex - from)
}

/**
 * Catch-up: fetch the programmes available for replay on this channel and let the user pick one.
 * [onPickProgramme] is what a pick does; the default replays it directly in the player.
 */
fun showCatchUp(
    context: Context,
    scope: CoroutineScope,
    ch: StreamItem,
    onPickProgramme: (EpgEntry) -> Unit = { startReplay(context, ch, it) },
) {
    val account = context.app().settings.findActiveAccount() ?: return
    scope.launch {
        // Any failure while fetching becomes an empty list, so the user sees the same "no
        // catch-up" toast as a channel with no programmes.
        val programmes = runCatching {
            PlaylistSource(context.app()).getStaleEpgEntries(account, ch)
        }.getOrDefault(emptyList())
        if (programmes.isEmpty()) {
            Toast.makeText(context, "No catch-up programmes for this channel", Toast.LENGTH_SHORT).show()
        } else {
            // Each label is paired with a lambda that captures its own entry, so a pick passes
            // that programme to onPickProgramme.
            val items = programmes.map { e -> formatGuideTime(e) to { onPickProgramme(e) } }
            OliveUi.showListDialog(context, "Catch up  ·  ${ch.name}", items)
        }
    }
}

/** Queue one catch-up programme with [playReplay] and open the player. */
fun startReplay(context: Context, channel: StreamItem, programme: EpgEntry) {
    playReplay(context, channel, programme)
    context.startActivity(Intent(context, PlayerActivity::class.java))
}

/**
 * Queue one catch-up programme on its own, titled "Channel  ·  Programme". Resolves a replay URL
 * via the source; no-op without an active account.
 */
fun playReplay(context: Context, channel: StreamItem, programme: EpgEntry) {
    val account = context.app().settings.findActiveAccount() ?: return
    val url = PlaylistSource(context.app()).buildTimeshiftUrl(account, channel, programme)
    // The new queue replaces any queue already set and holds only the replay.
    PlaybackQueue.set(
        listOf(
            PlaybackItem(
                title = "${channel.name}  ·  ${programme.title}",
                url = url,
                key = "replay:${channel.id}:${programme.startMs}",
            ),
        ),
    )
    PlaybackQueue.start(0)
}

/** "Mon 19:30   Programme title". */
fun formatGuideTime(e: EpgEntry): String {
    // A new formatter is made on each call in the device locale; e.start is treated as epoch
    // milliseconds by Date.
    val fmt = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
    return "${fmt.format(Date(e.startMs))}   ${e.title}"
}

/** A group's menu: hide the group, or add / remove its PIN lock. */
fun openGroupMenu(context: Context, group: String, onChanged: () -> Unit) {
    val settings = context.app().settings
    // The locked state is read once, when the menu is built, and it decides both the label and the
    // action.
    val locked = group in settings.locked
    val items = listOf(
        "Hide this group" to {
            settings.setHidden(settings.hidden + group)
            onChanged()
        },
        (if (locked) "Remove the PIN lock" else "Lock with PIN") to {
            if (locked) {
                // Removing a lock needs the PIN first.
                PinPrompts.requirePin(context, force = true) {
                    settings.setLocked(settings.locked - group)
                    onChanged()
                }
            } else {
                // Clearing unlocked makes hiddenGroups hide the newly locked group right away
                // until the PIN is entered again.
                val lock = {
                    settings.setLocked(settings.locked + group)
                    context.app().unlocked = false
                    onChanged()
                }
                // Without a PIN, one has to be set up before the group can be locked.
                if (settings.hasPin()) lock() else PinPrompts.setUpPin(context, lock)
            }
        },
    )
    OliveUi.showListDialog(context, group, items)
}

/**
 * The scope is not tied to any screen, so a guide refresh keeps running after the calling screen
 * closes. It runs on the main dispatcher, which is also where the flags are read and written.
 */
private val scope = MainScope()

/** True while an update check is in flight, so two never run at once. */
private var updateCheckRunning = false

/**
 * Checks for a newer release and opens [UpdateActivity] when there is one. Runs at most once per
 * hour and not once the user has put [UpdateActivity] off; [force] bypasses both and reports the result.
 */
fun checkForUpdates(activity: ComponentActivity, force: Boolean) {
    val app = activity.application as OliveApp
    val now = System.currentTimeMillis()
    // && binds tighter than ||, so force skips both the UpdateActivity check and the one-hour
    // wait, but never the running flag. Example: a check 30 minutes ago gives 1,800,000 <
    // 3,600,000, so no check runs.
    if (!updateCheckRunning && (force || !UpdateActivity.isDismissed && now - app.settings.updateCheck >= 3_600_000L)) {
        updateCheckRunning = true
        // This is tied to the activity's lifecycle, so a destroyed activity cancels the check, and
        // the finally block still clears the flag.
        activity.lifecycleScope.launch {
            try {
                val release = Updater.checkForUpdate(app)
                if (release == null) {
                    // The time is stamped only when no update is found; after a failure the stamp
                    // stays as it was, so the next call may try again at once.
                    app.settings.updateCheck = now
                    if (force) showToastNow(activity, "You have the latest version.")
                } else {
                    // Clear the stamp so the next check looks again.
                    app.settings.updateCheck = 0L
                    // Launch only if still resumed.
                    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        UpdateActivity.startUpdate(activity, release)
                    }
                }
            } catch (e: IOException) {
                // Only the exception's class name is logged.
                Log.i("Olive", "update check failed: ${e.javaClass.simpleName}")
                if (force) showToastNow(activity, "Could not check for updates.")
            } catch (e: JSONException) {
                if (force) showToastNow(activity, "Could not check for updates.")
            } finally {
                // Runs on every path, including cancellation, so a failed check never blocks later
                // ones.
                updateCheckRunning = false
            }
        }
    }
}

private fun showToastNow(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/** True while a guide refresh is in flight, so we never run two at once. */
private var guideRefreshRunning = false

/**
 * Refresh the full TV guide in the background once a guide source is set.
 * [force] reports progress and result in toasts and bypasses the 12h staleness window;
 * other callers stay silent.
 */
fun refreshGuide(context: Context, force: Boolean) {
    val app = context.app()
    // Toasts use the application context because they may appear after the calling screen is gone.
    val appCtx = context.applicationContext
    // With no guide URL nothing happens. Otherwise the guide refreshes only when forced or when at
    // least 43,200,000 ms (12 hours) have passed since the last refresh.
    if (!guideRefreshRunning && app.settings.guide.isNotEmpty() &&
        (force || System.currentTimeMillis() - app.settings.guideAt >= 43_200_000L)
    ) {
        guideRefreshRunning = true
        if (force) showToastNow(appCtx, "Loading the TV guide…")
        scope.launch {
            try {
                // The count returned by importGuide is the number shown in the forced "ready"
                // toast.
                val count = XmltvImporter.importGuide(app)
                app.settings.guideAt = System.currentTimeMillis()
                // The now/next data is refreshed only after the import succeeds and the time is
                // stamped.
                app.pageCache.clear()
                if (force) showToastNow(appCtx, "TV guide ready: $count programmes.")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops normally instead of being
                // reported as a failure.
                if (e is CancellationException) throw e
                // Log the exception's name only, never its message.
                Log.i("Olive", "guide failed: ${e.javaClass.simpleName}")
                if (force) {
                    val message = e.message
                    // Messages that start with "The guide" are meant for the user; anything else gets a fixed line.
                    showToastNow(
                        appCtx,
                        if (e is IOException && message != null && message.startsWith("The guide")) e.message!!
                        else "The TV guide could not be loaded.",
                    )
                }
            } finally {
                // Cleared on success, failure and cancellation alike.
                guideRefreshRunning = false
            }
        }
    }
}
