/*
 * Draws one subtitle line near the bottom of the player. It does two jobs: it shows the cue for
 * the playback position from a loaded cue list, and it briefly shows sample text after a style
 * change. The caller feeds positions into updateText. setContent and clear swap or drop the track,
 * and setDelay shifts the cue lookup. applyStyle maps stored setting indices onto the static
 * tables of sizes, colours and lift fractions. The line's position depends on the view's size, so
 * updatePosition runs both on resize and when the lift setting changes.
 */
package com.zalriria.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import unnamed.CueFinder;
import unnamed.OliveUi;
import unnamed.SettingsStore;

/**
 * A sample subtitle line shown over the player, styled with the subtitle settings.
 * The option tables below are indexed by the stored setting values.
 */
public final class SubtitleStylePreview extends FrameLayout {

  /**
   * Companion exposes the same tables as the static getters, each method forwarding to its static
   * counterpart.
   */
  public static final Companion Companion = new Companion(null);

  /**
   * The order matches the getSubBack values handled in applyStyle: 0 Shadow, 1 Light box, 2 Solid
   * box, 3 Plain.
   */
  public static final List<String> backgroundStyles = CollectionsKt.listOf("Shadow", "Light box", "Solid box", "Plain");
  public static final List<String> textColorNames = CollectionsKt.listOf("White", "Yellow", "Light green");
  /**
   * Four labels, matching the four entries of bottomMarginFractions.
   */
  public static final List<String> levelLabels = CollectionsKt.listOf("Lowest", "Normal", "Higher", "Highest");
  /**
   * Four labels, matching the four entries of textSizes.
   */
  public static final List<String> sizeLabels = CollectionsKt.listOf("Small", "Medium", "Large", "Huge");

  /**
   * The only child view. It wraps its text, is anchored bottom-centre, and its bottomMargin sets
   * how high it sits.
   */
  public final TextView label;

  public String text = "";
  /**
   * Cues are kept as a raw List and passed unchanged to CueFinder; an empty list makes getActive
   * false.
   */
  public List cues = CollectionsKt.emptyList();
  public long delay = 0L;
  /**
   * Wall-clock time in milliseconds until which the sample text replaces any cue; at 0 the sample
   * has already expired.
   */
  public long visibleUntil = 0;
  /**
   * Starts at 0.08, the same as the second entry of bottomMarginFractions, until applyStyle sets
   * it.
   */
  public float bottomFraction = 0.08f;

  public boolean getActive() { return !cues.isEmpty(); }

  public String getName() { return text; }

  /** Forgets the subtitle track and its delay and hides the line. */
  public void clear() { text = ""; cues = CollectionsKt.emptyList(); delay = 0L; label.setVisibility(GONE); }

  public void setDelay(long ms) { delay = ms; }

  public long getDelay() { return delay; }

  /** Shows the sample text until 3.5 seconds from now. */
  public void flash() {
    // A call at time t keeps the sample until t + 3500 ms; within that window, every updateText
    // call shows the sample whatever the position.
    visibleUntil = System.currentTimeMillis() + 3500L;
    // The sample branch is checked first, so the position passed here does not affect the result.
    updateText(0);
  }

  public SubtitleStylePreview(Context context) {
    super(context);
    label = new TextView(context);
    label.setGravity(Gravity.CENTER);
    label.setPadding(OliveUi.dp(context, 12), OliveUi.dp(context, 4), OliveUi.dp(context, 12), OliveUi.dp(context, 5));
    label.setVisibility(GONE);
    setClickable(false);
    setFocusable(false);
    addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
  }

