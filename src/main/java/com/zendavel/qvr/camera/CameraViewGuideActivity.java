/*
 * Shows a short tap-through guide over the camera view. The toolbar is hidden and each page view
 * starts hidden, becomes clickable and is routed to onClick. Only the first page is then shown,
 * and the first-launch flag for the camera view is cleared. Each tap hides the current page and
 * reveals the next one, and the activity finishes after the last page.
 */
package com.zendavel.qvr.camera;

import android.os.Bundle;
import android.view.View;

import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class CameraViewGuideActivity extends BaseActionBarActivity implements View.OnClickListener{
    protected static final int[] mPageList = {R.id.cl_monitor, R.id.cl_timeline, R.id.cl_toolbar};
    protected static final int[] mFisheyePageList = {R.id.cl_monitor, R.id.cl_timeline, R.id.cl_toolbar};
    protected int mPageIndex = 0;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_cameraview_guide;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try{
            mToolbar.setVisibility(View.GONE);
            int[] PageList = mPageList;
            // Views missing from the layout are skipped, so a page id without a view gets no
            // listener.
            for(int i=0; i<PageList.length; i++) {
                View view = findViewById(PageList[i]);
                if (view != null) {
                    view.setVisibility(View.GONE);
                    view.setClickable(true);
                    view.setOnClickListener(this);
                }
            }
            mPageIndex = 0;
            findViewById(PageList[0]).setVisibility(View.VISIBLE);
            // Cleared once the pages are set up, so the service manager records that the guide has
            // already been shown.
            mQVRServiceManager.setFirstLaunchCameraView(false);
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }
    protected boolean processBackPressed ()
    {
        return false;
    }

    protected int getListenerFlag ()
    {
        return 0;
    }

    @Override
    public void notifyServerUpdate(int action, Object object, String ServerCallBackAction) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean checkNetworkAvailable ()
    {
        return false;
    }

    @Override
    public void onClick(View view) {
        try{
            view.setVisibility(View.GONE);
            // The pre-increment moves to the next page before the bounds check; with three pages,
            // the third tap raises the index to 3, which fails the check and finishes the
            // activity.
            if(++mPageIndex < mPageList.length){
                findViewById(mPageList[mPageIndex]).setVisibility(View.VISIBLE);
            }
            else
                this.finish();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
