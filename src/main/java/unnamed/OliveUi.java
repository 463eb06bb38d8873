/*
 * Builds the app's themed Android views and dialogs in code and holds the fixed list of color
 * themes. Every builder reads its colors through currentTheme, which picks an entry of themes from
 * the stored theme index, so a view takes the theme active when it is made and does not follow
 * later changes. Dialogs go through createStyledDialog, which runs a filler callback that adds
 * rows or buttons and records the view to focus in a ViewRef; the show methods then show the
 * dialog, size its window and focus that view. Methods ending in Defaults take a bit mask whose
 * set bits replace matching arguments before calling the plain method.
 */
package unnamed;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalriria.app.OliveApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public abstract class OliveUi {
   /**
    * Delegates to Color.parseColor, so "#RRGGBB" gives an opaque color and "#AARRGGBB" keeps its
    * alpha; a malformed string throws IllegalArgumentException, and in the static initializer that
    * would fail class loading.
    */
   public static final int parseHexColor(String hex) {
      return Color.parseColor(hex);
   }

   public static final int defaultColor = parseHexColor("#FFF8EE");

   /**
    * Filled once in the static initializer. A theme index stored in preferences is a position in
    * this list, so reordering or removing entries changes which theme existing users see.
    */
   public static final List<ColorScheme> themes;

   public static final LinearLayout createVerticalLayout(Context context) {
      // The getClass calls here and in the methods below only force a NullPointerException at once
      // when an argument is null; their results are never used.
      context.getClass();
      LinearLayout box = new LinearLayout(context);
      box.setOrientation(LinearLayout.VERTICAL);
      return box;
   }

   // On narrow screens a button with an icon shows only the icon and keeps its label as content description.
   public static final TextView shrinkTextToIcon(Context context, TextView button) {
      context.getClass();
      button.getClass();
      button.setPadding(dp(context, 13), dp(context, 8), dp(context, 13), dp(context, 8));
      // Only screens narrower than 780dp drop the label. Index 0 of getCompoundDrawables is the
      // left drawable, so a button whose icon sits elsewhere, or that has none, keeps its text.
      // The label moves to the content description, which setTextOrDescription later checks to
      // decide where new text goes.
      if (button.getResources().getConfiguration().screenWidthDp < 780) {
         Drawable[] drawables = button.getCompoundDrawables();
         if (drawables[0] != null) {
            button.setContentDescription(button.getText());
            button.setText("");
            button.setCompoundDrawablePadding(0);
            button.setMinHeight(dp(context, 35));
         }
      }
      return button;
   }

   public static final int getDefaultColor() {
      return defaultColor;
   }

   public static final List getThemes() {
      return themes;
   }

   public static final ColorScheme currentTheme(Context context) {
      context.getClass();
      List list = OliveUi.themes;
      Context applicationContext = context.getApplicationContext();
      applicationContext.getClass();
      // The stored index is clamped to the last valid position, so an index that is too large
      // falls back to the last theme instead of throwing: with the ten themes built below, a
      // stored 12 becomes 9. The cast requires the application object to be an OliveApp.
      return (ColorScheme) list.get(RangesKt.coerceAtMost(((OliveApp) applicationContext).getPrefs().getTheme(), CollectionsKt.getLastIndex(list)));
   }

   public static final int shadowColor(int alpha) {
      // Alpha comes from the caller while the RGB part is fixed; for example, alpha 128 gives a
      // half-transparent version of that same dark color.
      return Color.argb(alpha, 10, 14, 9);
   }

   public static final int dp(Context context, int value) {
      context.getClass();
      // The float product is truncated, not rounded. For example, at density 2.75, 13dp gives
      // 35.75, which becomes 35 pixels. At density 1 the value comes back unchanged.
      return (int) (((float) value) * context.getResources().getDisplayMetrics().density);
   }

   public static final OliveApp getOliveApp(HostActivity host) {
      host.getClass();
      Application app = host.getApplication();
      // The cast below throws ClassCastException if the activity's application is not an OliveApp.
      app.getClass();
      return (OliveApp) app;
   }

   public static final Drawable tintedIcon(Context context, int resId, int color, int sizeDp) {
      context.getClass();
      Drawable source = context.getDrawable(resId);
      source.getClass();
      // mutate gives this drawable its own state. Without it, the tint could spread to other
      // drawables loaded from the same resource. The bounds must be set because
      // setCompoundDrawables draws the drawable at its bounds exactly as they are.
      Drawable mutate = source.mutate();
      mutate.setTint(color);
      mutate.setBounds(0, 0, OliveUi.dp(context, sizeDp), OliveUi.dp(context, sizeDp));
      return mutate;
   }

   public static final EditText createInputField(Context context, String hint) {
      context.getClass();
      hint.getClass();
      EditText input = new EditText(context);
      // The hint is translated, but the typed text is not. Mask 5 on the background sets bits 1
      // and 4, so the fill is the theme button color, the shape is non-primary and only the 10dp
      // radius given here is kept. When the field gains focus it gets an accent border.
      input.setHint(Localizer.INSTANCE.translate(hint));
      input.setTextColor(OliveUi.currentTheme(context).getTextColor());
      input.setHintTextColor(OliveUi.currentTheme(context).getSecondaryTextColor());
      input.setTextSize(15.0F);
      input.setSingleLine(true);
      input.setPadding(OliveUi.dp(context, 14), OliveUi.dp(context, 10), OliveUi.dp(context, 14), OliveUi.dp(context, 10));
      input.setBackground(OliveUi.createButtonBackgroundDefaults(context, 0, 10, false, 5, null));
      return input;
   }

   public static final TextView createLabel(Context context, String text, float sizeSp, int color, boolean bold, int maxLines) {
      context.getClass();
      text.getClass();
      TextView t = new TextView(context);
      Localizer loc = Localizer.INSTANCE;
      String shown = loc.translate(text);
      t.setText(shown);
      t.setTextSize(sizeSp);
      // A translated string in a right-to-left language gets TEXT_DIRECTION_ANY_RTL (2). Anything
      // else gets TEXT_DIRECTION_LTR (3), including text that was left untranslated because
      // translate returned it unchanged, so English fallback text still reads left to right.
      t.setTextDirection(loc.isRtl() && !Intrinsics.areEqual(shown, text) ? View.TEXT_DIRECTION_ANY_RTL : View.TEXT_DIRECTION_LTR);
      t.setTextColor(color);
      if (bold) {
         // Style 1 is Typeface.BOLD applied to the medium sans-serif family. When bold is false,
         // the TextView keeps its default typeface.
         t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
      }
      t.setMaxLines(maxLines);
      // With maxLines 0, which createButton's own argument would give, the mask-16 default in
      // createLabelDefaults replaces it with 1 before it reaches this method.
      t.setEllipsize(TextUtils.TruncateAt.END);
      return t;
   }

   public static final void setTextOrDescription(TextView button, String text) {
      button.getClass();
      text.getClass();
      CharSequence description = button.getContentDescription();
      // A non-null content description means shrinkTextToIcon has already turned the button into
      // an icon. In that case the new text updates the description, so the visible label stays
      // empty.
      if (description != null) {
         button.setContentDescription(text);
      } else {
         button.setText(text);
      }
   }

   public static final void setTextColorState(TextView button, int color) {
      button.getClass();
      button.setTextColor(ColorStateList.valueOf(color));
   }

   public static final void showLanguageDialog(Context context, Function0<Unit> onChanged) {
      context.getClass();
      onChanged.getClass();
      Context applicationContext = context.getApplicationContext();
      applicationContext.getClass();
      OliveApp app = (OliveApp) applicationContext;
      String current = app.getPrefs().getLanguage();
      // An empty stored language is treated as English both when marking the current row and as
      // the value applied if the dialog closes with no pick.
      if (current.length() == 0) {
         current = "en";
      }
      // Shared by every row action and the dismiss listener. It is set to true by applyLanguage,
      // and it tells the dismiss listener whether a pick already applied a language.
      Ref.BooleanRef chosen = new Ref.BooleanRef();
      String lang = current;
      // The current language is listed first.
      Iterable iterable = CollectionsKt.sortedWith(LanguageSource.INSTANCE.getLanguages(), new Comparator() {
         @Override
         public final int compare(Object first, Object second) {
            // Arguments are passed as (second, first), so the comparison is reversed and rows
            // whose code matches come first. For example, with first matching and second not,
            // compareValues(false, true) is negative and first sorts ahead. Two rows that both
            // match or both miss compare as equal.
            return ComparisonsKt.compareValues(Intrinsics.areEqual(((LanguageOption) second).getCode(), lang), Intrinsics.areEqual(((LanguageOption) first).getCode(), lang));
         }
      });
      // The number passed here is only a starting capacity, because the list grows as rows are
      // added.
      ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
      for (LanguageOption option : (Iterable<LanguageOption>) iterable) {
         // When the native and display names are equal, the name is shown once. Otherwise both
         // appear, separated by a dot, as in "Deutsch · German".
         String label = Intrinsics.areEqual(option.getNativeName(), option.getDisplayName()) ? option.getDisplayName() : option.getNativeName() + "   ·   " + option.getDisplayName();
         String mark = Intrinsics.areEqual(option.getCode(), current) ? "✓   " : "      ";
         // Each row is a pair of label and action, and fillListItems reads it back through first()
         // and second(). The blank prefix for rows without the check mark keeps every label
         // aligned under the checked one.
         list.add(TuplesKt.to(mark + label, (Function0<Unit>) () -> onLanguagePicked(option, chosen, app, onChanged)));
      }
      Dialog d = OliveUi.showListDialog(context, "Choose your language", list);
      // Runs on every dismissal, including back presses and taps outside, since this dialog is not
      // set as non-cancelable.
      d.setOnDismissListener(dialogInterface -> onLanguageDialogDismissed(chosen, lang, app, onChanged, dialogInterface));
   }

   public static final Unit onLanguagePicked(LanguageOption option, Ref.BooleanRef chosen, OliveApp app, Function0<Unit> onChanged) {
      applyLanguage(chosen, app, onChanged, option.getCode());
      return Unit.INSTANCE;
   }

   /**
    * Besides storing the code, this marks the language as chosen, switches the localizer and then
    * calls onChanged, so callers can rebuild their text. Both a pick and a dismissal without a
    * pick go through here.
    */
   public static final void applyLanguage(Ref.BooleanRef chosen, OliveApp app, Function0<Unit> onChanged, String code) {
      chosen.element = true;
      app.getPrefs().setLanguage(code);
      app.getPrefs().setLanguageAsked(true);
      Localizer.INSTANCE.setAppLanguage(app, code);
      onChanged.invoke();
   }

   // Closing the dialog without a pick keeps the current language and marks it as chosen.
   public static void onLanguageDialogDismissed(Ref.BooleanRef chosen, String code, OliveApp app, Function0<Unit> onChanged, DialogInterface dialogInterface) {
      // Only when no row was picked is the current language reapplied, and that still calls
      // onChanged once. A pick has already set chosen to true, so onChanged does not run again for
      // it.
      if (!chosen.element) {
         applyLanguage(chosen, app, onChanged, code);
      }
   }

   public static void animateScale(float strength, View v, boolean focused) {
      // Scales both axes to strength when the view gains focus and back to 1 when it loses focus,
      // over 120ms. A strength of 1 makes the animation a no-op.
      v.animate().scaleX(focused ? strength : 1.0F).scaleY(!focused ? 1.0F : strength).setDuration(120L).start();
   }

   public static final LinearLayout.LayoutParams newLayoutParams(int width, int height, float weight) {
      return new LinearLayout.LayoutParams(width, height, weight);
   }

   public static final Dialog showListDialog(Context context, String title, List items) {
      context.getClass();
      title.getClass();
      items.getClass();
      // fillListItems sets this while createStyledDialog is still running, so it already holds the
      // first row when the dialog is shown below.
      Ref.ObjectRef<View> focusTarget = new Ref.ObjectRef<View>();
      Dialog d = OliveUi.createStyledDialog(context, title,
            (main, dlg) -> fillListItems(items, context, focusTarget, main, dlg));
      d.show();
      Window window = d.getWindow();
      if (window != null) {
         // Fixes the width at 440dp and lets the height wrap its content, with -2 being
         // WRAP_CONTENT. This is applied after show().
         window.setLayout(dp(context, 440), -2);
      }
      View focused = focusTarget.element;
      if (focused != null) {
         // Focuses the first row so keyboard or remote navigation starts on it. When the list is
         // empty, nothing is focused.
         focused.requestFocus();
      }
      return d;
   }

   public static final void onListItemClick(Dialog dialog, Function0<Unit> action, View view) {
      // The dialog is dismissed before the action runs, so an action that opens another dialog
      // does not stack it on this one.
      dialog.dismiss();
      action.invoke();
   }

   public static final void showLegalMenu(Context context) {
      context.getClass();
      // Each entry pairs a label with an action that opens a further dialog or a web page.
      // showListDialog gives these rows no highlighted item.
      OliveUi.showListDialog(context, "Legal & privacy", CollectionsKt.listOf(new Pair[]{
            TuplesKt.to("Disclaimer: what Olive Player is", (Function0<Unit>) () -> showDisclaimer(context)),
            TuplesKt.to("Privacy policy (mediaapp.example/privacy)", (Function0<Unit>) () -> openPrivacy(context)),
            TuplesKt.to("Terms of use (mediaapp.example/terms)", (Function0<Unit>) () -> openTerms(context)),
            TuplesKt.to("Support (mediaapp.example/support)", (Function0<Unit>) () -> openSupport(context))}));
   }

   public static final Unit acceptAndDismiss(Dialog dialog, Function0<Unit> onProceed) {
      dialog.dismiss();
      onProceed.invoke();
      return Unit.INSTANCE;
   }

   public static final Unit dismissWithCallback(Dialog dialog, Function0<Unit> onDecline) {
      dialog.dismiss();
      onDecline.invoke();
      return Unit.INSTANCE;
   }

   public static final Unit dismissDialog(Dialog dialog) {
      dialog.dismiss();
      return Unit.INSTANCE;
   }

   public static final Unit dismissAndRun(Dialog dialog, Function0<Unit> onConfirm) {
      dialog.dismiss();
      onConfirm.invoke();
      return Unit.INSTANCE;
   }

   public static final Unit cancelDialog(Dialog dialog) {
      dialog.dismiss();
      return Unit.INSTANCE;
   }

   public static final Unit confirmInput(Dialog dialog, Function1<String, Unit> onResult, EditText input) {
      dialog.dismiss();
      // The callback receives the entered text with surrounding whitespace removed, so input made
      // only of spaces arrives as an empty string.
      onResult.invoke(StringsKt.trim(input.getText().toString()).toString());
      return Unit.INSTANCE;
   }

   public static final Unit noOp() {
      return Unit.INSTANCE;
   }

   public static final void invokeOnClick(Function0<Unit> onClick, View it) {
      onClick.invoke();
   }

   public static final void openWebPage(Context context, String path) {
      try {
         // The address always ends with the path and a slash. Flag 268435456 is
         // FLAG_ACTIVITY_NEW_TASK, which lets this start an activity from a context that is not an
         // activity.
         context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://mediaapp.example/" + path + "/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception e) {
         Toast.makeText(context, "Visit mediaapp.example/" + path, Toast.LENGTH_LONG).show();
      }
   }

   public static Unit openPrivacy(Context context) {
      openWebPage(context, "privacy");
      return Unit.INSTANCE;
   }

   public static Unit openSupport(Context context) {
      openWebPage(context, "support");
      return Unit.INSTANCE;
   }

   public static Unit openTerms(Context context) {
      openWebPage(context, "terms");
      return Unit.INSTANCE;
   }

   public static final StateListDrawable createButtonBackground(Context context, int normalColor, int radiusDp, boolean primary) {
      context.getClass();
      StateListDrawable states = new StateListDrawable();
      GradientDrawable highlight;
      if (primary) {
         highlight = OliveUi.createRoundedDrawableDefaults(context, OliveUi.currentTheme(context).getAccentColor(), radiusDp, 0, 0, 12, null);
      } else {
         // A non-primary highlight keeps the normal fill and adds a 3dp accent border. A primary
         // highlight is filled with the accent color instead.
         highlight = OliveUi.createRoundedDrawable(context, normalColor, radiusDp, 3, OliveUi.currentTheme(context).getAccentColor());
      }
      // StateListDrawable uses the first state that matches in the order states are added. A view
      // that is both focused and selected therefore shows the highlight. The empty state array
      // matches everything, so it has to be added last.
      states.addState(new int[]{android.R.attr.state_focused}, highlight);
      states.addState(new int[]{android.R.attr.state_pressed}, highlight);
      Drawable selected = OliveUi.createRoundedDrawableDefaults(context, OliveUi.currentTheme(context).getBorderColor(), radiusDp, 0, 0, 12, null);
      states.addState(new int[]{android.R.attr.state_selected}, selected);
      // Mask 12 removes the stroke by setting strokeDp and strokeColor to 0, and keeps the radius
      // given here.
      states.addState(new int[0], OliveUi.createRoundedDrawableDefaults(context, normalColor, radiusDp, 0, 0, 12, null));
      return states;
   }

   // The mask bits select which arguments take their default values.
   public static StateListDrawable createButtonBackgroundDefaults(Context context, int normalColor, int radiusDp, boolean primary, int mask, Object marker) {
      // Bit 1 takes the current theme's button color, bit 2 a 12dp radius and bit 4 a non-primary
      // shape. For example, the mask 5 used throughout this class keeps only the radius passed in.
      if ((mask & 1) != 0) {
         normalColor = OliveUi.currentTheme(context).getButtonColor();
      }

      if ((mask & 2) != 0) {
         radiusDp = 12;
      }

      if ((mask & 4) != 0) {
         primary = false;
      }

      return createButtonBackground(context, normalColor, radiusDp, primary);
   }

   public static TextView createLabelDefaults(Context context, String text, float sizeSp, int color, boolean bold, int maxLines, int mask, Object marker) {
      // Bit 2 sets size 14sp, bit 4 the theme text color, bit 8 not bold and bit 16 one line; bit
      // 1 is unused. For example, mask 12 used by list rows replaces the color and bold flag, and
      // keeps the size and line count given.
      return OliveUi.createLabel(context, text, (mask & 2) != 0 ? 14.0F : sizeSp, (mask & 4) != 0 ? OliveUi.currentTheme(context).getTextColor() : color, (mask & 8) != 0 ? false : bold, (mask & 16) != 0 ? 1 : maxLines);
   }

   public static LinearLayout.LayoutParams newLayoutParamsDefaults(int width, int height, float weight, int mask, Object marker) {
      // Only bit 4, which sets weight to 0, has an effect here. Width and height are always taken
      // from the caller.
      if ((mask & 4) != 0) {
         weight = 0.0F;
      }

      return newLayoutParams(width, height, weight);
   }

   public static final GradientDrawable createRoundedDrawable(Context context, int color, int radiusDp, int strokeDp, int strokeColor) {
      context.getClass();
      GradientDrawable d = new GradientDrawable();
      d.setColor(color);
      d.setCornerRadius((float) OliveUi.dp(context, radiusDp));
      // A stroke of 0dp or less draws no border, and the stroke color is then ignored. The radius
      // is converted to pixels like every other size here.
      if (strokeDp > 0) {
         d.setStroke(OliveUi.dp(context, strokeDp), strokeColor);
      }
      return d;
   }

   public static GradientDrawable createRoundedDrawableDefaults(Context context, int color, int radiusDp, int strokeDp, int strokeColor, int mask, Object marker) {
      // Bit 2 sets a 12dp radius, bit 4 a zero stroke and bit 8 a transparent stroke color. Mask
      // 12 therefore gives a plain rounded fill with no border.
      if ((mask & 2) != 0) {
         radiusDp = 12;
      }

      if ((mask & 4) != 0) {
         strokeDp = 0;
      }

      if ((mask & 8) != 0) {
         strokeColor = 0;
      }

      return createRoundedDrawable(context, color, radiusDp, strokeDp, strokeColor);
   }

   public static final Bitmap createQrCode(String text) throws WriterException {
      text.getClass();
      // The zero margin hint removes the white border the encoder would otherwise add, so the code
      // fills the whole 400 by 400 bitmap. Any caller that needs a border must add its own.
      BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, MapsKt.mapOf(TuplesKt.to(EncodeHintType.MARGIN, 0)));
      int[] pixels = new int[160000];
      for (int i = 0; i < 160000; i++) {
         // Pixels are stored row by row, so i % 400 is the column and i / 400 is the row. For
         // example, i = 401 reads column 1 of row 1. Set modules become opaque black (-16777216)
         // and the rest opaque white (-1).
         pixels[i] = matrix.get(i % 400, i / 400) ? Color.BLACK : Color.WHITE;
      }
      // RGB_565 stores no alpha, which is fine here because only opaque black and white are
      // written.
      Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.RGB_565);
      bitmap.getClass();
      return bitmap;
   }

   public static Unit showDisclaimer(Context context) {
      // The only button dismisses the dialog, and its callback does nothing else.
      OliveUi.showConfirmDialog(context, "Disclaimer", "Olive Player is a media player only. It does not include or provide any channels, films, series or playlists. You must add your own playlist from a service you have the legal right to use, and you are responsible for what you watch. Olive Player is independent and is not affiliated with any IPTV provider, broadcaster or content owner.", "OK", () -> noOp());
      return Unit.INSTANCE;
   }

   public static final void showConfirmDialog(Context context, String title, String message, String actionLabel, Function0<Unit> onConfirm) {
      context.getClass();
      title.getClass();
      message.getClass();
      actionLabel.getClass();
      onConfirm.getClass();
      Ref.ObjectRef<View> confirmView = new Ref.ObjectRef<View>();
      Dialog d = OliveUi.createStyledDialog(context, title,
            (main, dlg) -> fillConfirmLayout(context, message, confirmView, actionLabel, onConfirm, main, dlg));
      d.show();
      Window window = d.getWindow();
      if (window != null) {
         window.setLayout(OliveUi.dp(context, 440), -2);
      }
      View focused = confirmView.element;
      if (focused != null) {
         focused.requestFocus();
      }
   }

   public static final TextView createButton(Context context, String label, boolean primary, int iconRes, Function0<Unit> onClick) {
      context.getClass();
      label.getClass();
      onClick.getClass();
      ColorScheme t = OliveUi.currentTheme(context);
      // Mask 16 forces a single line, replacing the 0 passed here, while the bold flag stays true.
      // A primary button draws its text in the on-accent color so it stays readable on the accent
      // fill.
      TextView b = OliveUi.createLabelDefaults(context, label, 14.0F, primary ? t.getOnAccentColor() : t.getTextColor(), true, 0, 16, null);
      b.setGravity(Gravity.CENTER);
      b.setPadding(OliveUi.dp(context, 18), OliveUi.dp(context, 9), OliveUi.dp(context, 18), OliveUi.dp(context, 9));
      StateListDrawable bg;
      if (primary) {
         bg = new StateListDrawable();
         // When a primary button is focused, it keeps its accent fill and gains a 3dp border in
         // the text color, since a focus highlight in the accent color would not show against it.
         bg.addState(new int[]{android.R.attr.state_focused}, OliveUi.createRoundedDrawable(context, OliveUi.currentTheme(context).getAccentColor(), 40, 3, OliveUi.currentTheme(context).getTextColor()));
         bg.addState(new int[0], OliveUi.createRoundedDrawableDefaults(context, OliveUi.currentTheme(context).getAccentColor(), 40, 0, 0, 12, null));
      } else {
         // Non-primary buttons use the shared background with mask 5, which gives the theme button
         // color and an accent border on focus, with a 40dp radius.
         bg = OliveUi.createButtonBackgroundDefaults(context, 0, 40, false, 5, null);
      }
      b.setBackground(bg);
      if (iconRes != 0) {
         // The icon is resolved against the button's own context. It is tinted to match the text
         // color and drawn at 17dp square, on the left.
         Context iconContext = b.getContext();
         iconContext.getClass();
         b.setCompoundDrawables(OliveUi.tintedIcon(iconContext, iconRes, primary ? OliveUi.currentTheme(context).getOnAccentColor() : OliveUi.currentTheme(context).getTextColor(), 17), null, null, null);
         b.setCompoundDrawablePadding(OliveUi.dp(context, 8));
      }
      // Mask 1 sets the focus scale to 1.05, which also makes the button focusable and clickable.
      OliveUi.addFocusScaleDefault(b, 0.0F, 1, null);
      b.setOnClickListener(it -> invokeOnClick(onClick, it));
      return b;
   }

   public static TextView createButtonDefaults(Context context, String label, boolean primary, int iconRes, Function0<Unit> onClick, int mask, Object marker) {
      // Bit 2 makes the button non-primary and bit 4 removes the icon. For example, the Cancel
      // buttons use mask 6 to get both, while the OK buttons use mask 4 and keep primary true.
      if ((mask & 2) != 0) {
         primary = false;
      }

      if ((mask & 4) != 0) {
         iconRes = 0;
      }

      return createButton(context, label, primary, iconRes, onClick);
   }

   public static final LinearLayout createHorizontalLayout(Context context) {
      context.getClass();
      LinearLayout row = new LinearLayout(context);
      row.setOrientation(LinearLayout.HORIZONTAL);
      return row;
   }

   public static final View addFocusScale(View v, float strength) {
      v.getClass();
      v.setFocusable(true);
      v.setClickable(true);
      // This replaces any focus-change listener already set on the view.
      v.setOnFocusChangeListener((focusedView, hasFocus) -> OliveUi.animateScale(strength, focusedView, hasFocus));
      return v;
   }

   public static View addFocusScaleDefault(View view, float strength, int mask, Object marker) {
      if ((mask & 1) != 0) {
         strength = 1.05F;
      }

      return addFocusScale(view, strength);
   }

   public static Unit fillListItems(List items, Context context, Ref.ObjectRef<View> focusTarget, LinearLayout main, Dialog dlg) {
      main.getClass();
      dlg.getClass();
      for (Pair item : (List<Pair>) items) {
         String label = (String) item.getFirst();
         Function0<Unit> action = (Function0<Unit>) item.getSecond();
         // Mask 12 gives rows the theme text color and a normal weight; the 0 passed as the color
         // is ignored. Labels longer than two lines are cut off with an ellipsis.
         TextView row = createLabelDefaults(context, label, 15.0F, 0, false, 2, 12, null);
         row.setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 11));
         row.setBackground(createButtonBackgroundDefaults(context, 0, 10, false, 5, null));
         row.setFocusable(true);
         row.setOnClickListener(it -> onListItemClick(dlg, action, it));
         // Only the first row is recorded, which makes it the initial focus.
         if (focusTarget.element == null) {
            focusTarget.element = row;
         }

         LinearLayout.LayoutParams lp = newLayoutParamsDefaults(-1, -2, 0.0F, 4, null);
         lp.bottomMargin = dp(context, 6);
         main.addView(row, lp);
      }

      return Unit.INSTANCE;
   }

   public static Unit fillConfirmLayout(Context context, String msg, Ref.ObjectRef<View> confirmView, String ok, Function0<Unit> onConfirm, LinearLayout main, Dialog dlg) {
      main.getClass();
      dlg.getClass();
      // Mask 8 only clears bold, so the secondary text color given here is kept. Messages longer
      // than five lines are cut off with an ellipsis.
      main.addView(createLabelDefaults(context, msg, 14.0F, currentTheme(context).getSecondaryTextColor(), false, 5, 8, null));
      LinearLayout buttons = createHorizontalLayout(context);
      // 8388613 is Gravity.END, which pushes the buttons to the trailing edge in both text
      // directions.
      buttons.setGravity(Gravity.END);
      buttons.addView(
         createButtonDefaults(context, "Cancel", false, 0, () -> dismissDialog(dlg), 6, null)
      );
      // OK dismisses the dialog and then calls onConfirm. Cancel only dismisses, so onConfirm
      // never runs on that path.
      TextView okBtn = createButtonDefaults(context, ok, true, 0, () -> dismissAndRun(dlg, onConfirm), 4, null);
      confirmView.element = okBtn;
      LinearLayout.LayoutParams lp = newLayoutParamsDefaults(-2, -2, 0.0F, 4, null);
      // The margin is added before the OK button, so a gap separates it from Cancel, which is
      // placed first.
      lp.setMarginStart(dp(context, 10));
      buttons.addView(okBtn, lp);
      LinearLayout.LayoutParams blp = newLayoutParamsDefaults(-1, -2, 0.0F, 4, null);
      blp.topMargin = dp(context, 14);
      main.addView(buttons, blp);
      return Unit.INSTANCE;
   }

   public static Unit fillDisclaimerLayout(Context context, Ref.ObjectRef<View> focusTarget, Function0<Unit> onReject, Function0<Unit> onAccept, LinearLayout main, Dialog dlg) {
      main.getClass();
      dlg.getClass();
      main.addView(createLabelDefaults(context,
         "Olive Player is a media player only. It does not include or provide any channels, films, series or playlists. You must add your own playlist from a service you have the legal right to use, and you are responsible for what you watch. Olive Player is independent and is not affiliated with any IPTV provider, broadcaster or content owner.",
         14.0F, currentTheme(context).getSecondaryTextColor(), false, 9, 8, null));
      TextView notice = createLabelDefaults(context,
         "By continuing you agree to the terms of use and privacy policy at mediaapp.example.",
         13.0F, currentTheme(context).getSecondaryTextColor(), false, 3, 8, null);
      LinearLayout.LayoutParams margin = newLayoutParamsDefaults(-1, -2, 0.0F, 4, null);
      margin.topMargin = dp(context, 8);
      main.addView(notice, margin);
      LinearLayout buttons = createHorizontalLayout(context);
      buttons.setGravity(Gravity.END);
      // Exit dismisses the dialog and then calls onReject. This is the only way out of the welcome
      // dialog without accepting, because it cannot be cancelled.
      buttons.addView(
         createButtonDefaults(context, "Exit", false, 0, () -> dismissWithCallback(dlg, onReject), 6, null)
      );
      // The accept button is recorded so showWelcomeDialog can focus it when the dialog opens.
      TextView accept = createButtonDefaults(context, "I understand", true, 0, () -> acceptAndDismiss(dlg, onAccept), 4, null);
      focusTarget.element = accept;
      LinearLayout.LayoutParams lp = newLayoutParamsDefaults(-2, -2, 0.0F, 4, null);
      lp.setMarginStart(dp(context, 10));
      buttons.addView(accept, lp);
      LinearLayout.LayoutParams blp = newLayoutParamsDefaults(-1, -2, 0.0F, 4, null);
      blp.topMargin = dp(context, 14);
      main.addView(buttons, blp);
      return Unit.INSTANCE;
   }

   public static Unit fillInputLayout(EditText input, Context context, Function1<String, Unit> onResult, LinearLayout main, Dialog dlg) {
      main.getClass();
      dlg.getClass();
      main.addView(input, newLayoutParamsDefaults(-1, -2, 0.0F, 4, null));
      LinearLayout buttons = createHorizontalLayout(context);
      buttons.setGravity(Gravity.END);
      buttons.addView(
         createButtonDefaults(context, "Cancel", false, 0, () -> cancelDialog(dlg), 6, null)
      );
      // Confirm passes the trimmed text to onResult after dismissing. Cancel dismisses without
      // calling onResult at all.
      TextView confirm = createButtonDefaults(context, "OK", true, 0, () -> confirmInput(dlg, onResult, input), 4, null);
      LinearLayout.LayoutParams lp = newLayoutParamsDefaults(-2, -2, 0.0F, 4, null);
      lp.setMarginStart(dp(context, 10));
      buttons.addView(confirm, lp);
      LinearLayout.LayoutParams blp = newLayoutParamsDefaults(-1, -2, 0.0F, 4, null);
      blp.topMargin = dp(context, 14);
      main.addView(buttons, blp);
      return Unit.INSTANCE;
   }

   public static final void showWelcomeDialog(Context context, Function0<Unit> onAccept, Function0<Unit> onReject) {
      context.getClass();
      onAccept.getClass();
      onReject.getClass();
      Ref.ObjectRef<View> focusTarget = new Ref.ObjectRef<View>();
      Dialog d = createStyledDialog(context, "Before you start",
            (main, dlg) -> fillDisclaimerLayout(context, focusTarget, onReject, onAccept, main, dlg));
      // Back presses and taps outside cannot close this dialog, so onAccept or onReject always
      // runs before it goes away.
      d.setCancelable(false);
      d.show();
      Window window = d.getWindow();
      if (window != null) {
         // At 480dp, this dialog is wider than the 440dp used by the other dialogs here.
         window.setLayout(dp(context, 480), -2);
      }
      View focused = focusTarget.element;
      if (focused != null) {
         focused.requestFocus();
      }
   }

   public static final Dialog createStyledDialog(Context context, String title, Function2<LinearLayout, Dialog, Unit> fill) {
      ColorScheme t = currentTheme(context);
      Dialog d = new Dialog(context);
      // Feature 1 is Window.FEATURE_NO_TITLE, and it has to be requested before setContentView.
      // The header label added below takes the place of the system title.
      d.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LinearLayout main = createVerticalLayout(context);
      main.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
      // OR-ing with 0xFF000000 forces full opacity, so a theme background with alpha still draws
      // as a solid panel.
      main.setBackground(createRoundedDrawable(context, 0xFF000000 | t.getBackgroundColor(), 20, 1, t.getBorderColor()));
      // Mask 4 gives the header the theme text color; the bold flag and the two-line limit passed
      // here are kept.
      TextView header = createLabelDefaults(context, title, 18.0F, 0, true, 2, 4, null);
      LinearLayout.LayoutParams hlp = newLayoutParamsDefaults(-1, -2, 0.0F, 4, null);
      hlp.bottomMargin = dp(context, 10);
      main.addView(header, hlp);
      // The filler runs now, before this method returns. Any ViewRef it sets is therefore ready
      // when the caller shows the dialog, and the filler's views come after the header.
      fill.invoke(main, d);
      ScrollView sv = new ScrollView(context);
      // Wrapping the layout in a ScrollView lets long content scroll instead of being cut off on
      // short screens.
      sv.addView(main);
      d.setContentView(sv);
      Window window = d.getWindow();
      if (window != null) {
         // A transparent window background lets the panel's rounded corners and border show. This
         // method does not show the dialog, so the caller must do that.
         window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
      return d;
   }

   public static final void showInputDialog(Context context, String title, String hint, Function1<String, Unit> onResult) {
      context.getClass();
      title.getClass();
      hint.getClass();
      onResult.getClass();
      EditText input = createInputField(context, hint);
      Dialog d = createStyledDialog(context, title,
            (main, dlg) -> fillInputLayout(input, context, onResult, main, dlg));
      d.show();
      Window window = d.getWindow();
      if (window != null) {
         window.setLayout(dp(context, 440), ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      // The input field takes the initial focus instead of a button, so typing can start at once.
      input.requestFocus();
   }

   // Short forms for Kotlin callers that leave out the trailing arguments (Kotlin cannot pass
   // default arguments to Java methods); each fills in the same defaults as the Defaults methods.
   public static final OliveApp app(Context context) {
      return (OliveApp) context.getApplicationContext();
   }

   public static final LinearLayout.LayoutParams newLayoutParams(int width, int height) {
      return newLayoutParams(width, height, 0.0F);
   }

   public static final GradientDrawable createRoundedDrawable(Context context, int color, int radiusDp) {
      return createRoundedDrawable(context, color, radiusDp, 0, 0);
   }

   public static final TextView createLabel(Context context, String text, float sizeSp, int color) {
      return createLabel(context, text, sizeSp, color, false, 1);
   }

   public static final TextView createLabel(Context context, String text, float sizeSp, int color, boolean bold) {
      return createLabel(context, text, sizeSp, color, bold, 1);
   }

   public static final TextView createButton(Context context, String label, Function0<Unit> onClick) {
      return createButton(context, label, false, 0, onClick);
   }

   public static final View addFocusScale(View v) {
      return addFocusScale(v, 1.05F);
   }

   static {
      // The two trailing arguments mark which of the last parameters take their default values.
      ColorScheme[] palettes = new ColorScheme[]{
     new ColorScheme(
           "Ivory Sage",
           parseHexColor("#F6F2E6"),
           parseHexColor("#F2E7E8CF"),
           parseHexColor("#FFD9E0BE"),
           parseHexColor("#17210F"),
           parseHexColor("#56633F"),
           parseHexColor("#E8543A"),
           parseHexColor("#4F6B2C"),
           parseHexColor("#FFC8D6A6"),
           0,
           false,
           0,
           3584,
           null),

     new ColorScheme(
           "Neon Olive",
           parseHexColor("#070B08"),
           parseHexColor("#E6131C14"),
           parseHexColor("#FF1E2F1F"),
           parseHexColor("#EFFFF0"),
           parseHexColor("#93B398"),
           parseHexColor("#4DFF88"),
           parseHexColor("#7DFFA8"),
           parseHexColor("#FF12261A"),
           parseHexColor("#04210F"),
           true,
           2),

     new ColorScheme(
           "Rose Petals",
           parseHexColor("#FFF3F4"),
           parseHexColor("#F2FBE0E6"),
           parseHexColor("#FFF6CBD6"),
           parseHexColor("#3A1621"),
           parseHexColor("#8A5362"),
           parseHexColor("#D6336C"),
           parseHexColor("#A63A60"),
           parseHexColor("#FFF7C6D3"),
           0,
           false,
           1,
           1536,
           null),

     new ColorScheme(
           "Lily Neon",
           parseHexColor("#12070D"),
           parseHexColor("#E6260F1B"),
           parseHexColor("#FF40182C"),
           parseHexColor("#FFF0F6"),
           parseHexColor("#C99BAE"),
           parseHexColor("#FF4FA3"),
           parseHexColor("#FF9CCB"),
           parseHexColor("#FF31101F"),
           parseHexColor("#2B0215"),
           true,
           1),

     new ColorScheme(
           "Lavender Mist",
           parseHexColor("#F6F3FC"),
           parseHexColor("#F2E9E2F8"),
           parseHexColor("#FFDCD0F4"),
           parseHexColor("#241B3D"),
           parseHexColor("#625582"),
           parseHexColor("#7C4DFF"),
           parseHexColor("#5B3FB0"),
           parseHexColor("#FFD7C9F5"),
           0,
           false,
           1,
           1536,
           null),

     new ColorScheme(
           "Violet Neon",
           parseHexColor("#0C0814"),
           parseHexColor("#E61A1229"),
           parseHexColor("#FF2B1D45"),
           parseHexColor("#F5F0FF"),
           parseHexColor("#AB9CCB"),
           parseHexColor("#B388FF"),
           parseHexColor("#CDB2FF"),
           parseHexColor("#FF221638"),
           parseHexColor("#170A33"),
           true,
           2),

     new ColorScheme(
           "Ocean Breeze",
           parseHexColor("#F0F7F9"),
           parseHexColor("#F2DDEEF2"),
           parseHexColor("#FFC4E3EA"),
           parseHexColor("#0E2A33"),
           parseHexColor("#4C6B75"),
           parseHexColor("#00819B"),
           parseHexColor("#14697D"),
           parseHexColor("#FFBFE0E8"),
           0,
           false,
           0,
           3584,
           null),

     new ColorScheme(
           "Aqua Neon",
           parseHexColor("#050C10"),
           parseHexColor("#E60D1B22"),
           parseHexColor("#FF15303B"),
           parseHexColor("#EAFBFF"),
           parseHexColor("#8DB4BF"),
           parseHexColor("#27E1FF"),
           parseHexColor("#86EEFF"),
           parseHexColor("#FF0F2530"),
           parseHexColor("#02222A"),
           true,
           2),

    new ColorScheme(
          "Peach Sunset",
          parseHexColor("#FFF6EE"),
          parseHexColor("#F2FCE6D4"),
          parseHexColor("#FFF8D5B8"),
          parseHexColor("#3B2012"),
          parseHexColor("#85604A"),
          parseHexColor("#E2602B"),
          parseHexColor("#A4501F"),
          parseHexColor("#FFF8D2B1"),
          0,
          false,
          0,
          3584,
          null),

    new ColorScheme(
          "Charcoal Tomato",
          parseHexColor("#141212"),
          parseHexColor("#E6252020"),
          parseHexColor("#FF3A2C29"),
          parseHexColor("#F4F1E6"),
          parseHexColor("#BCACA5"),
          parseHexColor("#E8543A"),
          parseHexColor("#E8A08C"),
          parseHexColor("#FF2E2523"),
          0,
          true,
          0,
          2560,
          null)

};
      // The order of the array sets each theme's index, so an index stored earlier keeps pointing
      // at the same position in this list.
      themes = CollectionsKt.listOf(palettes);
   }
}
