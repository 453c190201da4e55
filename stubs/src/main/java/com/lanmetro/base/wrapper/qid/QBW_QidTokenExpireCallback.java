// Stand-in for the maker's login library (com.lanmetro.base.wrapper): told when a cloud account must sign in again.
package com.lanmetro.base.wrapper.qid;

/** Told when a cloud account's token expired. */
public interface QBW_QidTokenExpireCallback {
    /** The account targetQid must sign in again. */
    void onQidSignIn(String targetQid);

    /** The account was removed. */
    void onRemoveQid();
}
