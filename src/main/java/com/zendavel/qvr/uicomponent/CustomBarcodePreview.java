/*
 * Scanner preview that works out where the framing rectangle sits within the overlap of container
 * and surface. With a fixed framing size the rect is centred and then moved 120 px down; otherwise
 * a margin taken from the smaller side is cut off all round and a tall result is trimmed into a
 * square.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;

public class CustomBarcodePreview extends BarcodeView {

  public CustomBarcodePreview(Context context) {
    super(context);
  }

  public CustomBarcodePreview(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomBarcodePreview(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected Rect calculateFramingRect(Rect container, Rect surface) {
    //intersection is the part of the container that is used for the preview
    Rect intersection = new Rect(container);
    // If the two rects do not overlap, intersect leaves the copy as the full container.
    intersection.intersect(surface);

    Size framingRectSize = getFramingRectSize();
    double marginFraction = getMarginFraction();

    Rect framingRect;
    if (framingRectSize != null) {
      framingRect = new Rect(intersection);
      // Insets are clamped at zero, so a requested size larger than the preview fills it; width
      // 1080 with a 600 px frame insets 240 on each side.
      framingRect.inset(
              Math.max(0, (intersection.width() - framingRectSize.width) / 2),
              Math.max(0, (intersection.height() - framingRectSize.height) / 2));
      // The shift is in raw pixels, not dp, and happens only in this branch, so the rect can reach
      // past the bottom of the preview.
      framingRect.offset(0,120);
    } else {
      // A 1080x1920 preview with fraction 0.1 takes min(108, 192) = 108 px from every side.
      int margin = (int) Math.min(
              intersection.width() * marginFraction,
              intersection.height() * marginFraction);

      framingRect = new Rect(
              intersection.left + margin,
              intersection.top + margin,
              intersection.right - margin,
              intersection.bottom - margin);
      // Taller than wide is trimmed equally top and bottom: 864x1704 loses 420 px at each end and
      // becomes 864x864.
      if (framingRect.height() > framingRect.width()) {
        framingRect.inset(0, (framingRect.height() - framingRect.width()) / 2);
      }
    }
    return framingRect;
  }
}
