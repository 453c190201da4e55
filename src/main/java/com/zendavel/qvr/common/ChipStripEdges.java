/*
 * Overlays two edge cues on a horizontal chip strip inside a FrameLayout pill. Each cue is a
 * gradient band with a chevron, shown only while content lies beyond its edge, and visibility is
 * recomputed on every pre-draw while the strip is attached. Tapping a cue smooth-scrolls by most
 * of a page. Long-pressing starts a per-frame loop, driven by holdDir and lastFrameMs, that runs
 * until the finger lifts, the strip stops moving, or the strip detaches. The static helpers hold
 * the arithmetic, so it can be used without views.
 */
package com.zendavel.qvr.common;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.zendavel.qvr.R;

public final class ChipStripEdges {

    /**
     * The page step is 80% of the viewport width, so some chips from the previous view stay
     * visible after a tap. For example, a 500 px strip scrolls 400 px.
     */
    private static final float PAGE_FRACTION = 0.8f;

    private static final int WIDTH_DP = 40;
    private static final int GLYPH_DP = 24;
    private static final int HOLD_DP_PER_SEC = 500;
    /**
     * Slack in dp, so a scroll position within a couple of pixels of an end counts as being at
     * that end.
     */
    private static final int TOLERANCE_DP = 2;

    private final HorizontalScrollView strip;
    private final View leadingCue;
    private final View trailingCue;

    /**
     * Caps the time credited to a single frame, so a 500 ms stall moves the strip only one 64 ms
     * step instead of jumping.
     */
    private static final long MAX_FRAME_MS = 64L;

    /**
     * 0 means no hold, -1 scrolls toward the start, and +1 toward the end. This value is shared by
     * the long-press, touch and detach handlers and by the runnable.
     */
    private int holdDir = 0;
    private long lastFrameMs = 0;

    private final Runnable holdScroll = new Runnable() {
        @Override
        public void run() {
            if (holdDir == 0) return;
            long now = SystemClock.uptimeMillis();
            // Distance comes from elapsed time rather than a fixed per-frame step, so speed stays
            // near HOLD_DP_PER_SEC at any frame rate.
            int dx = frameStepPx(now - lastFrameMs, dp(HOLD_DP_PER_SEC));
            // When dx is 0 because too little time has passed, lastFrameMs is not advanced, so
            // that time carries into the next frame instead of being lost.
            if (dx > 0) {
                lastFrameMs = now;
                int before = strip.getScrollX();
                strip.scrollBy(holdDir * dx, 0);
                // An unchanged scrollX means the strip reached its end, so the loop stops itself.
                if (strip.getScrollX() == before) {
                    holdDir = 0;
                    return;
                }
            }
            // Reposts for the next animation frame. The loop ends only when holdDir becomes 0 or
            // removeCallbacks runs.
            strip.postOnAnimation(this);
        }
    };

    public int edgePadPx() {
        return dp(WIDTH_DP);
    }

    public static int pageStep(int viewportWidth) {
        // Floored at 1, so a zero or tiny width still gives a non-zero step.
        return Math.max(1, (int) (viewportWidth * PAGE_FRACTION));
    }

    public static int frameStepPx(long deltaMs, int pxPerSec) {
        if (deltaMs <= 0 || pxPerSec <= 0) return 0;
        // Example: 16 ms at 1000 px/s gives 16 px, while 200 ms is capped to 64 ms and gives 64
        // px. The product is computed in long, then divided.
        return (int) (Math.min(deltaMs, MAX_FRAME_MS) * (long) pxPerSec / 1000L);
    }

