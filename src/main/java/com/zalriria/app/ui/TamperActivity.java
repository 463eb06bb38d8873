/*
 * Shows a static notice that this copy of the app cannot run and should be removed in favour of
 * the official build. A title and a message in the secondary text colour sit in a centred column
 * inside a scroll view. The screen has no buttons, actions or navigation of its own.
 */
package com.zalriria.app.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.HostActivity;
import unnamed.OliveUi;
import unnamed.SystemUiHelper;

/** Tells the user that this copy of the app has been changed and cannot run. */
public final class TamperActivity extends HostActivity {
  @Override public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    android.widget.ScrollView areas = new android.widget.ScrollView(this);
    SystemUiHelper.applyBackground(this, areas);
    // fillViewport lets the centred column fill the screen when the text is short, while still
    // scrolling when a large font makes the text taller than the screen.
    areas.setFillViewport(true);
    LinearLayout layout = OliveUi.createVerticalLayout(this);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(OliveUi.dp(this, 40), OliveUi.dp(this, 40), OliveUi.dp(this, 40), OliveUi.dp(this, 40));
    TextView title = OliveUi.createLabelDefaults(this, "This copy of Birch TV cannot run", 22.0F, 0, true, 2, 4, null);
    layout.addView(title);
    TextView message = OliveUi.createLabelDefaults(this, "It has been changed and is not the official app. Please remove it and install Birch TV from birchtv.example.", 15.0F, OliveUi.currentTheme(this).getSecondaryText(), false, 5, 8, null);
    LinearLayout.LayoutParams messageParams = OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F, 4, null);
    messageParams.topMargin = OliveUi.dp(this, 10);
    layout.addView(message, messageParams);
    // The column is as wide as the scroll view and wraps its height, so only its real content
    // height counts for scrolling.
    areas.addView(layout, OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F, 4, null));
    setContentView(areas);
  }
}
