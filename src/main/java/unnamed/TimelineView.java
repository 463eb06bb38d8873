/*
 * Renders a programme guide: a header with a date and four half-hour slot markers, then one row
 * per Programme with its logo, title and favourite star on the left and its Broadcast segments on
 * a time axis to the right. timeToX maps the two hours after windowStart linearly onto the area
 * right of timelineStart, and every draw step uses it. D-pad keys, touch gestures and a 30-second
 * refresh task change selectedIndex, firstIndex, focusTime and windowStart, then redraw and
 * usually fire onMoved. onDraw pulls segment lists and logos lazily: missing segments are reported
 * to noSegmentSink, and missing logos start an async load that redraws on success.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ImageRequest;
import coil.target.Target;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * A programme guide view. Each row represents a channel and shows, within a time window of four
 * 30 minute slots, blocks for the programmes that fall into that window.
 */
public final class TimelineView extends View {

    // --------------------------------------------------------------------------------------------

    public static final Companion Companion = new Companion(null);

    /** Background colour drawn behind a loaded channel logo. */
    public static final int LOGO_BACKGROUND = -13946078;

    public static final class Companion {

        public Companion() {
        }

        public /* synthetic */ Companion( DefaultConstructorMarker marker) {
            this();
        }
    }

	// region Data Providers
    /** Returns the segment list for a [Programme], or null if not yet loaded. */
    private final Function1<? super unnamed.Programme, ?> segmentLookup;
    /** Notified when a programme has no cached segment list (so loading can be triggered). */
    private final Function1<? super unnamed.Programme, ?> noSegmentSink;
    /** Returns whether a programme is marked as a favourite. */
    private final Function1<? super unnamed.Programme, ?> favouriteCheck;
	// endregion

	// region Callbacks
    /** Fired when the focused row or the focus time changes. */
    private Function1<? super unnamed.Programme, ?> onMoved = item -> noOpMovedAction(item);
    /** Fired when the user presses OK/centre or taps the selected row to open it. */
    private Function1<? super unnamed.Programme, ?> onOpen = item -> noOpItemAction(item);
    /** Fired when the user long-presses a row or holds OK/centre. */
    private Function1<? super unnamed.Programme, ?> onHold = item -> noOpHoldAction(item);
    /** Fired when the user tries to move the focus left past the current time. */
    private Function0<Unit> onLeftEdge = TimelineView::noOpAction;
    /** Fired when the user navigates near the end of the loaded programme list. */
    private Function0<Unit> onNearEnd = TimelineView::noOpNearEndAction;
	// endregion

	// region Time Parameters
    private final unnamed.ColorScheme colors;

    private final float rowHeight;
    private final float headerHeight;
    private final float timelineStart;
    private final float stripWidth;
    private final float cornerRadius;

    /**
     * 30 minutes is 1,800,000 ms, so the visible window is 7,200,000 ms. Window starts are rounded
     * down to multiples of this slot length.
     */
    private final long timeSlotMillis = 30 * 60 * 1000L;
    private final long visibleWindowMillis = timeSlotMillis * 4;
    // endregion

	// region Selection State
    private int selectedIndex;
    /**
     * Index of the item drawn in the topmost row. Scrolling and clampFirstIndex keep it within
     * 0..max(size - visibleRows, 0).
     */
    private int firstIndex;
    /**
     * Epoch millis at the left edge of the time axis. Every assignment rounds it down to a slot
     * boundary, or to a boundary minus two slots.
     */
    private long windowStart;
    /**
     * The instant whose segment is highlighted in the selected row while the view has focus.
     * Left/right keys move it segment by segment.
     */
    private long focusTime;

    /**
     * Set on the first auto-repeat of OK/Enter, so onHold fires once per hold and onKeyUp skips
     * onOpen afterwards.
     */
    private boolean longPressHandled;
    /**
     * Vertical drag distance in pixels not yet turned into whole rows. The remainder is kept
     * between onScroll calls, so slow drags still add up to a row.
     */
    private float scrollOffset;
	// endregion

	// region Items State
    private List<unnamed.Programme> items = Collections.emptyList();
	// endregion

	// region Drawing Resources
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths logos, which are always drawn scaled into the logo box.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint titlePaint;
    private final TextPaint subtitlePaint;
    /**
     * A single RectF shared by every draw helper, so no rect is allocated per block during onDraw.
     * Its contents last only until the next helper call.
     */
    private final RectF rectBuffer = new RectF();
    /**
     * Loaded logo bitmaps keyed by logo URL. With the default sizeOf, the limit of 80 counts
     * entries, not bytes.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(80);
    /**
     * Initials placeholders keyed by programme title, so rows without a logo reuse one drawable
     * per title.
     */
    private final LruCache<String, unnamed.InitialsDrawable> placeholderCache = new LruCache<>(80);
    /**
     * URLs whose load has been started. add() returning false stops a second request while one is
     * pending, and a successful load removes the URL.
     */
    private final HashSet<String> loadingUrls = new HashSet<>();