  /**
   * updatePosition reads getWidth and getHeight, so it must run again whenever the size changes.
   */
  @Override public void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); updatePosition(); }

  /** Lifts the line by a fraction of the height and limits its width. */
  public void updatePosition() {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
    // For example, a 1080-pixel-tall view at fraction 0.08 lifts the line by 86 pixels (86.4
    // truncated by the int cast).
    params.bottomMargin = (int) (getHeight() * bottomFraction);
    // For example, a 1920-pixel-wide view caps the line at 1574 pixels; coerceAtLeast is given
    // dp(200) as the floor for narrow views.
    label.setMaxWidth(RangesKt.coerceAtLeast((int) (getWidth() * 0.82f), OliveUi.dp(getContext(), 200)));
    label.requestLayout();
  }

  /** Takes the cues of the subtitle track being read; the delay starts again at zero. */
  public void setContent(String name, List cues) { this.text = name; this.cues = cues; this.delay = 0L; updateText(-1L); }

  /** Shows the sample text while it is flashed, else the cue at the given position; a
   *  negative position shows nothing. */
  public void updateText(long positionMs) {
    CharSequence line = "";
    if (System.currentTimeMillis() < visibleUntil) {
      line = "Subtitles will look like this";
    } else if (positionMs >= 0) {
      // The delay is subtracted before the lookup: at position 10000 ms with a delay of 500 ms,
      // the cue for 9500 ms is shown.
      line = CueFinder.Companion.findCueText(cues, positionMs - delay);
    }
    // setText is skipped when the text is unchanged, so repeated calls for the same cue leave the
    // label untouched.
    if (!Intrinsics.areEqual(label.getText().toString(), line)) label.setText(line);
    // An empty line hides the label, so the box styles never show an empty box.
    label.setVisibility(line.length() == 0 ? GONE : VISIBLE);
  }

  public void applyStyle(SettingsStore settings) {
    // Each stored index goes through coerceAtMost with its table's last index before get;
    // for example, a size setting of 2 picks 25, applied in sp by setTextSize(float).
    int size = RangesKt.coerceAtMost(settings.getSubSize(), CollectionsKt.getLastIndex(textSizes));
    label.setTextSize(textSizes.get(size));
    int colour = RangesKt.coerceAtMost(settings.getSubColour(), CollectionsKt.getLastIndex(textColorValues));
    label.setTextColor(textColorValues.get(colour));
    int height = RangesKt.coerceAtMost(settings.getSubLift(), CollectionsKt.getLastIndex(bottomMarginFractions));
    // bottomFraction is stored before updatePosition so the new lift applies at once, not only on
    // the next resize.
    bottomFraction = bottomMarginFractions.get(height);
    updatePosition();
    // 0 is a shadow, 1 a translucent box, 2 a solid box; anything else is plain text.
    int background = settings.getSubBack();
    if (background == 1) {
      label.setBackgroundColor(0x96000000);
      label.setShadowLayer(0, 0, 0, 0);
    } else if (background == 2) {
      label.setBackgroundColor(0xFF000000);
      label.setShadowLayer(0, 0, 0, 0);
    } else if (background != 0) {
      label.setBackgroundColor(0);
      label.setShadowLayer(0, 0, 0, 0);
    } else {
      label.setBackgroundColor(0);
      label.setShadowLayer(OliveUi.dp(getContext(), 4), OliveUi.dp(getContext(), 1), OliveUi.dp(getContext(), 1), 0xFF000000);
    }
  }

  public static final List<Float> textSizes = CollectionsKt.listOf(15.0f, 19.0f, 25.0f, 33.0f);
  public static final List<Float> bottomMarginFractions = CollectionsKt.listOf(0.03f, 0.08f, 0.16f, 0.26f);
  /**
   * One value per name in textColorNames, in the same order.
   */
  public static final List<Integer> textColorValues = CollectionsKt.listOf(-1, -5317, -3610986);
  /**
   * Four entries, one per level label; this class only hands them out through getLineSpacings.
   */
  public static final List<Float> lineSpacings = CollectionsKt.listOf(0.04f, 0.0533f, 0.07f, 0.09f);

  public static List<String> getBackgroundStyles() { return backgroundStyles; }

  public static List<String> getLevelLabels() { return levelLabels; }

  public static List<String> getSizeLabels() { return sizeLabels; }

  public static List<Float> getLineSpacings() { return lineSpacings; }

  public static List<String> getTextColorNames() { return textColorNames; }

  public static List<Integer> getTextColorValues() { return textColorValues; }

  public static List<Float> getBottomMarginFractions() { return bottomMarginFractions; }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final List<String> getBackgroundStyles() { return SubtitleStylePreview.getBackgroundStyles(); }

    public final List<Integer> getTextColorValues() { return SubtitleStylePreview.getTextColorValues(); }

    public final List<String> getTextColorNames() { return SubtitleStylePreview.getTextColorNames(); }

    public final List<Float> getLineSpacings() { return SubtitleStylePreview.getLineSpacings(); }

    public final List<Float> getBottomMarginFractions() { return SubtitleStylePreview.getBottomMarginFractions(); }

    public final List<String> getLevelLabels() { return SubtitleStylePreview.getLevelLabels(); }

    public final List<String> getSizeLabels() { return SubtitleStylePreview.getSizeLabels(); }

    public Companion() {}
  }
}
