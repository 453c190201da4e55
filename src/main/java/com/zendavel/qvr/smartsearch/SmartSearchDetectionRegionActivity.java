/*
 * Hosts the detection-region editor. It reads a JSON region, a channel guid and an optional cached
 * image file name from the launching intent, then installs a SmartSearchDetectionRegionFragment
 * that pulls these through the getters. The fields must be filled before the fragment is
 * constructed, because its constructor calls getDetectionRegion at once. Server updates drive the
 * reconnect dialog: 512 hides it, and 256 keeps it while reconnecting or else hides it and
 * finishes.
 */
package com.zendavel.qvr.smartsearch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.gson.Gson;
import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QPangu;

import java.util.Map;

public class SmartSearchDetectionRegionActivity extends BaseActionBarActivity {
    protected Map<String, Object> mDetectionRegion = null;
    protected QVRChannelEntry mChannel = null;
    protected Bitmap mBitmap = null;
    protected SmartSearchDetectionRegionFragment mSmartSearchDetectionRegionFragment = null;

    @Override
    public void notifyServerUpdate(int updateType, Object updateObject, String serverID) {
        if (updateType == 512){
            showReconnectDialog(false);
        }
        if (updateType == 256) {
            if(updateObject != null && updateObject instanceof QPangu){
                QPangu qvrServer = (QPangu) updateObject;
                if(qvrServer.isReconnectOver()){
                    qvrServer.setReconnect(false);
                    showReconnectDialog(false);
                    finish();
                }else{
                    showReconnectDialog(true);
                }
            }else{
                showReconnectDialog(false);
                finish();
            }
        }
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            // The toolbar slides out and is hidden for this screen.
            mToolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
            mToolbar.setVisibility(View.GONE);
            String json = getIntent().getExtras().getString("detection_region_json", null);
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    // Gson fills a raw Map with Doubles for JSON numbers, which is why the
                    // fragment reads numeric values through Number. A parse failure leaves
                    // mDetectionRegion null, so the fragment starts with an empty 10 by 10 grid.
                    mDetectionRegion = gson.fromJson(json, Map.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String mChannelGuid = getIntent().getExtras().getString("channel_guid", null);
            mChannel = mQVRServiceManager.getChannel(mChannelGuid);

            if (getIntent().hasExtra("image_file_name")) {
                String fname = getIntent().getExtras().getString("image_file_name", null);
                // The image is read from the app cache directory by file name; a failed decode
                // leaves mBitmap null.
                Bitmap decoded = BitmapFactory.decodeFile(mContext.getCacheDir() + "/" + fname);
                if (decoded != null) {
                    mBitmap = Bitmap.createBitmap(decoded);
                }
            }
            mSmartSearchDetectionRegionFragment = new SmartSearchDetectionRegionFragment(this);
            replaceFragmentToMainContainer(mSmartSearchDetectionRegionFragment);
            setActionBarDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public Map<String, Object> getDetectionRegion() {
        return mDetectionRegion;
    }

    public QVRChannelEntry getChannel() {
        return mChannel;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
    @Override
    protected int getListenerFlag() {
        // Same mask as the two types handled in notifyServerUpdate, 256 | 512 = 768.
        return 256 | 512;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