    /**
     * Formats the header date as weekday, day of month and short month name in the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    /**
     * Every 30 s, while the view lacks focus and focusTime has fallen behind the clock, moves
     * focusTime to now and realigns windowStart to the slot containing now. For example, now 17
     * minutes into a slot rounds down to that slot's start. The view always redraws so the now
     * line and progress bars advance. The task reposts itself until onDetachedFromWindow removes
     * it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (!hasFocus() && focusTime < now) {
                focusTime = now;
                windowStart = (now / timeSlotMillis) * timeSlotMillis;
            }
            invalidate();
            postDelayed(this, 30_000);
        }
    };
    private final GestureDetector gestureDetector;
	// endregion

    public TimelineView(Context context,  Function1<? super unnamed.Programme, ?> segmentLookup,  Function1<? super unnamed.Programme, ?> noSegmentSink,  Function1<? super unnamed.Programme, ?> favouriteCheck) {
        super(context);

        this.segmentLookup = segmentLookup;
        this.noSegmentSink = noSegmentSink;
        this.favouriteCheck = favouriteCheck;
        // Colour scheme read once at construction and used for all drawing.
        colors = OliveUi.currentTheme(context);

        // Layout dimensions are converted from dp to pixels once, and every layout calculation
        // below works in pixels.
        rowHeight = OliveUi.dp(context, 50);
        headerHeight = OliveUi.dp(context, 28);
        timelineStart = OliveUi.dp(context, 236);
        stripWidth = OliveUi.dp(context, 3);
        cornerRadius = OliveUi.dp(context, 8);

        {
            long now = System.currentTimeMillis();
            // Starts the axis at the slot containing the current time, with focus on the present
            // moment.
            windowStart = (now / timeSlotMillis) * timeSlotMillis;
        }
        focusTime = System.currentTimeMillis();

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(OliveUi.dp(context, 13));
        titlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint.setTextSize(OliveUi.dp(context, 11));

        setFocusable(true);
        // Touch does not take focus, so tapping alone never triggers the accent highlight, which
        // needs hasFocus().
        setFocusableInTouchMode(false);

        // Receives every touch event through onTouchEvent and maps taps, drags and long presses to
        // rows.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector receiving the rest of the gesture.
                // Without it, taps, scrolls and long presses would never be reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The row is found by subtracting the header, dividing by row height and
                // truncating, then adding firstIndex. With a 28dp header and 50dp rows, a tap
                // 120dp below the header gives firstIndex + 2. A tap just inside the header
                // truncates to row 0 too, which is why the y check follows.
                int row = firstIndex + (int) ((e.getY() - headerHeight) / rowHeight);
                if (e.getY() < headerHeight || row < 0 || row >= getItems().size()) return false;
                // A tap on the already selected row opens it. A tap on any other row only moves
                // the selection there.
                if (row == getRow()) {
                    getOnOpen().invoke(getItems().get(row));
                } else {
                    selectedIndex = row;
                    getOnMoved().invoke(getItems().get(row));
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the current y, so dragging upward adds to the
                // offset and advances firstIndex.
                scrollOffset += distanceY;
                // The cast truncates toward zero. With 50px rows, an offset of 130 shifts 2 rows
                // and keeps 30, and -70 shifts -1 and keeps -20.
                int rowShift = (int) (scrollOffset / rowHeight);
                if (rowShift != 0) {
                    scrollOffset -= rowShift * rowHeight;
                    // Scrolling moves only the first visible row, never selectedIndex. The clamp
                    // stops it once the last page is full, and at 0 for short lists.
                    firstIndex = RangesKt.coerceIn(firstIndex + rowShift, 0, RangesKt.coerceAtLeast(getItems().size() - computeVisibleRows(), 0));
                    // Fires on every row shift while within 30 items of the end, so the callback
                    // must tolerate repeated calls.
                    if (firstIndex > getItems().size() - 30) getOnNearEnd().invoke();
                    invalidate();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Uses the same row arithmetic as taps. Out-of-range rows give a null item and no
                // callback.
                int row = firstIndex + (int) ((e.getY() - headerHeight) / rowHeight);
                unnamed.Programme item = CollectionsKt.getOrNull(getItems(), row);
                if (item != null) getOnHold().invoke(item);
            }
        });
    }

    // region Accessors

    public int getRow() {
        return selectedIndex;
    }

    public List<unnamed.Programme> getItems() {
        return items;
    }

    public Function1<? super unnamed.Programme, ?> getOnMoved() {
        return onMoved;
    }

    public void setOnMoved(Function1<? super unnamed.Programme, ?> v) {
        onMoved = v;
    }

    public Function1<? super unnamed.Programme, ?> getOnOpen() {
        return onOpen;
    }

    public void setOnOpen(Function1<? super unnamed.Programme, ?> v) {
        onOpen = v;
    }

    public Function1<? super unnamed.Programme, ?> getOnHold() {
        return onHold;
    }

    public void setOnHold(Function1<? super unnamed.Programme, ?> v) {
        onHold = v;
    }

    public Function0<Unit> getOnLeftEdge() {
        return onLeftEdge;
    }

    public void setOnLeftEdge(Function0<Unit> v) {
        onLeftEdge = v;
    }

    public Function0<Unit> getOnNearEnd() {
        return onNearEnd;
    }

    public void setOnNearEnd(Function0<Unit> v) {
        onNearEnd = v;
    }
	// endregion

    public void setItems(List<unnamed.Programme> items, boolean keepSelection) {
        // Without keepSelection the view jumps back to the top. Either way selectedIndex is
        // clamped to 0..size-1, and an empty list leaves it at 0.
        // firstIndex is clamped as a scroll clamps it, so a shorter list still shows rows.
        this.items = items;
        if (!keepSelection) {
            selectedIndex = 0;
            firstIndex = 0;
        }
        selectedIndex = RangesKt.coerceIn(selectedIndex, 0, RangesKt.coerceAtLeast(items.size() - 1, 0));
        firstIndex = RangesKt.coerceIn(firstIndex, 0, RangesKt.coerceAtLeast(items.size() - computeVisibleRows(), 0));
        invalidate();
    }

    public int computeVisibleRows() {
        // Counts whole rows below the header, at least 1, so layout code gets a sane value even
        // before the view is measured. A 328dp-tall view with a 28dp header and 50dp rows gives 6.
        return RangesKt.coerceAtLeast((int) ((getHeight() - headerHeight) / rowHeight), 1);
    }

    public int withAlpha(int color, float fraction) {
        // Scales only the alpha channel. An opaque colour with fraction 0.5 gets alpha 127 after
        // truncation.
        return Color.argb((int) (Color.alpha(color) * fraction), Color.red(color), Color.green(color), Color.blue(color));
    }

    public float timeToX(long timeMillis) {
        // Linear mapping from time to x. With 1200px right of timelineStart, windowStart + 30
        // minutes lands at timelineStart + 300. Times outside the window map outside the axis, so
        // callers clamp first.
        float span = getWidth() - timelineStart;
        return timelineStart + span * (timeMillis - windowStart) / visibleWindowMillis;
    }

    public void drawRoundedBlock(Canvas canvas, float left, float top, float right, float bottom, int color, float radius) {
        // Overwrites rectBuffer and fillPaint's colour, so callers must not rely on either after
        // this call.
        rectBuffer.set(left, top, right, bottom);
        fillPaint.setColor(color);
        canvas.drawRoundRect(rectBuffer, radius, radius, fillPaint);
    }

    public void drawEllipsizedText(Canvas canvas, String text, float left, float centerY,
                                    float maxWidth, TextPaint paint, int color) {
        // text areas narrower than 16dp are skipped
        if (maxWidth < OliveUi.dp(getContext(), 16)) return;
        // The paint's colour is changed in place, so each caller passes the colour it needs.
        paint.setColor(color);
        CharSequence trimmed = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
        // The baseline is centerY minus half of (ascent + descent). Ascent is negative, so with
        // ascent -12 and descent 3 the baseline is centerY + 4.5, which centres the glyphs
        // vertically.
        canvas.drawText(trimmed, 0, trimmed.length(), left, centerY - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    public void drawWrappedText(Canvas canvas, String text, float left, float centerY, float maxWidth) {
        // breakText returns how many leading characters fit in maxWidth. If the whole title fits,
        // it is drawn as one centred line.
        int fitChars = titlePaint.breakText(text, true, maxWidth, null);
        if (fitChars >= text.length()) {
            drawEllipsizedText(canvas, text, left, centerY, maxWidth, titlePaint, colors.textPrimary());
            return;
        }
        // break at the last space within the characters that fit
        int breakIndex = StringsKt.lastIndexOf(text, ' ', fitChars, false);
        // if there is no such space simply break by character
        int firstLineEnd = breakIndex > 0 ? breakIndex : fitChars;
        // The first line stops before the break space and sits 8dp above the row centre. The
        // second line sits 9dp below it.
        drawEllipsizedText(canvas, text.substring(0, firstLineEnd), left, centerY - OliveUi.dp(getContext(), 8), maxWidth, titlePaint, colors.textPrimary());
        // The remainder is trimmed so the break space does not indent it, and it is ellipsized, so
        // titles never take more than two lines.
        drawEllipsizedText(canvas, StringsKt.trim(text.substring(firstLineEnd)).toString(), left, centerY + OliveUi.dp(getContext(), 9), maxWidth, titlePaint, colors.textPrimary());
    }

    // region Drawing

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first refresh runs 30 s after attach, and the task keeps reposting itself from then
        // on.
        postDelayed(refreshTask, 30_000);
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the task before detaching ends the self-reposting loop while the view is off
        // screen.
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The clock is read once, so every now comparison in this frame agrees.
        long now = System.currentTimeMillis();
        long windowEnd = windowStart + visibleWindowMillis;

        // region Header (date + time slots)
        String dateLabel = dateFormat.format(new Date(windowStart));
        // The date of windowStart fills the left column, with 9dp padding on each side.
        drawEllipsizedText(canvas, dateLabel, OliveUi.dp(getContext(), 9), headerHeight / 2f, timelineStart - OliveUi.dp(getContext(), 9) * 2f, titlePaint, colors.headerText());

        // Each slot gets a 2dp-wide tick at its start time.
        for (int i = 0; i < 4; i++) {
            long slotTime = windowStart + i * timeSlotMillis;
            float slotX = timeToX(slotTime);
            drawRoundedBlock(canvas, slotX, OliveUi.dp(getContext(), 6), timeToX(slotTime) + OliveUi.dp(getContext(), 2), headerHeight - OliveUi.dp(getContext(), 6), withAlpha(colors.textSecondary(), 0.6f), cornerRadius);
            // don't print the time label if it would overlap with the current time indicator
            if (timeToX(now) < slotX - OliveUi.dp(getContext(), 36) || timeToX(now) > slotX + OliveUi.dp(getContext(), 96)) {
                // The label is hidden when the now pill lies between 36dp left and 96dp right of
                // the tick, which is where the two would collide.
                drawEllipsizedText(canvas, TimeFormatter.format(getContext(), slotTime), timeToX(slotTime) + OliveUi.dp(getContext(), 8), headerHeight / 2f, OliveUi.dp(getContext(), 90), titlePaint, colors.textPrimary());
            }
        }
        // endregion

        // region Row list
        canvas.save();
        // Rows are clipped below the header because the extra bottom row may reach past the view's
        // height.
        canvas.clipRect(0, headerHeight, getWidth(), getHeight()); // clipped within allocated height

        int firstVisible = firstIndex;
        // One extra row is drawn for the partly visible bottom row, capped at the list size.
        int lastVisible = Math.min(items.size(), firstIndex + computeVisibleRows() + 1);
        for (int i = firstVisible; i < lastVisible; i++) {
            unnamed.Programme programme = items.get(i);
            // Row positions are relative to firstIndex. Subtracting stripWidth from the bottom
            // leaves a gap between rows.
            float rowTop = headerHeight + (i - firstIndex) * rowHeight;
            float rowBottom = rowTop + rowHeight - stripWidth;
            float rowCenter = rowTop + (rowHeight - stripWidth) / 2f;
            boolean isFocusedRow = (i == selectedIndex);

            // background strip for the left column
            drawRoundedBlock(canvas, 0, rowTop, timelineStart - stripWidth * 2f, rowBottom,
                    isFocusedRow ? colors.surfaceHighlight() : colors.surface(), cornerRadius);
            if (isFocusedRow) {
                // draw focused row indicator as a thin vertical accent line
                drawRoundedBlock(canvas, 0, rowTop + OliveUi.dp(getContext(), 10), OliveUi.dp(getContext(), 4), rowBottom - OliveUi.dp(getContext(), 10), colors.accent(), cornerRadius);
            }
            // row index
            drawEllipsizedText(canvas, String.valueOf(i + 1), OliveUi.dp(getContext(), 9), rowCenter, OliveUi.dp(getContext(), 34), subtitlePaint, colors.textSecondary());
            // channel logo
            drawLogo(canvas, programme, OliveUi.dp(getContext(), 40), rowCenter);
            // favourite indicator
            boolean isFavourite = (Boolean) favouriteCheck.invoke(programme);
            // The title is narrowed by 28dp when a star follows and by 12dp otherwise.
            float nameStart = OliveUi.dp(getContext(), 94);
            drawWrappedText(canvas, programme.title(), nameStart, rowCenter,
                    timelineStart - nameStart - OliveUi.dp(getContext(), isFavourite ? 28 : 12));
            if (isFavourite) {
                drawEllipsizedText(canvas, "★", timelineStart - OliveUi.dp(getContext(), 26), rowCenter,
                        OliveUi.dp(getContext(), 18), titlePaint, colors.accent());
            }

            // segments (either programmes listed in the segment provider or the 'no programme info' segment)
            @SuppressWarnings("unchecked")
            List<unnamed.Broadcast> segments = (List<unnamed.Broadcast>) segmentLookup.invoke(programme);
            // Null means the list is not loaded yet. The sink is called on every frame that draws
            // this row until a list appears.
            if (segments == null) noSegmentSink.invoke(programme);
            boolean drewSegment = false;
            if (segments != null) {
                for (unnamed.Broadcast segment : segments) {
                    // Segments ending at or before windowStart, or starting at or after windowEnd,
                    // are skipped. Touching an edge counts as outside.
                    if (segment.endMillis() <= windowStart || segment.startMillis() >= windowEnd) continue;
                    drewSegment = true;

                    // Segment edges are clamped to the window so partly visible segments start at
                    // the axis edge. The end is pulled in by stripWidth to leave a gap between
                    // adjacent blocks.
                    float segmentStart = timeToX(Math.max(segment.startMillis(), windowStart));
                    float segmentEnd = timeToX(Math.min(segment.endMillis(), windowEnd)) - stripWidth;
                    float segmentWidth = segmentEnd - segmentStart;
                    // Blocks narrower than a pixel are not drawn, but drewSegment is already true,
                    // so the row still skips the unavailable placeholder.
                    if (segmentWidth < 1) continue;

                    // Fill colour priority is selected (needs focus), then currently airing, then
                    // past (half alpha), then normal. Start times are inclusive and end times
                    // exclusive.
                    boolean isSelected = isFocusedRow && hasFocus() && focusTime >= segment.startMillis() && focusTime < segment.endMillis();
                    boolean isCurrent = now >= segment.startMillis() && now < segment.endMillis();
                    boolean isPast = segment.endMillis() <= now;

                    drawRoundedBlock(canvas, segmentStart, rowTop, segmentEnd, rowBottom,
                            isSelected ? colors.accent() : isCurrent ? colors.surfaceHighlight() : isPast ? withAlpha(colors.surface(), 0.5f) : colors.surface(), cornerRadius);

                    int titleColor = isSelected ? colors.onAccent() : isPast ? colors.textSecondary() : colors.textPrimary();
                    // Text gets 9dp padding on each side. drawEllipsizedText skips anything under
                    // 16dp, so narrow blocks show no text.
                    float textWidth = segmentWidth - (2f * OliveUi.dp(getContext(), 9));
                    // The title is centred 16dp below the row top and the time range 33dp below
                    // it.
                    drawEllipsizedText(canvas, segment.title(), segmentStart + OliveUi.dp(getContext(), 9), rowTop + OliveUi.dp(getContext(), 16), textWidth, titlePaint, titleColor);
                    drawEllipsizedText(canvas, TimeFormatter.format(getContext(), segment.startMillis()) + " – " + TimeFormatter.format(getContext(), segment.endMillis()),
                            segmentStart + OliveUi.dp(getContext(), 9), rowTop + OliveUi.dp(getContext(), 33), textWidth, subtitlePaint, isSelected ? colors.onAccent() : colors.textSecondary());

                    // A progress bar is shown only on the airing segment, and only when the block
                    // is wider than 27dp.
                    if (isCurrent && segmentWidth > OliveUi.dp(getContext(), 9) * 3f) {
                        // For a segment from 0 to 3,600,000 ms with now at 900,000, the fraction
                        // is 0.25. A duration of at least 1 avoids dividing by zero.
                        float progressFraction = (float) (now - segment.startMillis()) / RangesKt.coerceAtLeast(segment.endMillis() - segment.startMillis(), 1L);
                        float progressStart = segmentStart + OliveUi.dp(getContext(), 9);
                        float progressEnd = segmentEnd - OliveUi.dp(getContext(), 9);
                        float progressTop = rowBottom - OliveUi.dp(getContext(), 6);
                        float progressBottom = progressTop + OliveUi.dp(getContext(), 3);
                        // A translucent track is drawn first, then the filled part up to
                        // progressFraction on top of it.
                        drawRoundedBlock(canvas, progressStart, progressTop, progressEnd, progressBottom, withAlpha(isSelected ? colors.onAccent() : colors.textSecondary(), 0.35f), stripWidth);
                        drawRoundedBlock(canvas, progressStart, progressTop, (progressEnd - progressStart) * progressFraction + progressStart, progressBottom,
                                isSelected ? colors.onAccent() : colors.accent(), stripWidth);
                    }
                }
            }
            // Reached when segments are not loaded or none overlap the window. A row-wide block
            // fills the timeline area instead.
            if (!drewSegment) {
                // draw unavailable programme information as a row-wide block in the timeline area
                boolean isSelectedUnavailable = isFocusedRow && hasFocus();
                drawRoundedBlock(canvas, timelineStart, rowTop, getWidth(), rowBottom,
                        isSelectedUnavailable ? colors.accent() : withAlpha(colors.surface(), 0.6f), cornerRadius);
                String message;
                if (segments == null)
                    message = "Loading the guide…";
                else {
                    message = "No programme information  ·  press OK to watch";
                }
                drawEllipsizedText(canvas, message, timelineStart + OliveUi.dp(getContext(), 9), rowCenter,
                        getWidth() - timelineStart - (2f * OliveUi.dp(getContext(), 9)), subtitlePaint, isSelectedUnavailable ? colors.onAccent() : colors.textSecondary());
            }
        }

        // Restoring the clip lets the now line and pill extend into the header.
        canvas.restore();
        // endregion

        // region "Now" indicator line
        if (windowStart <= now && now < windowEnd) {
            float nowX = timeToX(now);
            // A 2dp-wide line starts 4dp above the header's bottom and runs to the bottom of the
            // view.
            drawRoundedBlock(canvas, nowX - OliveUi.dp(getContext(), 1), headerHeight - OliveUi.dp(getContext(), 4), nowX + OliveUi.dp(getContext(), 1), getHeight(), colors.accent(), 0);
            String nowLabel = TimeFormatter.format(getContext(), now);
            subtitlePaint.setColor(colors.onAccent());
            // Half the pill width includes 7dp of horizontal padding.
            float halfLabelWidth = subtitlePaint.measureText(nowLabel) / 2f + OliveUi.dp(getContext(), 7);
            // Clamping keeps the whole pill inside the axis area, so near the right edge it shifts
            // left of the line.
            float labelCenter = RangesKt.coerceIn(nowX, timelineStart + halfLabelWidth, getWidth() - halfLabelWidth);
            // A corner radius equal to the header height gives the pill fully rounded ends.
            drawRoundedBlock(canvas, labelCenter - halfLabelWidth, OliveUi.dp(getContext(), 5),
                    labelCenter + halfLabelWidth, headerHeight - OliveUi.dp(getContext(), 3), colors.accent(), headerHeight);
            drawEllipsizedText(canvas, nowLabel, labelCenter - halfLabelWidth + OliveUi.dp(getContext(), 7),
                    (headerHeight + OliveUi.dp(getContext(), 2)) / 2f, halfLabelWidth * 2f, subtitlePaint, colors.onAccent());
        }
        // endregion
    }

    public void drawLogo(Canvas canvas, unnamed.Programme programme, float logoLeft, float logoCenterY) {
        // Logos fill a 46x32dp box starting at logoLeft and centred on the row.
        float logoSize = (float) OliveUi.dp(getContext(), 46);
        float logoHeight = (float) OliveUi.dp(getContext(), 32);
        Bitmap logo = loadLogo(programme);
        if (logo == null) {
            // Without a loaded bitmap, an initials drawable cached by title is drawn in the box.
            unnamed.InitialsDrawable fallback = placeholderCache.get(programme.title());
            if (fallback == null) {
                fallback = new unnamed.InitialsDrawable(programme.title(), 0.2f, false, 4, null);
                placeholderCache.put(programme.title(), fallback);
            }
            fallback.setBounds((int) logoLeft, (int) (logoCenterY - logoHeight / 2f),
                    (int) (logoLeft + logoSize), (int) (logoCenterY + logoHeight / 2f));
            fallback.draw(canvas);
        } else {
            // The bitmap is scaled to fit the box minus 6dp while keeping its aspect ratio, then
            // centred. A 200x100 bitmap in a 40x26 inner area gets scale min(0.2, 0.26) = 0.2 and
            // is drawn at 40x20.
            drawRoundedBlock(canvas, logoLeft, logoCenterY - logoHeight / 2f, logoLeft + logoSize, logoCenterY + logoHeight / 2f, LOGO_BACKGROUND, OliveUi.dp(getContext(), 6));
            float logoScale = Math.min((logoSize - OliveUi.dp(getContext(), 6)) / logo.getWidth(), (logoHeight - OliveUi.dp(getContext(), 6)) / logo.getHeight());
            float drawW = logo.getWidth() * logoScale;
            float drawH = logo.getHeight() * logoScale;
            rectBuffer.set(logoLeft + (logoSize - drawW) / 2f,
                    logoCenterY - drawH / 2f,
                    logoLeft + (logoSize + drawW) / 2f,
                    logoCenterY + drawH / 2f);
            // A null source rect draws the whole bitmap scaled into rectBuffer.
            canvas.drawBitmap(logo, null, rectBuffer, bitmapPaint);
        }
    }

	// endregion

    public Bitmap loadLogo(unnamed.Programme programme) {
        // An empty logo URL means no load is attempted, and the placeholder is drawn.
        if (programme.logoUrl().length() == 0) return null;
        Bitmap cached = bitmapCache.get(programme.logoUrl());
        if (cached != null) return cached;
        // Only the first call for a URL starts a request. Later draws return null and show the
        // placeholder until the bitmap is cached.
        if (loadingUrls.add(programme.logoUrl())) {
            ImageLoader loader = Coil.imageLoader(getContext());
            ImageRequest request = new ImageRequest.Builder(Objects.requireNonNull(getContext()))
                    .data(ImageLoadingHelper.normalizeUrl(programme.logoUrl()))
                    .size(OliveUi.dp(getContext(), 46))
                    .allowHardware(false)
                    .target(new Target() {
                        @Override
                        public void onStart(Drawable placeholder) {
                        }

                        @Override
                        public void onSuccess(Drawable result) {
                            // Only a BitmapDrawable with a bitmap is cached. invalidate then
                            // redraws the view so drawLogo finds it in bitmapCache.
                            BitmapDrawable bd = result instanceof BitmapDrawable
                                    ? (BitmapDrawable) result : null;
                            if (bd != null && bd.getBitmap() != null) {
                                bitmapCache.put(programme.logoUrl(), bd.getBitmap());
                                loadingUrls.remove(programme.logoUrl());
                                invalidate();
                            }
                        }

                        @Override
                        public void onError(Drawable error) {
                        }
                    }).build();
            loader.enqueue(request);
        }
        // Returns null while the load is pending, so callers fall back to the placeholder.
        return null;
    }

    // region Input Handling

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Returning false at the top row leaves the key unconsumed, so default focus
                // navigation can move up out of the view.
                if (selectedIndex == 0) return false;
                moveSelection(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveSelection(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveFocusLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveFocusRight();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The first press clears the flag. The first auto-repeat, meaning the key is being
                // held, fires onHold exactly once. A plain press opens the row in onKeyUp.
                if (event.getRepeatCount() == 0) {
                    longPressHandled = false;
                } else if (!longPressHandled) {
                    longPressHandled = true;
                    unnamed.Programme p = CollectionsKt.getOrNull(items, selectedIndex);
                    if (p != null) onHold.invoke(p);
                }
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Page and channel keys move the selection by one screenful of rows.
                moveSelection(-computeVisibleRows());
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                moveSelection(computeVisibleRows());
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only OK/Enter releases are handled here. The row opens on release unless a hold already
        // fired onHold.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
            return super.onKeyUp(keyCode, event);
        if (!longPressHandled) {
            unnamed.Programme programme = CollectionsKt.getOrNull(items, selectedIndex);
            if (programme != null) onOpen.invoke(programme);
        }
        return true;
    }

    public void moveSelection(int delta) {
        // The new index is clamped to the list. If it does not change, no scroll, callback or
        // redraw happens.
        int newSelection = RangesKt.coerceIn(selectedIndex + delta, 0, RangesKt.coerceAtLeast(items.size() - 1, 0));
        if (newSelection == selectedIndex) return;
        selectedIndex = newSelection;
        clampFirstIndex();
        // Fires when within 20 items of the end. With 100 items, selecting 81 fires and selecting
        // 80 does not.
        if (selectedIndex > items.size() - 20) onNearEnd.invoke();
        unnamed.Programme programme = CollectionsKt.getOrNull(items, selectedIndex);
        if (programme != null) onMoved.invoke(programme);
        invalidate();
    }

    /** Finds the broadcast segment that contains [focusTime], or null if none is loaded. */
    @SuppressWarnings("unchecked")
    public unnamed.Broadcast findSegmentAtFocus() {
        // Scans linearly with start inclusive and end exclusive, so with back-to-back segments
        // focus at a boundary belongs to the later one.
        unnamed.Programme programme = CollectionsKt.getOrNull(items, selectedIndex);
        List<unnamed.Broadcast> segments = programme == null ? null : (List<unnamed.Broadcast>) segmentLookup.invoke(programme);
        if (segments == null) return null;
        for (unnamed.Broadcast s : segments)
            if (focusTime >= s.startMillis() && focusTime < s.endMillis()) return s;
        return null;
    }

