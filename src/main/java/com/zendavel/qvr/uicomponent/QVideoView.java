/*
 * Stacks two child views in a ViewGroup: a QVideoSurfaceView filling the padded area, and a
 * QOSDSurfaceViewV2 title strip mTitleHeight dp tall across its top, both created in initChild.
 * The setters forward to one child: image and status calls go to the surface view; icon, camera
 * type and title calls go to the strip. The strip starts hidden. setVideoOSDViewVisible shows it,
 * while setVisibility shows it only when the surface view has focus. onDraw paints the group's
 * background red when the surface view is focused and black otherwise.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qvr.singleview.base.QOSDSurfaceViewV2;

public class QVideoView extends ViewGroup {
    protected QVideoSurfaceView     mVideoSurfaceView    = null;
    protected QOSDSurfaceViewV2     mVideoOSDView        = null;
    /**
     * Title strip height in dp, converted to pixels in onLayout; the surface view's OSD offset is
     * this value plus 5.
     */
    protected int                   mTitleHeight         = 30;//dp

    public QVideoView(Context context) {
        super(context);
        initChild(context);
    }
    public QVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChild(context);
    }

    /**
     * Chains to the three-argument constructor, which already calls initChild; the null check
     * there makes this second call add nothing.
     */
    public QVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initChild(context);
    }

    /**
     * The surface view gets the same visibility. The title strip gets it only while the surface
     * view is focused and is gone otherwise.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        try{
            mVideoSurfaceView.setVisibility(visibility);
            mVideoOSDView.setVisibility(mVideoSurfaceView.isFocused() ? visibility:View.GONE);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void initChild(Context context){
        try {
            if (mVideoSurfaceView == null) {
                mVideoSurfaceView = new QVideoSurfaceView(context);
                mVideoSurfaceView.setOSDYOffset(mTitleHeight + 5);//mTitle Height + Padding 5
                mVideoSurfaceView.setKeepScreenOn(true);
                addView(mVideoSurfaceView);

                mVideoOSDView = new QOSDSurfaceViewV2(context);
                mVideoOSDView.setBackground(Color.BLACK);
                mVideoOSDView.setZOrderOnTop(true);
                mVideoOSDView.setXOffset(0);
                mVideoOSDView.setLandscape(false);
                mVideoOSDView.setVisibility(View.GONE);
                mVideoOSDView.setBackgroundColor(Color.parseColor("#CC1A1A1C"));
                // Setting a background also lets the group draw, so onDraw runs.
                setBackgroundColor(Color.parseColor("#2C2C2E"));
                addView(mVideoOSDView);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    public QVideoSurfaceView getVideoSurfaceView(){
        return mVideoSurfaceView;
    }
    public void setResIcon(int resIcon) {
        mVideoOSDView.setResIcon(resIcon);
    }
    public void setCameraType(int type) {
        mVideoOSDView.setCameraType(type);
    }
    public void setTitleText(String text){
        try {
            mVideoOSDView.setOSDText(text);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    public void setStatus(int resId, String text){
        mVideoSurfaceView.setStatus(resId, text, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if(mVideoSurfaceView != null) {
                // The focus colour shows in the one-pixel gap that onLayout leaves around the
                // children: red when the surface view is focused, black when it is not.
                setBackgroundColor(mVideoSurfaceView.isFocused() ? Color.RED:Color.BLACK);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each side is inset one pixel inside the padding and clamped at 0; for example, width 320
        // with no padding gives left 1 and right 319.
        final int left   = Math.max(0, getPaddingLeft()+1);
        final int right  = Math.max(0, r - l - getPaddingRight()-1);
        final int top    = Math.max(0, getPaddingTop()+1);
        final int bottom = Math.max(0, b - t - getPaddingBottom()-1);
        // Children are positioned only when the group's bounds changed; a layout pass with
        // unchanged bounds leaves them where they were.
        if (changed) {
            try {
                // Example: 30 dp at density 2 gives 60 px, so the strip spans from top 1 to 61 and
                // the surface view fills from 1 to the bottom beneath it.
                int titleHeight = (int) mVideoSurfaceView.getDimension(TypedValue.COMPLEX_UNIT_DIP, mTitleHeight);
                mVideoOSDView.layout(left, top, right, top + titleHeight);
                mVideoSurfaceView.layout(left, top, right, bottom);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void setImageResource(int resId, boolean isDrawIcon) {
        try {
            mVideoSurfaceView.setImageResource(resId, isDrawIcon);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Draws the icon by default.
     */
    public void setImageResource(int resId) {
        setImageResource(resId, true);
    }

    public void setVideoOSDViewVisible(boolean visible) {
        mVideoOSDView.setVisibility(visible ? View.VISIBLE:View.GONE);
    }
}
