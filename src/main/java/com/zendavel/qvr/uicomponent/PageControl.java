/*
 * Shows a row of toggle-button dots, one per page, and keeps the current page's dot checked.
 * setPageNumber builds the dots, and setCurrentPage checks one and clears the rest. Taps come back
 * through onCheckedChanged, which makes the tapped dot current and tells the listener.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zendavel.qvr.R;

public class PageControl extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	public interface PageControlPageChangedListener {
		void notifypagechanged(int currentpageindex);
	}

	private ToggleButton[] pageDotArr = null;
	private int currentpage = 0;
	private PageControlPageChangedListener listener;

	public PageControl(Context context) {
		super(context);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds number dots, each 15 by 15 px with its index as id and a 10 px left margin except the
	 * first; pageDotArr stays null until this runs, so setCurrentPage needs it first.
	 */
	public void setPageNumber(Context context, int number) {
		pageDotArr = new ToggleButton[number];
		LayoutParams params = new LayoutParams(15, 15);

		for (int i = 0; i < pageDotArr.length; i++) {
			pageDotArr[i] = new ToggleButton(context);
			pageDotArr[i].setId(i);
			pageDotArr[i].setBackgroundResource(R.drawable.btn_pagecontrol_page_checkstate);
			pageDotArr[i].setTextOff("");
			pageDotArr[i].setTextOn("");
			pageDotArr[i].setOnCheckedChangeListener(this);

			if (i == 0) {
				params.leftMargin = 0;
				this.addView(pageDotArr[i], params);

			} else {
				params.leftMargin = 10;
				this.addView(pageDotArr[i], params);
			}
		}
	}

	/**
	 * An index past the last dot falls back to page 0; e.g. 5 with three dots selects 0.
	 */
	public void setCurrentPage(int current) {
		if (current > pageDotArr.length - 1) {
			currentpage = 0;
		} else {
			currentpage = current;
		}

		for (int i = 0; i < pageDotArr.length; i++) {
			if (i == currentpage) {
				pageDotArr[i].setChecked(true);
			} else {
				pageDotArr[i].setChecked(false);
			}
		}
	}

	public void setPageControlPageChangedListener(PageControlPageChangedListener lis) {
		listener = lis;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Checking another dot makes it current, unchecks the others through setCurrentPage and
		// notifies the listener; checking the dot that is already current changes nothing.
		if (isChecked) {
			int index = -1;

			for (int i = 0; i < pageDotArr.length; i++) {
				if (pageDotArr[i] == button) {
					index = i;
				}
			}

			if (index != currentpage) {
				currentpage = index;
				setCurrentPage(currentpage);

				if (listener != null) {
					listener.notifypagechanged(currentpage);
				}
			}

		} else {
			// Keep the current page's dot checked
			if (button == pageDotArr[currentpage]) {
				button.setChecked(true);
			}
		}
	}
}
