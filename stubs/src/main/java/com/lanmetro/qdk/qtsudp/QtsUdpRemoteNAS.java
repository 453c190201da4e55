// Stand-in for the maker's LAN search library (com.lanmetro.qdk.qtsudp): one device that answered the LAN search.
package com.lanmetro.qdk.qtsudp;

import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;

import java.util.Map;

/**
 * One device found by the LAN search, read from its answer datagram.
 */
public class QtsUdpRemoteNAS {
    private String mName = "";
    private String mIPAddress = "";
    private String mMacAddress = "";
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mFirmwareVersion = "";
    private String mPort = "";
    private String mSSLPort = "";
    private boolean mSSL = false;
    private QtsUdpRemoteNASType mType = QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_UNKNOWN;

    /** The device of an answer datagram received from ipAddress; null when data is no answer. */
    public static QtsUdpRemoteNAS fromAnswer(byte[] data, String ipAddress) {
        if (!QCL_Protocols.isAnswerPacket(data)) {
            return null;
        }
        Map<String, String> f = QCL_Protocols.getAnswerFields(data);
        QtsUdpRemoteNAS nas = new QtsUdpRemoteNAS();
        nas.mIPAddress = ipAddress;
        nas.mMacAddress = QCL_Protocols.getCmdHeaderMacAddress(data).replace('-', ':');
        nas.mName = value(f, "name");
        nas.mModelName = value(f, "model");
        nas.mDisplayModelName = value(f, "display_model");
        nas.mFirmwareVersion = value(f, "fw_version");
        nas.mPort = value(f, "port");
        nas.mSSLPort = value(f, "ssl_port");
        nas.mSSL = "1".equals(value(f, "ssl"));
        nas.mType = QtsUdpRemoteNASType.fromName(value(f, "type"));
        return nas;
    }

    private static String value(Map<String, String> fields, String key) {
        String v = fields.get(key);
        return v != null ? v : "";
    }

    public String getName() { return mName; }
    public String getIPAddress() { return mIPAddress; }
    /** MAC address as "00:1B:44:11:3A:B7". */
    public String getMacAddress() { return mMacAddress; }
    public String getModelName() { return mModelName; }
    public String getDisplayModelName() { return mDisplayModelName; }
    public String getFirmwareVersion() { return mFirmwareVersion; }
    public String getPort() { return mPort; }
    public String getSSLPort() { return mSSLPort; }
    public boolean isSSL() { return mSSL; }
    public QtsUdpRemoteNASType getType() { return mType; }
}
