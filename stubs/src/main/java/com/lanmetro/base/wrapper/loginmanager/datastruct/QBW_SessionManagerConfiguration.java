// Stand-in for the maker's login library (com.lanmetro.base.wrapper): set-up of the session manager.
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;

/**
 * What the session manager logs in with: the context, the station API and the login listener.
 */
public class QBW_SessionManagerConfiguration {
    private final Context mContext;
    private final QBW_AuthenticationAPI mAuthenticationAPI;
    private final boolean mSupportRedirect;
    private final QBW_LoginStatusListener mLoginStatusListener;

    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.mContext;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mSupportRedirect = builder.mSupportRedirect;
        mLoginStatusListener = builder.mLoginStatusListener;
    }

    public Context getContext() { return mContext; }
    public QBW_AuthenticationAPI getAuthenticationAPI() { return mAuthenticationAPI; }
    /** True when a login may follow the NAS's redirect to its HTTPS address. */
    public boolean isSupportRedirect() { return mSupportRedirect; }
    public QBW_LoginStatusListener getLoginStatusListener() { return mLoginStatusListener; }

    public static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthenticationAPI;
        private boolean mSupportRedirect = false;
        private QBW_LoginStatusListener mLoginStatusListener;

        public Builder(Context context) {
            mContext = context != null ? context.getApplicationContext() != null ? context.getApplicationContext() : context : null;
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI api) {
            mAuthenticationAPI = api;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        /** The listener told about logins (spelled as the app calls it). */
        public Builder seLoginStatusListener(QBW_LoginStatusListener listener) {
            mLoginStatusListener = listener;
            return this;
        }

        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
