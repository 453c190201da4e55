/*
 * Shows the one-time guide overlays for live playback. On start it hides both overlay views and
 * makes them tappable. It then shows the single-view overlay if the service manager reports a
 * first single-view launch, or the fisheye overlay if the intent's SHOW_FISHEYE extra is true. If
 * neither applies, it finishes at once. Tapping an overlay hides it, clears the matching
 * first-launch preference, and then either moves on to the fisheye overlay or finishes.
 */
package com.zendavel.qvr.singleview.activity;

import android.os.Bundle;
import android.view.View;

import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class LivePlaybackGuideActivity extends BaseActionBarActivity implements View.OnClickListener {
    public final static String SHOW_FISHEYE="SHOW_FISHEYE";
    /**
     * Overlay view ids that start hidden and get this activity as their click listener; onClick
     * tells them apart by id.
     */
    protected final static int[] mPageList={ R.id.cl_singleview, R.id.cl_fisheye };
    /**
     * Stays false when the intent has no extras, so only the single-view overlay can then appear.
     */
    protected boolean mShowFisheye=false;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_liveplayback_guide;
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    public void notifyServerUpdate(int ntype, Object obj, String message) {

    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            mToolbar.setVisibility(View.GONE);
            Bundle mBundle=getIntent()!=null?getIntent().getExtras():null;
            mShowFisheye = mBundle !=null ? mBundle.getBoolean(SHOW_FISHEYE):false;
            for(int loopi = 0; loopi < mPageList.length; loopi++){
                View view = findViewById(mPageList[loopi]);
                if(view != null){
                    view.setVisibility(View.GONE);
                    // Each overlay takes this activity as its click listener, so a tap anywhere on
                    // it dismisses it through onClick.
                    view.setClickable(true);
                    view.setOnClickListener(this);
                }
            }
            if(mQVRServiceManager.isFirstLaunchSingleView()) {
                findViewById(R.id.cl_singleview).setVisibility(View.VISIBLE);
            } else if(!mQVRServiceManager.isFirstLaunchSingleView() && mShowFisheye){
                findViewById(R.id.cl_fisheye).setVisibility(View.VISIBLE);
            } else {
                // Nothing to show, so the guide closes without displaying anything.
                finish();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Returns true even when an exception was caught above.
        return true;
    }

    @Override
    public void onClick(View v) {
        try {
            v.setVisibility(View.GONE);
            if (v.getId() == R.id.cl_singleview) {
                // Cleared so that later launches skip the single-view overlay.
                mQVRServiceManager.setFirstLaunchSingleView(false);
                if(mShowFisheye){
                    findViewById(R.id.cl_fisheye).setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            } else if (v.getId() == R.id.cl_fisheye) {
                // Initialization reads no fisheye preference here; whether this overlay reappears
                // depends only on the caller's SHOW_FISHEYE extra.
                mQVRServiceManager.setPrefsFirstLaunchFisheye(false);
                finish();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
