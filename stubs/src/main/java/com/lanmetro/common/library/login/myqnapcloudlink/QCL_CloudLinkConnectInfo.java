// Stand-in for the maker's common library (com.lanmetro.common.library): a relayed connection's local port.
package com.lanmetro.common.library.login.myqnapcloudlink;

/** A relayed (cloud-link) connection: the local port the relay maps the device to. */
public class QCL_CloudLinkConnectInfo {
    private int mMappedPort = 0;

    public int getMappedPortInt() { return mMappedPort; }
    public void setMappedPortInt(int port) { mMappedPort = port; }
}