    private ChipStripEdges(FrameLayout pill, HorizontalScrollView strip) {
        this.strip = strip;
        leadingCue = buildCue(pill, true);
        trailingCue = buildCue(pill, false);
        pill.addView(leadingCue);
        pill.addView(trailingCue);
        // An initial pass makes the cues match the current scroll before the first pre-draw.
        apply();
        ViewTreeObserver.OnPreDrawListener updater = () -> {
            apply();
            return true;
        };
        // The pre-draw updater follows attach state. On detach, any running hold is also stopped,
        // so the runnable does not outlive the window.
        strip.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ViewTreeObserver vto = v.getViewTreeObserver();
                if (vto.isAlive()) vto.addOnPreDrawListener(updater);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopHold();
                ViewTreeObserver vto = v.getViewTreeObserver();
                if (vto.isAlive()) vto.removeOnPreDrawListener(updater);
            }
        });
        // onViewAttachedToWindow does not fire for an attachment that already happened, so an
        // already-attached strip gets the listener here.
        if (strip.isAttachedToWindow()) {
            ViewTreeObserver vto = strip.getViewTreeObserver();
            if (vto.isAlive()) vto.addOnPreDrawListener(updater);
        }
    }

    public static ChipStripEdges attach(FrameLayout pill, HorizontalScrollView strip) {
        return new ChipStripEdges(pill, strip);
    }

    private void startHold(boolean leading) {
        holdDir = leading ? -1 : +1;
        lastFrameMs = SystemClock.uptimeMillis();
        strip.postOnAnimation(holdScroll);
    }

    private void stopHold() {
        holdDir = 0;
        strip.removeCallbacks(holdScroll);
    }

    private void apply() {
        View inner = strip.getChildAt(0);
        // Before layout, or without a child, the content width is 0, which keeps the trailing cue
        // hidden.
        int contentWidth = inner != null ? inner.getWidth() : 0;
        int tolerancePx = dp(TOLERANCE_DP);
        int scrollX = strip.getScrollX();
        setShown(leadingCue, showLeading(scrollX, tolerancePx));
        setShown(trailingCue,
                showTrailing(scrollX, strip.getWidth(), contentWidth, tolerancePx));
    }

    /**
     * Visibility is written only when it changes, since apply runs on every pre-draw.
     */
    private static void setShown(View cue, boolean shown) {
        int v = shown ? View.VISIBLE : View.INVISIBLE;
        if (cue.getVisibility() != v) cue.setVisibility(v);
    }

    private View buildCue(FrameLayout pill, boolean leading) {
        Context c = pill.getContext();
        FrameLayout cue = new FrameLayout(c);
        cue.setLayoutParams(new FrameLayout.LayoutParams(
                dp(WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT,
                leading ? Gravity.LEFT : Gravity.RIGHT));
        cue.setBackground(scrim(c, leading));
        cue.setVisibility(View.INVISIBLE);
        cue.setOnClickListener(v -> {
            int step = pageStep(strip.getWidth());
            strip.smoothScrollBy(leading ? -step : step, 0);
        });
        // Returning true consumes the long press, so no click follows it.
        cue.setOnLongClickListener(v -> {
            startHold(leading);
            return true;
        });
        // Returns false so the touch still drives click and long-click handling; it only ends a
        // hold on lift or cancel.
        cue.setOnTouchListener((v, ev) -> {
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) stopHold();
            return false;
        });
        cue.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ImageView glyph = new ImageView(c);
        glyph.setLayoutParams(new FrameLayout.LayoutParams(
                dp(GLYPH_DP), dp(GLYPH_DP),
                Gravity.CENTER_VERTICAL | (leading ? Gravity.LEFT : Gravity.RIGHT)));
        glyph.setImageResource(R.drawable.ic_chevron_down);
        glyph.setColorFilter(c.getResources().getColor(R.color.multi_server_text_secondary));
        // One chevron-down drawable serves both sides: rotated 90 degrees it points left, and
        // rotated -90 degrees it points right.
        glyph.setRotation(leading ? 90f : -90f);
        cue.addView(glyph);
        return cue;
    }

    private static ShapeDrawable scrim(Context c, boolean leading) {
        int bg = c.getResources().getColor(R.color.multi_server_bg);
        // The opaque background colour sits on the outer side and fades to transparent toward the
        // content. The leading band is solid to 45% of its width, and the trailing band becomes
        // solid from 55%.
        int[] colors = leading
                ? new int[]{bg, bg, 0x00000000}
                : new int[]{0x00000000, bg, bg};
        float[] stops = leading
                ? new float[]{0f, 0.45f, 1f}
                : new float[]{0f, 0.55f, 1f};
        ShapeDrawable band = new ShapeDrawable(new RectShape());
        band.getPaint().setShader(new LinearGradient(
                0, 0, dpF(c, WIDTH_DP), 0, colors, stops, Shader.TileMode.CLAMP));
        return band;
    }

    private int dp(int dp) {
        // The cast truncates, so 40 dp at density 2.625 gives 105 px.
        return (int) dpF(strip.getContext(), dp);
    }

    private static float dpF(Context c, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics());
    }

    public static boolean showLeading(int scrollX, int tolerancePx) {
        return scrollX > tolerancePx;
    }

    public static boolean showTrailing(int scrollX, int viewW, int contentW, int tolerancePx) {
        // Example: with scrollX 100, view width 300 and content width 500, 100 px is hidden on the
        // right, so the cue shows when the tolerance is below 100. A zero width keeps the cue
        // hidden.
        return viewW > 0 && contentW > 0 && (contentW - (scrollX + viewW)) > tolerancePx;
    }
}
