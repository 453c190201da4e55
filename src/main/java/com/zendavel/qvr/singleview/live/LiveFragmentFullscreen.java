/*
 * Full-screen landscape variant of the live view that lays tap-toggled overlay panels over the
 * inherited live fragment. init runs only after the parent's init succeeds. It wires the upper,
 * middle and bottom panels, the more-tools menu and a PTZ toolbox button, then calls
 * updateControlButtons to set each control from the channel's PTZ and playback permissions. A tap
 * flips the three panels and makes the OSD and function buttons follow them. The PTZ direction pad
 * shows only when direction is supported, the middle panel is visible and the menu is hidden, and
 * tap, button-action and more-button paths recompute it.
 */
package com.zendavel.qvr.singleview.live;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;

public class LiveFragmentFullscreen extends LiveFragment{

    /**
     * Overlay panels found in init and null before it; OnSingleTapUp and doButtonAction read them
     * without null checks.
     */
    protected View mLayoutUpper = null;
    protected View mLayoutMiddle = null;
    protected View mLayoutBottom = null;
    protected View mMenuMore = null;

    /**
     * Opens or closes the PTZ control layout; its arrow points left while the layout is open and
     * right while it is closed.
     */
    protected ImageButton mBtnPTZToolBox;

    @Override
    public void initFragment(QVRChannelEntry channelEntry, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface callback) {
        super.initFragment(channelEntry, callback);
    }

    @Override
    protected boolean init(ViewGroup container){
        // When the parent's init fails, nothing here is wired and the overlay fields stay null.
        if (!super.init(container)) {
            return false;
        }
        try{
            mLayoutUpper = (View)container.findViewById(R.id.rl_upper);
            mLayoutMiddle = (View)container.findViewById(R.id.rl_middle);
            mLayoutBottom = (View)container.findViewById(R.id.rl_bottom);
            mMenuMore = (View)container.findViewById(R.id.ll_tool);

            container.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mMenuMore.setVisibility(mMenuMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // Recomputed after the menu flips: opening the menu hides the direction pad,
                    // and closing it brings the pad back if direction is supported and the middle
                    // panel is visible.
                    mPTZControl.setVisibility(mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE?View.VISIBLE:View.GONE);
                }
            });
            // Registered in the shared button map so updateControlButtons can find it and set its
            // visibility.
            mMapButtons.put(R.id.btnMore, container.findViewById(R.id.btnMore));

            // The PTZ layout starts closed and the toolbox button hidden; updateControlButtons
            // decides whether the button appears.
            mLayoutPTZControl.setVisibility(View.GONE);
            mBtnPTZToolBox = (ImageButton)container.findViewById(R.id.btnPTZToolBox);
            mBtnPTZToolBox.setVisibility(View.GONE);
            mBtnPTZToolBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mLayoutPTZControl.getVisibility() == View.VISIBLE){
                        mLayoutPTZControl.setVisibility(View.GONE);
                    }else{
                        mLayoutPTZControl.setVisibility(View.VISIBLE);
                    }
                    // The arrow is taken from the layout's resulting visibility, so it matches the
                    // layout's actual state.
                    mBtnPTZToolBox.setImageResource(mLayoutPTZControl.getVisibility() == View.VISIBLE ? R.mipmap.ic_fullscreen_arrow_left_prefix : R.mipmap.ic_fullscreen_arrow_right_prefix);
                }
            });

            // Called after mBtnPTZToolBox is assigned, so its null check passes and the button
            // gets its visibility and arrow.
            updateControlButtons();
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void updateControlButtons(){
        super.updateControlButtons();

        try {
            // Null until init assigns it, so this can run before init without touching the button.
            if (mBtnPTZToolBox != null) {
                mBtnPTZToolBox.setVisibility(mChannel.isPTZAuthentication() && mChannel.isPTZSupport()?View.VISIBLE:View.GONE);
                mBtnPTZToolBox.setImageResource(mLayoutPTZControl.getVisibility() == View.VISIBLE ? R.mipmap.ic_fullscreen_arrow_left_prefix : R.mipmap.ic_fullscreen_arrow_right_prefix);
            }
            // Closes an open PTZ layout once the channel lacks either PTZ support or PTZ
            // authentication.
            if (mLayoutPTZControl != null && mLayoutPTZControl.getVisibility() == View.VISIBLE ){
                if (!mChannel.isPTZAuthentication() || !mChannel.isPTZSupport()) {
                    mLayoutPTZControl.setVisibility(View.GONE);
                }
            }
            if(mPTZControl != null) {
                mPTZControl.setVisibility(mChannel.isPTZDirectionSupport() && mChannel.isPTZAuthentication() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE ?View.VISIBLE:View.GONE);
            }
            if(mMapButtons.get(R.id.btnMore) != null) {
                // Needs playback permission plus export support or more than one stream entry; a
                // channel with one stream and no export hides the button.
                mMapButtons.get(R.id.btnMore).setVisibility(mChannel.isPlaybackAuthentication() && (mQVRServiceManager.isSupportExport(mChannel) || mChannel.getStreamEntries().size() > 1) ? View.VISIBLE : View.GONE);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnSingleTapUp(View v, Object data){
        try{
            // Each panel flips on its own, so panels that start in step stay in step; the menu is
            // closed on every tap.
            mLayoutUpper.setVisibility(mLayoutUpper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutMiddle.setVisibility(mLayoutMiddle.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutBottom.setVisibility(mLayoutBottom.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mMenuMore.setVisibility(View.GONE);

            mVideoOSDView.setVisibility(mLayoutUpper.getVisibility());
            mPTZControl.setVisibility(mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE?View.VISIBLE:View.GONE);
            mFunctionButtons.setVisibility(mLayoutBottom.getVisibility());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void doButtonAction(int id){
        super.doButtonAction(id);
        // Closing the menu on any button press changes the pad rule's input, so the pad is
        // recomputed right after.
        mMenuMore.setVisibility(View.GONE);

        mPTZControl.setVisibility(mChannel.isPTZDirectionSupport() && mLayoutMiddle.getVisibility() == View.VISIBLE && mMenuMore.getVisibility() == View.GONE ?View.VISIBLE:View.GONE);
    }

    /**
     * Fixed true, as is isFullscreen: this variant is always landscape and full screen.
     */
    @Override
    public boolean isLandscape() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.single_view_fragment_live_fullscreen;
    }

    @Override
    public boolean isFullscreen(){
        return true;
    }

    /**
     * Empty menu hooks: no options items are added and no selection is handled, so
     * doOptionsItemSelected returns false.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }
}
