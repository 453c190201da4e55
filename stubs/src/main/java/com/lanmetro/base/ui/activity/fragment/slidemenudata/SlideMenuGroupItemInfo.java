package com.lanmetro.base.ui.activity.fragment.slidemenudata;

/**
 * Stand-in for the maker's UI library class SlideMenuGroupItemInfo: a row of a slide menu group
 * with the item it stands for attached.
 */
public class SlideMenuGroupItemInfo {
    private Object mItemAttached;

    public SlideMenuGroupItemInfo(Object itemAttached) {
        mItemAttached = itemAttached;
    }

    /** The item this row stands for. */
    public Object getItemAttached() {
        return mItemAttached;
    }
}
