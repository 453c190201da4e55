/*
 * Scrolls a horizontal strip just enough to bring a chip, plus padding, fully into view. It waits
 * for one pre-draw so the chip's position comes from a completed layout.
 */
package com.zendavel.qvr.common;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public final class ChipStripScroller {

    public static final int NO_SCROLL = -1;

    private ChipStripScroller() {}

    /**
     * Returns the new scrollX or NO_SCROLL. Example: scrollX 0, width 300, chip 280..340 and pad
     * 10 give a right edge of 350 and a target of 50. The left edge wins when both overflow, and
     * results are floored at 0.
     */
    public static int targetScrollX(int scrollX, int viewWidth, int chipLeft, int chipRight, int padPx) {
        if (viewWidth <= 0 || chipRight <= chipLeft) return NO_SCROLL;
        int leftEdge = chipLeft - padPx;
        int rightEdge = chipRight + padPx;
        if (leftEdge < scrollX) return Math.max(0, leftEdge);
        if (rightEdge > scrollX + viewWidth) return Math.max(0, rightEdge - viewWidth);
        return NO_SCROLL;
    }

    public static void reveal(HorizontalScrollView strip, View chip, int padPx) {
        if (strip == null || chip == null) return;
        final ViewTreeObserver vto = strip.getViewTreeObserver();
        if (!vto.isAlive()) return;
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver alive = strip.getViewTreeObserver();
                // The listener removes itself on its first run, so each reveal call scrolls at
                // most once.
                if (alive.isAlive()) alive.removeOnPreDrawListener(this);
                int target = targetScrollX(strip.getScrollX(), strip.getWidth(),
                        chip.getLeft(), chip.getRight(), padPx);
                if (target != NO_SCROLL) strip.smoothScrollTo(target, 0);
                return true;
            }
        });
    }
}
