/*
 * Full-screen landscape variant of the playback view that adds tap-toggled overlay panels, a
 * more-tools menu and smart-search extras to the inherited playback fragment. init runs only after
 * the parent's init succeeds. It stores the container, registers the more button in the shared
 * button map and lifts the seek bar above the video. In smart-search mode it also shows the detail
 * button, hides the date row and titles the view with the search item type and channel name. A tap
 * flips the upper, middle and bottom panels, and the OSD, seek bar and function buttons follow
 * them. The middle panel hides while a toast is shown.
 */
package com.zendavel.qvr.singleview.playback;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;

import java.util.Map;

public class PlaybackFragmentFullscreen extends PlaybackFragment{

    /**
     * Overlay panels set in init; OnSingleTapUp and showToast use them without null checks.
     */
    protected View mLayoutUpper = null;
    protected View mLayoutMiddle = null;
    protected View mLayoutBottom = null;
    protected View mMenuMore = null;
    /**
     * Kept from init so the title view can be looked up through it.
     */
    protected View mContainerView = null;

    /**
     * All three initFragment overloads only pass their arguments through to the parent.
     */
    @Override
    public void initFragment(QVRChannelEntry channelEntry, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface callback) {
        super.initFragment(channelEntry, callback);
    }

    @Override
    public void initFragment(QVRChannelEntry channelEntry, long timeStamp, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface callback) {
        super.initFragment(channelEntry, timeStamp, callback);
    }
    @Override
    public void initFragment(QVRChannelEntry channelEntry, long timeStamp, String requestID, BaseFragmentWithHeader.BaseFragmentWithHeaderInterface callback) {
        super.initFragment(channelEntry, timeStamp, requestID, callback);
    }

    @Override
    protected boolean init(ViewGroup container){
        // When the parent's init fails, nothing here is wired and the overlay fields stay null.
        if (!super.init(container)) {
            return false;
        }
        try{
            mMenuMore = (View)container.findViewById(R.id.ll_tool);
            mContainerView = container;

            container.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles only the more menu; the other controls are set by
                    // updateControlButtons and the tap handler.
                    mMenuMore.setVisibility(mMenuMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            // Registered so updateControlButtons can show or hide it by id.
            mMapButtons.put(R.id.btnMore, container.findViewById(R.id.btnMore));
            mLayoutUpper = (View)container.findViewById(R.id.rl_upper);
            mLayoutMiddle = (View)container.findViewById(R.id.rl_middle);
            mLayoutBottom = (View)container.findViewById(R.id.rl_bottom);
            // Asks for the seek bar's surface to be layered above other surfaces so the bar is
            // drawn over the playback picture.
            mSeekBarView.setZOrderMediaOverlay(true);
            mSeekBarView.setZOrderOnTop(true);

            // Each smart-search view is optional in the layout, so each lookup is null-checked
            // before use.
            if(isSmartSearchMode()){
                if(container.findViewById(R.id.btnDetail) != null) {
                    container.findViewById(R.id.btnDetail).setVisibility(View.VISIBLE);
                    container.findViewById(R.id.btnDetail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetailDialog();
                        }
                    });
                }
                if(container.findViewById(R.id.llDate) != null) {
                    container.findViewById(R.id.llDate).setVisibility(View.GONE);
                }
                if(mContainerView.findViewById(R.id.tvFullscreenTitle) != null) {
                    // Title reads as item type, a dash, then the qualified channel name, using the
                    // smart-search item looked up by mSmartSearchItemTaskID.
                    Map<String, Object> smartSearchItem = mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID);
                    mContainerView.findViewById(R.id.tvFullscreenTitle).setVisibility(View.VISIBLE);
                    ((TextView)mContainerView.findViewById(R.id.tvFullscreenTitle)).setText(String.format("%s - %s", QVRServiceManager.getSmartSearchItemType(smartSearchItem),qualifiedChannelName()));
                }
            }
            // Runs in both modes and replaces the listener set above with one that catches
            // exceptions from showDetailDialog; outside smart-search mode the button is hidden.
            if(container.findViewById(R.id.btnDetail) != null) {
                container.findViewById(R.id.btnDetail).setVisibility(isSmartSearchMode() ? View.VISIBLE : View.GONE);
                container.findViewById(R.id.btnDetail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showDetailDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // One button, two images: the search-result image in smart-search mode, the
            // smart-search image otherwise.
            if(container.findViewById(R.id.btnSmartSearch) != null) {
                ((ImageButton) container.findViewById(R.id.btnSmartSearch)).setImageResource(isSmartSearchMode() ? R.drawable.single_view_button_fullscreen_search_result : R.drawable.single_view_button_fullscreen_smart_search);
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void OnSingleTapUp(View v, Object data){
        try{
            // Each panel flips on its own; the more menu is always closed on tap.
            mLayoutUpper.setVisibility(mLayoutUpper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutMiddle.setVisibility(mLayoutMiddle.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mLayoutBottom.setVisibility(mLayoutBottom.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mMenuMore.setVisibility(View.GONE);

            mVideoOSDView.setVisibility(mLayoutUpper.getVisibility());
            mSeekBarView.setVisibility(mLayoutBottom.getVisibility());
            // In smart-search mode the function buttons keep their current visibility on tap.
            if(this.mFunctionButtons != null && !isSmartSearchMode()){
                this.mFunctionButtons.setVisibility(mLayoutBottom.getVisibility());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void doButtonAction(int id){
        super.doButtonAction(id);
        // Any button action closes the more menu.
        mMenuMore.setVisibility(View.GONE);
    }

    @Override
    public boolean isLandscape() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.single_view_fragment_playback_fullscreen;
    }

    @Override
    public boolean isFullscreen(){
        return true;
    }

    @Override
    protected void showToast(boolean bShow, boolean isLodingBuffer)
    {
        super.showToast(bShow, isLodingBuffer);
        // The middle panel hides while the toast shows and is set visible when bShow is false,
        // even if a tap had hidden it.
        mLayoutMiddle.setVisibility(bShow?View.GONE:View.VISIBLE);
    }

    @Override
    protected void updateControlButtons() {
        super.updateControlButtons();
        // Hidden in smart-search mode; otherwise shown only when the channel supports export.
        if(this.mMapButtons.get(R.id.btnMore) != null) {
            if(isSmartSearchMode()){
                this.mMapButtons.get(R.id.btnMore).setVisibility(View.GONE);
            }else{
                this.mMapButtons.get(R.id.btnMore).setVisibility(mQVRServiceManager.isSupportExport(mChannel) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * No options menu here: create adds nothing, prepare defers to the parent and selection
     * returns false.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        super.doPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }
}
