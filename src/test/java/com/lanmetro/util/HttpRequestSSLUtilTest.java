package com.lanmetro.util;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The trust decision for a server's self-signed certificate (refused, accepted, pinned, forgotten). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestSSLUtilTest {
    private static final String CERT_A = "-----BEGIN CERTIFICATE-----\n" +
            "MIIBdDCCARugAwIBAgIUbljwXbcx/X44gbV8spHWhcBIB70wCgYIKoZIzj0EAwIw\n" +
            "EDEOMAwGA1UEAwwFbnZyLWEwHhcNMjYxMjE2MDk0MzE2WhcNMzYxMjEzMDk0MzE2\n" +
            "WjAQMQ4wDAYDVQQDDAVudnItYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABOTO\n" +
            "AzpZ7qN5ERMaBYiAMzZJ2X8Tin6X3oRvLjHXlxzPZXdruu45l1sF6b1m9EuSaoku\n" +
            "seu7zzjw1Mx9RPzudnSjUzBRMB0GA1UdDgQWBBQcSFyMHO/oaojtUbOd3e6pfszb\n" +
            "5TAfBgNVHSMEGDAWgBQcSFyMHO/oaojtUbOd3e6pfszb5TAPBgNVHRMBAf8EBTAD\n" +
            "AQH/MAoGCCqGSM49BAMCA0cAMEQCIFwYrfrYPcVB7ivNvG6GcnvGJJZfFJ46Aacf\n" +
            "+5eZICl1AiBaQJcnp7MiH6eSkiFtd9bh7P2+KtqK5tDPKnYEnXWNdQ==\n" +
            "-----END CERTIFICATE-----\n";
    private static final String CERT_B = "-----BEGIN CERTIFICATE-----\n" +
            "MIIBdTCCARugAwIBAgIUN7YWV/LondGZqvcByXMpeiQR7G8wCgYIKoZIzj0EAwIw\n" +
            "EDEOMAwGA1UEAwwFbnZyLWIwHhcNMjYxMjE2MDk0MzE2WhcNMzYxMjEzMDk0MzE2\n" +
            "WjAQMQ4wDAYDVQQDDAVudnItYjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABKiJ\n" +
            "p7OORTq31+Obh25lS44V6yYMIKci0i05hXjJuZi9yOMiGK+kHjnCn+WYmp1FrJGw\n" +
            "wWNFB8rW1bSwtLGedrOjUzBRMB0GA1UdDgQWBBQBgLsLuXE0hgxAHDqXiFsMQ5eP\n" +
            "IjAfBgNVHSMEGDAWgBQBgLsLuXE0hgxAHDqXiFsMQ5ePIjAPBgNVHRMBAf8EBTAD\n" +
            "AQH/MAoGCCqGSM49BAMCA0gAMEUCIQDL6WN845z4kGCL2ei/EuW3ELl54tly8uwJ\n" +
            "1e5wtnFiuAIgek6LIS76Cja+dGRfHOd9acFUko9Yyh/FycGww6yZ3/o=\n" +
            "-----END CERTIFICATE-----\n";

    private static X509Certificate[] chain(String pem) throws Exception {
        return new X509Certificate[]{(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))};
    }

    @Test
    public void selfSignedCertificateIsRefusedUntilAcceptedThenPinnedToItsServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        X509Certificate[] a = chain(CERT_A);
        X509Certificate[] b = chain(CERT_B);
        CertificateHelper.loadCertificateFromDB(ctx);
        assertThrows(CertificateException.class, () -> new HttpRequestSSLUtil(ctx, "srv1").checkServerTrusted(a, "ECDHE_ECDSA"));

        // The user accepts the certificate: it is stored and survives a reload from the database.
        new HttpRequestSSLUtil(ctx, "srv1", true).checkServerTrusted(a, "ECDHE_ECDSA");
        CertificateHelper.loadCertificateFromDB(ctx);
        new HttpRequestSSLUtil(ctx, "srv1").checkServerTrusted(a, "ECDHE_ECDSA");
        assertThrows(CertificateException.class, () -> new HttpRequestSSLUtil(ctx, "srv1").checkServerTrusted(b, "ECDHE_ECDSA"));
        assertThrows(CertificateException.class, () -> new HttpRequestSSLUtil(ctx, "srv2").checkServerTrusted(a, "ECDHE_ECDSA"));

        // Deleting the server forgets its certificate.
        CertificateHelper.removeCertification("srv1", ctx);
        CertificateHelper.loadCertificateFromDB(ctx);
        assertThrows(CertificateException.class, () -> new HttpRequestSSLUtil(ctx, "srv1").checkServerTrusted(a, "ECDHE_ECDSA"));

        // A white-listed server (a login over SSL passed) and the pass state let any certificate through.
        CertificateHelper.addWhiteList("srv3");
        new HttpRequestSSLUtil(ctx, "srv3:443").checkServerTrusted(b, "ECDHE_ECDSA");
        HttpRequestSSLUtil pass = new HttpRequestSSLUtil(ctx, "");
        pass.setVerifierState(HttpRequestSSLUtil.VERIFIER_STATE_PASS);
        pass.checkServerTrusted(b, "ECDHE_ECDSA");
    }
}
