package com.zendavel.qvr.center;

import android.content.Context;
import android.util.Log;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Shared TLS-context builders for the autonomy/Center trust paths.
 */
public final class CenterTrust {

    private static final String TAG = "CenterTrust";

    private CenterTrust() {
    }

    /**
     * Build an {@link SSLContext} whose trust manager is
     * {@link HttpRequestSSLUtil} for the certificate key {@code cfgKey}.
     *
     * @return an initialized {@link SSLContext}, or {@code null} on failure.
     */
    public static SSLContext buildContext(Context appContext, String cfgKey) {
        try {
            HttpRequestSSLUtil trustManager = new HttpRequestSSLUtil(appContext, cfgKey);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            return ctx;
        } catch (Exception e) {
            Log.w(TAG, "build SSLContext for key=" + cfgKey + " failed", e);
            return null;
        }
    }

    /** System CA trust manager, cached after first lookup. */
    private static volatile X509TrustManager sCaTrustManager;

    private static X509TrustManager caTrustManager() throws Exception {
        X509TrustManager tm = sCaTrustManager;
        if (tm == null) {
            synchronized (CenterTrust.class) {
                tm = sCaTrustManager;
                if (tm == null) {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    X509TrustManager x509 = null;
                    for (TrustManager t : tmf.getTrustManagers()) {
                        if (t instanceof X509TrustManager) {
                            x509 = (X509TrustManager) t;
                            break;
                        }
                    }
                    tm = x509;
                    sCaTrustManager = tm;
                }
            }
        }
        return tm;
    }

    /**
     * Build an {@link SSLContext} for a WebSocket client. When a certificate is
     * already registered for {@code cfgKey}, the chain is checked against it by
     * {@link HttpRequestSSLUtil}; otherwise the chain is checked against the
     * system CA trust manager. Nothing is registered here.
     */
    public static SSLContext buildWsContext(Context appContext, String cfgKey) {
        try {
            final String key = cfgKey;
            final Context app = appContext;
            X509TrustManager tm = new X509TrustManager() {
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) { /* never clients */ }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    if (chain == null || chain.length == 0) {
                        throw new CertificateException("empty chain for " + key);
                    }
                    // Already-registered cert for this cfgKey: check the chain against it.
                    if (CertificateHelper.getCertification(key) != null) {
                        try {
                            new HttpRequestSSLUtil(app, key).checkServerTrusted(chain, authType);
                            return;
                        } catch (CertificateException ce) {
                            throw ce;
                        } catch (Exception e) {
                            throw new CertificateException("trust check failed for " + key, e);
                        }
                    }
                    // Otherwise defer to the system CA chain.
                    try {
                        caTrustManager().checkServerTrusted(chain, authType);
                    } catch (CertificateException ce) {
                        throw ce;
                    } catch (Exception e) {
                        throw new CertificateException("trust check failed for " + key, e);
                    }
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{tm}, new SecureRandom());
            return ctx;
        } catch (Exception e) {
            Log.w(TAG, "build ws SSLContext for key=" + cfgKey + " failed", e);
            return null;
        }
    }
}
