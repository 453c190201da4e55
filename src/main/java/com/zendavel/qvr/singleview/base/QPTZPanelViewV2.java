/*
 * A transparent joystick-style pan/tilt pad drawn on a SurfaceView kept above the window. Touches
 * become a clamped offset from the view centre via setPointer, and getDirection matches that
 * offset to the nearest direction vector allowed by the capability bitmask. A thread started in
 * surfaceCreated redraws about every 100 ms and calls getDirection while drawing, so the delegate
 * hears start and stop calls from that thread. setPTZCapability must run first: it loads the pad
 * bitmap, sets the radius and fills the direction map, which also serves as the lock between
 * capability changes and drawing.
 */
package com.zendavel.qvr.singleview.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zendavel.qvr.R;

import java.util.HashMap;
import java.util.Map;

public class QPTZPanelViewV2 extends SurfaceView implements SurfaceHolder.Callback{
    static final String TAG = "QPTZPanelViewV2";
    private static final String androidns="http://schemas.android.com/apk/res/android";

    /**
     * Receives a stop call for the old direction and a start call for the new one whenever the
     * reported direction changes; while null, no calls are made.
     */
    protected PTZDelegateInterface mDelegate = null;

    private final android.os.Handler handler = new android.os.Handler();
    private SurfaceHolder holder=null;

    /**
     * The draw loop exits once this is set or once threadUpdateView stops referring to it;
     * surfaceDestroyed does both.
     */
    private boolean bCancelDrawThread = false;
    Thread threadUpdateView = null;

    //for motion detection
    private int  mActivePointerId = -1;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * A quarter of the smaller side of the pad bitmap, set in setPTZCapability. Until then it is 1
     * and the direction map is empty, so no direction is ever reported.
     */
    private int   mMaxRadius = 1;
    /**
     * Holds either the empty literal or a key literal from mMapDirection, so the reference
     * comparison in getDirection matches when the direction has not changed.
     */
    private String mCurrentDirection = "";
    /**
     * Set by triggerUpdate and again after every sleep, so the loop redraws about every 100 ms
     * even without input.
     */
    private boolean mShouldUpdate = false;

    /**
     * Bitmask: bit 1 enables left/right, bit 2 up/down; bits 256 and 512 affect the diagonals and
     * isContinuousPTZ.
     */
    private Integer mPTZCapability = 0;

    /**
     * Offset of the view centre from the touch (centre minus touch), each axis clamped to plus or
     * minus mMaxRadius; read and written under its own lock.
     */
    private Point mPointCenter = new Point();

    protected Map<String, Bitmap> mMapDirectionBitmap = new HashMap<>();
    /**
     * 1x1 placeholder until setPTZCapability loads the real pad, so onMeasure asks for 1x1 before
     * then.
     */
    protected Bitmap mPTZControl = Bitmap.createBitmap(1, 1,
            Bitmap.Config.ALPHA_8);
    /**
     * Direction name to vector of length mMaxRadius per axis; guarded by synchronizing on this
     * map.
     */
    protected Map<String, Point> mMapDirection = new HashMap<>();
    /**
     * Alpha 100 of 255, used to draw the pad translucent while the view is disabled.
     */
    protected Paint mAlphaPaint = new Paint();

    public QPTZPanelViewV2(Context context)
    {
        super(context);
        init();
    }

