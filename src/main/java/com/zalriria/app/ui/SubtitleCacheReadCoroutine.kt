/*
 * Reads cached subtitles for one media file in one language and returns whatever the cache read
 * yields, untyped.
 */
package com.zalriria.app.ui

import kotlinx.coroutines.CoroutineScope

import unnamed.LanguageOption
import unnamed.OliveUi
import unnamed.OnlineSubtitles

class SubtitleCacheReadCoroutine(
    private val activity: PlayerActivity,
    private val mediaFile: String,
    private val language: LanguageOption
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(p1: CoroutineScope): Any? {
        val app = OliveUi.getOliveApp(activity)
        // Only the language's code reaches the cache read, not the LanguageOption itself.
        return OnlineSubtitles.readFromCache(app, mediaFile, language.code)
    }

}
