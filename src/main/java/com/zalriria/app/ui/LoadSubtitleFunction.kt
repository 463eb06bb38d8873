/*
 * Turns a picked subtitle Uri into a call on PlayerActivity.loadSubtitle, in the shape of a (Uri)
 * -> Unit callback.
 */
package com.zalriria.app.ui

import android.net.Uri

/**
 * Bound reference to [PlayerActivity.loadSubtitle] on the given receiver.
 */
class LoadSubtitleFunction(private val receiver: Any?) : (Uri) -> Unit {

    /**
     * The receiver is cast on every call, so a null or non-PlayerActivity receiver fails only when
     * invoked.
     */
    override fun invoke(p1: Uri) = onSubtitlePicked(p1)

    fun onSubtitlePicked(uri: Uri) {
        (receiver as PlayerActivity).loadSubtitle(uri)
    }

}
