package com.lanmetro.base.ui.activity.fragment.slidemenudata;

/**
 * Stand-in for the maker's UI library class SlideMenuItem: one entry of a slide menu, known by its
 * id (non-negative for functions, negative for fixed entries).
 */
public class SlideMenuItem {
    public int mId;

    public SlideMenuItem(int id) {
        mId = id;
    }
}
