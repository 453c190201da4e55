// Stand-in for the maker's common library (com.lanmetro.common.library): small app helpers.
package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNASType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers: ids, names, language, the profile of a device found on the LAN, file download.
 */
public class QCL_HelperUtil {

    /** A new unique id for a server profile. */
    public static String generateServerUUID() {
        return UUID.randomUUID().toString();
    }

    /** The app's label. */
    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : context.getPackageName();
    }

    /** The app's own package name (the app that holds the login). */
    public static String getVlinkAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** Name of the station (NAS service) the app works with: the app's own name. */
    public static String getStationNameByPackageName(Context context) {
        return getApplicationName(context);
    }

    /** Language tag of the device locale, as web pages take it ("en-US"). */
    public static String getLanguageString() {
        return Locale.getDefault().toLanguageTag();
    }

    /** A new server profile for a device found by the LAN search. */
    public static QCL_Server convertServerInfo(QtsUdpRemoteNAS nas) {
        QCL_Server server = new QCL_Server();
        server.setUniqueID(generateServerUUID());
        server.setName(nas.getName().isEmpty() ? nas.getIPAddress() : nas.getName());
        server.setHost(nas.getIPAddress());
        server.setSSL(nas.isSSL() ? "1" : "0");
        String port = nas.isSSL() ? nas.getSSLPort() : nas.getPort();
        server.setPort(port.isEmpty() ? (nas.isSSL() ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF) : port);
        server.setSystemPort(nas.getPort());
        server.setSystemSSLPort(nas.getSSLPort());
        server.setModelName(nas.getModelName());
        server.setDisplayModelName(nas.getDisplayModelName());
        server.setFWversoin(nas.getFirmwareVersion());
        server.setMAC0(nas.getMacAddress());
        server.setIsQGenie(nas.getType() == QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_QGENIE);
        server.setIsNewServer(true);
        return server;
    }

    /** Downloads url into file; true when it was written. */
    public static boolean getFileFromServer(Context context, QCL_File file, String url, boolean overwrite) {
        if (file == null || url == null || url.isEmpty() || (file.exists() && !overwrite)) {
            return false;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream(); OutputStream out = file.getOutputStream(false)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
    }
}
