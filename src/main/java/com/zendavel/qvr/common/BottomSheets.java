/*
 * Static helpers for a BottomSheetDialog's behavior: one opens it fully and skips the collapsed
 * state, the other sets its peek height as a fraction of the screen height.
 */
package com.zendavel.qvr.common;

import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheets {

    private BottomSheets() {}

    public static void openExpanded(BottomSheetDialog sheet) {
        BottomSheetBehavior<FrameLayout> behavior = sheet.getBehavior();
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public static void openPeeking(BottomSheetDialog sheet, float screenHeightRatio) {
        // For example, a ratio of 0.5 on a display 2000 pixels high gives a 1000-pixel peek. The
        // ratio is not clamped.
        int peek = Math.round(
                screenHeightRatio * sheet.getContext().getResources().getDisplayMetrics().heightPixels);
        sheet.getBehavior().setPeekHeight(peek);
    }
}
