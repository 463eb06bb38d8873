/*
 * A RecyclerView grid layout manager that lays out items beyond the visible area, a third of getHeight()
 * before it and half of getHeight() after it, and hands focus-driven scrolling to
 * ScrollUtils.requestChildRect.
 */
package com.zalriria.app.ui;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import unnamed.ScrollUtils;

/** Grid layout manager that reserves extra layout space on both sides and leaves bringing
 *  a child rectangle on screen to ScrollUtils. */
public final class SmoothGrid extends GridLayoutManager {
  public SmoothGrid(android.content.Context ctx, int span) { super(ctx, span); }
  @Override public void calculateExtraLayoutSpace(androidx.recyclerview.widget.RecyclerView.State state, int[] extra) {
    // extra[0] is the start-side space and extra[1] the end-side space; if getHeight() returned 900, 300
    // and 450 pixels are laid out beyond the two edges.
    extra[0] = getHeight() / 3; extra[1] = getHeight() / 2;
  }
  @Override public boolean requestChildRectangleOnScreen(androidx.recyclerview.widget.RecyclerView parent, View child, android.graphics.Rect rect, boolean immediate, boolean focusedChildVisible) {
    // focusedChildVisible is not passed on.
    return ScrollUtils.requestChildRect(parent, child, rect, immediate);
  }
}
