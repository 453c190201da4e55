package com.zendavel.qvr.export;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.zendavel.qvr.R;

/**
 * The export progress bar.
 *
 * <p>Two shapes: a determinate rail driven by {@link #setProgress}, and an indeterminate
 * sweep selected with {@link #setIndeterminate}.
 */
public class ExportTimelineView extends View {

    /** Rail thickness in dp. */
    private static final float TRACK_DP = 8f;
    /**
     * Width of the position cursor in dp.
     */
    private static final float CURSOR_DP = 2f;
    /** Time for one pass of the indeterminate sweep. */
    private static final long SWEEP_PERIOD_MS = 1400;
    /**
     * Sweep length as a fraction of the track width.
     */
    private static final float SWEEP_WIDTH = 0.3f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Recomputed only on size change. */
    private final RectF mTrack = new RectF();
    /**
     * Rounded outline of the track. It clips both fills and is rebuilt together with mTrack.
     */
    private final Path mTrackClip = new Path();

    private float mProgress = 0f;
    private boolean mIndeterminate = false;
    private boolean mCursorVisible = true;
    /** What is being waited on, for the accessibility label. */
    private CharSequence mStage = "";

    private float mTrackHeightPx;
    private float mCursorWidthPx;
    private int mTrackColor;
    private int mAccentColor;

    public ExportTimelineView(Context context) {
        this(context, null);
    }

    public ExportTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExportTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mTrackHeightPx = TRACK_DP * density;
        mCursorWidthPx = CURSOR_DP * density;
        // Track colour is the on-surface colour at reduced alpha, so it sits behind the accent
        // fill.
        mTrackColor = ColorUtils.setAlphaComponent(
                ContextCompat.getColor(context, R.color.qvr_on_surface), 0x26);
        mAccentColor = ContextCompat.getColor(context, R.color.qbu_ActionBarColor);
    }

    /** Determinate position, clamped to [0,1]; leaves indeterminate mode. */
    public void setProgress(float fraction) {
        if (fraction < 0f) fraction = 0f;
        if (fraction > 1f) fraction = 1f;
        // Same fraction while indeterminate still falls through, so this call always leaves the
        // sweep.
        if (mProgress == fraction && !mIndeterminate) return;
        mProgress = fraction;
        mIndeterminate = false;
        updateContentDescription();
        invalidate();
    }

    /** Switch to or from the indeterminate sweep. */
    public void setIndeterminate(boolean indeterminate) {
        if (mIndeterminate == indeterminate) return;
        mIndeterminate = indeterminate;
        updateContentDescription();
        invalidate();
    }

    /** Whether the position cursor is drawn in determinate mode. The fill is drawn either way. */
    public void setCursorVisible(boolean visible) {
        if (mCursorVisible == visible) return;
        mCursorVisible = visible;
        invalidate();
    }

    /** What the indicator is currently waiting on, used in the content description. */
    public void setStage(CharSequence stage) {
        // A null stage becomes empty, so the description never reads "null".
        mStage = stage != null ? stage : "";
        updateContentDescription();
    }

    private void updateContentDescription() {
        if (mIndeterminate) {
            setContentDescription(mStage);
        } else {
            // For example, stage "Saving" at 0.256 reads "Saving, 26%".
            setContentDescription(mStage + ", " + Math.round(mProgress * 100f) + "%");
        }
    }

    private boolean animationsEnabled() {
        // Checked per draw rather than cached, so a change applies immediately.
        try {
            // A duration scale of 0 means animations are off. Any failure to read the setting
            // assumes they are on.
            return Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is rounded up so a fractional track height is not cut off. The desired width is
        // only the track height, so the parent normally sets the width.
        int heightPx = (int) Math.ceil(mTrackHeightPx);
        setMeasuredDimension(
                resolveSize((int) mTrackHeightPx, widthMeasureSpec),
                resolveSize(heightPx, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The track is centred vertically. For example, h 30 with a 24 px track gives top 3.
        float top = (h - mTrackHeightPx) / 2f;
        mTrack.set(0f, top, w, top + mTrackHeightPx);
        float r = mTrackHeightPx / 2f;
        mTrackClip.reset();
        mTrackClip.addRoundRect(mTrack, r, r, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout the width is 0, so nothing is drawn.
        if (mTrack.width() <= 0) return;
        mPaint.setStyle(Paint.Style.FILL);

        // Both fills are clipped to the rounded track rather than rounded themselves.
        mPaint.setColor(mTrackColor);
        float r = mTrackHeightPx / 2f;
        canvas.drawRoundRect(mTrack, r, r, mPaint);

        // Both the indeterminate and the determinate path restore to this save count.
        int save = canvas.save();
        canvas.clipPath(mTrackClip);
        mPaint.setColor(mAccentColor);

        if (mIndeterminate) {
            float sweepWidth = mTrack.width() * SWEEP_WIDTH;
            // One pass spans the whole track plus the sweep's own width, so it enters and
            // leaves fully outside the track.
            float travel = mTrack.width() + sweepWidth;
            boolean animate = animationsEnabled();
            // t runs in [0,1). With animations off it stays 0, which places the sweep just left of
            // the track, so only the track shows.
            float t = animate
                    ? (float) (AnimationUtils.currentAnimationTimeMillis() % SWEEP_PERIOD_MS)
                            / SWEEP_PERIOD_MS
                    : 0f;
            // For example, width 1000 and sweep 300 give travel 1300. At t 0.5, left is 350.
            float left = t * travel - sweepWidth;
            canvas.drawRect(left, mTrack.top, left + sweepWidth, mTrack.bottom, mPaint);
            canvas.restoreToCount(save);
            if (animate) {
                // A redraw is queued only while animating, so a static frame does not keep the
                // view redrawing.
                postInvalidateOnAnimation();
            }
            return;
        }

        // mTrack.left is always 0, so the fill is measured from the view's left edge.
        float fillRight = mTrack.width() * mProgress;
        if (fillRight > 0f) {
            canvas.drawRect(0f, mTrack.top, fillRight, mTrack.bottom, mPaint);
        }
        // No cursor once the progress is complete.
        if (mCursorVisible && mProgress < 1f) {
            // Clamped inside the track so the cursor never overflows the end.
            float left = Math.min(fillRight, mTrack.width() - mCursorWidthPx);
            canvas.drawRect(left, mTrack.top, left + mCursorWidthPx, mTrack.bottom, mPaint);
        }
        canvas.restoreToCount(save);
    }
}
