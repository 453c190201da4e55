/*
 * Stand-in for the maker's certificate library (com.lanmetro.cerificate): the in-memory view of
 * the accepted server certificates (loaded from CertificateController's table, written through to
 * it) and the white list of server ids whose certificate is accepted for this run.
 */
package com.lanmetro.cerificate;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CertificateHelper {
    private static Context sContext = null;
    private static final Map<String, SslCertification> sCertifications = new LinkedHashMap<>();
    private static final Set<String> sWhiteList = Collections.synchronizedSet(new HashSet<>());
    private static boolean sLoaded = false;

    /** Keeps the application context used to write accepted certificates. */
    public static void setContext(Context context) {
        if (context != null)
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Loads the stored certificates into memory (the first row of an id wins). */
    public static void loadCertificateFromDB(Context context) {
        setContext(context);
        synchronized (sCertifications) {
            sCertifications.clear();
            for (SslCertification c : new CertificateController(context).getCertificationListFromDB()) {
                if (c.getServerUid() != null && !sCertifications.containsKey(c.getServerUid()))
                    sCertifications.put(c.getServerUid(), c);
            }
            sLoaded = true;
        }
    }

    /** The accepted certificate stored under the key, or null (the table is loaded on first use). */
    public static SslCertification getCertification(String key) {
        if (key == null)
            return null;
        if (!sLoaded && sContext != null)
            loadCertificateFromDB(sContext);
        synchronized (sCertifications) {
            return sCertifications.get(key);
        }
    }

    /** Stores {@code cert} as the accepted certificate of the key (replacing an earlier one). */
    public static void addCertification(String key, X509Certificate cert) {
        if (key == null || key.isEmpty() || cert == null)
            return;
        SslCertification certification;
        try {
            certification = new SslCertification(key, cert.getEncoded());
        } catch (CertificateEncodingException e) {
            DebugLog.log(e);
            return;
        }
        synchronized (sCertifications) {
            sCertifications.put(key, certification);
        }
        if (sContext != null) {
            try {
                CertificateController db = new CertificateController(sContext);
                db.deleteCertificationFromDB(key);
                db.newCertificateToDB(certification);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /** Forgets the certificates of the server (its id and its "id:port" keys) and its white-list entry. */
    public static void removeCertification(String serverUid, Context context) {
        if (serverUid == null)
            return;
        setContext(context);
        CertificateController db = context != null ? new CertificateController(context) : null;
        synchronized (sCertifications) {
            Iterator<String> it = sCertifications.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals(serverUid) || key.startsWith(serverUid + ":")) {
                    it.remove();
                    if (db != null && !key.equals(serverUid))
                        db.deleteCertificationFromDB(key);
                }
            }
        }
        if (db != null)
            db.deleteCertificationFromDB(serverUid);
        sWhiteList.remove(serverUid);
    }

    /** Accepts the certificate the server presents from now on in this run (after the user or a login let it pass). */
    public static void addWhiteList(String serverUid) {
        if (serverUid != null && !serverUid.isEmpty())
            sWhiteList.add(serverUid);
    }

    /** Whether the server id (or the id part of "id:port") is on the white list. */
    public static boolean isInWhiteList(String key) {
        if (key == null || key.isEmpty())
            return false;
        if (sWhiteList.contains(key))
            return true;
        int colon = key.indexOf(':');
        return colon > 0 && sWhiteList.contains(key.substring(0, colon));
    }
}
