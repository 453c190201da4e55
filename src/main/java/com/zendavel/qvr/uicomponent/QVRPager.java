/*
 * A ViewPager that can have swiping turned off and that works with its own page adapter type. When
 * the adapter is a QVRPagerAdapter, it is also registered as the page-change listener and is told
 * to hide its video windows before each programmatic page change.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class QVRPager extends ViewPager {
    private boolean isPagingEnabled = true;
    public boolean isPagerScrolled = false;

    public QVRPager(Context context) {
        super(context);
    }

    public QVRPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled, both handlers return false, so swipes neither move pages nor
        // are taken from child views.
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item) {
        // The adapter is refreshed before the move so the pager works from current data.
        if(getAdapter() != null){
            this.getAdapter().notifyDataSetChanged();
        }

        // turn off all play window
        updateVideoWindowVisible(-1, false);
        // The pager's video windows are hidden (pos -1) and then the move is animated, even though
        // the caller used the one-argument form.
        super.setCurrentItem(item, true);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {

        // The old adapter stops receiving page changes before it is replaced, so a swapped-out
        // adapter gets no more callbacks.
        if (this.getAdapter() != null && this.getAdapter() instanceof QVRPagerAdapter)
            this.removeOnPageChangeListener((QVRPagerAdapter)this.getAdapter());

        super.setAdapter(adapter);

        if (adapter != null && adapter instanceof QVRPagerAdapter)
            this.addOnPageChangeListener((QVRPagerAdapter)adapter);

    }

    /**
     * Forwards only when the adapter is a QVRPagerAdapter. Other adapters are skipped without
     * error.
     */
    protected void updateVideoWindowVisible(int pos, boolean bVisible) {
        try {
            if (this.getAdapter() != null && this.getAdapter() instanceof QVRPagerAdapter) {
                ((QVRPagerAdapter) this.getAdapter()).updateVideoWindowVisible(pos, bVisible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
