/*
 * Hands the live refresh for this activity over to UiActions.refreshGuide.
 */
package com.zalriria.app.ui

internal fun LiveActivity.refreshGuideIfStale() = refreshGuide(this, false)
