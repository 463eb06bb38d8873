/*
 * Holds a single TextView as a RecyclerView row of the live screen's group list.
 */
package com.zalriria.app.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GroupRowHolder(view: TextView) : RecyclerView.ViewHolder(view)
