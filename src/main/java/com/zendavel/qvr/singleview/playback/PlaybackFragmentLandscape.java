/*
 * Adapts the playback view to a full-screen landscape layout. init runs the parent setup, then
 * wires the More menu and a collapsible playback toolbox, raises the function buttons and brings
 * the seek bar to the top. A tap on the video toggles the upper, middle and bottom layers, and the
 * OSD, seek bar and function buttons follow them. Button actions close the More menu, a shown
 * toast hides the middle layer, and the More button's visibility depends on export support.
 */
package com.zendavel.qvr.singleview.playback;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;

public class PlaybackFragmentLandscape extends PlaybackFragment {
    protected View mViewPlaybackToolBox = null;
    protected ImageButton mBtnPlaybackToolBox = null;
    protected View mLayoutUpper = null;
    protected View mLayoutMiddle = null;
    protected View mLayoutBottom = null;
    protected View mMenuMore = null;

    public PlaybackFragmentLandscape(QVRChannelEntry channel, long mPlaybackTime1, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        super(channel, mPlaybackTime1, baseFragmentWithHeaderInterface);
    }

    public PlaybackFragmentLandscape(QVRChannelEntry channel, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        super(channel, baseFragmentWithHeaderInterface);
    }

    @Override
    protected boolean init(ViewGroup root) {
        // Nothing landscape-specific is set up unless the parent init succeeds.
        if (!super.init(root))
            return false;

        try {
            mMenuMore = root.findViewById(R.id.ll_tool);
            root.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the live view, toggling the menu has no direction pad to re-check.
                    mMenuMore.setVisibility(mMenuMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            mMapButtons.put(R.id.btnMore, root.findViewById(R.id.btnMore));
            if(mFunctionButtons != null) {
                // Lift the function buttons 84dp from the bottom
                int dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, getActivity().getResources().getDisplayMetrics());
                ((RelativeLayout.LayoutParams)mFunctionButtons.getLayoutParams()).setMargins(0,0,0,dp);
            }
            mViewPlaybackToolBox = root.findViewById(R.id.ll_playback_toolbox);
            // The toolbox starts collapsed and is opened only through its toggle button.
            mViewPlaybackToolBox.setVisibility(View.GONE);
            mBtnPlaybackToolBox = (ImageButton)root.findViewById(R.id.btnPlaybackToolBox);
            mBtnPlaybackToolBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPlaybackToolBox.setVisibility(mViewPlaybackToolBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // The arrow points left while the toolbox is open and right while it is
                    // closed.
                    mBtnPlaybackToolBox.setImageResource(mViewPlaybackToolBox.getVisibility() == View.VISIBLE ? R.mipmap.ic_fullscreen_arrow_left_prefix : R.mipmap.ic_fullscreen_arrow_right_prefix);
                }
            });
            mLayoutUpper = root.findViewById(R.id.rl_upper);
            mLayoutMiddle = root.findViewById(R.id.rl_middle);
            mLayoutBottom = root.findViewById(R.id.rl_bottom);
            // These calls place the seek bar's surface above the window so the video surface does
            // not cover it.
            mSeekBarView.setZOrderMediaOverlay(true);
            mSeekBarView.setZOrderOnTop(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception during setup makes init return false.
        return false;
    }

    @Override
    public void OnSingleTapUp(View v, Object param) {
        try {
            mLayoutUpper.setVisibility(mLayoutUpper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutMiddle.setVisibility(mLayoutMiddle.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutBottom.setVisibility(mLayoutBottom.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mMenuMore.setVisibility(View.GONE);
            // The OSD follows the upper layer, and the seek bar and function buttons follow the
            // bottom layer. The function buttons are skipped when absent.
            mVideoOSDView.setVisibility(mLayoutUpper.getVisibility());
            mSeekBarView.setVisibility(mLayoutBottom.getVisibility());
            if(mFunctionButtons != null){
                mFunctionButtons.setVisibility(mLayoutBottom.getVisibility());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.single_view_fragment_playback_land;
    }

    @Override
    public boolean isFullscreen(){
        return true;
    }

    @Override
    public boolean isLandscape(){
        return true;
    }

    @Override
    protected void doButtonAction(int buttonID) {
        super.doButtonAction(buttonID);
        // After any button action the More menu is closed.
        mMenuMore.setVisibility(View.GONE);
    }

    @Override
    protected void showToast(boolean isShow, boolean isIconHide){
        super.showToast(isShow, isIconHide);
        // The middle layer is hidden while a toast is shown and restored when it is dismissed.
        mLayoutMiddle.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void updateControlButtons(){
        super.updateControlButtons();
        if(mMapButtons.get(R.id.btnMore) != null){
            // Here More depends only on export support, with no permission or stream-count check.
            mMapButtons.get(R.id.btnMore).setVisibility(mQVRServiceManager.isSupporExport()? View.VISIBLE : View.GONE);
        }
    }
}
