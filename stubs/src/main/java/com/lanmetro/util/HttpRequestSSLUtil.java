/*
 * Stand-in for the maker's SSL helper (com.lanmetro.util.HttpRequestSSLUtil): the trust manager
 * and host-name verifier for connections to one server (keyed by its unique id). A server
 * certificate is trusted when
 *   - the verifier state is 0 (the caller lets every certificate pass), or
 *   - it is the certificate accepted earlier for the key (CertificateHelper), or
 *   - the system's CAs trust it, or
 *   - the caller allows it (the user accepted this server's certificate: it is stored for the
 *     key) or the server is on CertificateHelper's white list.
 * Otherwise the handshake fails with a CertificateException, which the app turns into its
 * "accept certificate?" prompt.
 */
package com.lanmetro.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.cerificate.SslCertification;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequestSSLUtil implements X509TrustManager {
    /** Verifier state that lets every certificate and host name pass. */
    public static final int VERIFIER_STATE_PASS = 0;
    /** Verifier state that checks certificates (the default). */
    public static final int VERIFIER_STATE_VERIFY = 1;

    private final String mKey;
    private final boolean mAllowCertificate;
    private int mVerifierState = VERIFIER_STATE_VERIFY;

    /** Trust manager for the server key; certificates the system does not trust must be known. */
    public HttpRequestSSLUtil(Context context, String key) {
        this(context, key, false);
    }

    /**
     * @param allowCertificate whether the user accepted this server's certificate: an untrusted
     *                         certificate then passes and is stored for the key
     */
    public HttpRequestSSLUtil(Context context, String key, boolean allowCertificate) {
        mKey = key == null ? "" : key;
        mAllowCertificate = allowCertificate;
        if (context != null)
            CertificateHelper.setContext(context);
    }

    /** Sets the verifier state ({@link #VERIFIER_STATE_PASS} lets everything pass). */
    public void setVerifierState(int state) {
        mVerifierState = state;
    }

    /** Makes the connection use this trust decision and host-name check. */
    public void setConnectionInfo(HttpsURLConnection connection) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{this}, new SecureRandom());
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(getHostnameVerifier());
    }

    /**
     * Host names are checked only for certificates the system's CAs vouch for; a certificate the
     * user (or a login) accepted for this server is tied to the server, not to a host name.
     */
    public HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (mVerifierState == VERIFIER_STATE_PASS || mAllowCertificate
                        || CertificateHelper.isInWhiteList(mKey))
                    return true;
                SslCertification stored = CertificateHelper.getCertification(mKey);
                try {
                    if (stored != null && session.getPeerCertificates().length > 0
                            && session.getPeerCertificates()[0] instanceof X509Certificate
                            && stored.matches((X509Certificate) session.getPeerCertificates()[0]))
                        return true;
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (mVerifierState == VERIFIER_STATE_PASS)
            return;
        if (chain == null || chain.length == 0)
            throw new CertificateException("no server certificate for " + mKey);
        SslCertification stored = CertificateHelper.getCertification(mKey);
        if (stored != null && stored.matches(chain[0]))
            return;
        try {
            systemTrustManager().checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            if (mAllowCertificate) {
                CertificateHelper.addCertification(mKey, chain[0]);
                return;
            }
            if (CertificateHelper.isInWhiteList(mKey))
                return;
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return systemTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager sSystemTrustManager;

    /** The platform's default trust manager (the system CAs). */
    public static synchronized X509TrustManager systemTrustManager() throws CertificateException {
        if (sSystemTrustManager == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        sSystemTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (Exception e) {
                throw new CertificateException("no system trust manager", e);
            }
            if (sSystemTrustManager == null)
                throw new CertificateException("no system trust manager");
        }
        return sSystemTrustManager;
    }
}
