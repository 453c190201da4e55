/*
 * Shows video frames, or a packaged image, on a SurfaceView and lets the user pinch-zoom and drag
 * them through a Matrix. When a Dewarp is set and no separate fisheye control view is attached,
 * the same gestures change the dewarp pan, tilt and zoom instead. Frames enter through
 * setImageBitmap. Plain frames become the displayed bitmap at once. Fisheye frames are parked, and
 * a background thread runs Dewarp.Procress on them before drawing. That thread starts in
 * surfaceCreated and stops in surfaceDestroyed. It wakes on a notify of mDrawLock or every 100 ms,
 * then acts on the two update flags. Each draw composes an off-screen bitmap and posts it to the
 * surface.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.BitmapPreviewFetcher;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.fisheye.PTZParam;
import com.zendavel.qvr.qtshttp.qvrstation.PanguFisheyeSupportTable;
import com.zendavel.qvr.service.QVRServiceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the surface callbacks so the render thread follows the surface lifetime. Implements
 * the fisheye control interface so an attached QFisheyeControlSurfaceView can drive pan, tilt and
 * zoom through this view's Dewarp.
 */
public class QVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ScaleGestureDetector.OnScaleGestureListener, QFisheyeControlSurfaceView.QFisheyeControlInterface {

    /**
     * Namespace used by the XML constructor to read the android:src attribute.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * A fling must move more than this many pixels horizontally to count as a swipe in onFling.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * A fling must also exceed this horizontal velocity, in pixels per second, to count as a
     * swipe.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 1000;
    public static final int MIN_SCALE_MODE = 1;
    private static final Typeface BOLD_TYPEFACE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    /**
     * updateMatrix switches on the ordinal, so the order fill (0), fitXY (1), original (2) must
     * not change.
     */
    public enum ScaleType {
        fill,
        fitXY,
        original
    }
    /**
     * Callbacks to the owner: scale changes after a matrix rebuild, taps and double taps (each
     * gated by an Accept call), and horizontal swipes.
     */
    public interface QSurfaceViewDelegateInterface
    {
        public void UpdateScaleFactor(View view, float scale);
        public boolean AcceptSingleTapUp(View view);
        public void OnSingleTapUp(View view, Object param);
        public boolean AcceptDoubleTap(View view);
        public void OnDoubleTap(View view, Object param);
        public void onSwipeLeft();
        public void onSwipeRight();
    }

    /**
     * Last raw touch position. It is cleared to 0 on up, cancel and after each matrix pan step,
     * and reset to the current point at the end of every move.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    protected float mDensity = 0f;
    /**
     * Painted under each frame in DrawDisplayBitmap.
     */
    protected int mBackgroundColor = ContextCompat.getColor(getContext(), R.color.InterColor);

    /**
     * Frame currently drawn through mMatrix. It starts as a 1x1 placeholder so drawing and touch
     * handling have a bitmap before any frame arrives. It is replaced under mBitmapLock.
     */
    private Bitmap mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * Raw fisheye frame waiting for the render thread to dewarp it into mBitmap.
     */
    private Bitmap mFisheyeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * Status icon drawn centered. Bitmaps 5 pixels tall or less, such as the 1x1 placeholder, are
     * skipped by drawPicture.
     */
    private Bitmap mStatusBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    private String mOSDText = "";
    /**
     * Used by drawOSD as a margin in dip, not as a text size. It drops by one each time the OSD
     * text is cut, but never below 5.
     */
    private int mOSDTextFontSize = 12;
    private String mStatusText = "";
    private int mStatusFontSize = 12;

    protected ScaleType mScaleType = ScaleType.fitXY;
    /**
     * When set, updateMatrix uses the original scale mode whatever mScaleType says.
     */
    protected boolean mbDrawResource = false;

    /**
     * Polled and cleared by the render thread; set by triggerUpdate.
     */
    private boolean mShouldUpdate = false;
    /**
     * Tells the render thread to run the dewarp on mFisheyeBitmap before its next draw.
     */
    private boolean mShouldFisheyeImageNeedUpdate = false;
    /**
     * Size of the last frame, compared in realSetImageBitmap to decide whether the matrix must be
     * rebuilt.
     */
    protected int mOriginalWidth = 0;
    protected int mOriginalHeight = 0;
    protected int mViewWidth = 0;
    protected int mViewHeight = 0;
    /**
     * Scale of the base fit matrix. Pinch zoom cannot go below it, and isInitSize treats equality
     * with it as "not zoomed".
     */
    protected float mMinScaleX = 1.0f;
    protected float mMinScaleY = 1.0f;

    /**
     * Digital zoom region, as fractions of the source size. The -1 defaults turn it off; all four
     * must be above zero for updateDigitalZoomToMatrix to apply it.
     */
    protected double mDigitalHeight = -1f;
    protected double mDigitalWidth = -1f;
    protected double mDigitalX = -1f;
    protected double mDigitalY = -1f;

    /**
     * Pan, tilt and zoom restored by a double tap in direct fisheye mode.
     */
    protected float mFisheyeInitPan = 0f;
    protected float mFisheyeInitTilt = 0f;
    protected float mFisheyeInitZoom = 1f;

    /**
     * Maps bitmap pixels to view pixels. updateMatrix rebuilds it; pinch and drag modify it in
     * place.
     */
    protected Matrix mMatrix = new Matrix();

