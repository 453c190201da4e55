// Stand-in for the maker's login library (com.lanmetro.base.wrapper): network checks before a login.
package com.lanmetro.base.wrapper.utility;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

/** Network checks before a login. */
public class QBW_NetworkUtil {

    /** False for a server on this device (loopback), whose login needs no network; true otherwise. */
    public static boolean needCheckNetwork(QCL_Server server) {
        String host = server != null ? server.getHost() : "";
        return !(host.startsWith("127.") || host.equalsIgnoreCase("localhost"));
    }

    public static boolean networkIsAvailable(Context context) {
        return QCL_NetworkCheck.isNetworkAvailable(context);
    }
}
