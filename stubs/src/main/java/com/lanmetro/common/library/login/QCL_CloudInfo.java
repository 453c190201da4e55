// Stand-in for the maker's common library (com.lanmetro.common.library): a cloud account (QID) reference.
package com.lanmetro.common.library.login;

/**
 * A cloud account: its user id, account name (QID) and token.
 */
public class QCL_CloudInfo {
    private final String mUserId;
    private final String mQid;
    private final String mToken;

    public QCL_CloudInfo(String userId, String qid, String token) {
        mUserId = userId != null ? userId : "";
        mQid = qid != null ? qid : "";
        mToken = token != null ? token : "";
    }

    public String getUserId() { return mUserId; }
    public String getQid() { return mQid; }
    public String getToken() { return mToken; }
}
