/*
 * A RelativeLayout that keeps its own checked flag and, on each setChecked or toggle, copies that
 * state to every direct RadioButton child, so the layout can be checked as one item while its
 * radio buttons mirror it.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    protected boolean mChecked = false;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag is stored before the loop, so isChecked returns the new value even if updating
        // a child throws.
        mChecked = checked;
        try {
            // Only direct children are visited; a RadioButton nested inside another view group is
            // left unchanged.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof RadioButton) {
                    RadioButton rb = (RadioButton) v;
                    rb.setChecked(mChecked);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the radio buttons follow the toggle too.
        setChecked(!mChecked);
    }

}
