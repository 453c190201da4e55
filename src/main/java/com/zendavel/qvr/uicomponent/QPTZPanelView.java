/*
 * Draws a touch joystick on a transparent SurfaceView and turns the knob's position into direction
 * commands for a delegate. setPTZCapability builds the panel bitmap and the direction table from a
 * capability bitmask. Touch events on the UI thread move the knob offset in mPointCenter and wake
 * a background draw thread, which is created in surfaceCreated and stopped in surfaceDestroyed.
 * That thread paints the panel, the highlight for the current direction and the knob. While
 * painting it calls getDirection, which is where the delegate receives start and stop calls.
 * mDrawLock guards the bitmaps and the direction table, and mPointCenter is locked for the knob
 * offset.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendavel.qvr.R;

import java.util.HashMap;
import java.util.Map;

public class QPTZPanelView extends SurfaceView implements SurfaceHolder.Callback {
    static final String TAG = "QPTZPanelView";
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * Receives true when the knob enters a direction and false when it leaves it. Calls come from
     * getDirection on the draw thread while mDrawLock is held.
     */
    public interface PTZDelegateInterface {
        void doPTZ(String direction, boolean b);
    };
    protected PTZDelegateInterface mDelegate = null;
    private float mLastTouchX;
    private float mLastTouchY;

    private final Handler handler = new Handler();
    private SurfaceHolder holder = null;
    /**
     * Set by surfaceDestroyed to end the draw loop, and cleared again by each new loop when it
     * starts running.
     */
    private volatile boolean bCancelDrawThread = false;
    /**
     * The draw thread that is currently allowed to run; an older thread sees it has been replaced
     * and exits.
     */
    volatile Thread threadUpdateView = null;
    /**
     * Held by setPTZCapability while it swaps mPTZControl, mMaxRadius and mMapDirection, and by
     * the draw loop while painting, so a frame never sees a half-built panel.
     */
    private final Object mDrawLock = new Object();

    private int mActivePointerId = -1;
    /**
     * Largest knob offset on each axis, in pixels. It stays 1 until setPTZCapability sets it to a
     * quarter of the panel's shorter side.
     */
    private int mMaxRadius = 1;
    /**
     * Last direction reported to the delegate; the empty string means no direction is active.
     */
    private String mCurrentDirection = "";
    private boolean mShouldUpdate = false;
    /**
     * Bitmask read by isCapabilitySupported; it decides which buttons and directions exist.
     */
    private Integer mPTZCapability = 0;
    /**
     * Knob offset stored as view centre minus touch point, so a touch right of centre gives a
     * negative x. Locked on itself because the UI thread writes it and the draw thread reads it.
     */
    private Point   mPointCenter = new Point();

    // initial variable.
    protected Map<String, Bitmap> mMapDirectionBitmap = new HashMap<String, Bitmap>();
    /**
     * 1x1 placeholders until setPTZCapability decodes the real images; onMeasure reports their
     * size until then.
     */
    protected Bitmap mPTZControl = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    protected Bitmap mPTZPointer = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * Maps each enabled direction name to a point at mMaxRadius from the centre. It is empty until
     * setPTZCapability runs, so getDirection finds no direction before that.
     */
    protected Map<String, Point> mMapDirection = new HashMap<String, Point>();

    public QPTZPanelView(Context context) {
        super(context);
        init();
    }

    public QPTZPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QPTZPanelView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();

    }

    /**
     * Decodes the eight highlight images keyed by direction name, which drawPTZDirection paints
     * over the panel. It also registers this view as its own surface callback, so the draw
     * thread's lifetime follows the surface.
     */
    protected void init() {

        // initial View
        mMapDirectionBitmap.put("up", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_up));
        mMapDirectionBitmap.put("down", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_down));
        mMapDirectionBitmap.put("left", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_left));
        mMapDirectionBitmap.put("right", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_right));
        mMapDirectionBitmap.put("up_left", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_upper_left));
        mMapDirectionBitmap.put("up_right", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_upper_right));
        mMapDirectionBitmap.put("down_left", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_lower_left));
        mMapDirectionBitmap.put("down_right", BitmapFactory.decodeResource(this.getResources(), R.drawable.joystick_bg_lower_right));

        // Keeps the surface above the window with a transparent format, so parts of the panel that
        // are not painted stay see-through.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
    }

    public void setDelegate(PTZDelegateInterface delegate) {
        this.mDelegate = delegate;
    }

    /**
     * True when bit 256 or bit 512 is set. Bit 256 also suppresses the diagonal buttons unless 512
     * is present.
     */
    public boolean isContinuousPTZ() {
        try {
            return  (isCapabilitySupported(256) ||
                    isCapabilitySupported(512));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the panel from scratch each time it is called. It starts from the default
     * background and knob, stacks a button image onto the background for each supported axis, and
     * fills mMapDirection with the matching target points. Bit 1 adds left and right, and bit 2
     * adds up and down.
     */
    public void setPTZCapability(int capability) {
        try {
            synchronized (mDrawLock) {
                mPTZCapability = capability;
                mMapDirection.clear();

                mPTZControl = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_default_bg);
                mPTZPointer = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_mid);
                // Example: a 400x360 background gives mMaxRadius = 360/4 = 90, so "left" maps to
                // (-90, 0).
                mMaxRadius = Math.min(mPTZControl.getWidth(), mPTZControl.getHeight())/4;

                if (isCapabilitySupported(1)) {
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_left));
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_right));
                    mMapDirection.put("left", new Point(-mMaxRadius, 0));
                    mMapDirection.put("right", new Point(mMaxRadius, 0));
                }

                if (isCapabilitySupported(2)) {
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_up));
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_down));
                    mMapDirection.put("up", new Point(0, -mMaxRadius));
                    mMapDirection.put("down", new Point(0, mMaxRadius));
                }

                // Diagonal directions
                if (( ((isCapabilitySupported(2) && isCapabilitySupported(1)) && (!isCapabilitySupported(256))))
                    ||  isCapabilitySupported(512)) {
                    // Reached when bits 1 and 2 are both set and bit 256 is not, or whenever bit
                    // 512 is set, even without bits 1 and 2.
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_upper_left));
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_upper_right));
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_lower_left));
                    mPTZControl = ImageMerge(mPTZControl, BitmapFactory.decodeResource(getResources(), R.drawable.joystick_btn_lower_right));
                    mMapDirection.put("up_left", new Point(-mMaxRadius, -mMaxRadius));
                    mMapDirection.put("down_left", new Point(-mMaxRadius, mMaxRadius));
                    mMapDirection.put("up_right", new Point(mMaxRadius, -mMaxRadius));
                    mMapDirection.put("down_right", new Point(mMaxRadius, mMaxRadius));
                }
                // Recentres the knob so the clamp uses the new radius and no direction stays
                // active from the old layout.
                setPointer(0, 0);
            }   // end of synchronized (mDrawLock)
            // Called after the lock is released; it only sets a flag and interrupts the sleeping
            // thread.
            triggerUpdate();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Redraw loop that runs until bCancelDrawThread is set or it is no longer threadUpdateView. triggerUpdate interrupts the sleep to
     * wake it early.
     */
    private Thread CreatThread() {

        return new Thread( new Runnable() {
            @Override
            public void run() {
                // Clears any cancel left from an earlier surface. The identity check below still
                // stops a replaced thread whose flag was cleared here by its successor.
                bCancelDrawThread = false;
                while( !bCancelDrawThread && threadUpdateView == Thread.currentThread() )
                {
                    try {
                        try
                        {
                            if( mShouldUpdate ) {
                                synchronized (mDrawLock) {
                                    drawPTZPanel();
                                }
                                mShouldUpdate = false;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sleeps 500 nanoseconds. When the sleep is not interrupted, the flag is
                        // set again, so a frame is drawn on almost every pass. An interrupt from
                        // triggerUpdate skips the assignment, but triggerUpdate has already set
                        // the flag.
                        Thread.sleep( 0, 500);
                        mShouldUpdate = true;
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Wakeup for drawing");
                    }

                }

            }
        });

    }

    /**
     * Marks a redraw as needed and interrupts the draw thread's sleep so the frame is drawn
     * without waiting.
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

    public void drawPTZPanel() {
        Canvas canvas = null;
        try {

            // Returns null when the surface is not ready; nothing is drawn then, and the finally
            // block skips the unlock.
            canvas = holder.lockCanvas();

            if (canvas != null) {

                if (mPTZControl != null) {
                    canvas.drawBitmap(mPTZControl, 0, 0, null);
                    drawPTZDirection(canvas);
                    drawPTZPointer(canvas);
                }
            }   // End of } if (canvas != null) {

        } catch (Exception e) {
           e.printStackTrace();
        }
        finally {

            if(canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void drawPTZPointer(Canvas canvas) {

        if (mPTZPointer != null) {
            try {
                synchronized (mPointCenter) {
                    // Places the knob image centred on the touch point. Example: panel 400 wide,
                    // knob 100 wide, touch at x=250 in a 400-wide view; the offset is 200-250 =
                    // -50, so xCenter = 150+50 = 200 and the knob's centre is at 250.
                    int xCenter = (mPTZControl.getWidth() - mPTZPointer.getWidth())/2 - mPointCenter.x;
                    int yCenter = (mPTZControl.getHeight() - mPTZPointer.getHeight())/2 - mPointCenter.y;
                    canvas.drawBitmap(mPTZPointer, xCenter, yCenter, null);
                }
            }   catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void drawPTZDirection(Canvas canvas) {
        // getDirection also sends the delegate's start and stop calls, so each frame is where
        // direction changes are reported.
        String direction = getDirection();
        if (direction.length() <= 0 || mMapDirectionBitmap.get(direction) == null)
            return;

        try {
            canvas.drawBitmap(mMapDirectionBitmap.get(direction), 0, 0, null);
        }   catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A fresh thread is created for each surface. Assigning it before start makes the
            // loop's identity check pass from the first pass.
            threadUpdateView = CreatThread();
            if (threadUpdateView != null && !threadUpdateView.isAlive())
                threadUpdateView.start();
        }   catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (threadUpdateView != null) {
                // Both the flag and the interrupt are needed: the flag ends the loop, and the
                // interrupt cuts the sleep short.
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            // Clearing the field also stops the old thread through its identity check, and makes
            // triggerUpdate skip the interrupt until a new surface exists.
            threadUpdateView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap the size and config of srcBase, with srcMerge drawn over it. Neither
     * input is changed, and each setPTZCapability step reassigns mPTZControl to the result.
     */
    public static Bitmap ImageMerge(Bitmap srcBase, Bitmap srcMerge) {

        Bitmap newBitmap = Bitmap.createBitmap(srcBase.getWidth(), srcBase.getHeight(), srcBase.getConfig());
        Canvas canvas = new Canvas(newBitmap);

        // The offset comes from the widths only and is used for both x and y. The integer division
        // runs before the float conversion, so a 400 base and a 101 overlay give 149.
        float centerOffset = (srcBase.getWidth() - srcMerge.getWidth())/2;

        canvas.drawBitmap(srcBase, 0, 0, null);
        canvas.drawBitmap(srcMerge, centerOffset, centerOffset, null);

        return newBitmap;
    }
    /**
     * True only when every bit of the argument is set in mPTZCapability. Example: mask 3 passes 1
     * and 2 but not 256.
     */
    protected boolean isCapabilitySupported(int capability) {
        return ((mPTZCapability & capability) == capability);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        // Fallback size used if the panel bitmap is missing.
        int iSuggestedWidth = 100;
        int iSuggestedHeight = 100;
        try {
            if (mPTZControl != null) {
                iSuggestedWidth = mPTZControl.getWidth();
                iSuggestedHeight = mPTZControl.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int desiredWidth = iSuggestedWidth;
        int desiredHeight = iSuggestedHeight;

        //Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }
        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }
        // Example: a 400x400 panel under an AT_MOST 300 width measures 300 wide, and UNSPECIFIED
        // uses the full 400.
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX();
                final float y = event.getY();

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = event.getPointerId(0);
                // Stores centre minus touch point. setPointer clamps it, and getDirection and
                // drawPTZPointer both expect this sign.
                setPointer( (int)( getWidth()/2 - x), (int)(getHeight()/2 - y));
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                mLastTouchX = x;
                mLastTouchY = y;
                setPointer( (int)( getWidth()/2 - x), (int)(getHeight()/2 - y));
                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = -1;
                setPointer(0, 0);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                mActivePointerId = -1;
                setPointer(0, 0);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Index of the finger that was lifted, taken from the action's index bits.
                final int pointerIndex = (event.getAction() &MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                    setPointer( (int)( getWidth()/2 - mLastTouchX), (int)(getHeight()/2 - mLastTouchY));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            default: {
                // Any other action recentres the pointer.
                setPointer(0, 0);
            }
        }
        // Every event, including ones that change nothing, requests a redraw. Returning true keeps
        // the rest of the gesture coming to this view.
        triggerUpdate();
        return true;
    }

    /**
     * Each axis is clamped on its own, so the knob moves inside a square of side 2·mMaxRadius.
     * Example: with mMaxRadius 90, (-120, 40) becomes (-90, 40), and a far diagonal drag reaches
     * (±90, ±90), matching the diagonal targets.
     */
    protected void setPointer(int x, int y) {

        // Clamp the offset to the joystick radius
        int iNewX = (x == 0) ? 0 : (x > 0 ? Math.min(x, mMaxRadius) : Math.max(x, -mMaxRadius));
        int iNewY = (y == 0) ? 0 : (y > 0 ? Math.min(y, mMaxRadius) : Math.max(y, -mMaxRadius));

        synchronized (mPointCenter) {
            mPointCenter.set(iNewX, iNewY);
        }
        Log.d(TAG, "setPointer" + " X=" + x + " Y=" + y);
    }

    /**
     * Returns "" inside a dead zone of radius mMaxRadius/2 (integer division). Otherwise it
     * returns the mMapDirection entry nearest the knob. When the result changes, it tells the
     * delegate to stop the old direction before starting the new one.
     */
    String getDirection() {
        String direction = "";
        try {
            synchronized (mPointCenter) {
                if (mPointCenter.equals(0, 0))
                    direction = "";
                else if (Math.sqrt(Math.pow(mPointCenter.x, 2) + Math.pow(mPointCenter.y, 2)) < mMaxRadius/2)
                    direction = "";
                else {
                    double shortestDistance = Integer.MAX_VALUE;
                    for (Map.Entry<String, Point> item : mMapDirection.entrySet()) {

                        Point pointDirect = item.getValue();
                        // Adding the stored offset works because the offset is the negated
                        // displacement. Example: a drag 90 px right stores x = -90, and "right" at
                        // (90, 0) gives distance 0.
                        double dist = Math.pow(mPointCenter.x + pointDirect.x, 2) + Math.pow((mPointCenter.y + pointDirect.y), 2);
                        if (dist < shortestDistance) {
                            direction = item.getKey();
                            shortestDistance = dist;
                        }
                    }
                }
            }   // End of synchronized (mPointCenter) {
        }   catch (Exception e) {
            e.printStackTrace();
        }

        if (mDelegate != null && mCurrentDirection != direction) {
            if (mCurrentDirection.length() > 0) mDelegate.doPTZ(mCurrentDirection, false);
            if (direction.length() > 0) mDelegate.doPTZ(direction, true);
        }

        // Stored on every call, so the next frame compares against this result.
        mCurrentDirection = direction;
        return direction;
    }
}
