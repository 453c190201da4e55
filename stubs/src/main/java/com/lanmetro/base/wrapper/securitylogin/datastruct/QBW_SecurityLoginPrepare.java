// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the security-login choices of a user.
package com.lanmetro.base.wrapper.securitylogin.datastruct;

import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;

import java.util.ArrayList;

/**
 * Which security-login methods a user has and which was used last.
 */
public class QBW_SecurityLoginPrepare {
    /** Verify type used last (0 none). */
    public int last_auth_type = 0;
    /** True when the user signs in without a password. */
    public boolean needPasswordLess = false;
    private final ArrayList<Integer> mAvailableTypeList = new ArrayList<>();

    public QBW_SecurityLoginPrepare() {
    }

    /** The choices of a probed user. */
    public QBW_SecurityLoginPrepare(QBW_ProbeUserInfo probeUserInfo) {
        if (probeUserInfo != null) {
            needPasswordLess = probeUserInfo.isPasswordlessEnable();
            last_auth_type = probeUserInfo.getLastAuthType();
            mAvailableTypeList.addAll(probeUserInfo.getAuthTypes());
        }
    }

    /** Verify types the user has enabled. */
    public ArrayList<Integer> getAvailableTypeList() {
        return mAvailableTypeList;
    }
}
