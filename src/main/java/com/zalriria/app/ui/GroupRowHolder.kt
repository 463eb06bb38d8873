/*
 * Holds a single TextView as a RecyclerView row for the live list.
 */
package com.zalriria.app.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GroupRowHolder(view: TextView) : RecyclerView.ViewHolder(view)
