/*
 * Builds and shows a modal dialog for choosing the home-screen layout. It shows two side-by-side
 * cards, each with a small drawn mock-up, a title and a description. Picking a card stores its
 * position as the layout number and its guide flag in the app settings. The dialog then closes and
 * runs the caller's callback, and when the host is a HomeActivity it also opens LiveActivity.
 * Cancelling without a saved choice falls back to layout 0. The preview helpers draw mock-ups from
 * weighted coloured blocks laid out in rows.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalriria.app.ui.HomeActivity;
import com.zalriria.app.ui.LiveActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public abstract class PlaybackDialogs {
    /**
     * Fixed label lists kept as shared static instances; the two getters below return these same
     * objects rather than new lists.
     */
    public static final List<String> autoOffOptions = CollectionsKt.listOf(new String[]{"Automatic", "Always", "Off"});
    public static final List<String> aspectOptions = CollectionsKt.listOf(new String[]{"Original shape", "Zoom", "Stretch"});

    // Falls back to the first layout when the dialog is cancelled before a layout was chosen.
    public static void onDialogCancel(HostActivity activity, DialogInterface dialogInterface) {
        // A negative stored layout means no choice has been saved yet; a stored value of zero or
        // more is left alone, so cancelling never overrides an earlier pick.
        if (OliveUi.getOliveApp(activity).getPrefs().getView() < 0) {
            OliveUi.getOliveApp(activity).getPrefs().setView(0);
        }
    }

    public static final List getAutoOffOptions() {
        return autoOffOptions;
    }

    public static final List getAspectOptions() {
        return aspectOptions;
    }

    public static final void showHomeLayoutDialog(HostActivity activity, Function0<Unit> onSelected) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container = OliveUi.createHorizontalLayout(activity);
        container.setPadding(OliveUi.dp(activity, 18), OliveUi.dp(activity, 18), OliveUi.dp(activity, 18),
                OliveUi.dp(activity, 18));
        // OR-ing in 0xff000000 sets the alpha byte to full, so even a translucent theme background
        // gives an opaque panel.
        container.setBackground(OliveUi.createRoundedDrawable(activity,
                OliveUi.currentTheme(activity).getBackgroundColor() | 0xff000000, 20, 1,
                OliveUi.currentTheme(activity).getBorderColor()));
        container.setClipChildren(false);
        // Each entry packs a title, a description and an open-guide flag; list order fixes the
        // stored layout number, so Olive Home is 0 and Olive Guide is 1.
        Iterator iterator = CollectionsKt.listOf(new Triple[]{
                new Triple("Olive Home", "Large tiles, banner and suggestions", Boolean.FALSE),
                new Triple("Olive Guide", "Opens on the TV guide with live preview", Boolean.TRUE)})
                .iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Triple option = (Triple) iterator.next();
            String title = (String) option.component1();
            String description = (String) option.component2();
            boolean openGuide = (Boolean) option.component3();
            LinearLayout linearLayout = OliveUi.createVerticalLayout(activity);
            linearLayout.setBackground(OliveUi.createButtonBackgroundDefaults(activity, 0, 14, false, 5, null));
            linearLayout.setPadding(OliveUi.dp(activity, 14), OliveUi.dp(activity, 14), OliveUi.dp(activity, 14),
                    OliveUi.dp(activity, 14));
            linearLayout.addView(createLayoutPreview(activity, openGuide),
                    OliveUi.newLayoutParamsDefaults(OliveUi.dp(activity, 220), OliveUi.dp(activity, 124), 0.0F, 4, null));
            TextView titleView = OliveUi.createLabelDefaults(activity, title, 17.0F, 0, true, 0, 20, null);
            LinearLayout.LayoutParams titleParams = OliveUi.newLayoutParamsDefaults(-2, -2, 0.0F, 4, null);
            titleParams.topMargin = OliveUi.dp(activity, 10);
            linearLayout.addView(titleView, titleParams);
            linearLayout.addView(OliveUi.createLabelDefaults(activity, description, 12.0F,
                            OliveUi.currentTheme(activity).getSecondaryTextColor(), false, 2, 8, null),
                    OliveUi.newLayoutParamsDefaults(OliveUi.dp(activity, 220), -2, 0.0F, 4, null));
            OliveUi.addFocusScale(linearLayout, 1.03F);
            // Copied into a final local because the lambda below may only capture effectively
            // final variables, and index keeps changing.
            final int position = index;
            linearLayout.setOnClickListener(
                    view -> onLayoutSelected(activity, position, openGuide, dialog, onSelected, view));
            ViewGroup.MarginLayoutParams cardParams = OliveUi.newLayoutParamsDefaults(-2, -2, 0.0F, 4, null);
            // Only cards after the first get a 14dp leading gap, so the row starts flush with the
            // panel padding.
            cardParams.setMarginStart(position == 0 ? 0 : OliveUi.dp(activity, 14));
            container.addView(linearLayout, cardParams);
            index++;
        }
        // Cancelling goes through onDialogCancel, so a dialog closed without a pick still leaves a
        // usable layout number.
        dialog.setOnCancelListener(dialogInterface -> onDialogCancel(activity, dialogInterface));
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            // A fully transparent window background lets the rounded panel drawable show its
            // corners instead of sitting inside the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        // Focus starts on the card matching the saved layout; an unset negative value is clamped
        // to 0, so the first card gets focus.
        container.getChildAt(RangesKt.coerceAtLeast(OliveUi.getOliveApp(activity).getPrefs().getView(), 0))
                .requestFocus();
    }

    /**
     * Saves the choice before dismissing and calling onSelected, so the callback already sees the
     * new layout and guide flag; only a HomeActivity host then starts LiveActivity, while other
     * hosts just close the dialog.
     */
    public static final void onLayoutSelected(HostActivity activity, int index, boolean openGuide, Dialog dialog,
            Function0<Unit> onSelected, View view) {
        OliveUi.getOliveApp(activity).getPrefs().setView(index);
        OliveUi.getOliveApp(activity).getPrefs().setGuideMode(openGuide);
        dialog.dismiss();
        onSelected.invoke();
        if (openGuide && activity instanceof HomeActivity) {
            activity.startActivity(new Intent(activity, LiveActivity.class));
        }
    }

    // Draws a miniature mock-up of either the guide layout or the tiled home layout.
    public static final LinearLayout createLayoutPreview(HostActivity activity, boolean guide) {
        LinearLayout preview = OliveUi.createVerticalLayout(activity);
        preview.setBackground(OliveUi.createRoundedDrawableDefaults(activity,
                OliveUi.currentTheme(activity).getSurfaceColor(), 8, 0, 0, 12, null));
        preview.setPadding(OliveUi.dp(activity, 8), OliveUi.dp(activity, 8), OliveUi.dp(activity, 8),
                OliveUi.dp(activity, 8));
        int accentColor = OliveUi.currentTheme(activity).getAccentColor();
        int mutedColor = OliveUi.currentTheme(activity).getSecondaryTextColor();
        int highlightColor = OliveUi.currentTheme(activity).getHighlightColor();
        // Guide mock-up: four rows whose heights split 40:14:14:14, so the top preview row takes
        // 40/82 of the height, about half, and every later row starts with a 25-weight accent
        // block.
        if (guide) {
            addPreviewRow(activity, preview, 40.0F, TuplesKt.to(35.0F, accentColor),
                    TuplesKt.to(65.0F, mutedColor));
            addPreviewRow(activity, preview, 14.0F, TuplesKt.to(25.0F, accentColor),
                    TuplesKt.to(30.0F, highlightColor), TuplesKt.to(45.0F, mutedColor));
            addPreviewRow(activity, preview, 14.0F, TuplesKt.to(25.0F, accentColor),
                    TuplesKt.to(50.0F, mutedColor), TuplesKt.to(25.0F, mutedColor));
            addPreviewRow(activity, preview, 14.0F, TuplesKt.to(25.0F, accentColor),
                    TuplesKt.to(20.0F, mutedColor), TuplesKt.to(55.0F, mutedColor));
            return preview;
        }
        // Home mock-up: two 30-weight tile rows ending in a 62-weight accent banner, then a
        // 34-weight bottom row of six equal blocks that each get 1/6 of the width.
        addPreviewRow(activity, preview, 30.0F, TuplesKt.to(19.0F, mutedColor),
                TuplesKt.to(19.0F, highlightColor), TuplesKt.to(62.0F, accentColor));
        addPreviewRow(activity, preview, 30.0F, TuplesKt.to(19.0F, mutedColor),
                TuplesKt.to(19.0F, mutedColor), TuplesKt.to(62.0F, accentColor));
        addPreviewRow(activity, preview, 34.0F, TuplesKt.to(1.0F, accentColor),
                TuplesKt.to(1.0F, accentColor), TuplesKt.to(1.0F, accentColor),
                TuplesKt.to(1.0F, accentColor), TuplesKt.to(1.0F, accentColor),
                TuplesKt.to(1.0F, accentColor));
        return preview;
    }

    /**
     * A plain view with a rounded drawable in the given colour; its size comes entirely from the
     * layout params that addPreviewRow sets.
     */
    public static final View createPreviewBlock(LinearLayout parent, HostActivity activity, int color) {
        View view = new View(parent.getContext());
        view.setBackground(OliveUi.createRoundedDrawableDefaults(activity, color, 3, 0, 0, 12, null));
        return view;
    }

    // Adds a row of blocks; each pair holds the block's weight and colour.
    public static final void addPreviewRow(HostActivity activity, LinearLayout parent, float rowWeight,
            Pair... blocks) {
        ViewGroup row = OliveUi.createHorizontalLayout(activity);
        int index = 0;
        for (Pair block : blocks) {
            float weight = ((Number) block.component1()).floatValue();
            View view = createPreviewBlock(parent, activity, ((Number) block.component2()).intValue());
            // Width 0 with a weight makes blocks share the row width in proportion, so weights 35
            // and 65 get 35% and 65% of the space left after margins.
            ViewGroup.MarginLayoutParams blockParams = OliveUi.newLayoutParams(0, -1, weight);
            // A 4dp gap goes before every block except the first.
            blockParams.setMarginStart(index == 0 ? 0 : OliveUi.dp(activity, 4));
            row.addView(view, blockParams);
            index++;
        }
        // Height 0 plus rowWeight divides the preview height between rows, just as the blocks
        // divide a row; every row, the last included, gets a 4dp bottom margin.
        LinearLayout.LayoutParams rowParams = OliveUi.newLayoutParams(-1, 0, rowWeight);
        rowParams.bottomMargin = OliveUi.dp(activity, 4);
        parent.addView(row, rowParams);
    }
}
