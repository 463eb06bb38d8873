/*
 * Returns the app object, which is the activity's application context.
 */
package com.zalriria.app.ui

import com.zalriria.app.OliveApp
import kotlinx.coroutines.CoroutineScope

class AppContextCoroutine(private val activity: PlayerActivity) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(p1: CoroutineScope): Any? = activity.applicationContext as OliveApp

}
