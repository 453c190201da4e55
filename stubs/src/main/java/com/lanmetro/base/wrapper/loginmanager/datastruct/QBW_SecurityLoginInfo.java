// Stand-in for the maker's login library (com.lanmetro.base.wrapper): state of a passwordless/QR security login.
package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * State of a security login (QR code, approval code, security question): its session, the code
 * to show or send and what the server answered.
 */
public class QBW_SecurityLoginInfo {
    private String mSessionId = "";
    private int mVerifyType = 0;
    private String mVerifyCode = "";
    private String mQuestion = "";
    private byte[] mQrCodeBytes = null;
    private int mRemain = 0;
    private int mAuthPass = 0;
    private int mErrorCode = 0;

    public String getSessionId() { return mSessionId; }
    public void setSessionId(String v) { mSessionId = v != null ? v : ""; }
    public int getVerifyType() { return mVerifyType; }
    public void setVerifyType(int v) { mVerifyType = v; }
    public String getVerifyCode() { return mVerifyCode; }
    public void setVerifyCode(String v) { mVerifyCode = v != null ? v : ""; }
    public String getQuestion() { return mQuestion; }
    public void setQuestion(String v) { mQuestion = v != null ? v : ""; }
    public byte[] getQrCodeBytes() { return mQrCodeBytes; }
    public void setQrCodeBytes(byte[] v) { mQrCodeBytes = v; }
    /** Seconds left to answer. */
    public int getRemain() { return mRemain; }
    public void setRemain(int v) { mRemain = v; }
    /** 0 waiting, 1 passed, above 1 denied. */
    public int getAuthPass() { return mAuthPass; }
    public void setAuthPass(int v) { mAuthPass = v; }
    public int getErrorCode() { return mErrorCode; }
    public void setErrorCode(int v) { mErrorCode = v; }
}
