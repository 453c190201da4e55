/*
 * Stand-in for the maker's certificate library (com.lanmetro.cerificate): a server certificate the
 * user accepted, stored under the server's unique id (or "uid:port").
 */
package com.lanmetro.cerificate;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SslCertification {
    private final String mServerUid;
    private final byte[] mEncoded;

    public SslCertification(String serverUid, byte[] encoded) {
        mServerUid = serverUid;
        mEncoded = encoded;
    }

    /** The key the certificate is stored under (the server's unique id). */
    public String getServerUid() {
        return mServerUid;
    }

    /** The certificate in DER form. */
    public byte[] getEncoded() {
        return mEncoded;
    }

    /** Whether {@code cert} is this very certificate. */
    public boolean matches(X509Certificate cert) {
        try {
            return cert != null && mEncoded != null && Arrays.equals(mEncoded, cert.getEncoded());
        } catch (CertificateException e) {
            return false;
        }
    }
}