    public QPTZPanelViewV2(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        mMapDirectionBitmap.put("up", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_up_prefix));
        mMapDirectionBitmap.put("down", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_down_prefix));
        mMapDirectionBitmap.put("left", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_left_prefix));
        mMapDirectionBitmap.put("right", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_right_prefix));
        mMapDirectionBitmap.put("up_left", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_up_left_prefix));
        mMapDirectionBitmap.put("up_right", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_up_right_prefix));
        mMapDirectionBitmap.put("down_left", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_down_left_prefix));
        mMapDirectionBitmap.put("down_right", BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_fullscreen_positionbtn_down_right_prefix));

        // Together with the transparent pixel format, this lets content under the view show
        // through the cleared areas of the surface.
        setZOrderOnTop(true);
        mAlphaPaint.setAlpha(100);

        holder = this.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
    }

    public void setDelegate(PTZDelegateInterface delegate) {
        mDelegate = delegate;
    }

    /**
     * True when either bit 256 or bit 512 is fully set in the capability mask.
     */
    public boolean isContinuousPTZ() {
        try {
            return isCapabilitySupported(256)
                    || isCapabilitySupported(512);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setPTZCapability(int p_iCapability) {
        try {
            // Rebuilding under the map lock keeps the draw thread from matching against a
            // half-filled map.
            synchronized (mMapDirection) {
                mPTZCapability = p_iCapability;
                mMapDirection.clear();

                mPTZControl = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_fullscreen_positionbtn_dark_prefix);
                // For example a 200x200 pad bitmap gives a radius of 50.
                mMaxRadius = Math.min(mPTZControl.getWidth(),
                        mPTZControl.getHeight()) / 4;

                if (isCapabilitySupported(1)) {
                    mMapDirection.put("left", new Point(-mMaxRadius, 0));
                    mMapDirection.put("right", new Point(mMaxRadius, 0));
                }

                if (isCapabilitySupported(2)) {
                    mMapDirection.put("up", new Point(0, -mMaxRadius));
                    mMapDirection.put("down", new Point(0, mMaxRadius));
                }

                // && binds tighter than ||, so 3 yields all eight directions, 259 only four, and
                // 512 alone only the four diagonals.
                if (isCapabilitySupported(2)
                        && isCapabilitySupported(1)
                        && !isCapabilitySupported(256)
                    || isCapabilitySupported(512)) {
                    mMapDirection.put("up_left",
                            new Point(-mMaxRadius, -mMaxRadius));
                    mMapDirection.put("down_left",
                            new Point(-mMaxRadius, mMaxRadius));
                    mMapDirection.put("up_right",
                            new Point(mMaxRadius, -mMaxRadius));
                    mMapDirection.put("down_right",
                            new Point(mMaxRadius, mMaxRadius));
                }

                // Resets the offset so a stale touch is not matched against the new vectors.
                setPointer(0, 0);
            }
            triggerUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   // end of setPTZCapability

    private Thread CreatThread(){
        Thread tempThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The identity check makes a thread replaced by a later surfaceCreated exit
                // instead of drawing alongside the new one.
                while(!bCancelDrawThread && threadUpdateView == Thread.currentThread()){
                    try{
                        try {
                            if (mShouldUpdate && getVisibility() == VISIBLE) {
                                synchronized (mMapDirection) {
                                    drawPTZPanel();
                                }
                                mShouldUpdate = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Thread.sleep(100);
                        //Do it anyway
                        mShouldUpdate = true;
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Wakeup for drawing");
                    }
                }
            }
        });
        return tempThread;
    }

    private void triggerUpdate() {
        mShouldUpdate = true;
    }

    public QPTZPanelViewV2(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    /**
     * Clears the surface, draws the pad (translucent when disabled) and, only when enabled, the
     * overlay for the current direction, which is also when the delegate gets notified.
     */
    public void drawPTZPanel() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if(canvas != null){
                // CLEAR mode wipes the previous frame to full transparency instead of blending
                // over it.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (mPTZControl != null) {
                    canvas.drawBitmap(mPTZControl, 0, 0, isEnabled() ? null : mAlphaPaint);
                    if (isEnabled()) {
                        drawPTZDirection(canvas);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(canvas!=null)
                try{
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e){
                    e.printStackTrace();
                }

        }
    }

    public void drawPTZDirection(Canvas canvas) {
        String direction =  getDirection();

        // An empty direction means the touch is in the dead zone or no vector is configured.
        if (direction.length() <= 0 || mMapDirectionBitmap.get(direction) == null) {
            return ;
        }

        try {
            canvas.drawBitmap(mMapDirectionBitmap.get(direction), 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            threadUpdateView =CreatThread();
            // Must be false before start, or the new loop would exit at once after a previous
            // surfaceDestroyed.
            bCancelDrawThread = false;
            if (threadUpdateView != null && !threadUpdateView.isAlive())
                threadUpdateView.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change needs a redraw onto the new surface.
        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try{
            if(threadUpdateView!=null) {
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView =null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap the size of first with second drawn centred on it; both offsets come
     * from widths after integer division, e.g. widths 100 and 60 give 20 on each axis.
     */
    public static Bitmap ImageMerge(Bitmap first, Bitmap second){
        Bitmap bmOverlay = Bitmap.createBitmap(first.getWidth(), first.getHeight(), first.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        float paddingTop = (first.getWidth() - second.getWidth()) / 2;
        float paddingLeft = (first.getWidth() - second.getWidth()) / 2;
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, paddingLeft, paddingTop, null);

        return bmOverlay;
    }

    protected boolean isCapabilitySupported(int p_iCapability) {
        // Every bit of the argument must be set: capability 3 supports 1, but capability 1 does
        // not support 3.
        return (mPTZCapability & p_iCapability) == p_iCapability;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int reqWidth  = 100;
        int reqHeight = 100;

        try{
            if(mPTZControl != null){
                reqWidth = mPTZControl.getWidth();
                reqHeight = mPTZControl.getHeight();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        int measureWidth;
        int measureHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            measureWidth = widthSize;
        }else if(widthMode == MeasureSpec.AT_MOST){
            measureWidth = Math.min(reqWidth, widthSize);
        } else {
            measureWidth = reqWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measureHeight = heightSize;
        }else if(heightMode == MeasureSpec.AT_MOST){
            measureHeight = Math.min(reqHeight, heightSize);
        } else {
            measureHeight = reqHeight;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits so multi-touch actions match the cases below.
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX();
                final float y = event.getY();

                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = event.getPointerId(0);
                // In a 200x200 view a touch at (150, 100) gives (-50, 0).
                setPointer((int)(getWidth()/2 - x), (int)(getHeight()/2 - y));
            }   break;

            case MotionEvent.ACTION_MOVE:{
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                mLastTouchX = x;
                mLastTouchY = y;
                setPointer((int) (getWidth()/2 - x), (int) (getHeight()/2 - y));
            }   break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                mActivePointerId = -1;
                setPointer(0, 0);
            } break;

            // When the tracked finger lifts, tracking switches to the other of the first two
            // pointers so the pad keeps following a finger.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                    setPointer((int) (getWidth()/2 - mLastTouchX),
                            (int) (getHeight()/2 - mLastTouchY));
                }
            } break;

            // A second finger going down is ignored; the first finger keeps control.
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            default: {
                setPointer(0, 0);
            }
        }

        // Every event requests a redraw; the direction itself is worked out during that draw.
        triggerUpdate();

        return true;
    }

    /**
     * Clamps each axis separately, so the reachable area is a square: with radius 50, (-80, 20)
     * becomes (-50, 20).
     */
    protected void setPointer(int x, int y) {
            int horOffset = 0;
            int verOffset = 0;

            if (x > 0)
                horOffset = Math.min(x, mMaxRadius);
            else
                horOffset = Math.max(x, -mMaxRadius);


            if (y > 0)
                verOffset = Math.min(y, mMaxRadius);
            else
                verOffset = Math.max(y, -mMaxRadius);
            synchronized (mPointCenter) {
                mPointCenter.set(horOffset, verOffset);
            }

            Log.d(TAG, "setPointer " + "X=" + x + " Y=" + y);
    }   // end of setPointer

    /**
     * Picks the vector whose sum with the offset has the smallest squared length, i.e. the one
     * pointing opposite the offset. With radius 50 and offset (-50, 0), "right" (50, 0) scores 0
     * and "up_right" scores 2500, so "right" wins.
     */
    String getDirection() {
        String direction = "";
        double distance = Integer.MAX_VALUE;
        try {
            synchronized (mPointCenter) {
                // Dead zone of half the radius (integer division): with radius 50, offset (10, 10)
                // has length about 14.1, below 25, so no direction.
                if (mPointCenter.equals(0, 0) ||
                        Math.sqrt(Math.pow(mPointCenter.x, 2.0)
                                + Math.pow(mPointCenter.y, 2.0)) < mMaxRadius/2) {
                    direction = "";
                } else {
                    for (Map.Entry<String, Point> entry : mMapDirection
                            .entrySet()) {
                        Point vl = entry.getValue();
                        double dis = Math.pow(mPointCenter.x + vl.x, 2.0)
                                + Math.pow(mPointCenter.y + vl.y, 2.0);
                        if (dis < distance) {
                            direction = entry.getKey();
                            distance = dis;
                        }
                    }
                }
            }   // end of synchronized
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The old direction is stopped before the new one starts.
        if (mDelegate != null && mCurrentDirection != direction) {
            if (mCurrentDirection.length() > 0)
                mDelegate.doPTZ(mCurrentDirection, false);
            if (direction.length() > 0)
                mDelegate.doPTZ(direction, true);
        }
        mCurrentDirection = direction;

        return mCurrentDirection;
    }

    public interface PTZDelegateInterface {
        /**
         * Called with true when a direction becomes active and false when it ends.
         */
        public abstract void doPTZ(String direction, boolean enable);
    }
}