    public void moveFocusLeft() {
        long now = System.currentTimeMillis();
        unnamed.Broadcast current = findSegmentAtFocus();
        // Targets one minute before the focused segment's start, which lands inside the previous
        // segment.
        long targetTime = (current != null ? current.startMillis() : focusTime) - 60 * 1000;

        // A target before the slot containing now would reach into the past. onLeftEdge fires
        // instead when focus is already at or before now, or when the focused segment has already
        // started. Otherwise focus snaps to now.
        if (targetTime < (now / timeSlotMillis) * timeSlotMillis) {
            if (focusTime <= now) {
                onLeftEdge.invoke();
                return;
            }
            current = findSegmentAtFocus();
            if (current != null && current.startMillis() <= now) {
                onLeftEdge.invoke();
                return;
            }
            focusTime = now;
        } else {
            // Focus never moves before now. With now 17 minutes into slot S and a segment starting
            // at S+60min, focus goes to S+59min.
            focusTime = Math.max(targetTime, now);
        }

        // If focus is left of the axis, the window moves back to the slot containing it.
        if (focusTime < windowStart) windowStart = (focusTime / timeSlotMillis) * timeSlotMillis;
        invalidate();
        unnamed.Programme programme = CollectionsKt.getOrNull(items, selectedIndex);
        if (programme != null) onMoved.invoke(programme);
    }

