/*
 * Resolves the app from the activity and returns the online subtitle search result for the query,
 * with no further handling.
 */
package com.zalriria.app.ui

import unnamed.OliveUi
import unnamed.OnlineSubtitles
import unnamed.SubtitleQuery

class SubtitleProbeCoroutine(private val activity: PlayerActivity, private val query: SubtitleQuery) : suspend () -> Any? {
  override suspend fun invoke(): Any? {
    val app = OliveUi.getOliveApp(activity)
    return OnlineSubtitles.search(app, query)
  }
}
