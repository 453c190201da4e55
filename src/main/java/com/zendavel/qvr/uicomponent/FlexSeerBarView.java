/*
 * Draws a horizontally scrollable and zoomable time ruler on a SurfaceView, with colored recording
 * blocks for one channel behind minor and major ticks, and a center line marking the current
 * position. Touches go to FlexSeerBarViewScrollerV2. Its callbacks move mCurrValue (seconds)
 * through doScroll, change mMatrix's X scale through onScale, and pull the ruler back into range
 * through thatExceed. Each state change calls triggerUpdate, which flags a redraw and wakes a
 * background loop that paints with doDraw; that loop lives from surfaceCreated to
 * surfaceDestroyed. The record-block map is shared between the setter on the caller's thread and
 * the draw loop under the map's own lock.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.base.FlexSeerBarViewScrollerV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class FlexSeerBarView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Lowest allowed X scale of mMatrix; at 1 the ruler spans getTotalTime() = 21600 s.
     */
    public static final int MIN_SCALE_MODE = 1;

    // Major tick spacing in seconds, indexed by the rounded-up scale factor
    private static final long[] mScaleModeGap = {
            3600,
            3600,
            3600,
            3600,
            1800,
            1800,
            1800,
            900,
            900,
            300,
            300
    };

    // Minor tick spacing in seconds, indexed by the rounded-up scale factor
    private static final long[] mScaleModeLineGap = {
            1800,
            1800,
            1800,
            1800,
            600,
            600,
            600,
            300,
            300,
            60,
            60
    };

    /**
     * Highest allowed X scale, 10 for an eleven-entry table; there the ruler spans 2160 s and
     * ticks fall every 300 s and 60 s.
     */
    public static final int MAX_SCALE_MODE = mScaleModeGap.length - 1;

    /**
     * Host callbacks; onChanged from doScroll carries old and new center positions in seconds, and
     * onOverPlayback fires from thatExceed.
     */
    public interface OnWheelScrollListener {
        void onOverPlayback(FlexSeerBarView flexSeerBarView);
        void onChanged(FlexSeerBarView flexSeerBarView, long oldValue, long newValue);
        void onScalingStarted(FlexSeerBarView flexSeerBarView);
        void onScrollingStarted(FlexSeerBarView flexSeerBarView);
        void onScrollingFinished(FlexSeerBarView flexSeerBarView);
        void onScalingFinished(FlexSeerBarView flexSeerBarView);
    }

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mGapColor;
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int mTextBackgroundColor;
    /**
     * Width of a single "0" in textPaint, used as the gap between the HH:mm labels and the content
     * bottom.
     */
    private float mTpDesiredWidth;
    private int scaleWidth;
    private int DEFAULT_TEXT_SIZE = 24;
    private int mTextSize = 36;
    private int mTextColor;
    /**
     * Timestamp under the center line in whole seconds; setPosition and getPosition convert to and
     * from milliseconds.
     */
    private long mCurrValue;
    /**
     * doDraw paints nothing while this is zero; onSizeChanged sets it to a seventh of the content
     * height.
     */
    private int mLineHeightMin;
    private int DEFAULT_LINE_SIZE = 4;
    private int DEFAULT_LINE_GAP_HEIGHT = 30;

    private SurfaceHolder holder = null;

    /**
     * Only its X scale is read, as the zoom factor that decides how many seconds fit across the
     * width.
     */
    protected Matrix mMatrix = new Matrix();

    /**
     * Stops the draw loop; set by surfaceDestroyed and reset to false when a new loop starts
     * running.
     */
    private boolean bCancelDrawThread = false;
    /**
     * Set by triggerUpdate and cleared by the loop just before it redraws, so several updates
     * between passes produce one frame.
     */
    private boolean mShouldUpdate = false;

    private FlexSeerBarViewScrollerV2 scroller;
    private boolean isScrollingPerformed;
    /**
     * Scroll amount in seconds waiting to be applied in doScroll; zeroed when scrolling finishes
     * or thatExceed starts a correction.
     */
    private int scrollingOffset;
    private OnWheelScrollListener onWheelListener;

    private float mDownFocusX;
    private float mDownFocusY;
    private boolean isDisallowIntercept;

    private TimeZone mTimeZone = TimeZone.getDefault();
    /**
     * Keyed by type-lower-upper, so a block delivered twice is stored once; every access
     * synchronizes on the map itself.
     */
    protected Map<String, RecBlockRange> mMapListRecord = new HashMap<>();

    private String TAG = getClass().getSimpleName();

    private QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    /**
     * Turns scroller gesture events into position, zoom and listener updates.
     */
    FlexSeerBarViewScrollerV2.ScrollingListener scrollingListener = new FlexSeerBarViewScrollerV2.ScrollingListener() {
        @Override
        public void onStarted() {
            isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }

        @Override
        public void onScale(float scale) {
            // The position is saved before zooming and restored after, so zooming keeps the same
            // time under the center line.
            long position = getPosition();
            // The zoom is tried on a copy first so an out-of-range result never reaches mMatrix;
            // e.g. at scale 9.5 a factor of 1.2 gives 11.4 and is dropped.
            Matrix matrix = new Matrix();
            matrix.set(mMatrix);
            matrix.postScale(scale, 1.0f);
            float[] value = new float[9];
            matrix.getValues(value);
            float scaleX = value[Matrix.MSCALE_X];
            // Only apply the zoom while it stays within the supported range
            if (scaleX >= MIN_SCALE_MODE && scaleX <= MAX_SCALE_MODE) {
                mMatrix.postScale(scale, 1.0f);
                triggerUpdate();
                Log.d(TAG, "scale=" + value[Matrix.MSCALE_X]);
            }
            setPosition(position);
        }

        @Override
        public void onScroll(int distance) {
            doScroll(distance);
        }

        @Override
        public void onFinished() {
            if (isScrollingPerformed) {
                notifyScrollingListenersAboutEnd();
                isScrollingPerformed = false;
            }
            scrollingOffset = 0;
        }

        @Override
        public void onJustify() {
            // Called when the scroller settles, to pull the center back from the future or past
            // the playback limit.
            thatExceed();
        }

        @Override
        public void onScaleBegin() {
            try {
                if (onWheelListener != null)
                    onWheelListener.onScalingStarted(FlexSeerBarView.this);
            }catch(Exception e){e.printStackTrace();}
        }

        @Override
        public void onScaleEnd() {
            try {
                if (onWheelListener != null)
                    onWheelListener.onScalingFinished(FlexSeerBarView.this);
            }catch(Exception e){e.printStackTrace();}
        }
    };

    /**
     * Merges blocks into the map and redraws; only blocks whose channel GUID equals mChannelGUID
     * are taken, and an existing key keeps its first block.
     */
    public void setArrayListRecord(ArrayList<RecBlockRange> listRecord) {
        Iterator<RecBlockRange> itr;

        synchronized (mMapListRecord) {
            try {
                // Past 2046 stored blocks the whole map is dropped before merging, which bounds
                // its size.
                if(mMapListRecord.size() > 2046) {
                    mMapListRecord.clear();
                }
                itr = listRecord.iterator();
                while (itr.hasNext()) {
                    RecBlockRange range = itr.next();
                    if(range.getChannelGUID() != null && !range.getChannelGUID().isEmpty() && mChannelGUID != null && range.getChannelGUID().compareTo(mChannelGUID) == 0){
                        String strKey = String.format("%d-%d-%d", range.getType(), range.getLower(), range.getUpper());
                        if (mMapListRecord.get(strKey) == null) {
                            mMapListRecord.put(strKey, range);
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        triggerUpdate();
    }


    volatile Thread threadUpdateView = null;
    /**
     * Builds but does not start the redraw loop; it polls mShouldUpdate every millisecond and
     * exits when cancelled or when threadUpdateView refers to another thread, so replacing the
     * field retires the old loop.
     */
    private Thread CreatThread() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                bCancelDrawThread = false;
                while (!bCancelDrawThread && threadUpdateView == Thread.currentThread())
                    try {
                        try {
                            if (mShouldUpdate) {
                                mShouldUpdate = false;
                                doDraw();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // triggerUpdate interrupts this sleep to wake the loop early; the
                        // InterruptedException is swallowed and the loop goes on.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
            }
        });

        return thread;
    }

    @SuppressWarnings("unused")
    public FlexSeerBarView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public FlexSeerBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public FlexSeerBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Creates the scroller, reads the styled attributes and registers for surface callbacks; no
     * drawing happens until surfaceCreated starts the loop.
     */
    public void init(Context context, AttributeSet attrs) {
        scroller = new FlexSeerBarViewScrollerV2(context, scrollingListener);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.FlexSeerBarView);
        scaleWidth = styledAttrs.getDimensionPixelSize(10, DEFAULT_LINE_SIZE);
        linePaint.setStrokeWidth(scaleWidth);
        mGapColor = Color.GRAY;
        mTextSize = styledAttrs.getInteger(12, DEFAULT_TEXT_SIZE);
        styledAttrs.getResourceId(8, R.drawable.ic_normal_arrow);

        mTextBackgroundColor = Color.argb(255, 255, 255, 255);
        textPaint.setTextSize(mTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        mTpDesiredWidth = Layout.getDesiredWidth("0", textPaint);

        // The ruler starts centered on the current time.
        mCurrValue = getCurrentTimestamp();

        mLineHeightMin = styledAttrs.getDimensionPixelSize(0, scaleWidth);

        mTextColor = styledAttrs.getColor(11, Color.BLACK);
        textPaint.setColor(mTextColor);
        mMatrix.setScale(1, 1);

        styledAttrs.recycle();

        setZOrderMediaOverlay(true);
        holder = getHolder();
        holder.addCallback(this);
    }

    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public float getScaleFactor() {
        float [] value = new float[9];
        mMatrix.getValues(value);
        return value[Matrix.MSCALE_X];
    }

    public long getTotalTime() {
        // Visible span in seconds is 21600 divided by the zoom, e.g. 21600 at scale 1 and 5400 at
        // scale 4.
        return (long)(21600f / (getScaleFactor()));
    }

    /**
     * Uses the zoom rounded up as the index, e.g. scale 2.3 reads index 3 and gets 3600 s; an
     * index past the table falls back to entry 0.
     */
    public long getGap() {
        long value = mScaleModeGap[0];
        int index = (int)Math.ceil(getScaleFactor());
        if (mScaleModeGap.length > index) {
            return mScaleModeGap[index];
        }
        return value;
    }

    /**
     * Picked the same way as getGap, e.g. scale 4.2 reads index 5 and gets 600 s.
     */
    public long getLineGap() {
        long value = mScaleModeLineGap[0];
        int index  = (int)Math.ceil(getScaleFactor());
        if (mScaleModeLineGap.length > index) {
            return mScaleModeLineGap[index];
        }
        return value;
    }

    /**
     * Converts a pixel delta to seconds with getScrollOffset and moves the center back by it, so a
     * positive delta shows earlier times; e.g. 5 px at 20 s per pixel moves mCurrValue back 100 s.
     */
    private void doScroll(int offset) {
        // The compound assignment truncates the product to an int, so fractional seconds are
        // dropped.
        scrollingOffset += offset * getScrollOffset();
        long value = (long) scrollingOffset;
        if (0 != value) {
            long oldValue = mCurrValue;
            mCurrValue -= value;
            scrollingOffset -= value;
            if (onWheelListener != null)
                onWheelListener.onChanged(this, oldValue, mCurrValue);
        }
        triggerUpdate();
    }

    /**
     * Works out a pixel distance that brings the center back into range and hands it to the
     * scroller, returning true when such a correction was started.
     */
    private boolean thatExceed() {
        try {
            long currentValue = getCurrentTimestamp();
            int end = 0;
            // A center ahead of now is pulled back; e.g. 200 s ahead at 20 s per pixel gives end
            // 10.
            if (mCurrValue > currentValue) {
                end = (int) ((mCurrValue - currentValue) / getScrollOffset());
            }
            // The service manager is asked in milliseconds; when it reports over playback, end
            // becomes the pixel distance from a point 14 days (1209600 s) before now, negative
            // when the center is earlier than that point.
            if (mQVRServiceManager.isOverPlayback(mCurrValue*1000)){
                end = (int) (-(currentValue - 14 * 24 * 60 * 60 - mCurrValue) / getScrollOffset());
                if (onWheelListener != null) {
                    onWheelListener.onOverPlayback(this);
                }
            }
            if (end != 0) {
                scrollingOffset = 0;
                scroller.scroll(-end, 100);
                return true;
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Takes milliseconds and keeps whole seconds, dropping the remainder.
     */
    public void setPosition(long value) {
        mCurrValue = value / 1000;
        triggerUpdate();
    }

    /**
     * Returns milliseconds, with the center clamped to getMaxTimestamp.
     */
    public long getPosition() {
        return Math.min(mCurrValue,getMaxTimestamp()) * 1000;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            // Content height after padding, split into seven; doDraw needs this nonzero.
            mLineHeightMin = (h - getPaddingTop() - getPaddingBottom()) / 7;
        }
    }

    /**
     * Only flags the redraw and wakes the loop; the drawing itself happens on the loop's thread.
     */
    private void triggerUpdate() {
        mShouldUpdate = true;
        try {
            if(threadUpdateView != null)
                threadUpdateView.interrupt();
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Runs on the draw loop and paints back to front: background, record blocks, center line, then
     * ticks and labels. Once the canvas is locked it is posted in finally, so a failing layer
     * still releases the surface.
     */
    protected void doDraw() {
        if (mLineHeightMin != 0) {
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(mTextBackgroundColor);
                    int width = getWidth() - getPaddingLeft() - getPaddingRight();
                    int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    drawRecordBlock(canvas, width, height);
                    drawMiddleUpArrowLine(canvas, width, height);
                    drawScaleValue(canvas, mCurrValue, width, height);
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
    }

     private void drawMiddleUpArrowLine(Canvas canvas, int width, int height) {
        linePaint.setColor(Color.WHITE);
        // Horizontal center of the content, where mCurrValue sits.
        int middle = width/2;
        canvas.drawLine(middle, 0, middle, getHeight(), linePaint);
     }

    /**
     * Walks every second of the visible span, e.g. 21600 steps at scale 1, placing second i at x =
     * width / range * (i - start); multiples of getGap get a full tick and an HH:mm label, other
     * multiples of getLineGap a half-height tick.
     */
    private void drawScaleValue(Canvas canvas, long value, int width, int height) {
        long range   = getTotalTime();
        long median  = range/2;
        long bgin  = value - median;
        long end = value + median;
        // Ticks start one text size below the middle of the content and reach down
        // DEFAULT_LINE_GAP_HEIGHT pixels.
        int  bottom = (int) (getPaddingTop() + height/2 + textPaint.getTextSize());
        linePaint.setColor(mGapColor);
        linePaint.setStrokeWidth(scaleWidth);
        for (long i = bgin ; i < end ; i++) {
            float draw = (float)width/range * (i - bgin);
            if (i % getGap() == 0) {
                canvas.drawLine(draw,bottom,draw,bottom + DEFAULT_LINE_GAP_HEIGHT,linePaint);
                // Labels are centered on their tick, since textPaint aligns center, and sit
                // mTpDesiredWidth above the content bottom.
                canvas.drawText(getTimeString(i, "HH:mm"),draw,(float) (height-mTpDesiredWidth),textPaint);
            } else if (i % getLineGap() == 0){
                canvas.drawLine(draw,bottom,draw,bottom + DEFAULT_LINE_GAP_HEIGHT / 2,linePaint);
            }
        }
    }

    /**
     * Fills the area above the tick row with a dark background, then paints each block in its own
     * color, mapping its lower and upper bounds to x relative to getStartTime with the same scale
     * as drawScaleValue.
     */
    private void drawRecordBlock(Canvas canvas, int width, int height) {
        int  bottom = (int) (getPaddingTop() + height/2 + textPaint.getTextSize());
        long range    = getTotalTime();
        long bgin     = getStartTime();
        blockPaint.setColor(Color.argb(255, 48, 62, 84));
        canvas.drawRect(0, 0, width, bottom, blockPaint);

        float l = 0.0f;
        float r = 0.0f;
        // Holding the map lock keeps setArrayListRecord from changing the map during this
        // iteration.
        synchronized (mMapListRecord) {
            Iterator<Map.Entry<String, RecBlockRange>> itr = mMapListRecord.entrySet().iterator();
            while (itr.hasNext()) {
                try {
                    RecBlockRange range1 = itr.next().getValue();
                    blockPaint.setColor(range1.getColor());
                    float block = (float) (width) / range;
                    l = (block * (range1.getLower() - bgin));
                    r = (block * (range1.getUpper() - bgin));
                }catch(Exception e){e.printStackTrace();}
                canvas.drawRect(l, 0, r, bottom, blockPaint);
            }
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled()) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownFocusX = event.getX();
                mDownFocusY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!isDisallowIntercept) {
                    float xDistance = Math.abs(event.getX() - mDownFocusX);
                    float yDistance = Math.abs(event.getY() - mDownFocusY);
                    // Once the finger has moved more sideways than vertically, the parent is told
                    // not to take the gesture; this lasts until up or cancel.
                    if (yDistance < xDistance) {
                        isDisallowIntercept = true;
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:    {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                isDisallowIntercept = false;
                break;
            }
        }

        // Every event, including those that set the flags above, goes on to the scroller, which
        // drives scrollingListener.
        return  scroller.onTouchEvent(event);
    }

    public void setScrollingListener(OnWheelScrollListener listener) {
        onWheelListener = listener;
    }

    public void removeScrollingListener() {
        onWheelListener = null;
    }

    protected void notifyScrollingListeners(int oldValue, int newValue) {
        onWheelListener.onChanged(this, oldValue, newValue);
    }

    private void notifyScrollingListenersAboutStart() {
        if (onWheelListener != null)
            onWheelListener.onScrollingStarted(this);
    }

    private void notifyScrollingListenersAboutEnd() {
        if (onWheelListener != null)
            onWheelListener.onScrollingFinished(this);
    }

    /**
     * Each new surface gets a fresh draw loop; assigning threadUpdateView makes any earlier loop
     * fail its identity check and exit.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            threadUpdateView = CreatThread();
            if( threadUpdateView != null && ! threadUpdateView.isAlive()) {
                threadUpdateView.start();
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        triggerUpdate();
    }

    /**
     * The interrupt wakes the loop from its sleep so it sees the cancel flag without waiting.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (threadUpdateView != null) {
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Right edge of the visible span in seconds, the same value getEndTime returns.
     */
    protected long getMaxTimestamp() {
        long range = getTotalTime();
        long median = range/2;
        return mCurrValue + median;
    }

    protected long getCurrentTimestamp() {
        return System.currentTimeMillis()/1000;
    }

    public long getStartTime(){
        long range = getTotalTime();
        long median = range/2;
        return mCurrValue - median;
    }

    public long getEndTime() {
        long range = getTotalTime();
        long median = range/2;
        return mCurrValue + median;
    }

    /**
     * Seconds per content pixel; e.g. 21600 s over 1080 px gives 20.
     */
    protected double getScrollOffset() {
        double offPerPixel = 0;
        try {
            offPerPixel = (double) (getTotalTime()) / (double) (getWidth() - getPaddingLeft() - getPaddingRight());
        }catch(Exception e){return 1;}
        return offPerPixel;
    }

    /**
     * Formats a timestamp given in seconds in mTimeZone, building a new formatter on each call.
     */
    protected String getTimeString(long value,String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date date = new Date(value*1000);
        format.setTimeZone(mTimeZone);
        return format.format(date);
    }
    /**
     * setArrayListRecord keeps only blocks for this channel; changing it leaves blocks already
     * stored in the map.
     */
    protected String mChannelGUID="";
    public void setChannelGUID(String GUID){
        mChannelGUID = GUID;
    }
}
