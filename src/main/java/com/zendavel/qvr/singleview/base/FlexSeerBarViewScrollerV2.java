/*
 * Turns touch events into scroll, fling and pinch-scale callbacks on a ScrollingListener.
 * onTouchEvent feeds each event to a ScaleGestureDetector and a GestureDetector. Single-finger
 * drags are forwarded as immediate distances. Flings and scroll() calls instead drive a Scroller
 * that a Handler steps message by message, reporting each step's delta. When the animation ends,
 * the listener gets onJustify, and a justify pass runs before onFinished. isScrollingPerformed
 * pairs each onStarted with one onFinished, and the object must be built on a Looper thread
 * because its Handler binds to that thread's looper.
 */
package com.zendavel.qvr.singleview.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Class that handles scrolling and scaling for the seek bar.
 */
public class FlexSeerBarViewScrollerV2 {

    /**
     * Scrolling duration
     */
    public static final int SCROLLING_DURATION = 400;
    /**
     * Minimum delta for scrolling
     */
    public static final int MIN_DELTA_FOR_SCROLLING = 1;
    // Messages
    private final int MESSAGE_SCROLL = 0;
    /**
     * Marks the pass after onJustify; when its scroller is finished the handler calls
     * finishScrolling instead of justifying again.
     */
    private final int MESSAGE_JUSTIFY = 1;
    private int mPointerCount = 0;
    /**
     * Scrolling listener
     */
    private ScrollingListener listener;
    /**
     * Whether scrolling is being performed
     */
    protected boolean isScrollingPerformed = false;
    /**
     * Scrolling handler
     */
    private Handler animationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each message advances the Scroller and reports the change since the previous step.
            // For example, scroll(100, 0) moves currX from 0 toward 100, so the deltas are
            // negative and sum to -100.
            scroller.computeScrollOffset();
            int currX = scroller.getCurrX();
            int delta = lastScrollX - currX;
            lastScrollX = currX;
            if (delta != 0) {
                listener.onScroll(delta);
            }

