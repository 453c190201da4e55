/*
 * Plain data holder for one station's session and device details: the account name, session id and
 * admin flag, the firmware, app and model strings, the host name and a build number. Every field
 * is filled by a setter and read back through its getter, with no checks and nothing derived. The
 * host name is read back through gethostName.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

public class QVRStationInfo {
	private int isAdmin;
	private String sid;
	private String userName;
	private String qsync;
	private String notification;
	private String multimedia;
	private String builtinFirmwareVersion;
	private String appVersion;
	private String modelName;
	private String displayModelName;
	private String hostName;
	/**
	 * A long rather than an int, so the build number setter and getter carry 64-bit values.
	 */
	private long appBuildNum;
	private int auth;

	/**
	 * Starts every string as "" and every number as 0, so the getters return non-null values until
	 * a setter stores null.
	 */
	public QVRStationInfo() {
		isAdmin = 0;
		sid = "";
		userName = "";
		qsync = "";
		notification = "";
		multimedia = "";
		builtinFirmwareVersion = "";
		appVersion = "";
		modelName = "";
		displayModelName = "";
		hostName = "";
		appBuildNum = 0;
		auth = 0;
	}
	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getQsync() {
		return qsync;
	}

	public void setQsync(String qsync) {
		this.qsync = qsync;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getMultimedia() {
		return multimedia;
	}

	public void setMultimedia(String multimedia) {
		this.multimedia = multimedia;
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

	public long getAppBuildNum() {
		return appBuildNum;
	}

	public void setAppBuildNum(long appBuildNum) {
		this.appBuildNum = appBuildNum;
	}

	public int getAuth() {
		return auth;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}

	public String getDisplayModelName() {
		return displayModelName;
	}

	public void setDisplayModelName(String displayModelName) {
		this.displayModelName = displayModelName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String gethostName() {
        return hostName;
    }
}
