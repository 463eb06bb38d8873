/*
 * Static helpers that set up activity windows, backgrounds and a back button. setupImmersiveMode
 * is the main entry point: it configures the window and, except for PlayerActivity, installs an
 * inset listener on the content view. That listener calls applyWindowInsets, which pads the view
 * through dpToPx. isTelevision gates several choices: window versus view backgrounds, the display
 * attribute change and the theme background. addBackButton builds its button through the mask
 * overload of createBackButton, whose default click action runs handleBack to dispatch a back
 * press.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
   public static Unit handleBack(HostActivity $this$handleBack) {
      $this$handleBack.getOnBackPressedDispatcher().onBackPressed();
      return Unit.INSTANCE;
   }

   // Pads the view by the insets, each reduced by 20dp and kept at least 0
   public static WindowInsetsCompat applyWindowInsets(Activity $this$applyWindowInsets, View v, WindowInsetsCompat windowInsets) {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(dpToPx($this$applyWindowInsets, insets.left), dpToPx($this$applyWindowInsets, insets.top), dpToPx($this$applyWindowInsets, insets.right), dpToPx($this$applyWindowInsets, insets.bottom));
      // Hands back the same insets object it received, so the caller gets the original insets
      // rather than a modified copy.
      return windowInsets;
   }

   /**
    * With compactShadow true the icon uses the default color on a shadowColor(170) background;
    * with it false, both the icon and background colors come from the current theme.
    */
   public static final ImageView createBackButton(HostActivity $this$createBackButton, boolean compactShadow, Function0<Unit> onBackClick) {
      ImageView button = new ImageView((Context) $this$createBackButton);
      Context context = button.getContext();
      context.getClass();
      button.setImageDrawable(OliveUi.tintedIcon(context, Icons.back, compactShadow ? OliveUi.getDefaultColor() : OliveUi.currentTheme($this$createBackButton).getTextColor(), 22));
      button.setScaleType(ImageView.ScaleType.CENTER);
      button.setBackground(OliveUi.createRoundedDrawableDefaults((Context) $this$createBackButton, compactShadow ? OliveUi.shadowColor(170) : OliveUi.currentTheme($this$createBackButton).getSurfaceColor(), 40, 0, 0, 12, (Object) null));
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

   public static final void onBackButtonClick(Function0<Unit> $onBackClick, View it) {
      $onBackClick.invoke();
   }

   public static final void applyBackground(Activity activity, View view) {
      // When isTelevision holds, the drawable goes on the window and the view's own background is
      // cleared; otherwise the view alone carries it.
      if (isTelevision(activity)) {
         activity.getWindow().setBackgroundDrawable(BackgroundDrawables.create(activity));
         view.setBackground(null);
      } else {
         view.setBackground(BackgroundDrawables.create(activity));
      }
   }

   public static final int dpToPx(android.content.Context $this$dpToPx, int dp) {
      // Receives raw inset values from applyWindowInsets despite the parameter name; the 20dp
      // amount is converted by OliveUi.dp before it is subtracted.
      return RangesKt.coerceAtLeast(dp - OliveUi.dp($this$dpToPx, 20), 0);
   }

   /**
    * Lets the window draw behind the system bars and sets up its background and inset padding.
    */
   public static final void setupImmersiveMode(Activity $this$setupImmersiveMode) {
      WindowCompat.setDecorFitsSystemWindows($this$setupImmersiveMode.getWindow(), false);
      WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat($this$setupImmersiveMode.getWindow(), $this$setupImmersiveMode.getWindow().getDecorView());
      insetsController.setSystemBarsBehavior(2);
      insetsController.hide(WindowInsetsCompat.Type.systemBars());

      // The attribute change happens only on API 28 and above where isTelevision holds; the value
      // passed is 3 from API 30 and 1 below it.
      if (Build.VERSION.SDK_INT >= 28 && isTelevision($this$setupImmersiveMode)) {
         Window window = $this$setupImmersiveMode.getWindow();
         WindowManager.LayoutParams attributes = $this$setupImmersiveMode.getWindow().getAttributes();
         attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30 ? 3 : 1;
         // The attributes object is edited and then written back, because edits to it reach the
         // window only through setAttributes.
         window.setAttributes(attributes);
      }

      // PlayerActivity gets a plain opaque black window and no inset listener or padding.
      if ($this$setupImmersiveMode instanceof PlayerActivity) {
         ((PlayerActivity) $this$setupImmersiveMode).getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
      } else {
         if (!isTelevision($this$setupImmersiveMode)) {
            // OR-ing with -16777216 sets the alpha byte to full, so a translucent theme background
            // color still yields an opaque window.
            $this$setupImmersiveMode.getWindow().setBackgroundDrawable(new ColorDrawable(-16777216 | OliveUi.currentTheme($this$setupImmersiveMode).getBackgroundColor()));
         }
         View contentView = $this$setupImmersiveMode.findViewById(android.R.id.content);
         // Without a content view there is nothing to pad, so inset handling is skipped.
         if (contentView == null) {
            return;
         }

         // Every inset dispatch to the content view reapplies its padding through
         // applyWindowInsets.
         ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> applyWindowInsets($this$setupImmersiveMode, v, windowInsets));
         ViewCompat.requestApplyInsets(contentView);
      }
   }

   // The inset listener of setupImmersiveMode for a view other than the content view.
   public static final void applyInsets(Activity activity, View view) {
      ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> applyWindowInsets(activity, v, windowInsets));
      ViewCompat.requestApplyInsets(view);
   }

   public static final void addBackButton(HostActivity $this$addBackButton) {
      // Mask 3 overrides both passed arguments: no compact shadow, and a click that runs
      // handleBack.
      ImageView button = createBackButton($this$addBackButton, false, (Function0<Unit>) null, 3, (Object) null);
      // A 40dp square placed with gravity 8388659, which is Gravity.TOP | Gravity.START, then
      // offset 6dp from the left and top.
      ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(OliveUi.dp($this$addBackButton, 40), OliveUi.dp($this$addBackButton, 40), 8388659);
      params.setMargins(OliveUi.dp($this$addBackButton, 6), OliveUi.dp($this$addBackButton, 6), 0, 0);
      $this$addBackButton.addContentView(button, params);
   }

   public static final boolean isCompactScreen(Context $this$isCompactScreen) {
      // True only when isTelevision holds and the smallest screen width is under 600dp; for
      // example, 411dp qualifies and 600dp does not.
      return isTelevision($this$isCompactScreen) && $this$isCompactScreen.getResources().getConfiguration().smallestScreenWidthDp < 600;
   }

   public static final boolean isTelevision(Context $this$isTelevision) {
      // True only when the device reports a touchscreen, lacks the leanback and fire_tv features,
      // and its uiMode type bits (uiMode & 15) are not 4, the television type.
      return $this$isTelevision.getPackageManager().hasSystemFeature("android.hardware.touchscreen") && !$this$isTelevision.getPackageManager().hasSystemFeature("android.software.leanback") && !$this$isTelevision.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") && ($this$isTelevision.getResources().getConfiguration().uiMode & 15) != 4;
   }
}
