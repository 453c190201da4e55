// Stand-in for the maker's common library (com.lanmetro.common.library): network state of the device.
package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device: connected or not, the kind of network, the device's own address.
 */
public class QCL_NetworkCheck {

    /** True when the device has a connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Same as isNetworkAvailable. */
    public static boolean networkIsAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /** 2 local network (Wi-Fi or Ethernet), 1 mobile data, 0 none found. */
    public static int getConnectiveType() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback() || !nif.getInetAddresses().hasMoreElements()) {
                    continue;
                }
                String name = nif.getName().toLowerCase();
                if (name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("en") || name.startsWith("wl")) {
                    return 2;
                }
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp")) {
                    return 1;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /** The device's first non-loopback address (IPv4 or IPv6), empty when none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                    if (!useIPv4 && addr instanceof Inet6Address) {
                        String text = addr.getHostAddress();
                        int zone = text.indexOf('%');
                        return zone < 0 ? text.toUpperCase() : text.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }
}
