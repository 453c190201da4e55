/*
 * Shows camera frames on a SurfaceView, scaled to fit and centered, and draws the current region
 * of interest over them as a red outline. It also turns drags, pinches and double taps into
 * pan/tilt/zoom requests for a QFisheyeControlInterface delegate. Frames arrive through
 * setImageBitmap. Each PTZ call returns new ROI coordinates in image pixels, which
 * updatePathBoundary maps through mMatrix into view space. Drawing happens on a background thread
 * started in surfaceCreated and stopped in surfaceDestroyed; other methods only set mShouldUpdate
 * and interrupt that thread. mBitmapLock guards the frame swap and matrix rebuild, and
 * mPathBoundary serves as the lock for the outline.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.fisheye.PTZParam;

public class QFisheyeControlSurfaceView extends SurfaceView implements SurfaceHolder.Callback, OnScaleGestureListener {
    static final String TAG = "FisheyeControlSurface";
    protected float mDensity = 0f;
    protected GestureDetector.OnGestureListener mGestureListener;
    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mGestureDetector;
    protected int mBackgroundColor = Color.BLACK;

    /**
     * Namespace used by the XML constructor to read the android:src attribute.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * Starts as a 1x1 placeholder so drawing and touch handling have a non-null bitmap before the
     * first frame arrives.
     */
    private Bitmap mBitmap = Bitmap.createBitmap(1, 1, Config.ALPHA_8);
    /**
     * Held while setImageBitmap replaces the frame, while surfaceChanged rebuilds the matrix, and
     * while drawPicture draws the frame.
     */
    private final Object mBitmapLock = new Object();
    /**
     * Set by triggerUpdate and cleared by the draw thread just before it draws, so several
     * requests between two passes collapse into one redraw.
     */
    private boolean mShouldUpdate = false;

    protected int mOriginalWidth = 0;
    protected int mOriginalHeight = 0;
    protected int mViewWidth = 0;
    protected int mViewHeight = 0;
    protected Matrix mMatrix = new Matrix();
    private boolean bCancelDrawThread = false;
    private SurfaceHolder holder = null;
    private QFisheyeControlInterface mDelegate = null;

    /**
     * ROI outline from the delegate as flat x,y pairs in image pixel coordinates; the initial 32
     * zeros are replaced once the delegate answers.
     */
    protected float[] mROICoodinates = new float[32];
    protected Path mPathBoundary = new Path();
    /**
     * Becomes true once a ROI with more than two values has been fetched, so setImageBitmap stops
     * asking the delegate on every frame; setDelegate(null) clears it.
     */
    protected boolean mGotBoundary = false;

    public interface QFisheyeControlInterface {
        PTZParam GetPTZ();

        float[] SetRelativePTZ(float pan, float tilt, float zoom);

        float[] SetPTZByCoodinate(float x, float y);

        float[] SetAbsolutePTZ(float pan, float tilt, float zoom);

        void TriggerDewarpUpdate();

        float[] GetVCamROI();

        boolean isPaused();
    }

    /**
     * Clearing the delegate also zeroes the frame size, drops the ROI flag and swaps in a
     * placeholder bitmap. As a result, the next frame rebuilds the matrix and fetches a fresh
     * outline.
     */
    public void setDelegate(QFisheyeControlInterface delegate) {
        mDelegate = delegate;
        if (mDelegate == null) {
            mOriginalWidth = 0;
            mOriginalHeight = 0;
            mGotBoundary = false;

            synchronized (mBitmapLock) {
                mBitmap = Bitmap.createBitmap(1, 1, Config.ALPHA_8);
            }

            synchronized (mPathBoundary) {
                mPathBoundary.reset();
            }
        }
    }

    public class GestureListener extends SimpleOnGestureListener {
        /**
         * A double tap resets the view to pan 0, tilt 0, zoom 1, but is ignored while a pinch is
         * in progress.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mScaleDetector.isInProgress())
                return false;
            updateAbsolutePTZ(0, 0, 1);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press counts only when the view is long-clickable and no pinch is running.
            if (isLongClickable() && !mScaleDetector.isInProgress()) {
                setPressed(true);
                performLongClick();
            }
        }
    }

    protected GestureDetector.OnGestureListener getGestureListener() {
        return new GestureListener();
    }

    protected void init() {
        mDensity = CommonFunctions.getDensity(getContext());
        mGestureListener = getGestureListener();
        mScaleDetector = new ScaleGestureDetector(this.getContext(), this);
        // The final true asks the detector to ignore multitouch, which leaves pinches to
        // mScaleDetector.
        mGestureDetector = new GestureDetector(this.getContext(), mGestureListener, null, true);
        holder = getHolder();

        holder.addCallback(this);
    }

    public QFisheyeControlSurfaceView(Context context) {
        super(context);
        init();
    }

    public QFisheyeControlSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QFisheyeControlSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);


        // Reads android:src from the layout; a nonzero resource id is decoded and shown as the
        // first frame.
        int resId = attrs.getAttributeResourceValue(androidns, "src", 0);
        if (resId != 0)
            setImageResource(resId);

        init();
    }

    public void setImageBitmap(final Bitmap bm) {
        setImageBitmap(bm, true);
    }

    public void setImageResource(int resId, boolean redraw) {
        try {
            setImageBitmap(BitmapFactory.decodeResource(getResources(), resId), redraw);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageResource(int resId) {
        setImageResource(resId, true);
    }

    /**
     * A null bitmap is logged and ignored. Any exception inside ends the method silently and skips
     * the redraw.
     */
    public void setImageBitmap(final Bitmap bm, boolean redraw) {
        if (bm == null) {
            Log.e(TAG, "Bitmap error");
            return;
        }
        try {
            synchronized (mBitmapLock) {
                boolean updateMatrix = true;

                // The matrix is rebuilt only when the view size is unknown or the frame dimensions
                // change. Same-sized frames reuse it.
                if (mViewHeight == 0 ||
                        mViewHeight == 0 ||
                        mOriginalWidth == 0 ||
                        mOriginalHeight == 0 ||
                        (mOriginalWidth != bm.getWidth() ||
                                mOriginalHeight != bm.getHeight())) {
                    updateMatrix = true;
                } else {
                    updateMatrix = false;
                }

                // The caller's bitmap is stored by reference and drawn directly on the draw
                // thread.
                mBitmap = bm;

                if (updateMatrix) {
                    mOriginalWidth = bm.getWidth();
                    mOriginalHeight = bm.getHeight();
                    updateMatrix();
                }

                // Until a usable outline arrives, each frame asks the delegate again; an array of
                // two or fewer values is treated as not ready.
                if (!mGotBoundary && mDelegate != null) {
                    mROICoodinates = mDelegate.GetVCamROI();

                    if (mROICoodinates.length > 2) {
                        mGotBoundary = true;
                        updatePathBoundary();
                    }
                }

            }
            if (redraw) {
                triggerUpdate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the result with Bitmap.createBitmap under the lock, so a frame swap cannot happen
     * during the call.
     */
    public Bitmap getImageBitmap() {
        synchronized (mBitmapLock) {
            return Bitmap.createBitmap(mBitmap);
        }
    }

    // Render loop: redraws whenever an update was requested, woken early by interrupt()
    private Thread CreatThread() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                bCancelDrawThread = false;
                // The identity check retires a thread once surfaceCreated starts a replacement or
                // surfaceDestroyed clears the field. It matters because each new thread resets
                // bCancelDrawThread to false on start.
                while (!bCancelDrawThread && Thread.currentThread() == threadUpdateView) {
                    try {
                        try {
                            if (mShouldUpdate) {
                                mShouldUpdate = false;
                                drawPicture();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Polls every millisecond. triggerUpdate's interrupt cuts the sleep short,
                        // and the caught InterruptedException simply loops back to check the flag.
                        Thread.sleep(1, 0);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });

        return th;
    }

    /**
     * The flag is set before the interrupt so the woken thread sees it. With no draw thread
     * running, the flag stays set and the first pass after surfaceCreated draws.
     */
    private void triggerUpdate() {
        mShouldUpdate = true;

        try {
            if (threadUpdateView != null)
                threadUpdateView.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mBitmap == null) {
            Log.e(TAG, "Bitmap error");
            return false;
        }

        // Both detectors see every event. The scale detector goes first so its isInProgress state
        // is current when the move and tap handlers check it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // Position is sent as a fraction of the letterboxed image, not of the view. For
                // example, x=540 in a 1080-wide view with a centered image gives 0.5.
                if (!mScaleDetector.isInProgress()) {
                    try {
                        // The touch point is mapped back through the inverse of the fit matrix to
                        // image pixels, then divided by the frame size.
                        float[] pt = {event.getX(), event.getY()};
                        Matrix inverse = new Matrix();
                        mMatrix.invert(inverse);
                        inverse.mapPoints(pt);
                        updatePTZByCoodinate(pt[0] / mOriginalWidth, pt[1] / mOriginalHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Fits the frame into the view, keeping aspect ratio and centering it. For example, a
     * 1920x1080 frame in a 1080x1920 view scales by 0.5625 to 1080x607.5 and is shifted down by
     * 656.25 pixels.
     */
    protected void updateMatrix() {
        mViewWidth = getWidth();
        mViewHeight = getHeight();

        // Before layout the view reports 0x0. The sizes then stay zero, so the next frame's check
        // forces another rebuild.
        if (mViewWidth == 0 || mViewHeight == 0) {
            return;
        }

        mMatrix = new Matrix();

        try {
            RectF src = new RectF(0, 0, mOriginalWidth, mOriginalHeight);
            RectF des = new RectF(0, 0, mViewWidth, mViewHeight);
            mMatrix.setRectToRect(src, des, ScaleToFit.CENTER);
            // The outline must be re-projected because the path holds view coordinates tied to the
            // old matrix.
            updatePathBoundary();
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "updateMatrix: Out Of Memory Error");
        } catch (Exception e) {
            Log.d(TAG, "updateMatrix: Exception");
        }
    }

    /**
     * Rebuilds the outline as a closed polygon through the ROI pairs, then moves it into view
     * space with the current matrix. An array shorter than two values throws inside the try, which
     * is logged and leaves the path empty. A redraw is requested either way.
     */
    protected void updatePathBoundary() {
        synchronized (mPathBoundary) {
            try {
                float coord[] = mROICoodinates;
                mPathBoundary.reset();
                mPathBoundary.moveTo(coord[0], coord[1]);
                for (int i = 2; i < coord.length; i += 2) {
                    mPathBoundary.lineTo(coord[i], coord[i + 1]);
                }

                mPathBoundary.close();
                // The transform is applied after building, so mROICoodinates stays in image pixels
                // and only the path carries view coordinates.
                mPathBoundary.transform(mMatrix);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        triggerUpdate();
    }

    /**
     * Applies deltas by reading the current PTZ and sending the sums through SetAbsolutePTZ; for
     * example, zoom 2 plus 0.5 requests 2.5. With a null delegate nothing happens, and the method
     * returns true in every case.
     */
    protected boolean updateRelativePTZ(float pan, float tilt, float zoom) {
        if (mDelegate != null) {
            try {
                PTZParam param = mDelegate.GetPTZ();
                mROICoodinates = mDelegate.SetAbsolutePTZ(param.pan + pan, param.tilt + tilt, param.zoom + zoom);

                // When the delegate reports it is paused, a dewarp update is requested explicitly.
                if (mDelegate.isPaused()) {
                    mDelegate.TriggerDewarpUpdate();
                }

                Log.d(TAG, String.format("Fisheye P:%f T:%f Z:%f", param.pan, param.tilt, param.zoom));
            } catch (Exception e) {
                e.printStackTrace();
            }
            updatePathBoundary();
        }

        return true;
    }

    protected boolean updateAbsolutePTZ(float pan, float tilt) {
        // The two-value form sends zoom 0.
        return updateAbsolutePTZ(pan, tilt, (float) 0.0);
    }

    protected boolean updateAbsolutePTZ(float pan, float tilt, float zoom) {
        if (mDelegate != null) {
            mROICoodinates = mDelegate.SetAbsolutePTZ(pan, tilt, zoom);
            try {
                if (mDelegate.isPaused()) {
                    mDelegate.TriggerDewarpUpdate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updatePathBoundary();
        }
        return true;
    }

    /**
     * x and y are fractions of the frame computed in onTouchEvent, and the delegate answers with
     * the new ROI.
     */
    protected boolean updatePTZByCoodinate(float x, float y) {
        if (mDelegate != null) {
            try {
                mROICoodinates = mDelegate.SetPTZByCoodinate(x, y);
                if (mDelegate.isPaused()) {
                    mDelegate.TriggerDewarpUpdate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updatePathBoundary();
        }

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // Uses a fixed step per scale callback: a shrinking pinch (factor below 1) adds 0.5 to
        // zoom, and any other subtracts 0.5, however far the fingers moved.
        float zoomValue = (scaleFactor < 1) ? (float) 0.5 : (float) -0.5;
        updateRelativePTZ(0, 0, zoomValue);

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    private void DrawDisplayBitmap(Canvas canvas) {
        // Skips drawing until a matrix has been built for a laid-out view.
        if (mBitmap == null || mViewHeight == 0 || mViewHeight == 0 || canvas == null) {
            Log.e(TAG, "Bitmap error");
            return;
        }

        try {
            // Clearing with the background color first fills the letterbox bars left by the
            // centered fit.
            canvas.drawColor(mBackgroundColor);
            canvas.drawBitmap(mBitmap, mMatrix, null);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "PrepareDisplayBitmap: Out Of Memory Error");
        } catch (Exception e) {
            Log.d(TAG, "PrepareDisplayBitmap: Exception");
        }
    }

    /**
     * Runs on the draw thread, and lockCanvas returns null when the surface is not ready, so
     * nothing is drawn then. The finally block posts any locked canvas even if drawing threw. The
     * frame and the outline are drawn under separate locks, frame first so the outline sits on
     * top.
     */
    public void drawPicture() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                synchronized (mBitmapLock) {
                    DrawDisplayBitmap(canvas);
                }

                synchronized (mPathBoundary) {
                    DrawBoundary(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strokes the outline in red, 3 pixels wide, with a new Paint on each call; drawPicture holds
     * the mPathBoundary lock around it.
     */
    public void DrawBoundary(Canvas drawBackCanvas) {
        if (drawBackCanvas == null) {
            Log.e(TAG, "mROICoodinates error");
            return;
        }

        try {
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(3);
            mPaint.setStyle(Style.STROKE);
            drawBackCanvas.drawPath(mPathBoundary, mPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Creates a fresh thread each time the surface is created; surfaceDestroyed cancels
            // the previous one.
            threadUpdateView = CreatThread();
            if (threadUpdateView != null && !threadUpdateView.isAlive()) {
                threadUpdateView.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (mBitmapLock) {
            // Only a real size change rebuilds the matrix, while the redraw below runs either way.
            if (mViewWidth != getWidth() || mViewHeight != getHeight())
                updateMatrix();
        }
        triggerUpdate();
    }

    /**
     * Declared volatile so the draw thread's identity check sees the latest value written by the
     * surface callbacks.
     */
    volatile Thread threadUpdateView = null;

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (threadUpdateView != null) {
                // Setting the flag and interrupting ends the loop promptly, and nulling the field
                // also fails the identity check.
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
