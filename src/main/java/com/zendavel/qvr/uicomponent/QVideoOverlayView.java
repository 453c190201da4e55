/*
 * Draws text and an image over video in a plain View: an OSD text near the top-left, a status
 * bitmap centred in the view, and a status text placed under that bitmap or lower in the view. The
 * setters store new values under the view's own lock and call postInvalidate, and onDraw reads the
 * same fields under that lock, so values change between draws rather than during one. When no
 * status image is set, the field holds a 1x1 bitmap, which onDraw skips because it draws only
 * bitmaps taller than 5 pixels.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class QVideoOverlayView extends View {
    private static final String TAG = "QVideoOverlayView";

    private String mOSDText = "";
    /**
     * Used by drawOSD as the OSD's left margin and extra top offset in dp, not as a text size.
     * drawOSD lowers it by one after each draw whose text was cut, down to 5.
     */
    private int mOSDTextFontSize = 12;
    /**
     * OSD text size in sp; setOSDFontSize changes it without requesting a redraw, so the change
     * shows at the next draw.
     */
    private int mOSDFontSize = 13;
    /**
     * Top offset in pixels; the initial 30 is used as is, while setOSDYOffset converts its dp
     * argument to pixels.
     */
    private int mOSDYOffset = 30;

    private String mStatusText = "";
    private int mStatusFontSize = 12;
    private Bitmap mStatusBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);

    private static final Typeface BOLD_TYPEFACE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    private final Paint mOSDPaint        = new Paint();
    private final Paint mStatusTextPaint = new Paint();

    public QVideoOverlayView(Context context) {
        super(context);
        init();
    }

    public QVideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QVideoOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);

        mOSDPaint.setColor(Color.parseColor("#BBDAFF"));
        mOSDPaint.setAntiAlias(true);
        mOSDPaint.setTypeface(BOLD_TYPEFACE);      // ← 只在這裡加粗
        mOSDPaint.setTextAlign(Paint.Align.LEFT);
        mOSDPaint.setStyle(Paint.Style.FILL);
        mOSDPaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);

        // 中央狀態文字
        mStatusTextPaint.setColor(Color.WHITE);
        mStatusTextPaint.setAntiAlias(true);
        mStatusTextPaint.setTextAlign(Paint.Align.LEFT);
        mStatusTextPaint.setStyle(Paint.Style.FILL);
        mStatusTextPaint.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);
    }

    public void setOSDText(String value) {
        synchronized (this) {
            mOSDText = (value == null) ? "" : value;
        }
        postInvalidate();
    }

    public void setOSDFontSize(int size) {
        mOSDFontSize = size;
    }

    public void setOSDYOffset(int value) {
        // Converts dp to pixels, for example 35 dp at density 2 gives 70; no redraw is requested.
        mOSDYOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());;
    }

    /**
     * A positive resId is decoded as the new status image. Zero or less, a null decode or any
     * exception leaves a 1x1 bitmap, which onDraw will not draw.
     */
    public void setStatus(int resId, String text) {
        synchronized (this){
            try{
                if(resId > 0) {
                    mStatusBitmap = BitmapFactory.decodeResource(getResources(), resId);
                    if(mStatusBitmap == null) {
                        mStatusBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
                    }
                }
                else {
                    mStatusBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
                }
            }
            catch (Exception e){
                mStatusBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
            }

            mStatusText = (text == null) ? "" : text;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int viewWidth  = this.getWidth();
        final int viewHeight = this.getHeight();

        // Nothing is drawn before the view has a size.
        if(viewWidth == 0 || viewHeight == 0) {
            return;
        }

        synchronized(this) {
            if(!mOSDText.isEmpty()) {
                drawOSD(canvas, viewWidth, viewHeight, mOSDText);
            }
            if(mStatusBitmap != null && mStatusBitmap.getHeight() > 5) {
                drawStatusBitmap(canvas, viewWidth, viewHeight);
            }
            if(!mStatusText.isEmpty()) {
                drawStatusText(canvas, viewWidth, viewHeight, mStatusText);
            }
        }
    }

    private void drawOSD(Canvas canvas, int viewWidth, int viewHeight, String osdText) {
        // Example at density 2 with the defaults: the margin is 12 dp, or 24 px, so the text wraps
        // to the width minus 24 and is drawn at x 24, y 30 + 24 = 54. If the text was cut, the
        // next draw uses 11 dp.
        int       yStart      = mOSDYOffset;
        final int leftMargin  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.mOSDTextFontSize, getResources().getDisplayMetrics());
        mOSDPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.mOSDFontSize, getResources().getDisplayMetrics()));
        final TextRect rect = new TextRect(mOSDPaint);
        rect.prepare(osdText, viewWidth - leftMargin);
        rect.draw(canvas, leftMargin, yStart + leftMargin);
        if(rect.wasCut() && mOSDTextFontSize > 5) {
            --mOSDTextFontSize;
        }
    }

    private void drawStatusBitmap(Canvas canvas, int viewWidth, int viewHeight) {
        try{
            // Centres the bitmap; for example, a 100 px image in a 400 px tall view starts at y
            // 150. Drawing errors are ignored.
            int xStart = (viewWidth - mStatusBitmap.getWidth()) / 2;
            int yStart = (viewHeight - mStatusBitmap.getHeight()) / 2;
            canvas.drawBitmap(mStatusBitmap, xStart, yStart, null);
        }
        catch (Exception e){

        }
    }

    private void drawStatusText(Canvas canvas, int viewWidth, int viewHeight, String statusText) {
        mStatusTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.mStatusFontSize, getResources().getDisplayMetrics()));
        final TextRect rect = new TextRect(mStatusTextPaint);
        Point size = rect.prepare(statusText, viewWidth);
        final int   margin      = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Top of the centred status bitmap, which is also the height of the space above it.
        final int   statusYPos  = (viewHeight - mStatusBitmap.getHeight()) / 2;
        // If that space minus two margins is taller than the text, the text goes one margin below
        // the bitmap. Example: height 400, bitmap 100, density 1 gives 150 - 16 = 134, so 20 px of
        // text is drawn at y 258. Otherwise the text is placed statusYPos plus its own height
        // above the bottom.
        if(statusYPos - 2*margin > size.y) {
            rect.draw(canvas, (viewWidth - size.x)/ 2, statusYPos + mStatusBitmap.getHeight() + margin);
        }
        else {
            rect.draw(canvas, (viewWidth - size.x) / 2, viewHeight - size.y - statusYPos);
        }
    }
}
