/*
 * Draws a transparent status overlay on a SurfaceView. From left to right it shows a recording
 * icon, an optional camera icon, the OSD text, an optional audio icon and an optional mount-type
 * bubble. Setters store values in fields. A background thread, started when the surface is
 * created, redraws about every 100 ms by calling drawStatusIcon. That method composes the overlay
 * in an off-screen bitmap and then copies it onto the locked surface canvas. Icons are decoded
 * once in init into a map keyed by resource id, so ids passed to setResIcon or setCameraType only
 * show if they are among those keys.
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.uicomponent.TextRect;

import java.util.HashMap;
import java.util.Map;

public class QOSDSurfaceViewV2 extends SurfaceView implements SurfaceHolder.Callback {

    static final String TAG = "QOSDSurfaceViewV2";
    /**
     * Guards mOSDText, which UI-side setters write and the draw thread reads.
     */
    private final Object mLocker = new Object();
    private String mOSDText = "";
    protected boolean mLandscape = false;
    /**
     * Key into mMapIconBitmap for the leftmost icon; if it has no entry, drawStatusIcon lays out
     * nothing and posts a cleared frame.
     */
    private int mResIcon = R.mipmap.ic_rec_recording_light_prefix;

    private SurfaceHolder holder = null;
    /**
     * Set by surfaceDestroyed to end the draw loop; the loop resets it to false when a new thread
     * starts.
     */
    private boolean bCancelDrawThread = false;
    /**
     * Raised by setters, and by the draw thread after every sleep, so a redraw happens roughly
     * every 100 ms even without changes.
     */
    private boolean mShouldUpdate = false;

    protected int mOSDFontSize = 12;
    protected long mTimestamp = 0;
    /**
     * Left start of the layout in pixels, already scaled by setXOffset.
     */
    protected float mXOffset = 0;
    protected int mBackground = 0;
    protected int mAudioStatus = 0;
    /**
     * Resource id of the camera icon; 0 hides it.
     */
    protected int mCameraType = R.mipmap.ic_camera_status_prefix;
    protected String mMountType = "";
    /**
     * Bounds of the last drawn audio icon, hit-tested by onTouchEvent; it is not reset when the
     * audio icon stops being drawn.
     */
    protected RectF mAudioRect = new RectF(0, 0, 0, 0);
    protected Map<Integer, Bitmap> mMapIconBitmap = new HashMap<>();

    /**
     * The run loop compares this against its own thread, so nulling or replacing the field also
     * ends an older loop.
     */
    volatile Thread threadUpdateView = null;
    private static final String androidns = "http://schemas.android.com/apk/res/android";

    public QOSDSurfaceViewV2(Context context) {
        super(context);
        init();
    }

    /**
     * Decodes every icon once so the draw thread only does map lookups; also registers this view
     * for surface callbacks, which start and stop the draw thread.
     */
    protected void init() {
        mMapIconBitmap.put(R.mipmap.ic_rec_recording_light_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rec_recording_light_prefix));
        mMapIconBitmap.put(R.mipmap.ic_rec_disconnected_dark_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rec_disconnected_dark_prefix));
        mMapIconBitmap.put(R.mipmap.ic_rec_error_dark_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rec_error_dark_prefix));
        mMapIconBitmap.put(R.mipmap.ic_rec_fullscreen_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rec_fullscreen_prefix));
        mMapIconBitmap.put(R.mipmap.ic_rec_disconnected_fullscreen_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rec_disconnected_fullscreen_prefix));
        mMapIconBitmap.put(R.mipmap.ic_rec_error_fullscreen_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_rec_error_fullscreen_prefix));
        mMapIconBitmap.put(R.mipmap.ic_voice_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_voice_prefix));
        mMapIconBitmap.put(R.mipmap.ic_voice_packet_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_voice_packet_prefix));
        mMapIconBitmap.put(R.mipmap.ic_voice_mute_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_voice_mute_prefix));
        mMapIconBitmap.put(R.mipmap.ic_voice_landscape_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_voice_landscape_prefix));
        mMapIconBitmap.put(R.mipmap.ic_voice_packet_landscape_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_voice_packet_landscape_prefix));
        mMapIconBitmap.put(R.mipmap.ic_voice_mute_landscape_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_voice_mute_landscape_prefix));

        mMapIconBitmap.put(R.mipmap.ic_camera_status_landscape_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_status_landscape_prefix));
        mMapIconBitmap.put(R.mipmap.ic_camera_status_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_status_prefix));
        mMapIconBitmap.put(R.mipmap.ic_ptz_status_landscape_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ptz_status_landscape_prefix));
        mMapIconBitmap.put(R.mipmap.ic_ptz_status_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ptz_status_prefix));
        mMapIconBitmap.put(R.mipmap.ic_fisheye_status_landscape_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fisheye_status_landscape_prefix));
        mMapIconBitmap.put(R.mipmap.ic_fisheye_status_prefix, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fisheye_status_prefix));

        holder = getHolder();
        // A transparent format lets cleared pixels show whatever is beneath the overlay, and
        // setZOrderOnTop keeps it above other surfaces.
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        setZOrderOnTop(true);
    }

    private Thread CreatThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                bCancelDrawThread = false;
                // Runs until cancelled or until threadUpdateView no longer points at this thread.
                while (!bCancelDrawThread && threadUpdateView == Thread.currentThread()) {
                    try {
                        try {
                            if (mShouldUpdate) {
                                // Exceptions from one frame are printed and the loop keeps
                                // running, so one bad frame does not stop later ones.
                                drawStatusIcon();
                                mShouldUpdate = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An interrupt from surfaceDestroyed ends this sleep early and is
                        // swallowed; the loop condition then sees the cancel flag.
                        Thread.sleep(100);
                        mShouldUpdate = true;
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    private void triggerUpdate() {
        mShouldUpdate = true;
    }

    public QOSDSurfaceViewV2(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so init runs through the three-argument constructor.
        this(context, attrs, 0);

    }

    public void setBackground(int background) {
        mBackground = background;
    }

    public void setOSDText(String OSDText) {
        boolean shouldUpdate;
        synchronized (mLocker) {
            // Only text that differs from the current text triggers an immediate redraw request.
            shouldUpdate = mOSDText.compareTo(OSDText) != 0;
        }
        if (shouldUpdate) {
            setOSDText(OSDText, true);
        }
    }

    public void setAudioStatus(int audioStatus) {
        // The flag is raised only when the status actually changes.
        boolean shouldUpdate = this.mAudioStatus != audioStatus;

        this.mAudioStatus = audioStatus;

        if (shouldUpdate) {
            triggerUpdate();
        }
    }

    public void setResIcon(int resIcon) {
        // Does not request a redraw; the periodic redraw picks the new value up within about 100
        // ms.
        mResIcon = resIcon;
    }

    public void setMountType(String mountType) {
        mMountType = mountType;
    }

    public void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    /**
     * With shouldUpdate false the new text is still stored and appears at the next periodic
     * redraw.
     */
    public void setOSDText(String OSDText, boolean shouldUpdate) {
        synchronized (mLocker) {
            mOSDText = OSDText;
        }
        if (shouldUpdate)
            triggerUpdate();
    }

    /**
     * Layout advances nIconWidth left to right. Example at density 2 (10 dip = 20 px), offset 0,
     * view width 500: a 40 px rec icon gives 60, a 30 px camera icon gives 110, and with a 40 px
     * audio icon the text gets 500−110−40 = 350. If drawOSD reports 120, the width becomes 250,
     * the audio icon is drawn at x 250, and the bubble starts at 250+40+30 = 320.
     */
    public void drawStatusIcon() throws Exception {
        Canvas c = null;
        try {
            try {
                String OSDText = "";

                synchronized (mLocker) {
                    OSDText = mOSDText;
                }

                // A fresh view-sized bitmap is made each frame; createBitmap throws for a zero
                // width or height, and the inner catch prints that with nothing posted.
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // Returns before locking the canvas, so the surface keeps its previous frame.
                if (OSDText == null)
                    return;

                Bitmap icon = mMapIconBitmap.get(mResIcon);

                // audio status 0 means no audio icon
                Bitmap AudioIcon = null;
                if (mAudioStatus != 0) {
                    AudioIcon = mMapIconBitmap.get(getAudioRes());
                }

                Bitmap CameraIcon = null;
                if (mCameraType != 0) {
                    CameraIcon = mMapIconBitmap.get(mCameraType);
                }
                int nRContexWidth = getWidth();
                if (icon != null) {
                    // Each icon is centred vertically by offsetting half the height difference.
                    canvas.drawBitmap(icon, (float) mXOffset, (float) ((getHeight() - icon.getHeight()) / 2), null); //rec icon
                    int nIconWidth = icon.getWidth() + (int) (0 + getDimension(TypedValue.COMPLEX_UNIT_DIP, 10));
                    if (CameraIcon != null) {
                        Paint paint = new Paint();
                        canvas.drawBitmap(CameraIcon, (float) (mXOffset + nIconWidth), (float) ((getHeight() - CameraIcon.getHeight()) / 2), paint); //camera status
                        nIconWidth += CameraIcon.getWidth() + getDimension(TypedValue.COMPLEX_UNIT_DIP, 10);
                    }

                    // Width left for the text after the icons and the reserved audio icon width,
                    // clamped at 0 so it never goes negative.
                    nRContexWidth = Math.max(nRContexWidth - nIconWidth - (AudioIcon != null ? AudioIcon.getWidth() : 0), 0);
                    // drawOSD returns the width the text used, plus a 10 dip gap, so the audio
                    // icon follows the text.
                    nIconWidth += drawOSD(canvas, nRContexWidth, getHeight(), nIconWidth + (int) mXOffset, OSDText) //draw name
                            + getDimension(TypedValue.COMPLEX_UNIT_DIP, 10);

                    if (AudioIcon != null) {
                        // Saved so taps can be matched against where the audio icon was drawn.
                        mAudioRect = new RectF(mXOffset + nIconWidth, (getHeight() - AudioIcon.getHeight()) / 2, mXOffset + nIconWidth + AudioIcon.getWidth(), (getHeight() - AudioIcon.getHeight()) / 2 + AudioIcon.getHeight());
                        Paint paint = new Paint();
                        canvas.drawBitmap(AudioIcon, mXOffset + nIconWidth, (float) ((getHeight() - AudioIcon.getHeight()) / 2), paint); //draw Audio
                        nIconWidth += AudioIcon.getWidth() + getDimension(TypedValue.COMPLEX_UNIT_DIP, 15);
                    }

                    // draw bubble
                    if (!mMountType.isEmpty())
                        drawTextBubble(canvas, getWidth(), getHeight(), (getHeight() - icon.getHeight()) / 2, (int) mXOffset + nIconWidth, mMountType);

                }

                // lockCanvas can return null when the surface is not ready; the finally block then
                // skips unlocking.
                c = holder.lockCanvas();
                if (c == null)
                    return;

                // CLEAR mode wipes the whole surface to transparent whatever mBackground holds, so
                // old frames never bleed through.
                c.drawColor(mBackground, PorterDuff.Mode.CLEAR);
                c.drawBitmap(bitmap, 0, 0, null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } finally {
            // Only a canvas that was actually locked is posted.
            if (c != null) {
                try {
                    holder.unlockCanvasAndPost(c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * TextRect.prepare gets the available width minus an 8 dip padding; the returned Point's x is
     * handed back as the text width and its y sets the baseline.
     */
    private float drawOSD(Canvas canvas, int nContextWidth, int nContextHeight, int nXOffset, String OSDText) {

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(getDimension(TypedValue.COMPLEX_UNIT_SP, mOSDFontSize));
        textPaint.setStyle(Paint.Style.FILL);
        TextRect textRect = new TextRect(textPaint);

        int nPadding = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, 8);
        Point point = textRect.prepare(OSDText, nContextWidth - nPadding);
        // Baseline is the text's y extent plus half of the view height less the padding.
        textRect.draw(canvas, nXOffset, point.y + (getHeight() - nPadding) / 2);
        return point.x;
    }

    /**
     * margin serves as the corner radius and, doubled, as horizontal padding. Bubble width =
     * 2·margin + text width + 2·5 dip; with margin 10, text 80 and 10 px per 5 dip, the bubble is
     * 120 px wide and the text starts 20 px in, centred.
     */
    private void drawTextBubble(Canvas canvas, int nContextWidth, int nContextHeight, int margin, int xOffset, String bubbleText) {
        RectF rectBubble = new RectF();

        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#E0E0E0"));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(getDimension(TypedValue.COMPLEX_UNIT_SP, mOSDFontSize));
        textPaint.setStyle(Paint.Style.FILL);
        TextRect textRect = new TextRect(textPaint);

        Paint bubblePaint = new Paint();
        bubblePaint.setStyle(Paint.Style.FILL);
        // In landscape the fill carries alpha 0x33 so the video shows through; otherwise it is
        // opaque.
        bubblePaint.setColor(Color.parseColor(isLandscape() ? "#331C1C1D" : "#1C1C1D"));
        bubblePaint.setAntiAlias(true);
        int nWidthPadding = margin * 2;
        Point point = textRect.prepare(bubbleText, nContextWidth);
        int nTextYPos = (canvas.getHeight() - point.y - nWidthPadding) / 2;

        int nOffsetPadding = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, 5);
        int heightPadding = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, 2);
        // The bubble spans the full height minus 2 dip top and bottom.
        rectBubble.set(xOffset,
                heightPadding,
                xOffset + nWidthPadding + point.x + nOffsetPadding + nOffsetPadding,
                getHeight() - heightPadding);
        canvas.drawRoundRect(rectBubble, margin, margin, bubblePaint);
        textRect.draw(canvas,
                (int) rectBubble.left + ((int) rectBubble.width() - point.x) / 2,
                point.y + (getHeight() - nOffsetPadding - nOffsetPadding) / 2);

    }

    // audio status: 1 on, 2 packet, -1 mute, 0 none
    protected int getAudioRes() {
        // Maps the status to an icon id for the current orientation; 0 or any unknown status
        // yields 0, which has no map entry, so no audio icon is drawn.
        switch (mAudioStatus) {
            case 1:
                return (isLandscape()) ? R.mipmap.ic_voice_landscape_prefix : R.mipmap.ic_voice_prefix;
            case 2:
                return (isLandscape()) ? R.mipmap.ic_voice_packet_landscape_prefix : R.mipmap.ic_voice_packet_prefix;
            case -1:
                return (isLandscape()) ? R.mipmap.ic_voice_mute_landscape_prefix : R.mipmap.ic_voice_mute_prefix;
            case 0:
                return 0;
            default:
                return 0;
        }

    }

    /**
     * Converts a value in the given unit to pixels; inches, millimetres and points use the
     * horizontal dpi, and an unrecognised unit returns 0.
     */
    public float getDimension(int unit, float value) {
        float dimension = 0;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_IN:
                dimension = value * dm.xdpi;
                break;
            case TypedValue.COMPLEX_UNIT_MM:
                dimension = value * dm.xdpi * (1.0f / 25.4f);
                break;
            case TypedValue.COMPLEX_UNIT_PX:
                dimension = value;
                break;
            case TypedValue.COMPLEX_UNIT_PT:
                dimension = value * dm.xdpi * (1.0f / 72);
                break;
            case TypedValue.COMPLEX_UNIT_DIP:
                dimension = value * dm.density;
                break;
            case TypedValue.COMPLEX_UNIT_SP:
                dimension = value * dm.scaledDensity;
                break;
        }
        return dimension;
    }

    public void setXOffset(int nXOffset) {
        // The offset is scaled as sp, so it follows the user's font scale as well as density.
        mXOffset = getDimension(TypedValue.COMPLEX_UNIT_SP, nXOffset);
    }

    public QOSDSurfaceViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        try {
            // A new thread is assigned to the field before start, so its loop condition holds from
            // the first check.
            threadUpdateView = CreatThread();
            if (!threadUpdateView.isAlive()) {
                threadUpdateView.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        // Resets the font size and asks for a redraw at the new surface size.
        mOSDFontSize = 12;
        triggerUpdate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        try {
            if (threadUpdateView != null) {
                // Setting the flag first and then interrupting wakes the sleeping loop so it exits
                // promptly; nulling the field also fails its identity check.
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            threadUpdateView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public void setLandscape(boolean orientation) {
        mLandscape = orientation;
    }

    protected boolean isLandscape() {
        return mLandscape;
    }

    /**
     * Does nothing in this class.
     */
    protected void calFontSize() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event is consumed; only a down event inside the last audio icon bounds is
        // logged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mAudioRect.contains(event.getX(), event.getY())) {
                Log.d(TAG, "Audio Btn Click");
            }
            return true;
        }
        return true;
    }
}
