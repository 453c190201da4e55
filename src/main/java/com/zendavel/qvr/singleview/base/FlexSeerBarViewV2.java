/*
 * Draws a scrollable, zoomable time ruler on a SurfaceView. It is centred on a time in seconds and
 * shows recorded ranges, smart-search hits and a fixed centre pointer. Touch events go to a
 * FlexSeerBarViewScrollerV2, whose callback turns pixel drags into second offsets of mCurrValue
 * and pinch factors into the X scale of mMatrix; that scale sets how many seconds span the width.
 * A state change only raises a volatile flag, and a background thread, started in surfaceCreated
 * and stopped in surfaceDestroyed, polls that flag every 100 ms, renders an offscreen bitmap and
 * posts it to the surface. Record ranges sit in a TreeMap that both the caller's thread and the
 * draw thread use under the map's own lock. Positions crossing the public API are milliseconds,
 * while everything inside is seconds.
 */
package com.zendavel.qvr.singleview.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.RecBlockRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The centre of the view is mCurrValue and the visible span is getTotalTime() seconds, so the left
 * edge is mCurrValue minus half the span and the right edge is mCurrValue plus half of it.
 */
public class FlexSeerBarViewV2 extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Listener to get notifications about changing current value
     */
    public interface OnWheelScrollListener {
        /**
         * Callback method to be invoked when current value changed
         *
         * @param wheel  the FlexSeerBarViewV2 view whose state has changed
         * @param oldValue the previous value
         * @param newValue the new value
         */
        void onChanged(FlexSeerBarViewV2 wheel, long oldValue, long newValue);

        /**
         * Callback method to be invoked when scrolling started.
         *
         * @param wheel the FlexSeerBarViewV2 view whose state has changed.
         */
        void onScrollingStarted(FlexSeerBarViewV2 wheel);

        /**
         * Callback method to be invoked when scaling started.
         *
         * @param wheel the FlexSeerBarViewV2 view whose state has changed.
         */
        void onScalingStarted(FlexSeerBarViewV2 wheel);

        /**
         * Callback method to be invoked when scaling finished.
         *
         * @param wheel the FlexSeerBarViewV2 view whose state has changed.
         */
        void onScalingFinished(FlexSeerBarViewV2 wheel);

        /**
         * Callback method to be invoked when scrolling ended.
         *
         * @param wheel the FlexSeerBarViewV2 view whose state has changed.
         */
        void onScrollingFinished(FlexSeerBarViewV2 wheel);

        /**
         * Callback method to be invoked when over playback.
         *
         * @param wheel the FlexSeerBarViewV2 view whose state has changed.
         */
        void onOverPlayback(FlexSeerBarViewV2 wheel);
    }

    private String TAG = getClass().getSimpleName();
    /** Scrolling duration */
    private static final int SCROLLING_DURATION = 100;
    /**
     * setZoom, canBeZoom and onScale reject any factor that would leave the X scale outside
     * MIN_SCALE_MODE..MAX_SCALE_MODE. That range is 1 to 10, because MAX_SCALE_MODE comes from the
     * eleven-entry gap table.
     */
    public static final int MIN_SCALE_MODE = 1;
    // in seconds
    private static final long  mScaleModeGap[] = {60*60, 60*60, 60*60, 60*60, 60*30, 60*30, 60*30,  60*15,  60*15,   60*5,   60*5};
    /**
     * Minor tick spacing in seconds, indexed like the labelled-tick table above by the ceiling of
     * the scale factor. For example, scale 4.2 gives index 5, so labels fall every 1800 s and
     * minor ticks every 600 s.
     */
    private static final long mScaleModeLineGap[]= {60*30, 60*30, 60*30, 60*30,  60*10,  60*10,  60*10,   60*5,    60*5,    60*1,   60*1};
    // max scale protect.
    public static final int MAX_SCALE_MODE = mScaleModeGap.length - 1;


    private int mTextSize = 36;
    private int mGapColor;
    private int mTextColor;
    private int mTextColorGray;
    private int mTextBackgroundColor = 0x00000000;
    /**
     * Drawn horizontally centred at the top by drawMiddleUpArrowLine; it is decoded once per
     * instance when fields are initialised.
     */
    protected Bitmap mPointerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_channel_timeline_point_prefix);
    private TimeZone mTimeZone =  TimeZone.getDefault();
    private int DEFAULT_TEXT_SIZE = 24;
    private int DEFAULT_LINE_SIZE = 4;
    private int DEFAULT_LINE_GAP_HEIGHT = 30;
    private SurfaceHolder holder = null;
    /**
     * Holds recorded ranges under "type-lower-upper" string keys, so iteration follows
     * lexicographic string order, not numeric order. Every read and write locks on this map
     * because drawRecordBlock runs on the draw thread.
     */
    protected TreeMap<String, RecBlockRange> mMapListRecord = new TreeMap<String, RecBlockRange>();
    /**
     * Each map is expected to carry Long "start_time" and "end_time" in milliseconds. A non-empty
     * list switches drawing and navigation into smart-search mode.
     */
    protected ArrayList<Map<String, Object>> mSmartSearchResult = null;
    // Scrolling

    private FlexSeerBarViewScrollerV2 scroller;
    private boolean isScrollingPerformed;
    /**
     * Pending scroll in seconds built up by doScroll; it is back to zero after each doScroll call
     * because the applied part is subtracted again.
     */
    private int scrollingOffset;
    private float mDownFocusX;
    private float mDownFocusY;
    /**
     * Set once a drag turns mostly horizontal, so the parent is asked not to intercept only once
     * per gesture; it is cleared on up or cancel.
     */
    private boolean isDisallowIntercept;

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blackgroundblockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blockRecPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blackgroundLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);


    /**
     * Only its X scale is read, through getScaleFactor. It divides the six-hour base span, so
     * scale 2 shows three hours.
     */
    protected Matrix mMatrix = new Matrix();

    /**
     * Time under the centre pointer, in seconds since the epoch. Touch callbacks and setters write
     * it, and the draw thread reads it without a lock.
     */
    private long mCurrValue;
    /**
     * Width in pixels of the glyph "0" at the label text size. It is the vertical unit for the
     * label baseline, the ruler line and the end of the pointer line.
     */
    private float mTpDesiredWidth;
    /**
     * Only tested for zero in doDraw, so nothing is drawn until onSizeChanged has seen a content
     * height of at least 7 pixels.
     */
    private int mLineHeightMin;
    /**
     * Both flags are volatile because the UI thread writes them while the polling draw thread
     * reads them.
     */
    private volatile boolean bCancelDrawThread = false;
    private volatile boolean mShouldUpdate = false;
    Thread threadUpdateView = null;
    // Listeners
    private OnWheelScrollListener onWheelListener;

    /**
     * Stroke width for ticks and the pointer line, taken from styled attribute index 10 with
     * DEFAULT_LINE_SIZE as default.
     */
    private int scaleWidth;

    private QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    protected String mChannelGUID = "";

    /**
     * Clip range for smart-search mode, in seconds; setSmartSearchTime fills it from milliseconds.
     */
    protected long mSmartSearchStartTime = 0;
    protected long mSmartSearchEndTime = 0;

    /**
     * Constructor
     */
    public FlexSeerBarViewV2(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     */
    public FlexSeerBarViewV2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     */
    public FlexSeerBarViewV2(Context context, AttributeSet attrs, int undefinedStyle) {
        super(context, attrs, undefinedStyle);
        init(context, attrs);
    }

    /**
     * Integer division drops sub-second parts, so 1999 ms becomes 1 s.
     */
    public void setSmartSearchTime(long sTime, long eTime) {
        this.mSmartSearchStartTime = sTime / 1000;
        this.mSmartSearchEndTime = eTime / 1000;
    }

    /**
     * Builds the draw loop but does not start it. Each pass checks mShouldUpdate and clears it
     * before drawing, so a request arriving during doDraw yields one more frame. The loop ends
     * when bCancelDrawThread is set or a sleep is interrupted.
     */
    private Thread CreatThread() {
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Resets the cancel flag on start, so a thread created after an earlier
                // surfaceDestroyed is not stopped by the flag that call left set.
                bCancelDrawThread = false;
                while (bCancelDrawThread != true) {
                    try {
                        if (mShouldUpdate) {
                            mShouldUpdate = false;
                            doDraw();
                        }
                    } catch (Exception e) {
                        // A failing frame is only logged; the loop keeps polling.
                        e.printStackTrace();
                    }
                    try {
                       Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt from surfaceDestroyed ends the loop even in the middle of a
                        // sleep.
                        break;
                    }
                }
            }
        });
        return newThread;
    }

    /**
     * Only marks a redraw as needed. The draw thread picks it up within about 100 ms, and several
     * calls in that window collapse into one frame.
     */
    private void triggerUpdate() {
        mShouldUpdate = true;
    }


    public void setBackground(int color) {
        mTextBackgroundColor = color;
    }

    /**
     * Merges the batch into the map rather than replacing it. Records whose channel GUID is null,
     * empty or different from mChannelGUID are skipped, so setChannelGUID has to come first. A key
     * already present keeps its first record. Once the map holds more than 2046 entries it is
     * emptied before the batch is added. A null list throws inside the try, is logged, and a
     * redraw is still requested.
     */
    public void setArrayListRecord(ArrayList<RecBlockRange> arraylist) {
        synchronized (mMapListRecord) {
            try {
                Log.d(TAG, "setArrayListRecord : " +arraylist.size());
                if (mMapListRecord.size() > 2046) {
                    mMapListRecord.clear();
                }
                for(RecBlockRange rec : arraylist) {
                    if (rec.getChannelGUID() == null || rec.getChannelGUID().isEmpty() || mChannelGUID == null || rec.getChannelGUID().compareTo(mChannelGUID) != 0) {
                        continue;
                    }
                    // Type 2 with lower 100 and upper 160 gives the key "2-100-160"; two records
                    // with the same three values count as duplicates.
                    String key = String.format("%d-%d-%d", rec.getType(), rec.getLower(), rec.getUpper());
                    if (mMapListRecord.get(key) == null) {
                        mMapListRecord.put(key, rec);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        triggerUpdate();
    }

    public void setChannelGUID(String mGuid) {
        this.mChannelGUID = mGuid;
    }

    /**
     * Returns, in milliseconds, the start of the closest non-normal record after the centre
     * (isNext) or before it. Records that are normal or that contain timeCenter are skipped. For
     * example, with the centre at 1000 and events starting at 900, 1003 and 1200, "next" searches
     * from 1005, skips 1003 and returns 1200000, while "previous" searches from 995 and returns
     * 900000. With no match it shows a toast and returns timeCenter in milliseconds.
     */
    public long getEventTime(boolean isNext)
    {
        // The 5-second shift in the search direction keeps an event that starts exactly at the
        // current position from being found again.
        long timeCenter = Math.min(this.mCurrValue + (isNext?5:-5), getMaxTimestamp());
        // The map runs by type first, so the nearest event of any type is kept while walking it.
        long nearest = -1;
        synchronized (mMapListRecord) {
            Set<Map.Entry<String, RecBlockRange>> entries =(isNext)?mMapListRecord.entrySet():mMapListRecord.descendingMap().entrySet();
            for (Map.Entry<String, RecBlockRange> entry : entries) {
                try {
                    RecBlockRange _recBlockRange = entry.getValue();
                    if (_recBlockRange.isNormal()== true || _recBlockRange.IsInBlock(timeCenter)) {
                        continue;
                    }

                    if (isNext && _recBlockRange.getLower() <= timeCenter) {
                        continue;
                    }
                    if (!isNext && _recBlockRange.getLower() >= timeCenter) {
                        continue;
                    }
                    long lower = _recBlockRange.getLower();
                    // The first qualifying start seeds nearest, and later starts replace it only
                    // when they lie closer to timeCenter: smaller for next, larger for previous.
                    // So the direction of iteration does not change the result.
                    if (nearest < 0 || (isNext ? lower < nearest : lower > nearest)) {
                        nearest = lower;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        if (nearest >= 0) {
            return nearest * 1000;
        }
        Log.d(TAG, "No " + (isNext?"Next":"Pre") +" Event");

        if (isNext)
            showToast(getContext().getString(R.string.TIMELINE_EVENT_1));
        else
            showToast(getContext().getString(R.string.TIMELINE_EVENT_2));
        return timeCenter*1000;
    }

    /**
     * Walks mSmartSearchResult in list order and returns the first start_time (ms) after the
     * centre plus 5 s, or, walking backwards, the first one before the centre minus 5 s. That is
     * the nearest hit only when the list is sorted by start_time. An entry lacking start_time or
     * holding a non-Long value throws, is logged and skipped. With no hit a toast is shown; with a
     * null or empty list the shifted centre comes back silently.
     */
    public long getSearchResultTime(boolean isNext)
    {
        // Unlike getEventTime, timeCenter here is converted to milliseconds first so that it
        // compares directly with start_time.
        long timeCenter = Math.min(this.mCurrValue + (isNext?5:-5), getMaxTimestamp()) * 1000;
        if (mSmartSearchResult != null && mSmartSearchResult.isEmpty() == false) {
            if (isNext) {
                for (int i = 0 ; i < mSmartSearchResult.size(); i++) {
                    try {
                        Map<String, Object> obj = mSmartSearchResult.get(i);
                        long value = (long) obj.get("start_time");
                        if (value > timeCenter) {
                            return value ;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                for (int i = mSmartSearchResult.size() -1 ; i >= 0; i--) {
                    try {
                        Map<String, Object> obj = mSmartSearchResult.get(i);
                        long value = (long) obj.get("start_time");
                        if (value< timeCenter) {
                            return value ;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "No " + (isNext ? "Next" : "Pre") + " Event");
            if (isNext)
                showToast(getContext().getString(R.string.TIMELINE_EVENT_1));
            else
                showToast(getContext().getString(R.string.TIMELINE_EVENT_2));
        }
        return timeCenter;
    }

    /**
     * Smart-search mode means only that the result list is non-empty; drawRecordBlock and
     * getSearchResultTime both branch on it.
     */
    public boolean isSmartSearchMode() {
        try {
            if (mSmartSearchResult!= null && mSmartSearchResult.size()>0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setSmartSearchResult(ArrayList<Map<String, Object>> data) {
       // The list is kept by reference, and drawRecordBlock locks on this same object while
       // reading it.
       this.mSmartSearchResult = data;
    }

    /**
     * Inflates R.layout.toast_text with the service manager's context rather than the view's,
     * fills tv_text with msg rendered as legacy HTML, and shows it briefly. Any failure is only
     * logged.
     */
    protected void showToast(String msg)
    {
        try {
            Log.d("showToast",msg);
            LayoutInflater mLayoutInflater = (LayoutInflater) mQVRServiceManager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mCustomToastView = mLayoutInflater.inflate(R.layout.toast_text, null, false);
            Toast mToast = new Toast(mQVRServiceManager.getContext());
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setView(mCustomToastView);
            TextView text = (TextView) mCustomToastView.findViewById(R.id.tv_text);
            text.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));

            mToast.show();
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    protected void showToast(int resourceID)
    {
        try {
            showToast(mQVRServiceManager.getContext().getString(resourceID));
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes class data
     * @param context the context
     */
    public void init(Context context, AttributeSet attrs) {
        // Runs from the three-argument constructor, after all field initialisers above, so the
        // paints and the matrix already exist.
        scroller = new FlexSeerBarViewScrollerV2(context, scrollingListener);
        // Attributes are read by raw positions 10, 11 and 12 of R.styleable.FlexSeerBarView.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlexSeerBarView);
        scaleWidth = a.getDimensionPixelSize(10,  DEFAULT_LINE_SIZE);
        linePaint.setStrokeWidth(scaleWidth);
        int color = context.getResources().getColor(R.color.qvr_on_surface);
        int color_gray = context.getResources().getColor(R.color.qvr_on_surface_secondary);
        int divider_color = context.getResources().getColor(R.color.qvr_divider);

        blackgroundLinePaint.setColor(divider_color);
        blackgroundLinePaint.setStrokeWidth(1);

        mGapColor = color;

        mTextSize = a.getInteger(12, DEFAULT_TEXT_SIZE);
        a.getResourceId(8, R.drawable.ic_normal_arrow);

        mTextBackgroundColor = context.getResources().getColor(R.color.qvr_surface);
        textPaint.setTextSize(mTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Measured after setTextSize so the vertical unit matches the label size.
        mTpDesiredWidth = Layout.getDesiredWidth("0", textPaint);

        // The view opens centred on the current wall-clock second.
        mCurrValue = getCurrentTimestamp();

        int textColor = a.getColor(11, color);
        mTextColor = textColor;
        mTextColorGray = color_gray;

        textPaint.setColor(textColor);


        // Restores the X scale saved in the service manager, so zoom carries over between view
        // instances; setZoom and onScale write it back.
        mMatrix.setScale(mQVRServiceManager.getTimeLineScale(), 1f);

        a.recycle();


        // The transparent format and media-overlay Z order let the surface sit over other content.
        // addCallback makes surfaceCreated and surfaceDestroyed start and stop the draw thread.
        setZOrderMediaOverlay(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);

    }

    public void setTimeZone(TimeZone timezone)
    {
        mTimeZone = timezone;
    }

    public float getScaleFactor()
    {
        float[] data = new float[9];
        mMatrix.getValues(data);
        return data[Matrix.MSCALE_X];
    }


    // 6hours
    public long getTotalTime()
    {
        // Truncated span in seconds: scale 1 gives 21600, scale 2.5 gives 8640 and scale 10 gives
        // 2160.
        return ((long)(60 * 60 * 6f / getScaleFactor()));
    }

    public void zoomIn()
    {
        setZoom(true);
    }

    public void zoomOut()
    {
        setZoom(false);
    }

    // Zoom In out will keep center point.
    protected void setZoom(boolean isZoom)
    {
        // Scales a copy by 1.1 or 0.9 first. The real matrix and the saved setting change only if
        // the trial stays within the scale bounds. From 1.0, zooming out gives 0.9 and is
        // rejected; from 9.5, zooming in gives 10.45 and is rejected.
        float scale = (isZoom?1.1f:0.9f);
        // Captured before scaling and restored by setPosition at the end, which also requests the
        // redraw, so the time under the pointer stays fixed.
        long centerValue = getPosition();

        Matrix tmp = new Matrix();

        tmp.set(mMatrix);

        tmp.postScale(scale, 1f);

        float[] data = new float[9];
        tmp.getValues(data);

        if (data[Matrix.MSCALE_X] >= MIN_SCALE_MODE && data[Matrix.MSCALE_X] <= MAX_SCALE_MODE) {
            mMatrix.postScale(scale, 1f);
            mQVRServiceManager.setTimeLineScale(data[Matrix.MSCALE_X]);
            Log.d(TAG, "scale=" + data[Matrix.MSCALE_X]);
        }
        setPosition(centerValue);
    }

    /**
     * Performs the same trial as setZoom without applying anything.
     */
    public boolean canBeZoom(boolean isZoom) {
        float scale = (isZoom?1.1f:0.9f);
        Matrix tmp = new Matrix();
        tmp.set(mMatrix);
        tmp.postScale(scale, 1f);

        float[] data = new float[9];
        tmp.getValues(data);

        if (data[Matrix.MSCALE_X] >= MIN_SCALE_MODE && data[Matrix.MSCALE_X] <= MAX_SCALE_MODE)
            return true;

        return false;
    }

    /**
     * Labelled-tick spacing in seconds, chosen by the ceiling of the scale. Within the 1..10 scale
     * bounds the index is 1 to 10, so index 0 is reached only as the fallback. For example, scale
     * 1.0 maps to index 1 and gives 3600, and scale 7.3 maps to index 8 and gives 900.
     */
    public long getGap() {
        long defGap = mScaleModeGap[0];
        int scale = (int) Math.ceil(getScaleFactor());
        if (mScaleModeGap.length > scale)
            return mScaleModeGap[scale];
        return defGap;
    }

    /**
     * Scale 7.3 gives 300 s, and scale 9.1 maps to index 10 and gives 60 s.
     */
    public long getLineGap() {
        long defGap = mScaleModeLineGap[0];
        int scale = (int) Math.ceil(getScaleFactor());
        if (mScaleModeLineGap.length > scale)
            return mScaleModeLineGap[scale];
        return defGap;
    }

    /**
     * Converts a pixel distance from the scroller into seconds through getScrollOffset and moves
     * the centre the opposite way, so a positive delta moves to earlier times. The sum is
     * truncated to int: at 20 s/px a 3-pixel step moves back 60 s, while at 0.5 s/px a single
     * pixel truncates to 0. The listener receives the old and new centre in seconds.
     */
    private void doScroll(int delta) {
        scrollingOffset = (int)(scrollingOffset + delta * getScrollOffset());
        long offset = scrollingOffset;
        if (0L != offset) {
            long oldValue = mCurrValue;
            mCurrValue = (long) (mCurrValue - offset);
            scrollingOffset = (int)(scrollingOffset - offset);
            if (onWheelListener != null) {
                onWheelListener.onChanged(this, oldValue, mCurrValue);
            }
        }

        triggerUpdate();
    }

    /**
     * Runs when the scroller asks to justify. If the centre is past now, delta is the overrun in
     * pixels; at 20 s/px, a centre 600 s past now gives 30. If the service manager reports the
     * centre (in ms) as over playback, delta becomes the pixel distance between the centre and
     * 1209600 s (14 days) before now, replacing the first value, and onOverPlayback is raised.
     * Only a non-zero delta clears scrollingOffset, makes the scroller scroll by -delta over
     * SCROLLING_DURATION ms, and returns true.
     */
    private boolean thatExceed() {
        try {
            long maxTime = getCurrentTimestamp();
            int delta = 0;
            if (mCurrValue > maxTime) {
                delta = (int)((mCurrValue - maxTime) / getScrollOffset());
            }
            if (mQVRServiceManager.isOverPlayback(mCurrValue * 1000)) {
                long minTime = maxTime - (60 * 60 * 24 * 7 * 2);
                delta =  (int)(- (minTime - mCurrValue) / getScrollOffset());
                if (onWheelListener != null) {
                    onWheelListener.onOverPlayback(this);
                }
            }
            if (0 != delta) {
                scrollingOffset = 0;
                scroller.scroll(- delta, SCROLLING_DURATION);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPosition(long value)
    {
        // Integer division keeps whole seconds only, so 1999 ms becomes 1 s.
        mCurrValue = (value/1000);
        triggerUpdate();
    }

    public long getPosition()
    {
        // Returns milliseconds at whole-second precision, because mCurrValue is stored in seconds.
        return Math.min(mCurrValue, getMaxTimestamp()) * 1000;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent's specs allow; there is no content-based preferred size.
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        );



    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            // Content height over 7, so 140 pixels gives 20. Only its non-zero value matters, as
            // the gate in doDraw.
            mLineHeightMin = (h - getPaddingTop() - getPaddingBottom()) / 7;
        }
    }


    // Renders the timeline into an offscreen bitmap, then posts it to the surface.
    protected void doDraw() {
        // Skips frames until onSizeChanged has run with a usable height.
        if (mLineHeightMin == 0) {
            return;
        }

        Bitmap bitmap = null;
        Canvas canvas = null;

        try {
            // A fresh full-size bitmap is drawn each frame, so the surface canvas is locked only
            // for a single blit.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas bitmapCanvas = new Canvas(bitmap);

            int drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int drawHeight= getHeight() - getPaddingTop() - getPaddingBottom();

            // Order matters, because later layers paint over earlier ones: record bars first, then
            // the pointer, then ticks and labels.
            drawRecordBlock(bitmapCanvas, drawWidth, drawHeight);
            drawMiddleUpArrowLine(bitmapCanvas, drawWidth, drawHeight);
            drawScaleValue(bitmapCanvas, mCurrValue, drawWidth, drawHeight);

            canvas = holder.lockCanvas();

            if (canvas != null) {
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // SRC mode replaces the surface pixels instead of blending, so no earlier frame
                // shows through the transparent surface.
                canvas.drawColor(nightMode == Configuration.UI_MODE_NIGHT_YES ? Color.BLACK : Color.WHITE, PorterDuff.Mode.SRC);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Unlocks only when the lock succeeded, and posts even if drawing failed after
            // locking, so the surface is not left locked.
            if(canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Draws the orange pointer bitmap centred at the top, with a vertical line at the content
     * centre. The line ends three "0" widths above the bottom, the same height as the ruler line
     * when there is no vertical padding.
     */
    private void drawMiddleUpArrowLine(Canvas canvas, int drawWidth, int drawHeight)
    {
        int showlineYStart = 0;
        float showlineYEnd = getHeight() - (mTpDesiredWidth * 3);
        // Sharing linePaint works because drawScaleValue resets its colour and width before
        // drawing ticks.
        linePaint.setColor(Color.parseColor("#FF7845"));
        int drawWidthCenter = drawWidth/2;
        canvas.drawBitmap(mPointerBitmap, (drawWidth-mPointerBitmap.getWidth())/2, 0, linePaint);
        canvas.drawLine(drawWidthCenter, showlineYStart, drawWidthCenter, showlineYEnd, linePaint);
    }

    /**
     * Visits every second of the visible span, which is 21600 iterations at scale 1. A second
     * divisible by getGap() gets a tall tick and an HH:mm label in mTimeZone; one divisible by
     * getLineGap() gets a half-height tick. Divisibility is tested on epoch seconds, so ticks land
     * on UTC multiples, and in a zone with a half-hour offset an hourly label reads hh:30. At
     * width 1080 and scale 1 there are 0.05 px per second, giving labels 180 px apart and minor
     * ticks 90 px apart.
     */
    private void drawScaleValue(Canvas canvas, long value, int drawWidth, int drawHeight) {
        long drawTextTime = 0;
        long currentTime = getCurrentTimestamp();
        long totalTime = getTotalTime();
        long startTime = value - totalTime/2;
        long endTime = value + totalTime/2;

        // Colours come from the night-mode flag on every frame and overwrite mGapColor, mTextColor
        // and mTextColorGray, so a theme switch shows on the next redraw.
        boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        int currentTextColor = isNightMode ? 0xFFFFFFFF : 0xFF1C1C1E;
        int currentTextColorGray = isNightMode ? 0xFF9A9A9F : 0xFF4C4C52;
        int currentdeviderLineColor = isNightMode ? 0xFF2A2B2E : 0xFFDCDCDC;

        mGapColor = currentTextColor;
        mTextColor = currentTextColor;
        mTextColorGray = currentTextColorGray;

        blackgroundLinePaint.setColor(currentdeviderLineColor);

        linePaint.setColor(mGapColor);
        linePaint.setStrokeWidth(scaleWidth);

        // The label baseline sits one glyph width above the content bottom and the ruler line two
        // more above that. Major ticks rise 15 px from the ruler line and minor ticks 7 px.
        float textY = (int)(drawHeight - (mTpDesiredWidth));
        int showlineYStart = (int)(textY - (mTpDesiredWidth*2));
        int showlineYEnd = showlineYStart;
        // draw line
        int gap = DEFAULT_LINE_GAP_HEIGHT/2;
        int mMinutesHeight = gap;

        for (drawTextTime = startTime; drawTextTime < endTime; drawTextTime+=1)
        {
            float posX = (float) drawWidth / totalTime * (drawTextTime - startTime);
            if (drawTextTime % getGap() == 0) {

                // Labels for seconds later than the wall clock are drawn grey.
                textPaint.setColor((drawTextTime > currentTime)?mTextColorGray:mTextColor);
                canvas.drawLine(posX, showlineYStart-mMinutesHeight, posX, showlineYEnd, linePaint);
                canvas.drawText(this.getTimeString((drawTextTime), "HH:mm"), posX, textY, textPaint);
            } else if (drawTextTime % getLineGap() == 0) {
                canvas.drawLine(posX, showlineYStart-(mMinutesHeight/2), posX, showlineYEnd, linePaint);
            }

            canvas.drawLine(0, showlineYStart, drawWidth, showlineYEnd, blackgroundLinePaint);
        }
    }
    /**
     * Fills the band between y 30 and the ruler line, then draws each record from lower to upper+1
     * seconds so that its last second is covered. At 0.05 px/s, a record running 100 to 159 s
     * after the left edge spans x 5 to 8. Non-normal records use their own colour; normal ones are
     * blue, or grey in smart-search mode, under orange hits.
     */
    private void drawRecordBlock(Canvas canvas, int drawWidth, int drawHeight)
    {
        int lineGapHeight = DEFAULT_LINE_GAP_HEIGHT;
        int showlineYStart = (int)(drawHeight -  (mTpDesiredWidth) -  (mTpDesiredWidth * 2));

        boolean bSmartSearchMode = isSmartSearchMode();
        long timeBlock = getTotalTime();
        long startTime = getStartTime();
        int currentBlockColor = Color.parseColor(bSmartSearchMode?"#888888":"#1C56A0");

        blockPaint.setColor(currentBlockColor);
        blockRecPaint.setColor(Color.parseColor("#1C56A0"));

        // The colour is fully transparent, so the top 30-pixel strip keeps the bitmap's cleared
        // pixels.
        blackgroundblockPaint.setColor(0x00000000);
        boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        blackgroundPaint.setColor(isNightMode ? 0xB3232324 : 0xFFE8E8EE);
        // draw color background
        canvas.drawRect(0, 0, drawWidth, lineGapHeight, blackgroundblockPaint);
        canvas.drawRect(0, lineGapHeight, drawWidth, showlineYStart, blackgroundPaint);

        synchronized(mMapListRecord)
        {
            float lowerPos = 0, upperPos = 0;
            for (Map.Entry<String, RecBlockRange> entry : mMapListRecord.entrySet()) {
                try {
                    RecBlockRange timeBlock1 = entry.getValue();
                    long lower = timeBlock1.getLower();
                    long upper = timeBlock1.getUpper();

                    if (bSmartSearchMode) {
                        // If smart search mode, only show normal data.
                        if (!timeBlock1.isNormal())
                            continue;
                        // Clip the block to the smart-search time range.
                        lower = (timeBlock1.getLower() >= mSmartSearchStartTime ? timeBlock1.getLower() : mSmartSearchStartTime);
                        // A record at 50..200 with a clip range of 100..300 is drawn as 100..200;
                        // a record wholly outside the range ends up with lower above upper.
                        upper = (timeBlock1.getUpper() <= mSmartSearchEndTime ? timeBlock1.getUpper() : mSmartSearchEndTime);
                        if (lower > upper)
                            continue;
                    }
                    blockPaint.setColor(timeBlock1.isNormal()?currentBlockColor:timeBlock1.getColor());
                    float pixelPerSecond = (float) drawWidth / timeBlock;
                    upperPos = pixelPerSecond * (upper - startTime + 1);
                    lowerPos = pixelPerSecond * (lower - startTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                canvas.drawRect(lowerPos, lineGapHeight, upperPos, showlineYStart, blockPaint);
            }
        }
        // Hits are converted from milliseconds to seconds and drawn on top of the record bars.
        // Each one is at least 5 px wide, so at 0.05 px/s a 3-second hit grows from 0.2 px to 5
        // px.
        if (bSmartSearchMode) {
            try {
                blockRecPaint.setColor(Color.parseColor("#FFB100"));
                synchronized (mSmartSearchResult) {
                    for (int i = 0; i < mSmartSearchResult.size(); i++) {
                        float upperPos, lowerPos;
                        try {
                            Map<String, Object> val = mSmartSearchResult.get(i);
                            if (val == null)
                                continue;
                            if (val.containsKey("start_time") == false)
                                continue;
                            if (val.containsKey("end_time") == false)
                                continue;

                            long startTime2 = (long) val.get("start_time") / 1000;
                            long endTime = (long) val.get("end_time") / 1000;
                            float pixelPerSecond = (float) drawWidth / timeBlock;
                            lowerPos = (startTime2 - startTime) * pixelPerSecond;
                            upperPos = pixelPerSecond * (endTime - startTime + 1);
                            if (upperPos - lowerPos < 5.0f) {
                                upperPos = lowerPos + 5.0f;
                            }
                            canvas.drawRect(lowerPos, lineGapHeight, upperPos, showlineYStart, blockRecPaint);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes every event, so nothing reaches views behind it.
        if (!isEnabled()) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownFocusX = event.getX();
                mDownFocusY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a drag has moved further horizontally than vertically, asks the parent to
                // stop intercepting, so a vertically scrolling container cannot take over the
                // horizontal drag. The check stops once that has been granted.
                if (!isDisallowIntercept && Math.abs(event.getY() - mDownFocusY) < Math.abs(event.getX() - mDownFocusX)) {
                    isDisallowIntercept = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                return scroller.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hands interception back to the parent at the end of each gesture.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                isDisallowIntercept = false;
                break;
        }
        // Every event, including down and up, also reaches the scroller, and its result is
        // returned.
        return scroller.onTouchEvent(event);
    }

    /**
     * Adds wheel scrolling listener
     * @param listener the listener
     */
    public void setScrollingListener(OnWheelScrollListener listener) {
        // Holds a single listener; setting a new one replaces the previous one.
        onWheelListener = listener;
    }

    /**
     * Removes wheel scrolling listener
     */
    public void removeScrollingListener() {
        onWheelListener = null;
    }

    /**
     * Notifies listeners
     * @param oldValue the old wheel value
     * @param newValue the new wheel value
     */
    protected void notifyScrollingListeners(int oldValue, int newValue) {
        onWheelListener.onChanged(this, oldValue, newValue);
    }

    /**
     * Notifies listeners about starting scrolling
     */
    private void notifyScrollingListenersAboutStart() {
        if (onWheelListener != null) {
            onWheelListener.onScrollingStarted(this);
        }
    }

    /**
     * Notifies listeners about ending scrolling
     */
    private void notifyScrollingListenersAboutEnd() {
        if (onWheelListener != null) {
            onWheelListener.onScrollingFinished(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A new thread object is made on each surface creation, so the isAlive check always
            // finds it not yet started.
            threadUpdateView = CreatThread();
            if (threadUpdateView != null && !threadUpdateView.isAlive())
                threadUpdateView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change only requests a new frame; the draw thread reads the new width
        // and height then.
        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (null != threadUpdateView) {
                // The interrupt ends a sleep at once, and the flag is checked on every pass of the
                // loop. The thread is not joined, so a frame may still be finishing when this
                // returns.
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
            // Persists the service manager's settings, which include the zoom scale stored by
            // setZoom and onScale.
            mQVRServiceManager.saveAppSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolling listener
     */
    FlexSeerBarViewScrollerV2.ScrollingListener scrollingListener = new FlexSeerBarViewScrollerV2.ScrollingListener() {
        public void onStarted() {
            // Remembers that a start was announced, so onFinished reports an end only after a
            // matching start.
            isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }

        public void onFinished() {
            if (isScrollingPerformed) {
                notifyScrollingListenersAboutEnd();
                isScrollingPerformed = false;
            }

            // Drops any leftover fraction so the next gesture starts from zero.
            scrollingOffset = 0;
        }

        public void onScroll(int distance) {
            // The distance is in pixels; doScroll converts it to seconds.
            doScroll(distance);
        }

        @Override
        public void onJustify() {
           // The boolean result is ignored; thatExceed itself starts any corrective scroll.
           thatExceed();
        }

        @Override
        public void onScaleBegin() {
            try {
                if (onWheelListener != null) {
                    onWheelListener.onScalingStarted(FlexSeerBarViewV2.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScaleEnd() {
            try {
                if (onWheelListener != null) {
                    onWheelListener.onScalingFinished(FlexSeerBarViewV2.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScale(float scaleFactor) {
             // Uses the same trial-then-apply bounds check as setZoom, but with the gesture's
             // factor. The centre captured here is restored afterwards, so pinching keeps the
             // pointer time fixed.
             long centerTimeStamp = getPosition();

            Matrix tmp = new Matrix();
            tmp.set(mMatrix);
            tmp.postScale(scaleFactor, 1f);

            float[] data = new float[9];
            tmp.getValues(data);

            if (data[Matrix.MSCALE_X] >= MIN_SCALE_MODE && data[Matrix.MSCALE_X] <= MAX_SCALE_MODE) {
                mMatrix.postScale(scaleFactor, 1f);
                triggerUpdate();
                mQVRServiceManager.setTimeLineScale(data[Matrix.MSCALE_X]);

                Log.d(TAG, "scale=" + data[Matrix.MSCALE_X]);
            }
            setPosition(centerTimeStamp);
        }
    };


    protected long getMaxTimestamp()
    {
        long timeBlock = getTotalTime();
        // Right edge of the visible span in seconds, the same value as getEndTime.
        return mCurrValue + timeBlock/2;
    }

    // return seconds.
    protected long getCurrentTimestamp()
    {
        // Wall-clock time in whole seconds, truncated from milliseconds.
        return (System.currentTimeMillis())/1000;
    }

    public long getStartTime()
    {
        long timeBlock = getTotalTime();
        // Left edge of the visible span; a centre of 100000 with a span of 21600 gives 89200.
        return mCurrValue - timeBlock/2;
    }

    public long getEndTime()
    {
        long timeBlock = getTotalTime();
        return mCurrValue + timeBlock/2;
    }

    /**
     * Get value offset
     * @return the item size
     */
    protected double getScrollOffset() {
        // Seconds per pixel: span over content width, so 21600 over 1080 gives 20.0. A zero width
        // divides in double and gives Infinity instead of throwing, so the 1.0 default survives
        // only when an exception occurs.
        double ret = 1.0;
        try {
            int drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            long totalTimestamp = getTotalTime();

            ret = totalTimestamp / ((double)drawWidth);
        } catch (Exception e) {

        }
        return ret;
    }

    protected String getTimeString(long second, String format)
    {
        // A new formatter is built on every call; the seconds are turned into milliseconds for
        // Date and formatted in mTimeZone.
        SimpleDateFormat sdfDate = new SimpleDateFormat(format);
        Date date = new Date(second*1000);
        sdfDate.setTimeZone(mTimeZone);
        return sdfDate.format(date);
    }
}
