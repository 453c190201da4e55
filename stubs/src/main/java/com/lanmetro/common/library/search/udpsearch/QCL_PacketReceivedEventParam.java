// Stand-in for the maker's common library (com.lanmetro.common.library): one received search datagram.
package com.lanmetro.common.library.search.udpsearch;

/**
 * One datagram received by the search control point and the address it came from.
 */
public class QCL_PacketReceivedEventParam {
    private final byte[] mData;
    private final String mAddress;

    public QCL_PacketReceivedEventParam(byte[] data, String address) {
        mData = data;
        mAddress = address;
    }

    public byte[] getByteArrayData() {
        return mData;
    }

    /** Sender of the datagram as "host/ip" (InetAddress text). */
    public String getLocalAddress() {
        return mAddress;
    }
}