            // scrolling is not finished when it comes to final X
            // so, finish it manually
            if (Math.abs(currX - scroller.getFinalX()) < MIN_DELTA_FOR_SCROLLING) {
                lastScrollX = scroller.getFinalX();
                scroller.forceFinished(true);
            }
            if (!scroller.isFinished()) {
                // Reposts the same message type with no delay, so the animation keeps running
                // under one message kind until the Scroller finishes.
                animationHandler.sendEmptyMessage(message.what);
            } else if (message.what == MESSAGE_SCROLL) {
                // justify calls onJustify and then posts MESSAGE_JUSTIFY, which removes pending
                // MESSAGE_SCROLL. A scroll() issued from onJustify is therefore animated under
                // MESSAGE_JUSTIFY and ends in finishScrolling.
                justify();
            } else {
                finishScrolling();
            }
            return true;
        }
    });

    private Context context;
    /**
     * Scroller
     */
    private Scroller scroller;
    /**
     * Touch detector
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * X-coordinate of touch motion event
     */
    private float lastTouchedX;
    /**
     * Last scrolling X-coordinate
     */
    private int lastScrollX;

    private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d("FlexSeerBarViewScrollerV2", "x=" + detector.getScaleFactor());

            // Passes the detector's per-event factor, the ratio of the current span to the
            // previous event's span, not a total since the pinch began.
            listener.onScale(detector.getScaleFactor());
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d("FlexSeerBarViewScrollerV2", "onScaleBegin");
            // Exceptions from onScaleBegin and onScaleEnd are caught and printed, unlike those
            // from onScale.
            try {
                listener.onScaleBegin();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d("FlexSeerBarViewScrollerV2", "onScaleEnd");
            try {
                listener.onScaleEnd();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean returnValue = false;
            // Only single-pointer drags are forwarded, so a pinch does not also scroll.
            if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                Log.d("FlexSeerBarViewScrollerV2", "onScroll");
                // distanceX is previous minus current position; negating it makes a rightward drag
                // positive.
                listener.onScroll((int) -distanceX);
                returnValue = true;
            }
            return returnValue;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("FlexSeerBarViewScrollerV2", "onFling");
            // The fling starts at 0 and may range over the whole int span, so the Scroller itself
            // never stops it early. Negating the velocity gives the same sign convention as drags:
            // a rightward fling lowers currX, and lastScrollX minus currX is then positive.
            lastScrollX = 0;
            scroller.fling(0, lastScrollX, (int) -velocityX, 0, -0x7FFFFFFF, 0x7FFFFFFF, 0, 0);
            setNextMessage(MESSAGE_SCROLL);
            return true;
        }
    };

    /**
     * Constructor
     *
     * @param context  the current context
     * @param listener the scrolling listener
     */
    public FlexSeerBarViewScrollerV2(Context context, ScrollingListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        scroller = new Scroller(context);
        // Friction sets how quickly a fling decelerates; a higher value stops it sooner.
        scroller.setFriction(0.05f);
        scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);

        this.listener = listener;
        this.context = context;
    }

    /**
     * Set the the specified scrolling interpolator
     *
     * @param interpolator the interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        // The replacement Scroller is built without the setFriction call made in the constructor.
        scroller = new Scroller(context, interpolator);
    }

    /**
     * Scroll the seek bar
     *
     * @param delta the scrolling value
     * @param time  the scrolling duration, or 0 for the default duration
     */
    public void scroll(int delta, int time) {
        // Programmatic scrolls are dropped while a pinch is in progress.
        if(scaleGestureDetector!=null) {
            if (scaleGestureDetector.isInProgress()) {
                return;
            }
        }

        scroller.forceFinished(true);
        lastScrollX = 0;
        // A time of 0 selects SCROLLING_DURATION, so the animation runs 400 ms.
        scroller.startScroll(0, 0, delta, 0, time == 0 ? SCROLLING_DURATION : time);
        setNextMessage(MESSAGE_SCROLL);
        startScrolling();

    }

    /**
     * Stops scrolling
     */
    public void stopScrolling() {
        scroller.forceFinished(true);
    }

    /**
     * Handles Touch event
     *
     * @param event the motion event
     * @return always true
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors receive every event first, so a fling detected on ACTION_UP has already
        // started the Scroller before the justify check below.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedX = event.getX();
                // Touch-down stops any animation and pending messages. isScrollingPerformed stays
                // set, so this gesture's onFinished comes only after a later justify pass.
                scroller.forceFinished(true);
                clearMessages();
                break;

            case MotionEvent.ACTION_MOVE:
                // perform scrolling
                if(!scaleGestureDetector.isInProgress()) {
                    // Used only to detect movement and fire onStarted; the scroll amounts reach
                    // the listener through the gesture detector's onScroll.
                    int distanceX = (int) (event.getX() - lastTouchedX);
                    if (distanceX != 0) {
                        startScrolling();
                        lastTouchedX = event.getX();
                    }
                }
                break;
        }

        // On release with no fling running, the justify pass starts here; after a fling, the
        // handler justifies when the animation ends.
        if (!scaleGestureDetector.isInProgress() && event.getAction() == MotionEvent.ACTION_UP
                && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    // Messages
    private void setNextMessage(int message) {
        // Clears both message kinds first, so at most one animation message is pending at a time.
        clearMessages();
        animationHandler.sendEmptyMessage(message);
    }

    private void clearMessages() {
        animationHandler.removeMessages(MESSAGE_SCROLL);
        animationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    // Justifying
    private void justify() {
        listener.onJustify();
        setNextMessage(MESSAGE_JUSTIFY);
    }

    // Scrolling
    private void startScrolling() {
        // The guard ensures onStarted fires once per scroll session, however many drags or
        // scroll() calls occur.
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            listener.onStarted();
        }
    }

    void finishScrolling() {
        // Calls onFinished only if onStarted fired and resets the flag. A fling with no prior drag
        // never calls startScrolling, so it ends without either callback.
        if (isScrollingPerformed) {
            listener.onFinished();
            isScrollingPerformed = false;
        }
    }

    /**
     * Scrolling listener interface
     */
    public interface ScrollingListener {

        /**
         * Scrolling start listener
         */
        void onStarted();

        void onScale(float scaleFactor);

        void onScaleBegin();

        void onScaleEnd();

        /**
         * Scrolling listener
         */
        void onScroll(int distance);

        /**
         * Scrolling justify listener
         */
        void onJustify();

        /**
         * Scrolling finishing listener
         */
        void onFinished();
    }

}
