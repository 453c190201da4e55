// Stand-in for the maker's common library (com.lanmetro.common.library): address rules, default ports, same-NAS check.
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;

import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Default ports of the NAS, rules that tell kinds of address apart (LAN IP, DDNS name, cloud name,
 * device name) and the check that a NAS answering at an address is the one of a profile.
 */
public class QCL_QNAPCommonResource {
    public static final String SYSTEM_PORT_SSL_OFF = "8080";
    public static final String SYSTEM_PORT_SSL_ON = "443";
    public static final int SYSTEM_PORT_SSL_OFF_INT = 8080;
    public static final int SYSTEM_PORT_SSL_ON_INT = 443;

    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    /** The cloud domain texts are built in; nothing to load. */
    public static void updateMyqnapcloudDefString(Context context) {
    }

    /** The wake-up service of the maker's robot device is not present here. */
    public static void stopKoibotWackUpService(Activity activity) {
    }

    public static boolean isIPV4(String host) {
        if (host == null || !IPV4.matcher(host).matches()) {
            return false;
        }
        for (String part : host.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /** True for an IPv6 literal (with or without brackets). */
    public static boolean isIPV6(String host) {
        if (host == null) {
            return false;
        }
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return h.contains(":") && h.matches("[0-9a-fA-F:.%]+");
    }

    /** An IPv6 literal in brackets, as it goes into a URL. */
    public static String appendIPV6(String host) {
        return host.startsWith("[") ? host : "[" + host + "]";
    }

    /** True for a private, loopback or link-local IPv4 address. */
    public static boolean checkIsLanIP(String host) {
        if (!isIPV4(host)) {
            return false;
        }
        String[] p = host.split("\\.");
        int a = Integer.parseInt(p[0]);
        int b = Integer.parseInt(p[1]);
        return a == 10 || a == 127 || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168) || (a == 169 && b == 254);
    }

    /** True for a domain name (not an IP address). */
    public static boolean checkIsDDNS(String host) {
        return host != null && host.contains(".") && !isIPV4(host) && !isIPV6(host);
    }

    /** True for a name of the maker's cloud. */
    public static boolean checkHasQNAPcloudName(String host) {
        return host != null && host.toLowerCase().contains("myqnapcloud");
    }

    /** True for a bare cloud device name (a single label, no dots, not an address). */
    public static boolean checkIsDeviceName(String host) {
        return host != null && !host.isEmpty() && !host.contains(".") && !isIPV6(host)
                && !host.equalsIgnoreCase("localhost") && host.matches("[A-Za-z0-9-]+");
    }

    /** The device name of a cloud name ("name.myqnapcloud.com" gives "name"), empty otherwise. */
    public static String getDeviceNameFromMyqnapcloudDDNS(String ddns) {
        if (ddns == null || !checkHasQNAPcloudName(ddns)) {
            return "";
        }
        int dot = ddns.indexOf('.');
        return dot > 0 ? ddns.substring(0, dot) : "";
    }

    /** The server's cloud device name: the stored one, else one taken from its host, else empty. */
    public static String getDeviceNameFromServer(QCL_Server server) {
        if (server == null) {
            return "";
        }
        if (!server.getDeviceName().isEmpty()) {
            return server.getDeviceName();
        }
        String host = server.getHost();
        if (checkHasQNAPcloudName(host)) {
            return getDeviceNameFromMyqnapcloudDDNS(host);
        }
        if (checkIsDeviceName(host)) {
            return host;
        }
        return "";
    }

    /** The host the server's login starts from. */
    public static String getFullHostName(QCL_Server server) {
        return server.getHost().trim();
    }

    /** True for the maker's wake-up device (its model name starts with "QWU"). */
    public static boolean isQuWakeUpDevice(QCL_Server server) {
        return server != null && server.getModelName().toUpperCase().startsWith("QWU");
    }

    /** Certificate handling of an HTTPS connection to the server (see QtsHttpConnection.setSSLConnectionInfo). */
    public static void setConnectionInfo(HttpsURLConnection connection, String serverID, boolean sslCertificatePass, Object unused) {
        QtsHttpConnection.setSSLConnectionInfo(connection, serverID, sslCertificatePass);
    }

    /**
     * Checks that the NAS that answered (its address list) is the profile's NAS: empty when the
     * profile knows no addresses yet or shares one with the list, else a warning text.
     */
    public static String checkIsSameNAS(Context context, QCL_Server server, QCL_DomainIPList domainList) {
        ArrayList<String> known = new ArrayList<>(server.getLocalIP().values());
        known.addAll(server.getDdnsList());
        if (!server.getExternalIP().isEmpty()) {
            known.add(server.getExternalIP());
        }
        if (known.isEmpty() || domainList == null) {
            return "";
        }
        ArrayList<String> reported = new ArrayList<>(domainList.getLanIPs());
        reported.addAll(domainList.getDdnsList());
        reported.add(domainList.getExtIP());
        reported.add(domainList.getMyCloudNas());
        for (String address : reported) {
            if (address != null && !address.isEmpty() && (known.contains(address) || address.equalsIgnoreCase(server.getHost()))) {
                return "";
            }
        }
        return "The device at " + server.getHost() + " does not report any address known for \"" + server.getName()
                + "\". It may be another device.";
    }
}
