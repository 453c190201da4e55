// Stand-in for the maker's login library (com.lanmetro.base.wrapper): what the NAS reports about a user before login.
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import java.util.ArrayList;

/** What the NAS reports about a user before the password is checked. */
public class QBW_ProbeUserInfo {
    private boolean mPasswordlessEnable = false;
    private int mLastAuthType = 0;
    private final ArrayList<Integer> mAuthTypes = new ArrayList<>();

    public QBW_ProbeUserInfo() {
    }

    /** authTypes: the security-login types the user signs in by without password; lastAuthType: the one used last. */
    public QBW_ProbeUserInfo(boolean passwordlessEnable, int lastAuthType, ArrayList<Integer> authTypes) {
        mPasswordlessEnable = passwordlessEnable;
        mLastAuthType = lastAuthType;
        mAuthTypes.addAll(authTypes);
    }

    /** True when the user may sign in without a password (approval on a phone). */
    public boolean isPasswordlessEnable() {
        return mPasswordlessEnable;
    }

    /** Security-login type used last, 0 when none. */
    public int getLastAuthType() {
        return mLastAuthType;
    }

    /** Security-login types the user signs in by without password. */
    public ArrayList<Integer> getAuthTypes() {
        return mAuthTypes;
    }
}
