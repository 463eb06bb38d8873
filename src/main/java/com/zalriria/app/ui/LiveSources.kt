/*
 * Gathers the live items and the group names from UiActions into one pair, so the caller gets both
 * from a single call.
 */
package com.zalriria.app.ui

import unnamed.ContentType
import unnamed.StreamItem

/**
 * Loads the live items and the group names.
 */
internal fun loadSources(activity: LiveActivity): Pair<List<StreamItem>, List<String>> {
    val items = visibleChannelsByName(activity).values.toList()
    val groups = visibleGroups(activity, ContentType.LIVE)
    // The first element holds the items and the second holds the group names.
    return Pair(items, groups)
}
