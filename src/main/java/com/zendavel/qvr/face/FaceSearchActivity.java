package com.zendavel.qvr.face;

import android.os.Bundle;

import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;

/**
 * Face Search entry activity. Hosts a {@link FaceSearchFragment} that fills
 * the main container.
 */
public class FaceSearchActivity extends BaseActionBarActivity {

    /** Target server for the search. */
    public static final String EXTRA_TARGET_SERVER_ID = "face_target_server_id";
    /** Channel GUID the search is scoped to. */
    public static final String EXTRA_SCOPED_CHANNEL_GUID = "face_scoped_channel_guid";
    /** Quick-search profile key. */
    public static final String EXTRA_QUICK_PROFILE_KEY = "face_quick_profile_key";
    /** Quick-search profile name. */
    public static final String EXTRA_QUICK_PROFILE_NAME = "face_quick_profile_name";
    /** Quick-search pre-filled stranger number. */
    public static final String EXTRA_QUICK_STRANGER_NUM = "face_quick_stranger_num";
    /** Quick-search date range in milliseconds (see FaceTimeRange). */
    public static final String EXTRA_QUICK_TIME_RANGE_MS = "face_quick_time_range_ms";

    protected FaceSearchFragment mFaceSearchFragment = null;
    /** Runnable to interrupt the in-flight photo search; nulled after it
     *  runs. */
    private Runnable mActivePhotoSearchCancel = null;

    /** The form owner (the fragment) registers/clears the active cancel. */
    public void setActivePhotoSearchCancel(Runnable cancel) {
        mActivePhotoSearchCancel = cancel;
    }

    /** Interrupt the active photo search, if any. */
    private void cancelActivePhotoSearch() {
        Runnable cancel = mActivePhotoSearchCancel;
        mActivePhotoSearchCancel = null;
        if (cancel != null) {
            try {
                cancel.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mFaceSearchFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Re-run the profile search on the ALREADY-hosted fragment instead of
     * stacking a new FaceSearchActivity: pop the back-stack then rebuild
     * from the new params.
     */
    public void rerunProfileSearchInPlace(final String serverId, final String profileKey,
                                          final String strangerNum, final boolean isRegistered,
                                          final long rangeMs) {
        try {
            if (mFaceSearchFragment != null && mFaceSearchFragment.isAdded()) {
                mFaceSearchFragment.getParentFragmentManager().popBackStackImmediate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mFaceSearchFragment != null) {
            mFaceSearchFragment.runQuickProfileSearch(serverId, profileKey, strangerNum,
                    isRegistered, rangeMs);
        }
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mLoadingDialog = createTransparentDialog(true,
                getResources().getString(R.string.loading), null);
        if (null != mLoadingDialog) {
            // Cancelling the loading dialog interrupts the photo search.
            mLoadingDialog.setOnCancelListener(dialog -> cancelActivePhotoSearch());
        }
        mFaceSearchFragment = new FaceSearchFragment();
        replaceFragmentToMainContainer(mFaceSearchFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int state, Object status, String strServerId) {

    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }
}
