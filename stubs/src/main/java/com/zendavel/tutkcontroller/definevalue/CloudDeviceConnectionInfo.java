/*
 * Stand-in for the maker's CloudLink library (com.zendavel.tutkcontroller): the ports and
 * addresses the maker's cloud reports for one device.
 */
package com.zendavel.tutkcontroller.definevalue;

public class CloudDeviceConnectionInfo {
    private String mVlinkId = "";
    private String mClientPublicIp = "";
    private int mInternalPort = 0;
    private int mInternalSslPort = 0;
    private int mExternalPort = 0;
    private int mExternalSslPort = 0;

    public CloudDeviceConnectionInfo(String vlinkId, String clientPublicIp, int internalPort,
                                     int internalSslPort, int externalPort, int externalSslPort) {
        mVlinkId = vlinkId;
        mClientPublicIp = clientPublicIp;
        mInternalPort = internalPort;
        mInternalSslPort = internalSslPort;
        mExternalPort = externalPort;
        mExternalSslPort = externalSslPort;
    }

    /** The device's CloudLink id. */
    public String getVlinkId() {
        return mVlinkId;
    }

    /** This client's public IP as the cloud saw it. */
    public String getClientPublicIp() {
        return mClientPublicIp;
    }

    /** LAN HTTP port (0 when unknown). */
    public int getInternalPort() {
        return mInternalPort;
    }

    /** LAN HTTPS port (0 when unknown). */
    public int getInternalSslPort() {
        return mInternalSslPort;
    }

    /** WAN HTTP port (0 when unknown). */
    public int getExternalPort() {
        return mExternalPort;
    }

    /** WAN HTTPS port (0 when unknown). */
    public int getExternalSslPort() {
        return mExternalSslPort;
    }
}
