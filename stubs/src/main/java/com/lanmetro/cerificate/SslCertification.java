/*
 * Stand-in for the maker's certificate library (com.lanmetro.cerificate): a server certificate the
 * user accepted, stored under the server's unique id (or "uid:port").
 */
package com.lanmetro.cerificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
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

    /** The certificate, or null when the stored bytes are no certificate. */
    public X509Certificate getCertificate() {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(mEncoded));
        } catch (CertificateException e) {
            return null;
        }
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
