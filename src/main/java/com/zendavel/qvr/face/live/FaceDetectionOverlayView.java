package com.zendavel.qvr.face.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zendavel.qvr.face.model.FaceDetection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overlay that draws one rectangle per detection over the live preview, colored by
 * recognition state ({@link FaceStateColors}) with the name label above. Coordinates
 * are normalized (0–1) with an upper-left origin, so they are just scaled to the view.
 * {@link #setDetections} publishes under a lock and {@link #onDraw} snapshots under
 * the same lock.
 */
public class FaceDetectionOverlayView extends View {

    private static final float STROKE_WIDTH_DP = 2f;
    private static final float LABEL_PADDING_DP = 4f;
    private static final float LABEL_FONT_SP = 12f;
    private static final Typeface BOLD_TYPEFACE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    private final Paint mBoxPaint = new Paint();
    private final Paint mLabelBgPaint = new Paint();
    private final Paint mLabelTextPaint = new Paint();
    private final Rect mLabelBounds = new Rect();

    // Per-state color, resolved once in init() from the FaceStateColors table.
    private int colorFor(FaceDetection.RecognitionState state) {
        if (state == null) return mColorUnknown;
        switch (state) {
            case REGISTERED:  return mColorRegistered;
            case STRANGER:    return mColorUnregistered;
            default:          return mColorUnknown;
        }
    }
    private int mColorRegistered, mColorUnregistered, mColorUnknown;
    private float mLabelPadding;

    // Current detections; written by setDetections and read by onDraw under the same lock.
    private List<FaceDetection> mDetections = Collections.emptyList();

    public FaceDetectionOverlayView(Context context) { super(context); init(); }
    public FaceDetectionOverlayView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public FaceDetectionOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        // Colors via the shared helper, resolved against this view's Context.
        mColorRegistered   = FaceStateColors.of(getContext(), FaceDetection.RecognitionState.REGISTERED);
        mColorUnregistered = FaceStateColors.of(getContext(), FaceDetection.RecognitionState.STRANGER);
        mColorUnknown      = FaceStateColors.of(getContext(), FaceDetection.RecognitionState.UNKNOWN);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP,
                getResources().getDisplayMetrics());

        mBoxPaint.setAntiAlias(true);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(stroke);

        mLabelBgPaint.setAntiAlias(true);
        mLabelBgPaint.setStyle(Paint.Style.FILL);

        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setColor(Color.WHITE);
        mLabelTextPaint.setTypeface(BOLD_TYPEFACE);
        mLabelTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                LABEL_FONT_SP, getResources().getDisplayMetrics()));

        mLabelPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LABEL_PADDING_DP,
                getResources().getDisplayMetrics());
    }

    /** Publish the current detections and repaint. */
    public void setDetections(List<FaceDetection> detections) {
        synchronized (this) {
            // The list is kept by reference, not copied. Callers must not mutate it after
            // publishing, because onDraw iterates it outside the lock.
            mDetections = (detections == null) ? Collections.emptyList() : detections;
        }
        // postInvalidate allows this to be called from a non-UI thread.
        postInvalidate();
    }

    /** Drop all boxes. */
    public void clear() {
        setDetections(null);
    }

    /** Snapshot of the currently displayed detections. */
    public List<FaceDetection> getDetections() {
        synchronized (this) {
            // A copy is returned, so callers cannot alter the list being drawn.
            return new ArrayList<>(mDetections);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before layout gives the view a size.
        if (width == 0 || height == 0) return;

        List<FaceDetection> snapshot;
        synchronized (this) {
            // Only the reference is taken under the lock. The loop below runs without holding it.
            snapshot = mDetections;
        }
        if (snapshot.isEmpty()) return;

        for (FaceDetection detection : snapshot) {
            // A null state, or any state other than REGISTERED and STRANGER, gets the unknown
            // color.
            int color = colorFor(detection.state);
            mBoxPaint.setColor(color);
            mLabelBgPaint.setColor(color);

            // Map the normalized upper-left-origin bbox to view pixels (simple scale).
            float left = detection.normalizedMinX * width;
            float top = detection.normalizedMinY * height;
            float right = detection.normalizedMaxX * width;
            float bottom = detection.normalizedMaxY * height;
            canvas.drawRect(left, top, right, bottom, mBoxPaint);

            // Name label above the box, or below it when there is no room above; none without a name.
            String label = (detection.name == null || detection.name.isEmpty()) ? null : detection.name;
            if (label != null) {
                mLabelTextPaint.getTextBounds(label, 0, label.length(), mLabelBounds);
                float labelW = mLabelBounds.width() + (mLabelPadding * 2);
                float labelH = mLabelBounds.height() + (mLabelPadding * 2);
                // Example: text bounds 12 px high with 4 px padding give labelH 20. A box whose
                // top is 10 gets labelTop -10, so the label moves below the box.
                float labelTop = top - labelH;
                if (labelTop < 0f) {
                    labelTop = bottom;
                }
                canvas.drawRect(left, labelTop, left + labelW, labelTop + labelH, mLabelBgPaint);
                // The text baseline is placed at the bottom of the measured text bounds inside the
                // padded label.
                canvas.drawText(label, left + mLabelPadding, labelTop + mLabelPadding + mLabelBounds.height(),
                        mLabelTextPaint);
            }
        }
    }
}
