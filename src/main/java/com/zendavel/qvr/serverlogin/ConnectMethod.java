package com.zendavel.qvr.serverlogin;

/**
 * One way the app can reach a NAS. A server may have several; the UI lets
 * the user pick which to use.
 * <p>
 * Value object built from the {@code QCL_Server} fields by
 * {@link ConnectionMethodHelper#getConnectionMethods}.
 */
public final class ConnectMethod {

    private final int    connectType;
    private final String address;

    public ConnectMethod(int connectType, String address) {
        // Null is rejected here so equals, hashCode and callers can use the address without null
        // checks.
        if (address == null) throw new NullPointerException("address");
        this.connectType = connectType;
        this.address     = address;
    }

    public int getConnectType() { return connectType; }

    public String getAddress() { return address; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectMethod)) return false;
        ConnectMethod other = (ConnectMethod) o;
        // Type and address must both match, so the same address under two connect types counts as
        // two methods.
        return connectType == other.connectType && address.equals(other.address);
    }

    @Override
    public int hashCode() {
        return 31 * Integer.hashCode(connectType) + address.hashCode();
    }

    @Override
    public String toString() {
        return "ConnectMethod(connectType=" + connectType + ", address=" + address + ")";
    }
}
