/*
 * Draws a transparent overlay showing a record-status icon, a connection icon, an optional volume
 * icon and white wrapped text. Setters store state and call triggerUpdate, which sets
 * mShouldUpdate and interrupts a background thread. The thread is started in surfaceCreated and
 * calls drawStatusIcon in a loop. surfaceDestroyed stops that thread and waits for it to end.
 * mLocker guards the text during both writing and drawing.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendavel.qvr.R;

import java.util.HashMap;
import java.util.Map;

public class QOSDSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    final static String TAG = "QOSDSurfaceView";

    private final Handler handler = new Handler();

    /**
     * Held while mOSDText is written and while drawStatusIcon reads all drawing state.
     */
    private final Object mLocker = new Object();
    private String mOSDText = "";
    /**
     * Defaults are keys in mMapIconBitmap; an id missing from that map makes drawStatusIcon skip
     * every icon and the text.
     */
    private int mResIcon = R.drawable.ic_record_on;
    private int mResConnectionIcon = R.mipmap.ic_status_connected_prefix;

    private static final String androidns="http://schemas.android.com/apk/res/android";

    private SurfaceHolder holder = null;

    /**
     * Volatile so that the value set in surfaceDestroyed reaches the loop running on the drawing
     * thread.
     */
    private volatile boolean    bCancelDrawThread = false;

    /**
     * Set by the setters and by the drawing loop itself, and cleared after each redraw.
     */
    private boolean mShouldUpdate = false;

    protected int mOSDFontSize = 12;
    protected int mAudioStatus = 0; // (-1) : mute, 0 : default, 1: default + 1, 2: default + 2

    /**
     * The only source of bitmaps for drawing, keyed by resource id, so every icon id passed to a
     * setter must be registered in init.
     */
    protected Map<Integer, Bitmap> mMapIconBitmap = new HashMap<>();

    /**
     * The loop keeps running only while it is the thread stored here, so replacing or clearing
     * this field also ends the old thread.
     */
    volatile Thread threadUpdateView = null;

    /**
     * Decodes each icon once, up front. Registering the callback makes the surface lifecycle start
     * and stop the drawing thread.
     */
    protected void init() {
        mMapIconBitmap.put(R.drawable.ic_record_on, BitmapFactory.decodeResource(getResources(), R.drawable.ic_record_on));
        mMapIconBitmap.put(R.drawable.ic_record_off, BitmapFactory.decodeResource(getResources(), R.drawable.ic_record_off));
        mMapIconBitmap.put(R.drawable.ic_record_error, BitmapFactory.decodeResource(getResources(), R.drawable.ic_record_error));
        mMapIconBitmap.put(R.mipmap.ic_status_connected_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_status_connected_prefix));
        mMapIconBitmap.put(R.mipmap.ic_status_disconnected_dark_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_status_disconnected_dark_prefix));
        mMapIconBitmap.put(R.mipmap.ic_stutas_idle_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_stutas_idle_prefix));
        mMapIconBitmap.put(R.mipmap.ic_status_connecting_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_status_connecting_prefix));
        mMapIconBitmap.put(R.drawable.ic_audio_volume_default_1, BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_volume_default_1));
        mMapIconBitmap.put(R.drawable.ic_audio_volume_default_2, BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_volume_default_2));
        mMapIconBitmap.put(R.drawable.ic_audio_volume_mute, BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_volume_mute));

        holder = getHolder();
        // A transparent surface format lets content beneath the view show through the cleared
        // areas.
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
    }

    private Thread CreatThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset on start so that a thread created after an earlier surfaceDestroyed is not
                // stopped at once.
                bCancelDrawThread = false;
                while (!bCancelDrawThread && Thread.currentThread() == threadUpdateView) {
                    try {
                        try {
                            if (mShouldUpdate) {
                                drawStatusIcon();
                                mShouldUpdate = false;
                            }
                        } catch (Exception e) {
                            // A drawing failure is printed and the loop goes on to the next pass.
                            e.printStackTrace();
                        }
                        Thread.sleep(1, 0);
                        mShouldUpdate = true;
                    } catch (InterruptedException e) {
                        // an interrupt only wakes the loop for an immediate redraw
                    }
                }
            }
        });
    }

    /**
     * Interrupting cuts the sleep short so the new state is drawn on the next pass.
     */
    private void triggerUpdate() {
        mShouldUpdate = true;
        try {
            if (null != threadUpdateView) {
                threadUpdateView.interrupt();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public QOSDSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public QOSDSurfaceView(Context context) {
        super(context);
        init();
    }
    public QOSDSurfaceView(Context context, AttributeSet attrs) {
        // Passes 0 as defStyleAttr, meaning no default style attribute.
        this(context, attrs,0);
    }

    /**
     * Compares under the lock and only redraws when the text differs. mOSDStr must not be null,
     * because String.compareTo throws NullPointerException on null.
     */
    public void setOSDText(String mOSDStr) {
        boolean bChanged = false;
        synchronized (mLocker) {
            bChanged = (0 != mOSDText.compareTo(mOSDStr));
        }
        if (bChanged) {
            setOSDText(mOSDStr, true);
        }
    }

    /**
     * Only a change requests a redraw. Values -1, 1 and 2 select an icon through getAudioRes; any
     * other value draws none.
     */
    public void setAudioStatus(int nStatus) {
        boolean bChanged = (mAudioStatus != nStatus);

        mAudioStatus = nStatus;
        if (bChanged) {
            triggerUpdate();
        }
    }

    /**
     * No redraw is requested; the drawing loop's own periodic pass picks up the new id.
     */
    public void setResIcon(int nResIcon) {
        mResIcon = nResIcon;
    }

    public void setConnectionIcon(int nResConnectionIcon) { mResConnectionIcon = nResConnectionIcon; }

    /**
     * With bBitmap false the text is stored without waking the drawing thread.
     */
    public void setOSDText(String mOSDStr, boolean bBitmap) {
        synchronized (mLocker) {
            mOSDText = mOSDStr;
        }

        if (bBitmap) {
            triggerUpdate();
        }
    }

    public void drawStatusIcon() {
        Canvas canvas = null;
        try {
            // lockCanvas can return null when the surface is unavailable. In that case nothing is
            // drawn or posted.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                // CLEAR mode wipes the previous frame to fully transparent before anything is
                // drawn.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                synchronized (mLocker) {
                    Bitmap osdBitmap = mMapIconBitmap.get(mResIcon);
                    Bitmap connectionIcon = mMapIconBitmap.get(mResConnectionIcon);
                    Bitmap volBitmap = (0 == mAudioStatus) ? null : mMapIconBitmap.get(getAudioRes());

                    // The text is positioned from both icon widths, so if either bitmap is
                    // missing, only the cleared frame is posted.
                    if (osdBitmap != null && connectionIcon != null) {
                        // draw record status icon
                        canvas.drawBitmap(osdBitmap, 0, (getHeight() - osdBitmap.getHeight()) / 2, null);
                        // draw connection status icon
                        int top = (getHeight() - connectionIcon.getHeight()) / 2;
                        // Placed immediately right of the record icon. Each icon is centred
                        // vertically; for example, view height 40 and icon height 24 give top 8.
                        canvas.drawBitmap(connectionIcon, osdBitmap.getWidth(), top, null);

                        //draw volume button and status
                        if (volBitmap != null) {
                            Paint p = new Paint();
                            // An alpha of 90 out of 255 draws the volume icon semi-transparent.
                            p.setAlpha(90);
                            top = (getHeight() - volBitmap.getHeight()) / 2;
                            // Right-aligned with a 10 dp margin. For example, width 400, icon
                            // width 30 and density 2 give x = 400 - 30 - 20 = 350.
                            canvas.drawBitmap(volBitmap, getWidth() - volBitmap.getWidth() - getDimension(TypedValue.COMPLEX_UNIT_DIP, 10), top, p);
                        }

                        if (!mOSDText.isEmpty()) {
                            // Text starts after both icons plus a 6dp gap. For example, icons 24px
                            // and 30px at density 2 give start 24 + 30 + 12 = 66.
                            // With a volume icon, the text wraps 8dp before the icon.
                            drawOSD(canvas, volBitmap == null ? getWidth() : (int) (getWidth() - volBitmap.getWidth() -
                                    getDimension(TypedValue.COMPLEX_UNIT_DIP, 10)), getHeight(), (int) (osdBitmap.getWidth() +
                                    connectionIcon.getWidth() + getDimension(TypedValue.COMPLEX_UNIT_DIP, 6)), mOSDText);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Unlocking only when lockCanvas succeeded keeps the lock and unlock calls paired.
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }


    private void drawOSD(Canvas canvas, int width, int height, int start, String text) {

        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // The size is given in sp, so it follows the user's font scale; 12 sp at scaledDensity 2
        // gives 24 px.
        paint.setTextSize(getDimension(TypedValue.COMPLEX_UNIT_SP, mOSDFontSize));
        paint.setStyle(Paint.Style.FILL);
        TextRect textRect = new TextRect(paint);

        // The wrap width passed is the view width less the start offset and 8dp. The returned height centres the text
        // block vertically below.
        Point size = textRect.prepare(text, width - start - (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, 8));
        // For example, canvas height 40 and a text block 20 high give top 10.
        int top = (int) (canvas.getHeight() - size.y) / 2;
        textRect.draw(canvas, start, top);
    }


    /**
     * Returns 0 for status 0 and for unknown values. Id 0 is never a key in mMapIconBitmap, so no
     * volume icon is drawn in those cases.
     */
    protected int getAudioRes() {
        int res = 0;
        switch (mAudioStatus) {
            case 1:
                res = R.drawable.ic_audio_volume_default_1;
                break;
            case 2:
                res = R.drawable.ic_audio_volume_default_2;
                break;
            case -1:
                res = R.drawable.ic_audio_volume_mute;
                break;
            case 0:
            default:
                break;
        }
        return res;
    }

    protected void calFontSize() {
    }

    /**
     * Converts a value in the given unit to pixels from the display metrics. An unknown unit
     * yields 0. For example, 10 dip at density 2 gives 20.
     */
    public float getDimension(int unit, float value) {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float x = 0.0f;

        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                x = value;
                break;
            case TypedValue.COMPLEX_UNIT_DIP:
                x = value * metrics.density;
                break;
            case TypedValue.COMPLEX_UNIT_SP:
                x = value * metrics.scaledDensity;
                break;
            case TypedValue.COMPLEX_UNIT_PT:
                // A point is 1/72 inch, so the value is scaled by the horizontal dpi over 72.
                x = value * metrics.xdpi * (1.0f / 72);
                break;
            case TypedValue.COMPLEX_UNIT_IN:
                x = value * metrics.xdpi;
                break;
            case TypedValue.COMPLEX_UNIT_MM:
                // A millimetre is 1/25.4 inch.
                x = value * metrics.xdpi * (1.0f / 25.4f);
                break;
        }

        return x;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // A new thread is created for each surface creation, because a Thread cannot be
            // restarted once it has finished.
            threadUpdateView = CreatThread();
            if (null != threadUpdateView && !threadUpdateView.isAlive()) {
                threadUpdateView.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The font size is reset to 12 sp before redrawing at the new surface size.
        mOSDFontSize = 12;

        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try {
            if (null != threadUpdateView) {
                // The flag is set before the interrupt so that the woken loop sees it and exits.
                // This method waits for the thread to end.
                bCancelDrawThread = true;
                Thread thread = threadUpdateView;
                // Clearing the field before the interrupt also makes the loop's identity check
                // fail. It also stops triggerUpdate from interrupting the old thread.
                threadUpdateView = null;
                thread.interrupt();
                // Once join returns, the thread can no longer call lockCanvas on the surface being
                // destroyed.
                thread.join();
            }
            threadUpdateView = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