    public void moveFocusRight() {
        unnamed.Broadcast current = findSegmentAtFocus();
        // Focus jumps to the end of the focused segment, which is where the next one starts, or
        // one slot ahead when nothing is focused.
        focusTime = current != null ? current.endMillis() : focusTime + timeSlotMillis;
        if (focusTime >= windowStart + visibleWindowMillis) {
            // When focus passes the window end, focus's slot becomes the third of four. Focus at
            // S+125min rounds to S+120min, so windowStart is S+60min.
            windowStart = (focusTime / timeSlotMillis) * timeSlotMillis - 2 * timeSlotMillis;
        }
        invalidate();
        unnamed.Programme programme = CollectionsKt.getOrNull(items, selectedIndex);
        if (programme != null) onMoved.invoke(programme);
    }

    public void clampFirstIndex() {
        int visibleCount = computeVisibleRows();
        // When more than 3 rows are visible, one row of margin is kept above and below the
        // selection.
        boolean centered = visibleCount > 3;
        int reservedTop = centered ? 1 : 0;
        if (selectedIndex - reservedTop < firstIndex) {
            firstIndex = RangesKt.coerceAtLeast(selectedIndex - reservedTop, 0);
        }
        if (selectedIndex + reservedTop >= firstIndex + visibleCount) {
            // With 6 visible rows, 50 items, selection 10 and firstIndex 3, the check 11 >= 9
            // holds, so firstIndex becomes min(6, 44) = 6 and row 11 shows below the selection.
            firstIndex = RangesKt.coerceAtMost(selectedIndex + reservedTop - visibleCount + 1, RangesKt.coerceAtLeast(items.size() - visibleCount, 0));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling goes through the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

	// endregion

    public void selectRow(int row) {
        // The selection is clamped and scrolled into view, but onMoved is not fired, unlike
        // moveSelection.
        selectedIndex = RangesKt.coerceIn(row, 0, RangesKt.coerceAtLeast(items.size() - 1, 0));
        clampFirstIndex();
        invalidate();
    }

    public static Unit noOpItemAction(unnamed.Programme p) {
        // The no-op defaults return Unit so they fit the callback types until real handlers are
        // set.
        return Unit.INSTANCE;
    }

    public static Unit noOpMovedAction(unnamed.Programme p) {
        return Unit.INSTANCE;
    }

    public static Unit noOpHoldAction(unnamed.Programme programme) {
        return Unit.INSTANCE;
    }

    public static Unit noOpAction() {
        return Unit.INSTANCE;
    }

    public static Unit noOpNearEndAction() {
        return Unit.INSTANCE;
    }

}
