/*
 * Runs an online subtitle search for one query and returns the result untyped. The app object is
 * looked up from the activity each time it runs.
 */
package com.zalriria.app.ui

import unnamed.OliveUi
import unnamed.OnlineSubtitles
import unnamed.SubtitleQuery

class SubtitleLoadCoroutine(private val activity: PlayerActivity, private val query: SubtitleQuery) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        val app = OliveUi.getOliveApp(activity)
        return OnlineSubtitles.search(app, query)
    }

}
