/*
 * Builds an ordered list of ways to reach a server from its stored host, LAN IP, cloud link device
 * name, DDNS and external IP fields, and maps each type code to a label string resource.
 * ConnectionMethodChooser fills and labels its dialog rows with these two methods, and
 * shouldShowConnectionMethodSelector uses the same list to decide whether a choice is worth
 * offering.
 */
package com.zendavel.qvr.serverlogin;

import com.zendavel.qvr.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

import java.util.ArrayList;
import java.util.List;

public class ConnectionMethodHelper {

    /**
     * Type codes carried in ConnectMethod.connectType; applyPick stores them as the server's
     * first-priority type and the chooser matches them back, so each value has to keep its
     * meaning.
     */
    private static final int CON_TYPE_HOST           = 0;
    private static final int CON_TYPE_LAN_IP         = 1;
    private static final int CON_TYPE_WAN_IP         = 2;
    private static final int CON_TYPE_MYQNAPCLOUD    = 3;
    private static final int CON_TYPE_CLOUD_LINK     = 4;
    private static final int CON_TYPE_CLOUD_LINK_ALT = 5;
    private static final int CON_TYPE_DDNS           = 7;

    /**
     * List the server's access entries as ConnectMethod: host, LAN IPs,
     * cloud link device name, DDNS names and external IP.
     */
    public static List<ConnectMethod> getConnectionMethods(QCL_Server server) {
        // The order is fixed (host, LAN IPs, cloud link, DDNS names, external IP), and the
        // chooser's row indexes follow it.
        List<ConnectMethod> list = new ArrayList<>();

        String hostname = server.getHost();
        // A null host still yields a host entry whose address is empty, since ConnectMethod
        // rejects only a null address.
        if (hostname == null) {
            hostname = "";
        } else if (QCL_QNAPCommonResource.isIPV6(hostname)) {
            hostname = QCL_QNAPCommonResource.appendIPV6(hostname);
        }
        // The host entry is skipped when the server reports duplicate host info.
        if (!server.hasDuplicateHostInfo()) {
            list.add(new ConnectMethod(CON_TYPE_HOST, hostname));
        }

        for (String ip : server.getLocalIP().values()) {
            list.add(new ConnectMethod(CON_TYPE_LAN_IP, ip));
        }

        String cloudId = QCL_QNAPCommonResource.getDeviceNameFromServer(server);
        if (cloudId != null && !cloudId.isEmpty()) {
            list.add(new ConnectMethod(CON_TYPE_CLOUD_LINK, cloudId));
        }

        for (String ddns : server.getDdnsList()) {
            list.add(new ConnectMethod(CON_TYPE_DDNS, ddns));
        }

        String externalIp = server.getExternalIP();
        if (externalIp != null && !externalIp.isEmpty()) {
            list.add(new ConnectMethod(CON_TYPE_WAN_IP, externalIp));
        }

        return list;
    }

    public static boolean shouldShowConnectionMethodSelector(QCL_Server server) {
        if (server == null) return false;
        // A choice is offered only in connect mode 0 and only with more than one method. For
        // example, a host plus one LAN IP gives 2 entries and the selector shows, while a lone
        // host entry gives 1 and it does not.
        if (server.getConnectMode() != 0) return false;
        List<ConnectMethod> methods = getConnectionMethods(server);
        return methods.size() > 1;
    }

    public static int getConnectionTypeStringRes(int connectType) {
        switch (connectType) {
            case CON_TYPE_HOST:           return R.string.by_host;
            case CON_TYPE_LAN_IP:         return R.string.by_lan_ip;
            case CON_TYPE_WAN_IP:         return R.string.by_wan_ip;
            case CON_TYPE_MYQNAPCLOUD:    return R.string.by_myqnapcloud_ddns;
            // Codes 4 and 5 share the cloud link label, and any unknown code falls back to the
            // host label.
            case CON_TYPE_CLOUD_LINK:
            case CON_TYPE_CLOUD_LINK_ALT: return R.string.by_cloudlink;
            case CON_TYPE_DDNS:           return R.string.by_ddns;
            default:                      return R.string.by_host;
        }
    }
}
