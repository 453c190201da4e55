/*
 * Wraps a Gallery and a PageControl, both looked up by id among this layout's own children, and
 * keeps them in step. The constructors don't touch either child. The first public entry point used
 * looks them up lazily through init, though setCurrentPage assumes setAdapter has already run. A
 * gallery selection moves the page indicator through onItemSelected, and a page change reported by
 * the indicator moves the gallery through notifypagechanged. currentpage survives adapter swaps
 * and is reapplied after each one.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.zendavel.qvr.R;

public class PageGallery extends RelativeLayout implements PageControl.PageControlPageChangedListener, AdapterView.OnItemSelectedListener {

	private SpinnerAdapter adapterData;

	private int currentpage = 0;

	private PageControl mPageControl;
	private Gallery mGallery;

	public PageGallery(Context context)
	{
		super(context);
	}

	public PageGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PageGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must run after the children are inflated, because findViewById only searches this layout; it
	 * also registers this object as the listener on both children.
	 */
	private void init(){
		mGallery = this.findViewById(R.id.item_gallery);
		mGallery.setOnItemSelectedListener(this);
		mPageControl = this.findViewById(R.id.pagecontrol);
		mPageControl.setPageControlPageChangedListener(this);
	}
	
	
	public void setAdapter(Context c,SpinnerAdapter adapter)
	{
		if(mGallery == null || mPageControl == null){
			init();
		}
		adapterData = adapter;
		// A previous adapter is cleared first, so the indicator's old page views are removed
		// before setPageNumber builds them for the new item count.
		if(mGallery.getCount() > 0){
			reset();
		}
		mGallery.setAdapter(adapter);
		mPageControl.setPageNumber(c,adapter.getCount());
		
		// Reapplies the remembered page, which falls back to 0 when it is past the new end; for
		// example, page 5 with a 3-item adapter becomes page 0.
		setCurrentPage(currentpage);		
	}
	
	public int getCount(){
		if(mGallery == null){
			init();
		}
		return mGallery.getCount();
	}

	public void setCurrentPage(int index)
	{	
		Log.d("currentpage" , index + " " + (mGallery.getChildCount() - 1));

		if(index > mGallery.getCount() - 1){
			index = 0;
		}
		currentpage = index;
		mGallery.setSelection(index, true);
		mPageControl.setCurrentPage(index);
	}
	
	public void reset(){
		if(mGallery == null || mPageControl == null){
			init();
		}
		mGallery.setAdapter(null);
		mPageControl.removeAllViews();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l){
		if(mGallery == null){
			init();
		}
		mGallery.setOnItemClickListener(l);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l){
		if(mGallery == null){
			init();
		}
		mGallery.setOnItemLongClickListener(l);
	}
	
	public void performItemLongClick(){
		if(mGallery == null){
			init();
		}
		mGallery.getOnItemLongClickListener().onItemLongClick(mGallery, mGallery.getSelectedView(), mGallery.getPositionForView(mGallery.getSelectedView()), mGallery.getSelectedItemId());
	}
	
	public Object getSelectedItem(){
		if(mGallery == null){
			init();
		}
		return mGallery.getSelectedView();
	}
	
	@Override
	public void notifypagechanged(int page) {
		if(mGallery == null){
			init();
		}
		mGallery.setSelection(page);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		mPageControl.setCurrentPage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
