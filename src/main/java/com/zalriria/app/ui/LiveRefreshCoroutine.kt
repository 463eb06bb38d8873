/*
 * Hands the live refresh for this activity over to UiActions.refreshLive.
 */
package com.zalriria.app.ui

internal fun LiveActivity.refreshGuideIfStale() = refreshGuide(this, false)
