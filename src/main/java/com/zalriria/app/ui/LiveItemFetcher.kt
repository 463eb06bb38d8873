/*
 * A function object that passes each StreamItem to LiveActivity.fetch.
 */
package com.zalriria.app.ui

import unnamed.StreamItem

/** Passes each item on to [LiveActivity.fetch]. */
class LiveItemFetcher(private val activity: LiveActivity) : (StreamItem) -> Unit {
    override fun invoke(item: StreamItem) = activity.fetch(item)
}