    /**
     * Set by surfaceDestroyed to end the render loop, and cleared by each new thread when it
     * starts.
     */
    private volatile boolean bCancelDrawThread = false;
    private Bitmap cachedBitmap = null;  // 快取緩衝區

    /**
     * Used only for wait and notify, so setters can wake the render thread before its 100 ms
     * timeout.
     */
    private final Object mDrawLock = new Object();
    /**
     * Guards mBitmap, the frame size and the matrix rebuild across realSetImageBitmap,
     * surfaceChanged, getImageBitmap and the frame draw in drawPicture.
     */
    private final Object mBitmapLock = new Object();

    private SurfaceHolder holder = null;

    protected boolean mFocused = false;

    /**
     * OSD text size in sp. surfaceChanged resets it to 12.
     */
    protected int mOSDFontSize = 13;

    /**
     * Extra vertical OSD offset in pixels. setOSDYOffset converts a dip value into it.
     */
    protected int mOSDYOffset = 30;

    private final Paint mOSDPaint = createOSDPaint();
    private final Paint mStatusTextPaint = createStatusTextPaint();

    static final String TAG = "QVideoSurfaceView";

    protected QSurfaceViewDelegateInterface mDelegate = null;
    protected Object mParam = null;
    protected boolean mPaused = false;
    /**
     * Virtual camera outline from Dewarp.GetVCamROI. The PTZ setters refresh it and return it to
     * the control view.
     */
    protected float[] mROICoodinates = new float[32];

    /**
     * Time of the current frame, checked against the smart search windows to pick the ROI color.
     */
    protected long mTimestamp = 0;
    /**
     * Each entry may hold Long "start_time" and "end_time" values; inSmartSearchResult scans them
     * under this list's lock.
     */
    protected ArrayList<Map<String, Object>> mSmartSearchResult = new ArrayList<>();
    /**
     * Overlay description passed to BitmapPreviewFetcher.drawROI. It is drawn only when it has a
     * "roi" key.
     */
    protected Map<String, Object> mSmartSearchROI = new HashMap<>();
    protected GestureDetector mGestureDetector;
    protected GestureDetector.OnGestureListener mGestureListener;
    protected ScaleGestureDetector mScaleDetector;

    protected QFisheyeControlSurfaceView mFisheyeControlView = null;

    protected Dewarp mDewarp = null;
    /**
     * MT_UNKNOWN means no Dewarp is built, so frames are shown without dewarping.
     */
    Dewarp.MountType mMountType = Dewarp.MountType.MT_UNKNOWN;

    /**
     * Current render thread. A thread's loop runs only while this field still points to it, so
     * replacing or clearing the field retires the older thread.
     */
    volatile Thread threadUpdateView = null;

    public QVideoSurfaceView(Context context)
    {
        super(context);
        init();
    }

    /**
     * The list is kept by reference, not copied; inSmartSearchResult locks on it while reading.
     */
    public void setSmartSearchResult(ArrayList<Map<String, Object>> SmartSearchResult)
    {
        mSmartSearchResult = SmartSearchResult;
    }

