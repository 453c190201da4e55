/*
 * Drawable that paints the splash artwork and, in the first 1100 ms of every 6000 ms cycle, a band
 * clipped to the icon's rounded rectangle plus a radial glint near the lens. onBoundsChange turns
 * the icon fractions into pixels and builds the clip path, band gradient and glint gradient. draw
 * only moves the band by translating that gradient with mBandMatrix. start drives mPhase from 0 to
 * 1 with a repeating linear animator whose listener invalidates only around the sweep, and stop
 * cancels it. bandStart and glint are pure functions of the phase.
 */
package com.zendavel.qvr.main;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Draws the splash artwork and periodically sweeps a diagonal light band across
 * the app icon, with a glint on the lens while the band passes over it.
 */
final class SplashLightSweep extends Drawable {
    /**
     * Band length along the icon diagonal, in icon widths.
     */
    static final float BAND = 1.2f;
    private static final int CLEAR = 0x00FFFFFF;
    private static final float CORNER = 0.165f;
    private static final int GLINT = 0x80FFFFFF;
    /**
     * Half the range, in diagonal units, over which the glint is above zero.
     */
    static final float GLINT_HALF_WIDTH = 0.25f;
    private static final float GLINT_R = 0.085f;
    // Lens position and radius (fractions of the icon size).
    static final float LENS_CX = 0.5f;
    static final float LENS_CY = 0.5375f;
    static final float LENS_R = 0.168f;
    private static final int LIGHT = 0x38FFFFFF;
    static final float LIGHT_STOP = 0.62f;
    static final long PERIOD_MS = 6000L;
    private static final int SHADE = 0x10000000;
    static final float SHADE_STOP = 0.3f;
    static final long START_DELAY_MS = 350L;
    // Phase at which the sweep ends: 1100 ms of the 6000 ms period.
    static final float SWEEP_END = 0.18333334f;
    static final long SWEEP_MS = 1100L;
    // Icon bounds within the artwork as {left, top, right, bottom} fractions.
    static final float[] ICON_PORTRAIT = {0.3625f, 0.3461f, 0.6389f, 0.5023f};
    static final float[] ICON_LANDSCAPE = {0.4227f, 0.2458f, 0.5781f, 0.5236f};
    static final float SQRT2 = (float) Math.sqrt(2.0);
    /**
     * Lens position along the diagonal: 1.0375 / √2 ≈ 0.7336; the glint peaks when its argument
     * equals this.
     */
    static final float LENS_U = 1.0375f / SQRT2;

    private ValueAnimator mAnimator;
    private LinearGradient mBand;
    private float mGlintX;
    private float mGlintY;
    private boolean mWasMoving;
    private final RectF mIcon = new RectF();
    private final Path mClip = new Path();
    private final Paint mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mBandMatrix = new Matrix();
    /**
     * Starts at 1, past SWEEP_END, so only the artwork is drawn until the animator runs.
     */
    private float mPhase = 1.0f;
    private final Drawable mArtwork;
    private final float[] mIconFractions;

    SplashLightSweep(Drawable artwork, float[] iconFractions) {
        mArtwork = artwork;
        mIconFractions = iconFractions;
    }

    /**
     * Position of the band along the icon diagonal (in icon widths) for the given phase,
     * or NaN once the sweep is over.
     */
    static float bandStart(float phase) {
        if (phase >= SWEEP_END) {
            return Float.NaN;
        }
        // Phase 0 maps to -1.2, where the band ends exactly at the icon's top-left corner, rising
        // to √2 ≈ 1.414 as the phase nears SWEEP_END; halfway, phase 0.0917 gives 0.5 × 2.614 -
        // 1.2 ≈ 0.107.
        return phase / SWEEP_END * (SQRT2 + BAND) + -BAND;
    }

    /** Smoothstep glint intensity, peaking when {@code u} reaches the lens. */
    static float glint(float u) {
        // Distance is measured in half-widths: u 0.125 away from LENS_U gives 0.5, so t = 0.5 and
        // 0.25 × 2 = 0.5 intensity, while u equal to LENS_U gives 1.
        float distance = Math.abs(u - LENS_U) / GLINT_HALF_WIDTH;
        if (distance >= 1.0f) {
            return 0.0f;
        }
        float t = 1.0f - distance;
        return t * t * (3.0f - t * 2.0f);
    }

