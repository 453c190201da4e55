// Stand-in for the maker's login library (com.lanmetro.base.wrapper): what a cloud-link lookup is about.
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * The server, context and listener of a cloud-link lookup.
 */
public class QBW_VlinkInfoConfiguration {
    private final QCL_Server mServer;
    private final Context mContext;
    private final QBW_LoginStatusListener mLoginStatusListener;

    private QBW_VlinkInfoConfiguration(Builder builder) {
        mServer = builder.mServer;
        mContext = builder.mContext;
        mLoginStatusListener = builder.mLoginStatusListener;
    }

    public QCL_Server getServer() { return mServer; }
    public Context getContext() { return mContext; }
    public QBW_LoginStatusListener getLoginStatusListener() { return mLoginStatusListener; }

    public static class Builder {
        private QCL_Server mServer;
        private Context mContext;
        private QBW_LoginStatusListener mLoginStatusListener;

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener listener) {
            mLoginStatusListener = listener;
            return this;
        }

        public QBW_VlinkInfoConfiguration build() {
            return new QBW_VlinkInfoConfiguration(this);
        }
    }
}
