/*
 * Applies one chosen subtitle result and reports how it went. If it fails, the choice list is
 * shown again so another result can be picked.
 */
package com.zalriria.app.ui

import kotlinx.coroutines.CoroutineScope

import unnamed.Localizer
import unnamed.SubtitleQuery
import unnamed.SubtitleResult

class SubtitleResultCoroutine(
    private val activity: PlayerActivity,
    private val result: SubtitleResult,
    private val query: SubtitleQuery,
    private val mediaName: String,
    private val list: List<SubtitleResult>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        val ok = activity.addSubtitle(result, query, mediaName)
        if (ok) {
            // The success text is the localized message plus the query language's display name,
            // joined by a spaced middle dot. Both branches pass true.
            activity.flashMessage(
                Localizer.translate("Subtitles added") + "  \u00b7  " + query.language.displayName, true
            )
        } else {
            activity.flashMessage("That subtitle could not be used. Try another one.", true)
            // The list, query and media name go back unchanged, so the user picks again from the
            // same results.
            activity.showSubtitleChoices(list, query, mediaName)
        }
    }

}
