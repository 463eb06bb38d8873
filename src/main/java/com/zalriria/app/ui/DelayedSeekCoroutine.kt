/*
 * Waits 600 ms, seeks, and then clears the activity's seekJob field.
 */
package com.zalriria.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import unnamed.PlaybackController

/**
 * Seeks to [position] after a short delay, then clears the activity's pending seek job.
 */
class DelayedSeekCoroutine(private val position: Long, private val activity: PlayerActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        // Because delay is cancellable, cancelling the job during this wait skips both the seek
        // and the seekJob reset.
        delay(600L)
        PlaybackController.seekTo(position)
        activity.seekJob = null
    }

}
