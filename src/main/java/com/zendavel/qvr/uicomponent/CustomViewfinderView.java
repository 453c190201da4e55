/*
 * Draws a scanner overlay around the framing rect: white L-shaped brackets at the four corners, a
 * cross at the centre, and the mask colour over everything outside the frame. Bracket arms cover
 * mLineRate of the frame's width or height and are mLineDepth thick, while the cross is drawn with
 * its own paint of fixed stroke width.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.journeyapps.barcodescanner.ViewfinderView;

public class CustomViewfinderView extends ViewfinderView {

    /**
     * Share of the frame's width or height taken by each bracket arm and by the whole cross; 0.2
     * on a 600 px frame gives 120 px.
     */
    private float mLineRate=0.2f;
    /**
     * Bracket thickness, 8 dp turned into pixels once at construction, so 24 px on a density-3
     * screen.
     */
    private float mLineDepth= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    private int mLineColor= Color.rgb(255,255,255);
    Paint paintCenter;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paintCenter=new Paint(Paint.ANTI_ALIAS_FLAG);
        // Raw pixels, so the cross stays 8 px thick whatever the density, unlike the brackets.
        paintCenter.setStrokeWidth(8);
        paintCenter.setColor(mLineColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // framingRect is refreshed before use; while it is null the whole overlay, mask included,
        // is skipped.
        refreshSizes();
        if (framingRect == null) {
            return;
        }
        Rect frame = framingRect;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(mLineColor);

        // Each pair of rects draws one corner: a horizontal arm then a vertical arm, both anchored
        // at that corner.
        canvas.drawRect(frame.left, frame.top, frame.left + frame.width() * mLineRate, frame.top + mLineDepth , paint);
        canvas.drawRect(frame.left, frame.top, frame.left + mLineDepth , frame.top + frame.height() * mLineRate, paint);
        canvas.drawRect(frame.right - frame.width() * mLineRate, frame.top, frame.right, frame.top + mLineDepth , paint);
        canvas.drawRect(frame.right - mLineDepth , frame.top, frame.right, frame.top + frame.height() * mLineRate, paint);
        canvas.drawRect(frame.left, frame.bottom - mLineDepth , frame.left + frame.width() * mLineRate, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - frame.height() * mLineRate, frame.left + mLineDepth , frame.bottom, paint);
        canvas.drawRect(frame.right - frame.width() * mLineRate, frame.bottom - mLineDepth , frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - mLineDepth , frame.bottom - frame.height() * mLineRate, frame.right, frame.bottom, paint);
        canvas.drawLine(frame.centerX() - frame.width() * mLineRate / 2, frame.centerY(),
                frame.centerX() + frame.width() * mLineRate / 2, frame.centerY(), paintCenter);
        canvas.drawLine(frame.centerX(), frame.centerY() - frame.height() * mLineRate / 2,
                frame.centerX(), frame.centerY() + frame.height() * mLineRate / 2, paintCenter);

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The +1 on bottom and right makes the side and bottom bands meet without leaving a gap
        // row or column.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    }

}
