/*
 * Fetches small pieces of device information from a server over a plain HTTP or HTTPS GET before
 * login: a CUID, optionally a MAC0 value, and whether the server reports a "qne" OS. Each public
 * lookup builds its URL from the server's SSL flag, the host string and the port, then hands it to
 * setRequest. setRequest returns the whole response body as text, or an empty string on failure or
 * cancellation. It also passes the live connection to the optional result controller, so the
 * caller can cancel the request, and it records an error code there. The lookups parse that text
 * and fall back to empty or false values.
 */
package com.zendavel.qvr.controller;

import android.util.Log;

import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.setting.SystemConfig;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

/**
 * Holds only static helpers and no instance state, so every call is independent apart from the
 * shared result controller passed in.
 */
public class ListController {

    private static final String SSLON = "https://";
    private static final String SSLOFF = "http://";

    public static final String TAG = "[QNAP]---";

    /**
     * Never returns null; the returned info carries an empty CUID whenever the request fails, the
     * body lacks "cuid", or any step throws.
     */
    public static QCL_CuidInfo getCuidByAuthLogin(QCL_Server qclServer, String strSID, int timeoutSEC, String port, QBW_CommandResultController cmdResultController) {
        QCL_CuidInfo cuid_info = new QCL_CuidInfo();
        String cuid = "";
        try {
            String srt_http_header;
            boolean isSSLOff = true;
            // Only the exact value "0" selects plain HTTP; any other SSL value, including an empty
            // one, selects HTTPS.
            if (qclServer.getSSL().equals("0")) {
                srt_http_header = SSLOFF;
                isSSLOff = true;
            } else {
                srt_http_header = SSLON;
                isSSLOff = false;
            }

            String target_url = srt_http_header + strSID + ":" + port + "/cgi-bin/authLogin.cgi?";
            DebugLog.log("0824cuid destUrl: " + com.zendavel.qvr.common.SensitiveUrlSanitizer.sanitize(target_url)); // Sanitize credentials from authLogin.cgi URL
            String xmlString = setRequest(null, qclServer, target_url, isSSLOff, timeoutSEC, cmdResultController);
            DebugLog.log("0824cuid xmlString: " + com.zendavel.qvr.common.SensitiveUrlSanitizer.sanitize(xmlString)); // Sanitize credentials from authLogin.cgi response
            
            if (!xmlString.isEmpty()) {
                // The substring test runs before the XML tag lookup, so bodies that never mention
                // cuid skip parsing and keep the empty default.
                if (xmlString.contains("cuid")) {
                    QCL_CommonFunctions xmlParser = new QCL_CommonFunctions(xmlString.toString());
                    cuid = xmlParser.getTagValue("cuid");
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        cuid_info.setCuid(cuid);
        return cuid_info;
    }

    /**
     * Tries the prepare endpoint first, which returns JSON with CUID and MAC0. If anything there
     * throws, including a non-JSON body, it falls back to getCuidByAuthLogin.
     */
    public static QCL_CuidInfo getCuidBeforeLogin(QCL_Server qclServer, String strSID, int timeoutSEC, String port, QBW_CommandResultController cmdResultController) {
        QCL_CuidInfo cuid_info = new QCL_CuidInfo();
        String cuid = "";
        String mac0 = "";
        try {
            String srt_http_header;
            boolean isSSLOff = true;
            if (qclServer.getSSL().equals("0")) {
                srt_http_header = SSLOFF;
                isSSLOff = true;
            } else {
                srt_http_header = SSLON;
                isSSLOff = false;
            }
            // The username is URL-encoded as UTF-8 so that spaces or characters such as & in it
            // cannot break the query string.
            String target_url = srt_http_header + strSID + ":" + port + "/cgi-bin/qsync/qsyncsrvPrepare.cgi?user=" + URLEncoder.encode(qclServer.getUsername(), "UTF-8");
            DebugLog.log("0824cuid destUrl: " + com.zendavel.qvr.common.SensitiveUrlSanitizer.sanitize(target_url)); // Sanitize credentials from qsyncsrvPrepare.cgi URL
            String qsyncsrvPreparestring = setRequest(null , qclServer, target_url, isSSLOff, timeoutSEC, cmdResultController);
            DebugLog.log("0824cuid xmlString: " + com.zendavel.qvr.common.SensitiveUrlSanitizer.sanitize(qsyncsrvPreparestring)); // Sanitize credentials from qsyncsrvPrepare.cgi response

            if (!qsyncsrvPreparestring.isEmpty()) {
                JSONObject object = new JSONObject(qsyncsrvPreparestring);
                // getString throws when the key is absent, so the raw-text check guards it. If
                // "CUID" appears only inside some other value, the throw sends control to the
                // fallback below.
                if (qsyncsrvPreparestring.contains("CUID")) {
                    cuid = object.getString("CUID");
                }

                if (qsyncsrvPreparestring.contains("MAC0")) {
                    mac0 = object.getString("MAC0");
                }
            }
        } catch (Exception ignore) {
            Log.d("getCuidBeforeLogin", "qsyncsrvPrepare: has Removed, use getCuidByAuthLogin instead");
            // On this path the caller gets the object built by getCuidByAuthLogin. The writes in
            // finally only touch the local cuid_info, which is then discarded, so no MAC0 is set
            // by this method.
            return getCuidByAuthLogin(qclServer, strSID, timeoutSEC, port, cmdResultController);
        } finally {
            cuid_info.setCuid(cuid);
            cuid_info.setMac0(mac0);
        }
        return cuid_info;
    }

    /**
     * Returns true only when the JSON reply has an "os" entry whose string contains lowercase
     * "qne". An empty reply, a missing key, a non-string value (the cast throws) or any other
     * exception yields false.
     */
    public static boolean getIsQNEBeforeLogin(QCL_Server qclServer, String strSID, String port, QBW_CommandResultController cmdResultController) {

        try {
            Map<String, Object> outMap = new HashMap<>();
            String srt_http_header;
            boolean isSSLOff;
            if (qclServer.getSSL().equals("0")) {
                srt_http_header = "http";
                isSSLOff = true;
            } else {
                srt_http_header = "https";
                isSSLOff = false;
            }
            String target_url = String.format(Locale.US, srt_http_header + "://%s:%s/qvrentry", strSID, port);
            String serverString = setRequest(null, qclServer, target_url, isSSLOff, 0, cmdResultController);
            if (!serverString.isEmpty()) {
                outMap = CommonFunctions.jsonToMap(serverString);
            }
            if (outMap.containsKey("os")) {
                String os_type = (String) outMap.get("os");
                return os_type.contains("qne");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * The session is consulted only when server is null, and only for HTTPS connection setup.
     * Connect and read timeouts are fixed at 30 s and 60 s. Lines are rejoined with "\n", so a
     * body of lines "a" and "b" becomes "a\nb\n". Error codes go to the controller only while it
     * is not cancelled: 4 for timeout or EOF, 41 for a handshake failure or an unverified host, 2
     * for other I/O errors.
     */
    public static String setRequest(QCL_Session session, QCL_Server server, String target_url, boolean isSSLOff, int timeoutSEC, QBW_CommandResultController cmdResultController) {
        String returnValue = "";
        HttpURLConnection conn = null;
        HttpsURLConnection sslConn = null;
        BufferedReader in = null;
        StringBuilder country_response = null;

        try {
            URL url = new URL(target_url);
            if (isSSLOff) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");

                if (SystemConfig.appUserAgentName != null && SystemConfig.appUserAgentName.length() > 0) {
                    conn.setRequestProperty("User-Agent", SystemConfig.appUserAgentName);
                }
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                // Handing the connection to the controller lets its owner disconnect it from
                // another thread while the read below is blocked.
                if (cmdResultController != null) {
                    cmdResultController.setHttpUrlConnection(conn);
                }

                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            } else {
                sslConn = (HttpsURLConnection) url.openConnection();
                // The unique ID and the certificate-accepted flag come from server if given,
                // otherwise from the session's server, otherwise empty and false.
                QCL_QNAPCommonResource.setConnectionInfo(sslConn, (server != null ? server.getUniqueID() : (session != null ? session.getServer().getUniqueID() : "")), (server != null ? server.isSslCertificatePass() : (session != null ? session.getServer().isSslCertificatePass() : false)), null);
                sslConn.setUseCaches(false);
                sslConn.setDoOutput(false);
                sslConn.setDoInput(true);
                sslConn.setRequestMethod("GET");

                if (SystemConfig.appUserAgentName != null && SystemConfig.appUserAgentName.length() > 0) {
                    sslConn.setRequestProperty("User-Agent", SystemConfig.appUserAgentName);
                }
                sslConn.setConnectTimeout(30000);
                sslConn.setReadTimeout(60000);
                if (cmdResultController != null) {
                    cmdResultController.setHttpUrlConnection(sslConn);
                }
                in = new BufferedReader(new InputStreamReader(sslConn.getInputStream()));
            }

            country_response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                country_response.append(line + "\n");
                // On cancel, drop the connection and discard the partial response
                if (cmdResultController != null && cmdResultController.isCancelled()) {
                    // Disconnecting from the reading thread as well ensures the socket is released
                    // at once instead of waiting for the finally block.
                    if (isSSLOff) {
                        conn.disconnect();
                    } else {
                        sslConn.disconnect();
                    }
                    // Clearing the builder makes the method return an empty string, so a cancelled
                    // call never yields a truncated body.
                    country_response = null;
                    break;
                }
            }
            // Closed here on the normal path; the finally block closes it after an exception.
            in.close();
        } catch (SocketTimeoutException e) {
            if (cmdResultController != null && !cmdResultController.isCancelled()) {
                cmdResultController.setErrorCode(4);
            }
            DebugLog.log(e);
        } catch (EOFException e) {
            if (cmdResultController != null && !cmdResultController.isCancelled()) {
                cmdResultController.setErrorCode(4);
            }
            DebugLog.log(e);
        } catch (SSLHandshakeException e) {
            DebugLog.log(TAG + "setRequest SSLHandshakeException");
            if (cmdResultController != null && !cmdResultController.isCancelled()) {
                cmdResultController.setErrorCode(41);
            }
            DebugLog.log(e);
        } catch (java.io.IOException e) {
            if (cmdResultController != null) {
                // A hostname-verification failure surfaces as a plain IOException, so it is
                // recognised by its message text and mapped to the same code 41 as a handshake
                // failure.
                if (e.getMessage() != null && e.getMessage().contains("was not verified")) {
                    if (!cmdResultController.isCancelled()) {
                        cmdResultController.setErrorCode(41);
                    }
                } else {
                    if (!cmdResultController.isCancelled()) {
                        cmdResultController.setErrorCode(2);
                    }
                }
            }
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (sslConn != null) {
                sslConn.disconnect();
            }
            // Clearing the stored connection stops the controller from holding or disconnecting a
            // connection that is already finished.
            if (cmdResultController != null) {
                cmdResultController.setHttpUrlConnection(null);
            }
        }
        if (country_response != null) {
            returnValue = country_response.toString();
        }
        return returnValue;
    }

}
