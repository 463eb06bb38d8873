/*
 * Reads a picked subtitle Uri on the IO dispatcher, works out a file name, and passes the bytes to
 * the activity to show. If either step fails, it flashes the same error.
 */
package com.zalriria.app.ui

import android.net.Uri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadSubtitleCoroutine(private val uri: Uri, private val activity: PlayerActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        // The file is read off the main thread; any failure counts as unreadable.
        val bytes = withContext(Dispatchers.IO) {
            // Because runCatching sits inside the IO block, exceptions from readUri become
            // null and do not propagate.
            runCatching { activity.readUri(uri) }
        }.getOrNull()
        // The name is the text after the last slash of the last path segment. For example,
        // "docs/film.srt" gives "film.srt", and a null segment gives "subtitles".
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "subtitles"
        if (bytes == null) {
            activity.flashMessage("Could not read that subtitle file", true)
            return
        }
        // A false result here shows the same error message as a failed read.
        if (!activity.showSubtitles(name, bytes)) {
            activity.flashMessage("Could not read that subtitle file", true)
        }
    }

}
