/*
 * Turns a picked audio Uri into a call on the playback controller, in the shape of a plain (Uri)
 * -> Unit callback.
 */
package com.zalriria.app.ui

import android.net.Uri

import unnamed.PlaybackController

/**
 * Bound reference to [PlaybackController.addExternalAudio] on the given receiver.
 */
class AddAudioFunction(private val receiver: Any?) : (Uri) -> Unit {

    /**
     * The cast happens on each call, so a null or mismatched receiver fails only when the callback
     * runs.
     */
    override fun invoke(p1: Uri) = onAudioPicked(p1)

    fun onAudioPicked(uri: Uri) {
        (receiver as PlaybackController).addExternalAudio(uri)
    }

}
