// Stand-in for the maker's login library (com.lanmetro.base.wrapper): what the NAS reports about a user before login.
package com.lanmetro.base.wrapper.loginmanager.datastruct;

/** What the NAS reports about a user before the password is checked. */
public class QBW_ProbeUserInfo {
    private boolean mPasswordlessEnable = false;

    public QBW_ProbeUserInfo() {
    }

    public QBW_ProbeUserInfo(boolean passwordlessEnable) {
        mPasswordlessEnable = passwordlessEnable;
    }

    /** True when the user may sign in without a password (approval on a phone). */
    public boolean isPasswordlessEnable() {
        return mPasswordlessEnable;
    }
}
