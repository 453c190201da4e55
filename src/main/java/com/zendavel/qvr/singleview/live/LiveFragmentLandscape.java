/*
 * Adapts the live view to a full-screen landscape layout, where a tap on the video shows or hides
 * the upper, middle and bottom control layers together. After the parent setup succeeds, init
 * fetches those layers, wires the More menu and the PTZ panel toggle, and then calls
 * updateControlButtons to sync each control with the channel's permissions and features. The
 * direction pad is shown only when the channel supports direction control, the middle layer is
 * visible and the More menu is closed. Each handler that changes the menu or the layers re-applies
 * that rule.
 */
package com.zendavel.qvr.singleview.live;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;

public class LiveFragmentLandscape extends LiveFragment {
    /**
     * The upper, middle and bottom layers are toggled together by a single tap. They stay null if
     * init fails.
     */
    protected View mLayoutUpper = null;
    protected View mLayoutMiddle = null;
    protected View mLayoutBottom = null;
    protected ImageButton mBtnPTZToolBox;
    /**
     * Pop-up tool menu opened by the More button. Any button action or tap closes it.
     */
    protected View mMenuMore = null;

    public LiveFragmentLandscape(QVRChannelEntry channel, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        super(channel, baseFragmentWithHeaderInterface);
    }

    @Override
    protected boolean init(ViewGroup root) {
        // The parent setup must succeed first. If it fails, no landscape view is looked up and
        // init reports failure.
        if (!super.init(root))
            return false;

        try {
            mLayoutUpper = root.findViewById(R.id.rl_upper);
            mLayoutMiddle = root.findViewById(R.id.rl_middle);
            mLayoutBottom = root.findViewById(R.id.rl_bottom);
            mMenuMore = root.findViewById(R.id.ll_tool);
            root.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuMore.setVisibility(mMenuMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // With the menu now open, the pad is hidden. If the menu has just closed and
                    // the middle layer is visible on a channel that supports direction control,
                    // the pad comes back.
                    mPTZControl.setVisibility((mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE ) ? View.VISIBLE : View.GONE);
                }
            });
            mMapButtons.put(R.id.btnMore, root.findViewById(R.id.btnMore));
            // The PTZ panel starts closed, and its toggle starts hidden until updateControlButtons
            // checks PTZ permission and support.
            mLayoutPTZControl.setVisibility(View.GONE);
            mBtnPTZToolBox = (ImageButton)root.findViewById(R.id.btnPTZToolBox);
            mBtnPTZToolBox.setVisibility(View.GONE);
            mBtnPTZToolBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mLayoutPTZControl.getVisibility() == View.VISIBLE){
                        mLayoutPTZControl.setVisibility(View.GONE);
                    }else{
                        mLayoutPTZControl.setVisibility(View.VISIBLE);
                    }
                    // The arrow points left while the panel is open and right while it is closed.
                    mBtnPTZToolBox.setImageResource(mLayoutPTZControl.getVisibility() == View.VISIBLE ? R.mipmap.ic_fullscreen_arrow_left_prefix : R.mipmap.ic_fullscreen_arrow_right_prefix);
                }
            });
            // This runs last because it reads mMenuMore, mLayoutMiddle and mBtnPTZToolBox, which
            // were only just assigned.
            updateControlButtons();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception during lookup or wiring makes init return false.
        return false;
    }


    @Override
    protected void updateControlButtons(){
        super.updateControlButtons();
        try {
            // The toggle is null until init assigns it, so this check covers calls made before
            // then.
            if(mBtnPTZToolBox != null) {
                mBtnPTZToolBox.setVisibility((mChannel.isPTZAuthentication() && mChannel.isPTZSupport()) ? View.VISIBLE : View.GONE);
                mBtnPTZToolBox.setImageResource(mLayoutPTZControl.getVisibility() == View.VISIBLE ? R.mipmap.ic_fullscreen_arrow_left_prefix : R.mipmap.ic_fullscreen_arrow_right_prefix);
            }
            // The panel is closed if the channel lacks either PTZ permission or PTZ support, so it
            // cannot stay open after access is lost.
            if (mLayoutPTZControl != null && mLayoutPTZControl.getVisibility() == View.VISIBLE && (!mChannel.isPTZAuthentication() || !mChannel.isPTZSupport())) {
                mLayoutPTZControl.setVisibility(View.GONE);
            }
            if(mPTZControl != null) {
                mPTZControl.setVisibility((mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE ) ? View.VISIBLE : View.GONE);
            }
            if(mMapButtons.get(R.id.btnMore) != null){
                // More is hidden without playback permission, or when export is unsupported and
                // the channel has at most one stream. For example, with no export support but two
                // streams, it stays visible.
                mMapButtons.get(R.id.btnMore).setVisibility((!mChannel.isPlaybackAuthentication() || (!mQVRServiceManager.isSupporExport() && mChannel.getStreamEntries().size() <= 1)) ? View.GONE : View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void doButtonAction(int buttonID) {
        super.doButtonAction(buttonID);
        // Each button action closes the menu and then re-evaluates the direction pad, which may
        // reappear now that the menu is gone.
        mMenuMore.setVisibility(View.GONE);
        mPTZControl.setVisibility((mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE ) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void OnSingleTapUp(View v, Object param) {
        try {
            // Each layer flips its own state, so layers that start out of step stay out of step.
            mLayoutUpper.setVisibility(mLayoutUpper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutMiddle.setVisibility(mLayoutMiddle.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutBottom.setVisibility(mLayoutBottom.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mMenuMore.setVisibility(View.GONE);
            // The OSD follows the upper layer and the function buttons follow the bottom layer.
            // The pad is re-checked against the new middle-layer state.
            mVideoOSDView.setVisibility(mLayoutUpper.getVisibility());
            mPTZControl.setVisibility((mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE ) ? View.VISIBLE : View.GONE);
            mFunctionButtons.setVisibility(mLayoutBottom.getVisibility());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.single_view_fragment_live_land;
    }

    @Override
    public boolean isFullscreen(){
        // The landscape variant always reports full-screen and landscape.
        return true;
    }
    @Override
    public boolean isLandscape(){
        return true;
    }
}