    void start() {
        // With animations disabled no animator is made, mPhase stays 1 and only the artwork is
        // drawn.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mAnimator.setDuration(PERIOD_MS);
        mAnimator.setStartDelay(START_DELAY_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mPhase = (Float) animation.getAnimatedValue();
            // moving covers phase 0 up to about 0.1833, the first 1100 ms of each 6000 ms period;
            // mWasMoving holds the previous update's value.
            boolean moving = mPhase < SWEEP_END;
            // Redraw while sweeping, plus once more to clear the band afterwards.
            if (moving || mWasMoving) {
                invalidateSelf();
            }
            mWasMoving = moving;
        });
        mAnimator.start();
    }

    void stop() {
        // Does nothing when start never created an animator.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mArtwork.setBounds(bounds);
        // Example: portrait bounds 1000 × 2000 give an icon from 362.5, 692.2 to 638.9, 1004.6,
        // which is 276.4 px wide.
        mIcon.set(bounds.left + mIconFractions[0] * bounds.width(), bounds.top + mIconFractions[1] * bounds.height(),
                bounds.left + mIconFractions[2] * bounds.width(), bounds.top + mIconFractions[3] * bounds.height());
        float width = mIcon.width();
        mClip.reset();
        // Corner radius scales with icon width: 0.165 × 276.4 ≈ 45.6 px in that example.
        float corner = CORNER * width;
        mClip.addRoundRect(mIcon, corner, corner, Path.Direction.CW);
        // The gradient runs at 45°, so it spans BAND × width along the diagonal (about 331.7 px
        // there) and that divided by √2, about 234.5 px, on each axis.
        float bandLength = BAND * width / SQRT2;
        // Both end colours are transparent and CLAMP extends them, so the icon outside the band is
        // unchanged; inside, a faint shade at 0.3 leads a light streak at 0.62.
        mBand = new LinearGradient(0.0f, 0.0f, bandLength, bandLength,
                new int[]{0, SHADE, CLEAR, LIGHT, CLEAR, CLEAR},
                new float[]{0.0f, SHADE_STOP, 0.48f, LIGHT_STOP, 0.8f, 1.0f}, Shader.TileMode.CLAMP);
        mBandPaint.setShader(mBand);
        // The glint centre is offset from the lens centre by 0.35 × LENS_R × width on both axes,
        // while the lens centre uses width for x and height for y.
        float glintOffset = LENS_R * width * 0.35f;
        mGlintX = mIcon.left + LENS_CX * width - glintOffset;
        mGlintY = mIcon.top + mIcon.height() * LENS_CY - glintOffset;
        mGlintPaint.setShader(new RadialGradient(mGlintX, mGlintY, width * GLINT_R, new int[]{GLINT, CLEAR},
                new float[]{0.3f, 1.0f}, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        mArtwork.draw(canvas);
        float bandStart = bandStart(mPhase);
        if (!Float.isNaN(bandStart) && mBand != null) {
            float width = mIcon.width();
            // Uses the same diagonal-to-axis conversion as bandLength: a bandStart of -1.2 puts
            // the gradient's far end on the icon's top-left corner.
            float offset = bandStart * width / SQRT2;
            mBandMatrix.setTranslate(mIcon.left + offset, mIcon.top + offset);
            mBand.setLocalMatrix(mBandMatrix);
            // The save and restore keep the rounded-rect clip from affecting later drawing on this
            // canvas.
            int save = canvas.save();
            canvas.clipPath(mClip);
            canvas.drawRect(mIcon, mBandPaint);
            // Adding 0.744 makes the glint peak at bandStart ≈ -0.010 and stay above zero for
            // bandStart between about -0.26 and 0.24.
            float glint = glint(bandStart + 0.744f);
            if (glint > 0.0f) {
                // Intensity scales the paint alpha from 0 to 255, on top of the alpha already in
                // the gradient colours.
                mGlintPaint.setAlpha((int) (glint * 255.0f));
                canvas.drawCircle(mGlintX, mGlintY, width * GLINT_R, mGlintPaint);
            }
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Sizes follow the artwork, so an ImageView lays this out like the plain artwork.
        return mArtwork.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mArtwork.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach only the artwork; the band and glint paints keep their
        // own.
        mArtwork.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mArtwork.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mArtwork.getOpacity();
    }
}
