/*
 * Paints a placeholder tile for a seed string: a diagonal two-colour gradient in a rounded
 * rectangle, a soft white glow, a tilted translucent oval with a triangle over it, and optionally
 * the initials with a small pill underneath. The constructor fixes the text and palette.
 * onBoundsChange turns the current bounds into shaders and geometry, and draw only replays them,
 * so it depends on onBoundsChange having run for non-empty bounds. Every size is a fraction of the
 * shorter side, which keeps the layout proportional.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import kotlin.Pair;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class InitialsDrawable extends Drawable {

    public final RectF bounds = new RectF();
    public final RectF circleBounds = new RectF();
    public final RectF badgeBounds = new RectF();
    public final Path trianglePath = new Path();
    public final float cornerRadiusRatio;
    public final boolean showText;

    public final String initials;
    public final Pair palette;
    public final Paint gradientPaint;
    public final Paint glowPaint;
    public final Paint circlePaint;
    public final Paint trianglePaint;
    public final Paint textPaint;

    public final Paint badgePaint;

    public InitialsDrawable(String seed, float cornerRadiusRatio, boolean showText) {
        this.cornerRadiusRatio = cornerRadiusRatio;
        this.showText = showText;
        // A one-character result is widened from the seed itself, and an empty one falls back to a
        // fixed pair of letters.
        String initials = ImageLoadingHelper.toInitials(seed);
        if (initials.length() == 1) {
            // Single initial: use up to two characters of the first alphanumeric word instead
            var startAt = -1;
            var maxLength = seed.length();
            // Finds the first letter or digit; startAt stays -1 when the seed has none.
            for (var i = 0; i < maxLength; i++) {
                if (Character.isLetterOrDigit(seed.charAt(i))) {
                    startAt = i;
                    break;
                }
            }
            String leadingWord = StringsKt.drop(seed, RangesKt.coerceAtLeast(startAt, 0));
            maxLength = leadingWord.length();
            // Cuts the word at its first non-alphanumeric character, so "ab-c" becomes "ab".
            for (var i = 0; i < maxLength; i++) {
                if (!Character.isLetterOrDigit(leadingWord.charAt(i))) {
                    leadingWord = leadingWord.substring(0, i);
                    break;
                }
            }
            String leadingChars = StringsKt.take(leadingWord, 2);
            // An empty result keeps the original single initial.
            if (leadingChars.length() != 0) {
                initials = leadingChars;
            }
        } else if (initials.length() == 0) {
            initials = "TV";
        }
        this.initials = initials;
        // floorMod keeps the index in range even for negative hash codes: a hash of -7 with 5
        // gradients gives 3. The same seed therefore always maps to the same palette.
        this.palette = ImageLoadingHelper
                .getPlaceholderGradients()[Math.floorMod(seed.hashCode(), ImageLoadingHelper.getPlaceholderGradients().length)];
        this.gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Warm-white paints, at low alpha for the oval and triangle and fully opaque for the badge
        // and text.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x24FFF8EE);
        this.circlePaint = paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x30FFF8EE);
        this.trianglePaint = paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFF8EE);
        this.badgePaint = paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFF8EE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        this.textPaint = paint;
    }

    // Bit 4 of the mask leaves showText at its default, true.
    public InitialsDrawable(String seed, float cornerRadiusRatio, boolean showText, int mask, Object marker) {
        this(seed, cornerRadiusRatio, (mask & 4) != 0 || showText);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners and the partly transparent shapes
        // leave see-through pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect rect) {
        // Empty bounds skip all setup; draw checks the same rectangle and paints nothing.
        bounds.set(rect);
        if (bounds.isEmpty()) {
            return;
        }
        // Shorter side, so the shapes keep their proportions on non-square tiles.
        float size = Math.min(bounds.width(), bounds.height());
        // The palette's first and second are the start and end colours, running from the top-left corner to the
        // bottom-right corner.
        gradientPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, ((Number) palette
                .getFirst())
                .intValue(), ((Number) palette.getSecond()).intValue(), Shader.TileMode.CLAMP));
        // The glow centre sits on the top edge a fifth of the way across, with a radius of three
        // quarters of the longer side, and fades to fully transparent.
        glowPaint.setShader(new RadialGradient(
                bounds.left + bounds.width() * 0.2f,
                bounds.top,
                Math.max(bounds.width(), bounds.height()) * 0.75f,
                0x55FFFFFF,
                0x00FFFFFF,
                Shader.TileMode.CLAMP
        ));

        // For a 100x100 tile at the origin, the oval centre is (80, 82) with radii 33 and 47. That
        // gives bounds (47, 35, 113, 129), which spill past the tile and are cut by the clip in
        // draw.
        float circleCenterX = bounds.right - size * 0.2f;
        float circleCenterY = bounds.bottom - size * 0.18f;
        float circleRadiusX = size * 0.33f;
        float circleRadiusY = size * 0.47f;
        circleBounds.set(
                circleCenterX - circleRadiusX,
                circleCenterY - circleRadiusY,
                circleCenterX + circleRadiusX,
                circleCenterY + circleRadiusY
        );

        trianglePath.reset();
        // Right-pointing triangle around the oval centre; with size 100 its corners are (69, 65),
        // (99, 82) and (69, 99).
        trianglePath.moveTo(circleCenterX - size * 0.11f, circleCenterY - size * 0.17f);
        trianglePath.lineTo(circleCenterX + size * 0.19f, circleCenterY);
        trianglePath.lineTo(circleCenterX - size * 0.11f, circleCenterY + size * 0.17f);
        trianglePath.close();

        // Text is 40% of size, with a dark shadow offset downward by half its blur radius.
        textPaint.setTextSize(size * 0.4f);
        textPaint.setShadowLayer(size * 0.05f, 0f, size * 0.025f, 0x66000000);

        // The badge sits 22% of size below the centre; size 100 gives bounds (37, 72, 63, 76.5).
        float badgeTop = bounds.centerY() + size * 0.22f;
        badgeBounds.set(
                bounds.centerX() - size * 0.13f,
                badgeTop,
                bounds.centerX() + size * 0.13f,
                badgeTop + size * 0.045f
        );
    }

    @Override
    public void draw(Canvas canvas) {
        if (bounds.isEmpty()) {
            return;
        }

        // Corner radius scales with the shorter side, so ratio 0.1 on a 100x200 tile gives 10.
        float corner = cornerRadiusRatio * Math.min(bounds.width(), bounds.height());
        // This outer save pairs with the final restore, which undoes the clip.
        canvas.save();
        canvas.clipRect(bounds);
        canvas.drawRoundRect(bounds, corner, corner, gradientPaint);
        canvas.drawRoundRect(bounds, corner, corner, glowPaint);

        // The rotation applies only to the oval; restoring before the triangle keeps it and the
        // text upright.
        canvas.save();
        canvas.rotate(38f, circleBounds.centerX(), circleBounds.centerY());
        canvas.drawOval(circleBounds, circlePaint);
        canvas.restore();

        canvas.drawPath(trianglePath, trianglePaint);

        if (showText) {
            // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically; the extra 4% of height lifts them slightly.
            float baseline = bounds.centerY() - ((textPaint.ascent() + textPaint.descent()) / 2f) - (bounds.height() * 0.04f);
            canvas.drawText(initials, bounds.centerX(), baseline, textPaint);
            // A corner radius equal to the badge height rounds its short ends into a pill.
            canvas.drawRoundRect(badgeBounds, badgeBounds.height(), badgeBounds.height(), badgePaint);
        }

        canvas.restore();
    }
}
