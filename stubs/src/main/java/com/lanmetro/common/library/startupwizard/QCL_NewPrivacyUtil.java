// Stand-in for the maker's common library (com.lanmetro.common.library): tells the app when the user accepted data collection.
package com.lanmetro.common.library.startupwizard;

import android.content.Context;

/**
 * Tells a listener that the user accepted (or declined) data collection: at once when the choice
 * was made before, and on every later choice.
 */
public class QCL_NewPrivacyUtil {
    /** Told the user's choice. */
    public interface UserAcceptListener {
        void onUserAccept(boolean isAccept);
    }

    private static UserAcceptListener sListener;

    public static void setUserAcceptListener(Context context, UserAcceptListener listener) {
        sListener = listener;
        if (listener != null && QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(context)) {
            listener.onUserAccept(true);
        }
    }

    static void notifyUserAccept(boolean isAccept) {
        UserAcceptListener listener = sListener;
        if (listener != null) {
            listener.onUserAccept(isAccept);
        }
    }
}
