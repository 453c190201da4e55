package com.zendavel.qvr.camera;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;

/**
 * The empty-hint text for the camera list, keyed off the active autonomy's
 * health bucket. A {@code null} bucket means there is no active autonomy and
 * returns the set-up-your-cameras hint.
 */
final class EmptyListHint {

    private EmptyListHint() { }

    /**
     * @param bucket the active autonomy's health bucket, or {@code null} when
     *               there is no active autonomy
     * @return the empty-list hint resource for that bucket
     */
    static int forBucket(CenterAutonomy.HealthBucket bucket) {
        if (bucket == null) {
            return R.string.set_up_your_cameras_first_on_the_surveillance_server_website;
        }
        // Any bucket not listed, including ones added later, gets the set-up hint, the same as
        // null.
        switch (bucket) {
            case UNAVAILABLE:
                return R.string.empty_list_server_offline;
            case CHECKING:
            // CHECKING and UPDATING both read as connecting.
            case UPDATING:
                return R.string.empty_list_server_connecting;
            default:
                return R.string.set_up_your_cameras_first_on_the_surveillance_server_website;
        }
    }
}
