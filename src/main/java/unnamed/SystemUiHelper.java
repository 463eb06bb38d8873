/*
 * Static helpers that set up activity windows, backgrounds and a back button. setupImmersiveMode
 * is the main entry point: it configures the window and, except for PlayerActivity, installs an
 * inset listener on the content view. That listener calls applyWindowInsets, which pads the view
 * through reduceInset. isTouchDevice gates several choices: window versus view backgrounds, the display
 * attribute change and the theme background. addBackButton builds its button through the mask
 * overload of createBackButton, whose default click action runs handleBack to dispatch a back
 * press.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zalriria.app.ui.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public abstract class SystemUiHelper {

   /**
    * Forwards to the activity's back-press dispatcher and returns Unit.INSTANCE so it can serve as
    * the default click action.
    */
   public static Unit handleBack(HostActivity activity) {
      activity.getOnBackPressedDispatcher().onBackPressed();
      return Unit.INSTANCE;
   }

   // Pads the view by the insets, each reduced by 20dp and kept at least 0
   public static WindowInsetsCompat applyWindowInsets(Activity activity, View v, WindowInsetsCompat windowInsets) {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(reduceInset(activity, insets.left), reduceInset(activity, insets.top), reduceInset(activity, insets.right), reduceInset(activity, insets.bottom));
      // Hands back the same insets object it received, so the caller gets the original insets
      // rather than a modified copy.
      return windowInsets;
   }

   /**
    * With compactShadow true the icon uses the default color on a shadowColor(170) background;
    * with it false, both the icon and background colors come from the current theme.
    */
   public static final ImageView createBackButton(HostActivity activity, boolean compactShadow, Function0<Unit> onBackClick) {
      ImageView button = new ImageView(activity);
      Context context = button.getContext();
      context.getClass();
      button.setImageDrawable(OliveUi.tintedIcon(context, Icons.back, compactShadow ? OliveUi.getDefaultColor() : OliveUi.currentTheme(activity).getTextColor(), 22));
      button.setScaleType(ImageView.ScaleType.CENTER);
      button.setBackground(OliveUi.createRoundedDrawableDefaults(activity, compactShadow ? OliveUi.shadowColor(170) : OliveUi.currentTheme(activity).getSurfaceColor(), 40, 0, 0, 12, null));
      button.setContentDescription("Back");
      button.setOnClickListener((l) -> onBackButtonClick(onBackClick, l));
      return button;
   }

   // Applies the default arguments selected by mask
   public static ImageView createBackButton(HostActivity activity, boolean compactShadow, Function0<Unit> onBackClick, int mask, Object unused) {
      // Bit 1 forces compactShadow to false and bit 2 replaces onBackClick with handleBack, so
      // with mask 3 both defaults apply regardless of the values given.
      if ((mask & 1) != 0) {
         compactShadow = false;
      }
      if ((mask & 2) != 0) {
         onBackClick = () -> handleBack(activity);
      }
      return createBackButton(activity, compactShadow, onBackClick);
   }

   public static final void onBackButtonClick(Function0<Unit> onBackClick, View view) {
      onBackClick.invoke();
   }

   public static final void applyBackground(Activity activity, View view) {
      // When isTouchDevice holds, the drawable goes on the window and the view's own background is
      // cleared; otherwise the view alone carries it.
      if (isTouchDevice(activity)) {
         activity.getWindow().setBackgroundDrawable(BackgroundDrawables.create(activity));
         view.setBackground(null);
      } else {
         view.setBackground(BackgroundDrawables.create(activity));
      }
   }

   public static final int reduceInset(android.content.Context context, int inset) {
      // Receives raw inset values from applyWindowInsets, not dp values; the 20dp
      // amount is converted by OliveUi.dp before it is subtracted.
      return RangesKt.coerceAtLeast(inset - OliveUi.dp(context, 20), 0);
   }

   /**
    * Lets the window draw behind the system bars and sets up its background and inset padding.
    */
   public static final void setupImmersiveMode(Activity activity) {
      WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
      WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
      insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      insetsController.hide(WindowInsetsCompat.Type.systemBars());

      // The attribute change happens only on API 28 and above where isTouchDevice holds; the value
      // passed is 3 from API 30 and 1 below it.
      if (Build.VERSION.SDK_INT >= 28 && isTouchDevice(activity)) {
         Window window = activity.getWindow();
         WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
         attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
         // The attributes object is edited and then written back, because edits to it reach the
         // window only through setAttributes.
         window.setAttributes(attributes);
      }

      // PlayerActivity gets a plain opaque black window and no inset listener or padding.
      if (activity instanceof PlayerActivity) {
         activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
      } else {
         if (!isTouchDevice(activity)) {
            // OR-ing with -16777216 sets the alpha byte to full, so a translucent theme background
            // color still yields an opaque window.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(-16777216 | OliveUi.currentTheme(activity).getBackgroundColor()));
         }
         View contentView = activity.findViewById(android.R.id.content);
         // Without a content view there is nothing to pad, so inset handling is skipped.
         if (contentView == null) {
            return;
         }

         // Every inset dispatch to the content view reapplies its padding through
         // applyWindowInsets.
         ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> applyWindowInsets(activity, v, windowInsets));
         ViewCompat.requestApplyInsets(contentView);
      }
   }

   // The inset listener of setupImmersiveMode for a view other than the content view.
   public static final void applyInsets(Activity activity, View view) {
      ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> applyWindowInsets(activity, v, windowInsets));
      ViewCompat.requestApplyInsets(view);
   }

   public static final void addBackButton(HostActivity activity) {
      // Mask 3 overrides both passed arguments: no compact shadow, and a click that runs
      // handleBack.
      ImageView button = createBackButton(activity, false, null, 3, null);
      // A 40dp square placed with gravity Gravity.TOP | Gravity.START, then
      // offset 6dp from the left and top.
      ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(OliveUi.dp(activity, 40), OliveUi.dp(activity, 40), Gravity.TOP | Gravity.START);
      params.setMargins(OliveUi.dp(activity, 6), OliveUi.dp(activity, 6), 0, 0);
      activity.addContentView(button, params);
   }

   public static final boolean isCompactScreen(Context context) {
      // True only when isTouchDevice holds and the smallest screen width is under 600dp; for
      // example, 411dp qualifies and 600dp does not.
      return isTouchDevice(context) && context.getResources().getConfiguration().smallestScreenWidthDp < 600;
   }

   public static final boolean isTouchDevice(Context context) {
      // True only when the device reports a touchscreen, lacks the leanback and fire_tv features,
      // and its uiMode type bits (uiMode & 15) are not 4, the television type.
      return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) && !context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
   }
}
