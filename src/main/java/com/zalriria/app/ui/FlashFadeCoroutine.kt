/*
 * Hides the activity's flash view after a delay that depends on the error flag.
 */
package com.zalriria.app.ui

import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class FlashFadeCoroutine(private val showError: Boolean, private val activity: PlayerActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        // Errors stay visible for 3500 ms and other messages for 1200 ms. If the job is cancelled
        // during the wait, the flash stays shown.
        delay(if (showError) 3500L else 1200L)
        activity.flash.visibility = View.GONE
    }

}