    /**
     * Attaches a control view that shows the raw fisheye frame and drives PTZ through this view as
     * its delegate. Because the control view is non-null, isDirectFisheyeMode is false, so
     * gestures here zoom the matrix instead. Passing null detaches the previous control view's
     * delegate. If the support-table lookup throws, mDewarp keeps its previous value while
     * mMountType still changes.
     */
    public void setFisheyeControlView(QFisheyeControlSurfaceView FisheyeControlView, String strModelName, Dewarp.MountType enumMt, int nChannelID, int channelNo) {
        if(FisheyeControlView == null)
        {
            if(mFisheyeControlView != null)
            {
                mFisheyeControlView.setDelegate(null);
            }
        }
        mFisheyeControlView = FisheyeControlView;

        if (enumMt != Dewarp.MountType.MT_UNKNOWN) {
            try {
                PanguFisheyeSupportTable.FisheyeSize size = QVRServiceManager.getInstance()
                        .mPanguFisheyeSupportTable.GetFisheyeDewarpSetting(strModelName, nChannelID, channelNo);
                // Builds a virtual-camera dewarper from the model's fisheye circle settings,
                // narrowing the double fields to float.
                mDewarp = new Dewarp(enumMt, Dewarp.ViewType.VT_VCAM, (float) size.fX, (float) size.fY, size.fLatitude, (float) size.fRatio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            mDewarp = null;
        }

        if (mFisheyeControlView != null) mFisheyeControlView.setDelegate(this);
        mMountType = enumMt;
        updateMatrix();
    }

    /**
     * Detaches any control view and builds a Dewarp, so drag and pinch on this view change pan,
     * tilt and zoom directly. The lookup fails the same way as in setFisheyeControlView.
     */
    public void setFisheyeDirectMode(String strModelName, Dewarp.MountType enumMt, int nChannelID, int channelNo) {
        if(mFisheyeControlView != null)
        {
            mFisheyeControlView.setDelegate(null);
        }
        mFisheyeControlView = null;

        if (enumMt != Dewarp.MountType.MT_UNKNOWN) {
            try {
                PanguFisheyeSupportTable.FisheyeSize size = QVRServiceManager.getInstance()
                        .mPanguFisheyeSupportTable.GetFisheyeDewarpSetting(strModelName, nChannelID, channelNo);
                mDewarp = new Dewarp(enumMt, Dewarp.ViewType.VT_VCAM, (float) size.fX, (float) size.fY, size.fLatitude, (float) size.fRatio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            mDewarp = null;
        }
        
        mMountType = enumMt;
        if (mFisheyeControlView != null) mFisheyeControlView.setDelegate(this);
        updateMatrix();
    }

    /**
     * Direct mode needs a dewarper and no control view. It decides whether touches move the matrix
     * or the dewarp PTZ.
     */
    public boolean isDirectFisheyeMode() {
        return mDewarp != null && mFisheyeControlView == null;
    }

    public Dewarp.MountType getMountType() {
        return mMountType;
    }

    public boolean isPaused() { return mPaused; }
    public void setPaused(boolean paused) { mPaused = paused; }

    public void setDelegate(QSurfaceViewDelegateInterface delegate)
    {
        mDelegate = delegate;
    }

    public void setDelegateParam(Object param)
    {
        mParam = param;
    }

    public Object getDelegateParam()
    {
        return mParam;
    }

    /**
     * Marks the image as a resource so updateMatrix uses original mode: centered at 1:1 when it
     * fits, otherwise fitted.
     */
    public void setImageResource(int resId, boolean needUpdate) {
        try {
            mbDrawResource = true;
            realSetImageBitmap(BitmapFactory.decodeResource(getResources(), resId), needUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageResource(int resId) {
        setImageResource(resId, true);
    }

    /**
     * Called once from init. Subclasses can override it to supply their own gesture handling.
     */
    protected GestureDetector.OnGestureListener getGestureListener(){
        return new GestureListener();
    }

    public Dewarp getDewarp() {
        return mDewarp;
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * Rebuilds the matrix at once, but the screen changes only on the next triggered draw.
     */
    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        updateMatrix();
    }

    public boolean isFocused() {
        return mFocused;
    }

    public void setFocused(boolean focused) {
        this.mFocused = focused;
    }

    /**
     * Runs after the bitmap fields are set up. Registering the holder callback is what later
     * starts and stops the render thread. The gesture detector is created with multitouch ignored,
     * so pinches do not produce flings or scrolls.
     */
    protected void init() {
        mDensity = CommonFunctions.getDensity(getContext());
        mGestureListener = getGestureListener();

        mScaleDetector = new ScaleGestureDetector(getContext(), this);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Render loop. The dewarp step runs before the draw step, so a frame dewarped in one pass is
     * drawn in that same pass. Each step catches its own exceptions, so one failed frame does not
     * end the loop.
     */
    private Thread CreatThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {

                // Clears any cancel left from an earlier thread so this one can run.
                bCancelDrawThread = false;


                while (!bCancelDrawThread && threadUpdateView == Thread.currentThread()) {
                    try {

                        try
                        {
                            if(mShouldFisheyeImageNeedUpdate)
                            {
                                if(mDewarp != null)
                                {
                                    // Procress returns the dewarped image. It is stored without
                                    // requesting a draw, because the caller that set this flag
                                    // also sets mShouldUpdate when it wants a draw.
                                    Bitmap bitmap = mDewarp.Procress(mFisheyeBitmap);
                                    realSetImageBitmap(bitmap, false);
                                    mShouldFisheyeImageNeedUpdate = false;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // Clearing the flag on failure stops the same bad frame from being
                            // retried on every pass.
                            mShouldFisheyeImageNeedUpdate = false;
                        }
                        try
                        {
                            if(mShouldUpdate) {
                                // Cleared before drawing, so a trigger that arrives mid-draw
                                // causes one more pass.
                                mShouldUpdate = false;
                                drawPicture();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sleeps up to 100 ms, or less if notified. The interrupt from
                        // surfaceDestroyed lands in the empty catch, and the loop condition then
                        // ends the thread.
                        synchronized (mDrawLock) {
                            mDrawLock.wait(100);
                        }
                    } catch (InterruptedException e) {}
                }
            }
        });
    }

    /**
     * Sets the draw flag and wakes the render thread. It is safe to call from any thread, because
     * the flag is only read by the loop.
     */
    private void triggerUpdate() {
        mShouldUpdate = true;
        synchronized (mDrawLock) {
            mDrawLock.notifyAll();
        }
    }

    /**
     * Stores the color for drawPicture only. super is not called, so the View's own background is
     * left unchanged.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public QVideoSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads android:src before init runs. The view has no size yet, so updateMatrix returns early
     * and only the frame size is recorded. The matrix is built later in surfaceChanged.
     * defStyleAttr is not passed on.
     */
    public QVideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        int value = attrs.getAttributeResourceValue(androidns, "src", 0);
        if (value != 0) {
            setImageResource(value, true);
        }
        init();
    }

    public void setStatus(int resId, String statusText) {
        setStatus(resId, statusText, true);
    }

    public void setOSDText(String text) {
        setOSDText(text, true);
    }

    /**
     * Replaces the overlay text. Passing false lets the caller batch several changes into a single
     * redraw.
     */
    public void setOSDText(String text, boolean needUpdate) {
        synchronized (mOSDText) {
            mOSDText = text;
        }
        if (needUpdate) triggerUpdate();
    }

    /**
     * A resId of 0 or less, a failed decode or a null result all leave a 1x1 placeholder, which
     * drawPicture skips because it is only 1 pixel tall. The text is drawn whenever it is
     * non-empty.
     */
    public void setStatus(int resId, String statusText, boolean needUpdate) {
        synchronized (mStatusText) {
            try {
                mStatusBitmap = resId > 0? BitmapFactory.decodeResource(getResources(), resId) :
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                if (mStatusBitmap == null)
                    mStatusBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            } catch (Exception e) {
                mStatusBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                e.printStackTrace();
            }
            mStatusText = statusText;
        }
        if (needUpdate) triggerUpdate();
    }

    public void setImageBitmap(Bitmap bm) {
        setImageBitmap(bm, true, 0);
    }

    /**
     * A null frame becomes a 1x1 placeholder. Without a Dewarp the frame is shown directly. With
     * one, the raw frame is forwarded to the control view and parked, and the render thread is
     * woken so it dewarps soon even when needUpdate is false.
     */
    public void setImageBitmap(Bitmap bm, boolean needUpdate, long timestamp) {
        try {
            mTimestamp = timestamp;

            mbDrawResource = false;
            if(bm==null)
            {
                bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            }
            if(mDewarp == null)
            {
                realSetImageBitmap(bm, needUpdate);
            }
            else
            {
                if(mFisheyeControlView != null) mFisheyeControlView.setImageBitmap(bm);
                mFisheyeBitmap = bm;
                mShouldFisheyeImageNeedUpdate = true;
                synchronized (mDrawLock) {
                    mDrawLock.notifyAll();
                }

                if (needUpdate)
                {
                    triggerUpdate();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilding the matrix only on a size change keeps the user's zoom and pan across a stream of
     * frames. Example: repeated 1920x1080 frames keep the pan, while a switch to 1280x720, or an
     * unknown view size, resets to the base fit.
     */
    protected void realSetImageBitmap(Bitmap bm, boolean needUpdate) {
        try {
            synchronized (mBitmapLock) {
                boolean needUpdateMetrix = false;

                if(mViewHeight != 0 && mViewHeight != 0 && mOriginalWidth != 0 &&
                            mOriginalHeight != 0)
                    {

                        if(mOriginalWidth != bm.getWidth() || mOriginalHeight != bm.getHeight())
                            needUpdateMetrix = true;
                    }
                    else
                        needUpdateMetrix = true;
                
                mBitmap = bm;
                if (needUpdateMetrix) {
                    // The new frame size must be stored before updateMatrix, which builds its
                    // source rectangle from these fields.
                    mOriginalWidth = mBitmap.getWidth();
                    mOriginalHeight = mBitmap.getHeight();
                    updateMatrix();
                }
            }
            if (needUpdate) triggerUpdate();
        } catch (Exception e) {}
    }

    /**
     * Reads the current frame under mBitmapLock, so the result does not mix with a frame swap.
     */
    public Bitmap getImageBitmap() {
        synchronized (mBitmapLock) {
            return Bitmap.createBitmap(mBitmap);
        }
    }

    /**
     * Raw screen coordinates keep drag deltas stable even if the view itself moves. Both detectors
     * see every event before the drag logic runs, so isInProgress reflects this event.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (mBitmap == null) {
            Log.e(TAG, "Bitmap error");
            return false;
        }

        final float x = ev.getRawX();
        final float y = ev.getRawY();

        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                mLastTouchX = 0f;
                mLastTouchY = 0f;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mLastTouchX = 0f;
                mLastTouchY = 0f;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Dragging is ignored during a pinch so zoom and pan do not fight.
                if (!mScaleDetector.isInProgress()) {
                    if(!isDirectFisheyeMode()) {
                        float dx = x - mLastTouchX;
                        float dy = y - mLastTouchY;
                        // At the base fit there is nothing to pan, so drags are dropped until the
                        // user zooms in.
                        if (!isInitSize()) {
                            applyTransToMatrix(dx, dy);
                            triggerUpdate();
                        }
                    }
                    else
                    {
                        // Drag distance is scaled by 0.05 into PTZ degrees. Horizontal is inverted
                        // so the scene follows the finger. Example: moving 100 px left gives pan
                        // +5, and moving 40 px down gives tilt +2.
                        float dx = ((mLastTouchX - x) * 0.05f);
                        float dy = ((y - mLastTouchY) * 0.05f);

                        SetRelativePTZ(dx, dy, 0);
                        TriggerDewarpUpdate();

                    }
                }
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            }
        }
        return true;
    }

    /**
     * Rebuilds the base matrix from the current view and frame size, applies any digital zoom,
     * records the result as the minimum scale, and reports the larger axis scale to the delegate.
     * Example with fitXY: a 1920x1080 frame in a 1080x1080 view gets scale 0.5625 and a vertical
     * offset of 236.25. An unlaid view (size 0) leaves the old matrix in place, with minimum scale
     * 1.
     */
    protected void updateMatrix() {
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mMinScaleX = 1.0f;
        mMinScaleY = 1.0f;
        if (mViewWidth == 0 || mViewHeight == 0) {
            return;
        }

        int nScaleType = mbDrawResource ? 2 : mScaleType.ordinal();
        mMatrix = new Matrix();
        try {
            RectF drawRect = new RectF(0, 0, mOriginalWidth, mOriginalHeight);
            RectF viewRect = new RectF(0, 0, mViewWidth, mViewHeight);
            switch (nScaleType) {
                case 0://fill
                    mMatrix.setRectToRect(drawRect, viewRect, Matrix.ScaleToFit.FILL);
                    break;
                case 1: //fitXY
                    mMatrix.setRectToRect(drawRect, viewRect, Matrix.ScaleToFit.CENTER);
                    break;
                case 2: //original
                    // Frames smaller than the view on both axes are centered at 1:1, using integer
                    // division. Example: 640x480 in 1080x1920 is shifted by 220, 720. Anything
                    // larger is fitted as in fitXY.
                    if (mOriginalWidth < mViewWidth && mOriginalHeight < mViewHeight) {
                        mMatrix.postTranslate((mViewWidth - mOriginalWidth) / 2, (mViewHeight - mOriginalHeight) / 2);
                    } else {
                        mMatrix.setRectToRect(drawRect, viewRect, Matrix.ScaleToFit.CENTER);
                    }
                    break;
                default:
                    Log.e(TAG, "Error Message - Type = " + mScaleType.ordinal());
            }
            updateDigitalZoomToMatrix();

            float[] values = new float[9];
            mMatrix.getValues(values);
            mMinScaleX = values[Matrix.MSCALE_X];
            mMinScaleY = values[Matrix.MSCALE_Y];

            if(mDelegate != null) {
                mDelegate.UpdateScaleFactor(this, Math.max(mMinScaleX, mMinScaleY));
            }
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "updateMatrix: Out Of Memory Error");
        } catch (Exception e) {
            Log.d(TAG, "updateMatrix: Exception");
        }
    }

    /**
     * Zooms into a region given as fractions of the frame, using preScale so it acts in bitmap
     * coordinates before the fit mapping. Example: width fraction 0.5 at offset 0.25 on a
     * 1920-wide frame gives scaleX 2 around pivotX 480 + 480 = 960. An offset of exactly 0 fails
     * the check, so no zoom is applied.
     */
    protected void updateDigitalZoomToMatrix() {
        try {
            if (mDigitalHeight > 0 && mDigitalWidth > 0 && mDigitalX > 0 && mDigitalY > 0) {
                int width = mOriginalWidth;
                int height = mOriginalHeight;
                float scaleX = (float) (1 / mDigitalWidth);
                float scaleY = (float) (1 / mDigitalHeight);
                float pivotX = (float) (width * mDigitalX) + (float) (width * mDigitalWidth) / 2.f;
                float pivotY = (float) (height * mDigitalY) + (float) (height * mDigitalHeight) / 2.f;

                mMatrix.preScale(scaleX, scaleY, pivotX, pivotY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the scale on a copy first. If either axis would drop below the base fit, the matrix is
     * reset to the base fit instead of being clamped. Example: minimum 0.5625, current 0.6, factor
     * 0.9 gives 0.54, which triggers a reset. It always returns true.
     */
    protected boolean applyScaleToMatrix(float factor, float centerX, float centerY) {
        Matrix combineMatrix = new Matrix();
        combineMatrix.set(mMatrix);
        combineMatrix.postScale(factor, factor, centerX, centerY);

        float[] values = new float[9];
        combineMatrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float translateX = values[Matrix.MTRANS_X];
        float translateY = values[Matrix.MTRANS_Y];
        if (mMinScaleX > scaleX || mMinScaleY > scaleY) {
            updateMatrix();
        }
        else {
            mMatrix.postScale(factor, factor, centerX, centerY);
        }

        Log.e(TAG, (String.format("Scale : %f, %f %f, %f", scaleX, scaleY, translateX, translateY)));

        return true;
    }

    /**
     * Limits a drag so the frame stays in view. A frame narrower than the view is held inside its
     * edges, with the move shortened to fit. On a frame wider than the view, any move that would
     * expose an edge is dropped entirely. Example: width 2000 in a 1080 view at translateX -900
     * with dx -50 gives -950, past -920, so dx becomes 0.
     */
    protected boolean applyTransToMatrix(float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.set(mMatrix);
        float[] values = new float[9];
        matrix.getValues(values);

        float translateX = values[Matrix.MTRANS_X];
        float translateY = values[Matrix.MTRANS_Y];
        float realWidth = values[Matrix.MSCALE_X] * mOriginalWidth;
        float realHeight = values[Matrix.MSCALE_Y] * mOriginalHeight;

        if (realWidth < getWidth()) {
            if (translateX + dx < 0) {
                dx = -1 * translateX;
            }

            if (translateX + dx + realWidth > getWidth()) {
                dx = getWidth() - translateX - realWidth;
            }
        }
        else {
            float minDx = getWidth() - realWidth;
            if (translateX + dx > 0 || translateX + dx < minDx) {
                dx = 0;
            }
        }
        if (realHeight < getHeight()) {
            if (translateY + dy < 0) {
                dy = -1 * translateY;
            }

            if (translateY + dy + realHeight > getHeight()) {
                dy = getHeight() - translateY - realHeight;
            }
        }
        else {
            float minDY = getHeight() - realHeight;
            if (translateY + dy > 0 || translateY + dy < minDY) {
                dy = 0;
            }
        }

        mMatrix.postTranslate(dx, dy);

        mLastTouchX = 0f;
        mLastTouchY = 0f;

        return true;
    }

    /**
     * Exact comparisons. Direct fisheye counts only a zoom of exactly 1.0 as the initial size;
     * otherwise both matrix scales must equal the values from the last updateMatrix. Any exception
     * counts as zoomed.
     */
    protected boolean isInitSize() {
        try {
            if (isDirectFisheyeMode()) {
                PTZParam ptz = mDewarp.GetPTZ();
                Log.e("QVideoSurfaceView", "isInitSize / PTZ " + ptz.zoom + "");
                return ptz.zoom == 1.0d;
            } else {
                float[] values = new float[9];
                mMatrix.getValues(values);
                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                return scaleX == mMinScaleX && scaleY == mMinScaleY;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The caller holds mBitmapLock, so the frame and matrix drawn here belong together.
     */
    private void DrawDisplayBitmap(Canvas canvas)
    {
        if(mBitmap == null || mViewHeight == 0 || mViewHeight == 0 || canvas == null)
        {
            Log.e(TAG, "Bitmap error");
        }
        else {
            try {
                canvas.drawColor(mBackgroundColor);
                canvas.drawBitmap(mBitmap, mMatrix, null);
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "PrepareDisplayBitmap: Out Of Memory Error");
            } catch (Exception e) {
                Log.d(TAG, "PrepareDisplayBitmap: Exception");
            }
        }
    }

    /**
     * Centers the status icon in the view at its own pixel size, with no scaling.
     */
    private void drawStatusBitmap(Canvas canvas)
    {
        if(mBitmap == null || mViewHeight == 0 || mViewHeight == 0 || canvas == null)
        {
            Log.e(TAG, "Bitmap error");
        }
        else {
            try {
                int x = (getWidth() - mStatusBitmap.getWidth()) / 2;
                int y = (getHeight() - mStatusBitmap.getHeight()) / 2;
                canvas.drawBitmap(mStatusBitmap, x, y, null);
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "PrepareDisplayBitmap: Out Of Memory Error");
            } catch (Exception e) {
                Log.d(TAG, "PrepareDisplayBitmap: Exception");
            }
        }
    }

    /**
     * Composes frame, OSD text, status icon and status text into a reused off-screen bitmap,
     * optionally overlays the ROI, then copies the result to the surface in one lock. The
     * off-screen buffer is reallocated whenever the view size changes. A zero-size view makes
     * createBitmap throw, which is caught here. The surface is unlocked in finally only if it was
     * locked.
     */
    public void drawPicture() {
        Canvas canvas = null;
        try {
            int width = getWidth();
            int height = getHeight();

            // 初始化或重用緩衝區 Bitmap
            if (cachedBitmap == null || cachedBitmap.isRecycled() || cachedBitmap.getWidth() != width || cachedBitmap.getHeight() != height) {
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    cachedBitmap.recycle();
                }
                cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                cachedBitmap.eraseColor(Color.TRANSPARENT); // 清空緩衝區（保留結構）
            }
            Bitmap drawBitmap = cachedBitmap;

            // 建立 Canvas 並關聯緩衝區
            Canvas bufferCanvas = new Canvas(drawBitmap);

            // 呼叫您的繪製方法到 bufferCanvas
            synchronized (mBitmapLock) {
                DrawDisplayBitmap(bufferCanvas);
            }

            synchronized (mOSDText) {
                if (!mOSDText.isEmpty()) {
                    drawOSD(bufferCanvas, getWidth(), getHeight(), mOSDText);
                }
            }

            synchronized (mStatusText) {
                // Skips the 1x1 placeholder and other icons 5 pixels tall or less.
                if (mStatusBitmap.getHeight() > 5) {
                    drawStatusBitmap(bufferCanvas);
                }
                if (!mStatusText.isEmpty()) {
                    drawStatusText(bufferCanvas, getWidth(), getHeight(), mStatusText);
                }
            }

            // 鎖定 canvas 並一次性繪製快取的 Bitmap
            canvas = holder.lockCanvas();
            // 經過 ROI (如果存在) 再繪製到 mainCanvas
            if (mSmartSearchROI.size() != 0 && mSmartSearchROI.containsKey("roi")) {
                // drawROI returns the image to post. The highlight color depends on whether
                // mTimestamp falls inside a smart search window.
                drawBitmap = BitmapPreviewFetcher.drawROI(drawBitmap,
                        mSmartSearchROI, false,
                        inSmartSearchResult() ? "#FF0000" : "#FFB100");
            }
            if (canvas != null) {
                canvas.drawBitmap(drawBitmap, 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static so it can initialize the final field before the constructor. BOLD_TYPEFACE is a
     * static field declared earlier, so it is ready by then.
     */
    private static Paint createOSDPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#BBDAFF"));
        paint.setAntiAlias(true);
        paint.setTypeface(BOLD_TYPEFACE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);

        return paint;
    }

    private static Paint createStatusTextPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(1, 0, 0, Color.BLACK);

        return paint;
    }

    /**
     * The margin, in dip, comes from mOSDTextFontSize and is used for both x and y, with
     * mOSDYOffset added to y. Example: density 2 and value 12 give 24 px left and 24 + mOSDYOffset
     * px down. Whenever TextRect reports a cut, the margin shrinks by one for the next draw, never
     * below 5.
     */
    private void drawOSD(Canvas canvas, int width, int height, String text) {
        int offsetY = mOSDYOffset;

        int offset_x = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, mOSDTextFontSize);
        int offset_y = offset_x;

        mOSDPaint.setTextSize(getDimension(TypedValue.COMPLEX_UNIT_SP, mOSDFontSize));
        TextRect textRect = new TextRect(mOSDPaint);
        textRect.prepare(mOSDText, width - offset_x);
        textRect.draw(canvas, offset_x, offset_y + offsetY);
        if (textRect.wasCut() && mOSDTextFontSize > 5) {
            mOSDTextFontSize = mOSDTextFontSize - 1;
        }
    }

    /**
     * Centers the text horizontally. If the space above the icon, minus two paddings, exceeds the
     * text height, the text sits one padding below the icon. Example: pane 600, icon 100, density
     * 2: topOffset 250, padding 16, a 40 px text gives 250 - 32 = 218 > 40, so y = 366. Otherwise
     * y is paneHeight minus text height minus topOffset.
     */
    private void drawStatusText(Canvas canvas, int paneWidth, int paneHeight, String text) {
        mStatusTextPaint.setTextSize(getDimension(TypedValue.COMPLEX_UNIT_SP, mStatusFontSize));
        TextRect textRect = new TextRect(mStatusTextPaint);
        Point textBounds = textRect.prepare(text, paneWidth);
        int padding = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, 8);
        int topOffset = (paneHeight - mStatusBitmap.getHeight()) / 2;
        textRect.draw(canvas,
                (paneWidth - textBounds.x) / 2,
                (topOffset - padding - padding > textBounds.y) ?
                        (topOffset + mStatusBitmap.getHeight() + padding) :
                        (paneHeight - textBounds.y - topOffset)
        );
    }

    /**
     * Starts a new render thread every time a surface is created. Assigning the field retires any
     * older thread, because its loop checks this field.
     */
    public void surfaceCreated(SurfaceHolder arg0) {
        try
        {
            threadUpdateView = CreatThread();
            if (threadUpdateView != null && threadUpdateView.isAlive() == false) {
                threadUpdateView.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets the OSD size. A changed view size rebuilds the matrix, which also drops any user
     * zoom. The off-screen buffer is discarded so the next draw allocates it at the new size.
     */
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        synchronized (mBitmapLock) {
            boolean needUpdateMetrix = false;

            mOSDFontSize = 12;
            if (mViewWidth != getWidth() || mViewHeight != getHeight()) {
                needUpdateMetrix = true;
            }

            if (needUpdateMetrix) {
                updateMatrix();
            }
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
        triggerUpdate();
    }

    /**
     * Sets the cancel flag and interrupts the thread so it leaves its timed wait at once. It then
     * clears the thread field and frees the off-screen buffer.
     */
    public void surfaceDestroyed(SurfaceHolder arg0) {
        try
        {
            if(threadUpdateView != null) {
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;

            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
            cachedBitmap = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Direct fisheye maps the pinch factor to a relative zoom: (factor - 1) x 3, so a factor of
     * 1.1 gives +0.3. Otherwise the matrix is scaled around the pinch focus.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        if (!isDirectFisheyeMode()) {
            boolean needUpodate = applyScaleToMatrix(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            if (needUpodate) triggerUpdate();
            Log.d(TAG, "scale : " + detector.getScaleFactor());
        }
        else
        {
            float relative_zoom = (detector.getScaleFactor() - 1) * 3.0f;
            SetRelativePTZ(0, 0, relative_zoom);
            TriggerDewarpUpdate();
            Log.d(TAG, "factor:" + detector.getScaleFactor() + " SetRelativePTZ z:" + relative_zoom);
        }
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Converts a value in the given {@link TypedValue} unit to pixels using this view's display metrics.
     *
     * @param unit  the dimension unit to convert from
     * @param value to convert in the given {@code unit}
     * @return the value in pixels, or 0 for an unsupported unit
     */
    public float getDimension(int unit, float value) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                return value;
            case TypedValue.COMPLEX_UNIT_DIP:
                return value * metrics.density;
            case TypedValue.COMPLEX_UNIT_SP:
                return value * metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                // Point, inch and millimeter conversions use only the horizontal dpi.
                return value * metrics.xdpi * (1.0f / 72);
            case TypedValue.COMPLEX_UNIT_IN:
                return value * metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                return value * metrics.xdpi * (1.0f / 25.4f);
        }
        return 0;
    }

    public void setOSDYOffset(int textYOffset) {
        // Converted when set, so a later density change is not reflected.
        mOSDYOffset = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, textYOffset);
    }

    @Override
    public PTZParam GetPTZ() {
        try{
            if(mDewarp != null)
            {
                Log.d(TAG, String.format(Locale.US, "Get FisheyePTZ: %f, %f, %f", mDewarp.GetPTZ().pan, mDewarp.GetPTZ().tilt, mDewarp.GetPTZ().zoom));
                return mDewarp.GetPTZ();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new PTZParam();
    }

    @Override
    public float[] GetVCamROI() {
        try{
            if (mDewarp != null) {
                mROICoodinates = mDewarp.GetVCamROI();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mROICoodinates;
    }

    @Override
    public float[] SetPTZByCoodinate(float x, float y) {
        try {
            if (mDewarp != null) {
                PTZParam param = mDewarp.CvtXYToVCamPanTilt(x, y);
                mDewarp.SetAbsolutePTZ(param.pan, param.tilt, 0);
                mROICoodinates = mDewarp.GetVCamROI();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mROICoodinates;
    }

    @Override
    public float[] SetRelativePTZ(float x, float y, float z) {
        try {
            if (mDewarp != null) {
                mDewarp.SetRelativePTZ(x, y, z);
                mROICoodinates = mDewarp.GetVCamROI();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mROICoodinates;
    }

    @Override
    public float[] SetAbsolutePTZ(float x, float y, float z) {
        try {
            if (mDewarp != null) {
                mDewarp.SetAbsolutePTZ(x, y, z);
                mROICoodinates = mDewarp.GetVCamROI();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mROICoodinates;
    }

    @Override
    public void TriggerDewarpUpdate()
    {
        // fisheye handling
        try {
            if (mDewarp != null) {
                mShouldFisheyeImageNeedUpdate = true;
                triggerUpdate();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored array itself, which the PTZ setters later replace.
     */
    public float[] getROICoodinates() {
        return mROICoodinates;
    }

    /**
     * Only stores the region. It takes effect on the next updateMatrix, for example after a frame
     * size change or a surface change.
     */
    public void setDigitalZoom(double zoomWidth, double zoomHeight, double offsetX, double offsetY) {
        mDigitalHeight = zoomHeight;
        mDigitalWidth = zoomWidth;
        mDigitalX = offsetX;
        mDigitalY = offsetY;
    }

    public static String genStreamInfoString(int width, int height, float fps, double qos, Codec codec, boolean isHwCode) {
        String strDisplayFmt = "";
        if (codec != null) {
            strDisplayFmt += String.format(Locale.getDefault(), "%s%s ", codec.getDisplayName(),
                    isHwCode?"(HW)":"");
        }
        strDisplayFmt += width + "x" + height + "@";
        DecimalFormat format = new DecimalFormat("#.##");

        String strFps = format.format(fps);
        strDisplayFmt += strFps + " ";
        if (qos > 1024) {
            qos = qos / 1024;
            String unit = "Kbit/s";
            if (qos > 1024) {
                qos = qos / 1024;
                unit = "Mbit/s";
            }
            qos = Math.round(qos * 100) / 100.0;
            if (qos >= 100 && (unit.compareToIgnoreCase("Mbit/s") == 0))
                qos = 1.0;
            strDisplayFmt += format.format(qos) + unit;
        }
        else {
            qos = Math.round(qos * 100) / 100.0;
            strDisplayFmt += format.format(qos) + "bit/s";
        }
        return strDisplayFmt;
    }

    /**
     * Only stored; a double tap in direct fisheye mode applies these values.
     */
    public void setFisheyeInitPTZ(float pan, float tilt, float zoom) {
        mFisheyeInitPan = pan;
        mFisheyeInitTilt = tilt;
        mFisheyeInitZoom = zoom;
    }

    /**
     * True when mTimestamp lies inside any window, inclusive. A window whose start equals its end
     * is widened backward by 3000. Entries without both keys are skipped. A failed cast only skips
     * that entry.
     */
    protected boolean inSmartSearchResult() {
        synchronized (mSmartSearchResult) {
            for (int index = 0; index < mSmartSearchResult.size(); ++index) {
                try {
                    Map<String, Object> eachResult = mSmartSearchResult.get(index);
                    if (eachResult != null && eachResult.containsKey("start_time") && eachResult.containsKey("end_time")) {
                        long start_timstamp = (Long) eachResult.get("start_time");
                        long end_timstamp = (Long) eachResult.get("end_time");
                        if (start_timstamp == end_timstamp) start_timstamp -= 3000; // 往前多留3秒展示
                        if (mTimestamp >= start_timstamp && mTimestamp <= end_timstamp) return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Stored by reference. drawPicture reads it on every draw.
     */
    public void setSmartSearchROI(Map<String, Object> roi) {
        mSmartSearchROI = roi;
    }


    /**
     * Tap, long-press and fling handling fed by mGestureDetector. Each delegate gesture is passed
     * on only when the view is not zoomed.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            if (QVideoSurfaceView.this.isDirectFisheyeMode()) {
                Log.d(TAG, "onDoubleTap SetAbsolutePTZ z:1");
                SetAbsolutePTZ(mFisheyeInitPan, mFisheyeInitTilt, mFisheyeInitZoom);
            } else {
                updateMatrix();
                if (mDelegate != null) {
                    mDelegate.UpdateScaleFactor(QVideoSurfaceView.this, 1.0f);
                }
            }

            triggerUpdate();

            if (isInitSize() && (mDelegate != null) && mDelegate.AcceptDoubleTap(QVideoSurfaceView.this)) {
                mDelegate.OnDoubleTap(QVideoSurfaceView.this, mParam);
            }

            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isLongClickable() && !mScaleDetector.isInProgress()) {
                setPressed(true);
                performLongClick();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mDelegate != null && mDelegate.AcceptSingleTapUp(QVideoSurfaceView.this) && isInitSize()) {
                mDelegate.OnSingleTapUp(QVideoSurfaceView.this, mParam);
            }

            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (mDelegate != null && isInitSize()) {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        Log.e(TAG, "velocityX: " + velocityX);
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                Log.e(TAG, "onSwipeRight");
                                mDelegate.onSwipeRight();
                            } else {
                                Log.e(TAG, "onSwipeLeft");
                                mDelegate.onSwipeLeft();
                            }
                        }
                    }
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            return super.onFling(e1, e2, velocityX, velocityX);
        }
    }

}
