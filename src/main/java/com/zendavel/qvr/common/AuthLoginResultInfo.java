/*
 * Holds a fixed set of named string values and nothing else: each field is a String that starts as
 * the empty string, and each has a getter that returns the stored reference and a setter that
 * overwrites it with no checks, parsing or conversion. No field is derived from another and no
 * method depends on call order, so the object is filled field by field and then read. Callers that
 * need a flag or number from it, such as isAdmin or writable, must interpret the text themselves.
 */
package com.zendavel.qvr.common;

/**
 * Until a setter runs, a new instance reports the empty string for every field, so an unfilled
 * object can be told apart from a filled one only by those empty values.
 */
public class AuthLoginResultInfo {

    /**
     * With empty-string defaults, getters on a fresh instance return non-null values. A setter
     * passed null stores that null, and the matching getter then returns null.
     */
    private String status = "";
    /**
     * Yes/no style values are kept as raw text rather than booleans, so they must be tested with
     * string comparison. An unset value reads as the empty string, not as false.
     */
    private String isAdmin= "";
    private String userId= "";
    private String sid= "";
    private String upnp= "";
    private String localPlayback= "";
    private String internetRadio= "";
    private String id3TagEditor= "";
    private String playlistManager= "";
    private String usedSystemAccount= "";
    /**
     * Version values are stored verbatim; ordering them needs a version-aware comparison, because
     * plain string order ranks "10" before "9".
     */
    private String msVersion= "";
    private String builtinFirmwareVersion= "";
    private String appVersion= "";
    private String auth= "";
    private String account= "";
    private String socialSharing= "";
    /**
     * email and personalEmail are independent fields; setting one never changes the other.
     */
    private String email= "";
    private String homes= "";
    private String recycle= "";
    private String qsync= "";
    private String defaultUpload= "";
    private String scanMode= "";
    private String writable= "";
    private String bluetooth= "";
    private String dlna= "";
    private String personalEmail= "";
    private String qdmsEnable= "";

    /**
     * Returns the stored reference as is; no trimming or normalisation happens on read or on
     * write.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Setters accept any value, including null or empty, and keep no record of whether a field was
     * ever set.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUpnp() {
        return upnp;
    }

    public void setUpnp(String upnp) {
        this.upnp = upnp;
    }

    public String getLocalPlayback() {
        return localPlayback;
    }

    public void setLocalPlayback(String localPlayback) {
        this.localPlayback = localPlayback;
    }

    public String getInternetRadio() {
        return internetRadio;
    }

    public void setInternetRadio(String internetRadio) {
        this.internetRadio = internetRadio;
    }

    public String getId3TagEditor() {
        return id3TagEditor;
    }

    public void setId3TagEditor(String id3TagEditor) {
        this.id3TagEditor = id3TagEditor;
    }

    public String getPlaylistManager() {
        return playlistManager;
    }

    public void setPlaylistManager(String playlistManager) {
        this.playlistManager = playlistManager;
    }

    public String getUsedSystemAccount() {
        return usedSystemAccount;
    }

    public void setUsedSystemAccount(String usedSystemAccount) {
        this.usedSystemAccount = usedSystemAccount;
    }

    public String getMsVersion() {
        return msVersion;
    }

    public void setMsVersion(String msVersion) {
        this.msVersion = msVersion;
    }

    public String getBuiltinFirmwareVersion() {
        return builtinFirmwareVersion;
    }

    public void setBuiltinFirmwareVersion(String builtinFirmwareVersion) {
        this.builtinFirmwareVersion = builtinFirmwareVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSocialSharing() {
        return socialSharing;
    }

    public void setSocialSharing(String socialSharing) {
        this.socialSharing = socialSharing;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHomes() {
        return homes;
    }

    public void setHomes(String homes) {
        this.homes = homes;
    }

    public String getRecycle() {
        return recycle;
    }

    public void setRecycle(String recycle) {
        this.recycle = recycle;
    }

    public String getQsync() {
        return qsync;
    }

    public void setQsync(String qsync) {
        this.qsync = qsync;
    }

    public String getDefaultUpload() {
        return defaultUpload;
    }

    public void setDefaultUpload(String defaultUpload) {
        this.defaultUpload = defaultUpload;
    }

    public String getScanMode() {
        return scanMode;
    }

    public void setScanMode(String scanMode) {
        this.scanMode = scanMode;
    }

    public String getWritable() {
        return writable;
    }

    public void setWritable(String writable) {
        this.writable = writable;
    }

    public String getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public String getDlna() {
        return dlna;
    }

    public void setDlna(String dlna) {
        this.dlna = dlna;
    }

    public String getPersonalEmail() {
        return personalEmail;
    }

    public void setPersonalEmail(String personalEmail) {
        this.personalEmail = personalEmail;
    }

    /**
     * Last accessor pair. Because every field is independent, the order in which the setters are
     * called never changes the result.
     */
    public String getQdmsEnable() {
        return qdmsEnable;
    }

    public void setQdmsEnable(String qdmsEnable) {
        this.qdmsEnable = qdmsEnable;
    }
}
