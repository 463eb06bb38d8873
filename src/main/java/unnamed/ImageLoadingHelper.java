/*
 * Provides image-view helpers: one loads a thumbnail with a fallback drawable of initials, and one
 * loads an image with gradient drawables taken from the theme. Both first dispose any request
 * bound to the view and set CENTER_CROP, then skip the loader entirely when the URL is empty. The
 * text helpers derive the initials and normalise URLs.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;
import coil.size.Scale;
import coil.util.CoilUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class ImageLoadingHelper {
	/**
	 * Six fixed pairs of ints built by TuplesKt.to.
	 */
	public static final Pair[] placeholderGradients = {
		TuplesKt.to(-7360434, -14733806),
		TuplesKt.to(-38326, -10874100),
		TuplesKt.to(-871619, -10734586),
		TuplesKt.to(-13649760, -15975882),
		TuplesKt.to(-4038736, -13299137),
		TuplesKt.to(-11563536, -15655091)
	};

	/**
	 * Returns the same array instance, not a copy, so callers share its contents.
	 */
	public static final Pair[] getPlaceholderGradients() {
		return placeholderGradients;
	}

	public static final String toInitials(String title) {
		// Splits on space, hyphen, dot, pipe and colon. For example, "hello world: 2" gives
		// "hello", "world", "" and "2".
		Iterable parts = StringsKt.split(title, new char[]{' ', '-', '.', '|', ':'}, false, 0);
		Collection initialParts = new ArrayList<>();
		for (Object part : parts) {
			Character firstChar = StringsKt.firstOrNull((String) part);
			// Empty parts have no first character and are dropped, as are parts that start with
			// punctuation. In the example, "hello", "world" and "2" remain.
			if (firstChar != null && Character.isLetterOrDigit(firstChar.charValue())) {
				initialParts.add(part);
			}
		}
		// Keeps at most the first two kept parts and joins the first character of each with no
		// separator. The example gives "hw".
		String initials = CollectionsKt.joinToString(CollectionsKt.take(initialParts, 2), "", "", "", -1, "...",
			part -> firstCharacter((String) part));

		// Locale.ROOT keeps the casing independent of the device locale, so the example becomes
		// "HW".
		return initials.toUpperCase(Locale.ROOT);
	}

	public static CharSequence firstCharacter(String part) {
		return StringsKt.take(part, 1);
	}

	public static final void loadThumbnail(
		ImageView imageView,
		String thumbnailUrl,
		String title,
		float cornerRadiusRatio,
		boolean aggressiveScale
	) {
		CoilUtils.dispose(imageView);
		// This single drawable serves as the result for an empty URL and also as the request's
		// placeholder and error image.
		InitialsDrawable fallbackDrawable = new InitialsDrawable(
			title, cornerRadiusRatio, false, 4, null
		);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The background and the 2dp padding are applied only in the non-aggressive mode.
		if (!aggressiveScale) {
			Context context = imageView.getContext();
			Drawable background = OliveUi.createRoundedDrawableDefaults(
				context, 0xFF2B3322, 6, 0, 0, 12, null
			);
			imageView.setBackground(background);
			Context context2 = imageView.getContext();
			int padding = OliveUi.dp(context2, 2);
			imageView.setPadding(padding, padding, padding, padding);
		}
		String resolvedUrl = normalizeUrl(thumbnailUrl);
		// A URL that is blank after trimming shows the initials immediately, and no request is
		// made.
		if (resolvedUrl.isEmpty()) {
			imageView.setImageDrawable(fallbackDrawable);
			return;
		}
		ImageLoader loader = Coil.imageLoader(imageView.getContext());
		ImageRequest.Builder builder = new ImageRequest
			.Builder(imageView.getContext())
			.data(resolvedUrl)
			.target(imageView);
		builder.placeholder(fallbackDrawable);
		builder.error(fallbackDrawable);
		if (!aggressiveScale) {
			builder.crossfade(false);
		}

		builder.listener(new ImageRequest.Listener() {
			@Override
			public void onStart(ImageRequest request) {
			}

			@Override
			public void onError(ImageRequest request, ErrorResult error) {
			}

			@Override
			public void onSuccess(ImageRequest request, SuccessResult result) {
				// After a successful load in the non-aggressive mode the scale type switches to
				// FIT_CENTER. In the aggressive mode it stays CENTER_CROP.
				if (!aggressiveScale) {
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}

			@Override
			public void onCancel(ImageRequest request) {
			}
		});
		loader.enqueue(builder.build());
	}

	public static void loadThumbnailWithDefaults(
		ImageView imageView,
		String thumbnailUrl,
		String title,
		float cornerRadiusRatio,
		boolean aggressiveScale,
		int mask,
		Object marker
	) {
		// Bits of the mask select the default corner ratio and scale flag.
		if ((mask & 4) != 0) {
			// Mask bit 4 forces the corner ratio to 0 and bit 8 forces aggressiveScale. For
			// example, a mask of 12 applies both, and a mask of 0 keeps the passed values.
			cornerRadiusRatio = 0f;
		}

		if ((mask & 8) != 0) {
			aggressiveScale = true;
		}

		loadThumbnail(imageView, thumbnailUrl, title, cornerRadiusRatio, aggressiveScale);
	}

	public static final String normalizeUrl(String url) {
		String normalizedUrl = StringsKt.trim(url).toString();
		if (StringsKt.startsWith(normalizedUrl, "//", false)) {
			return "http:" + normalizedUrl;
		}
		return normalizedUrl;
	}

	public static final void loadGradientImage(
		ImageView imageView,
		String url,
		boolean aggressiveScale
	) {
		CoilUtils.dispose(imageView);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		Context context = imageView.getContext();
		int unflaggedStartColor = OliveUi.currentTheme(context).getGradientStartColor();
		Context context2 = imageView.getContext();
		int unflaggedEndColor = OliveUi.currentTheme(context2).getGradientEndColor();
		// Both gradient drawables use the theme's start and end colours and differ only in the
		// boolean flag.
		Drawable unflaggedDrawable = new GradientPlaceholderDrawable(
			unflaggedStartColor,
			unflaggedEndColor,
			false
		);

		Context context3 = imageView.getContext();
		int startColor = OliveUi.currentTheme(context3).getGradientStartColor();
		Context context4 = imageView.getContext();
		int endColor = OliveUi.currentTheme(context4).getGradientEndColor();
		Drawable flaggedDrawable = new GradientPlaceholderDrawable(
			startColor, endColor, true
		);

		// The URL is neither trimmed nor normalised here. An empty URL shows the flagged drawable
		// in the aggressive mode, and the unflagged one otherwise.
		if (url.length() == 0) {
			imageView.setImageDrawable(aggressiveScale ? flaggedDrawable : unflaggedDrawable);
			return;
		}
		ImageLoader loader = Coil.imageLoader(
			imageView.getContext()
		);

		Context context5 = imageView.getContext();
		ImageRequest.Builder builder = new ImageRequest
			.Builder(context5)
			.data(url)
			.target(imageView);

		// While loading, the flagged drawable is shown; on error, the unflagged one. The result is
		// scaled with FILL.
		builder.placeholder(flaggedDrawable);
		builder.error(unflaggedDrawable);
		builder.scale(Scale.FILL);
		loader.enqueue(
			builder.build()
		);
	}
}
