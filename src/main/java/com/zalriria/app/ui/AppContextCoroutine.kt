/*
 * Returns the app object that AppLocator finds for the activity's application context.
 */
package com.zalriria.app.ui

import kotlinx.coroutines.CoroutineScope

class AppContextCoroutine(private val activity: PlayerActivity) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(p1: CoroutineScope): Any? = AppLocator.get(activity.applicationContext)

}
