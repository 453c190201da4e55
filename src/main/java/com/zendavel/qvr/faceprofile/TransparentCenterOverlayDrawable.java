/*
 * Paints a translucent dark frame over its bounds: full-width bands one sixth of the height tall
 * at top and bottom, plus 100-pixel strips at left and right between them, so only the central
 * rectangle stays clear.
 */
package com.zendavel.qvr.faceprofile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that dims the four edges of its bounds and leaves the centre transparent.
 */
public class TransparentCenterOverlayDrawable extends Drawable {
    private Paint paint;

    public TransparentCenterOverlayDrawable() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#80000000"));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width  = bounds.width();
        int height = bounds.height();
        int side   = 100;
        int top    = height / 6;

        canvas.save();
        // Moves the origin to the bounds' corner so the rectangles use local coordinates, and
        // restore undoes it for the caller; for 600x1200 bounds, top is 200 and the clear centre
        // spans x 100-500, y 200-1000.
        canvas.translate(bounds.left, bounds.top);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, side, height - top, paint);
        canvas.drawRect(width - side, top, width, height - top, paint);
        canvas.drawRect(0, height - top, width, height, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
