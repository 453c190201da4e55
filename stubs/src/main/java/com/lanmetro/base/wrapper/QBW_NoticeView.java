// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the page its plain stand-in screens show
package com.lanmetro.base.wrapper;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The view of a plain stand-in screen (automatic login tests, cloud-account sign-in, other
 * verification methods, software update): a short notice, centred, with 24 dp padding.
 */
public final class QBW_NoticeView {
    private QBW_NoticeView() {
    }

    /** A centred, padded text view that shows notice. */
    public static TextView create(Context context, CharSequence notice) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(notice);
        return view;
    }
}
