/*
 * The single-column counterpart of SmoothGrid: a LinearLayoutManager that reserves a third of getHeight()
 * beyond both edges and leaves bringing a child into view to ScrollUtils.requestChildRect.
 */
package com.zalriria.app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import unnamed.ScrollUtils;

/** List layout manager that reserves extra layout space on both sides and leaves bringing
 *  a child rectangle on screen to ScrollUtils. */
public final class SmoothList extends LinearLayoutManager {
  public SmoothList(android.content.Context ctx) { super(ctx); }
  @Override public void calculateExtraLayoutSpace(androidx.recyclerview.widget.RecyclerView.State state, int[] extra) {
    // Unlike the grid, both sides get the same share; with getHeight() at 900, each side gets 300 pixels.
    extra[0] = getHeight() / 3; extra[1] = getHeight() / 3;
  }
  @Override public boolean requestChildRectangleOnScreen(androidx.recyclerview.widget.RecyclerView parent, View child, android.graphics.Rect rect, boolean immediate, boolean focusedChildVisible) {
    return ScrollUtils.requestChildRect(parent, child, rect, immediate);
  }
}
