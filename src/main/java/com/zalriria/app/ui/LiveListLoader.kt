/*
 * Builds the live list for LiveActivity in one of three modes, reading from the app's content
 * store. Paged mode reports through the Ref arguments whether a full page came back and how many
 * favourites lead the list.
 */
package com.zalriria.app.ui

import kotlin.jvm.internal.Ref
import unnamed.ContentType
import unnamed.OliveUi
import unnamed.StreamItem

/**
 * Loads the live list for the given mode. Other modes load a page of items; on the
 * first page the favourites come before it.
 */
internal fun LiveActivity.loadList(mode: Int, activity: LiveActivity, list: List<StreamItem>, group: String?, hasFull: Ref.BooleanRef, offset: Int, favouriteCount: Ref.IntRef): List<StreamItem> {
    val store = OliveUi.getOliveApp(activity).contentStore

    return when (mode)
            {
	            // Mode 0 shows only favourite items, of every group.
	            0 -> {
	                store.queryFavourites(ContentType.LIVE, null, LiveActivity.getExcludedGroups(activity), false)
	            }

	            // Mode 1 shows the channels kept in settings (the recent ones), minus any whose group
	            // is among the excluded groups.
	            1 -> {
	                store.findByNames(OliveUi.getOliveApp(activity).prefs.recent).filter { it.group !in LiveActivity.getExcludedGroups(activity) }
	            }

	            else ->
	                {
		                val favouriteNames = store.getFavouriteNames(ContentType.LIVE)
		                // Counts the items already shown, skipping those whose name is a favourite
		                // name, and passes that count to queryItems; for example, 130 shown items
		                // with 10 favourites give 120.
		                val skip = if (list.isEmpty()) 0 else list.count { it.name !in favouriteNames }
		                val page = store.queryItems(ContentType.LIVE, group, LiveActivity.getExcludedGroups(activity), false, skip, 120, true)
		                // A page of exactly 120 items is taken to mean more pages may follow.
		                hasFull.element = page.size == 120
		                // Later pages come back alone, so the favourites appear only once, at the
		                // top.
		                if (offset > 0) return page
		                val favourites = store.queryFavourites(ContentType.LIVE, group, LiveActivity.getExcludedGroups(activity), false)
		                // Tells the caller how many favourite rows come before the first paged
		                // item.
		                favouriteCount.element = favourites.size
		                favourites + page
		            }
            }
}
