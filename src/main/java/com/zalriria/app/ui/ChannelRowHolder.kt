/*
 * Wraps a LinearLayout row as a RecyclerView view holder, with no state of its own.
 */
package com.zalriria.app.ui

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

internal class ChannelRowHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
