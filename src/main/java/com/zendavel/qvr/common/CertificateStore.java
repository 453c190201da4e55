/*
 * Reconciles stored certificate rows with the controller's server list. First it collapses
 * duplicate rows for a kept server id down to the first row read. Then it loads the table into
 * CertificateHelper and removes certificates whose id is not kept. Nothing is touched unless the
 * server list is read successfully and matches the controller's count. The keeps method decides
 * retention both when deduplicating and when removing.
 */
package com.zendavel.qvr.common;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.cerificate.CertificateController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.cerificate.SslCertification;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CertificateStore {

    private CertificateStore() {}

    /**
     * An id is kept if its server passed the SSL check, or if it has the form prefix:suffix and
     * the prefix is a live server id. Example: "abc:443" is kept when "abc" is live, but ":443" is
     * not, since the colon must come after index 0. A bare live id without a colon is kept only
     * through the SSL set.
     */
    static boolean keeps(String serverUid, Set<String> sslSignupPass, Set<String> liveServerUids) {
        if (serverUid == null || serverUid.isEmpty()) return false;
        if (sslSignupPass.contains(serverUid)) return true;
        int colon = serverUid.indexOf(':');
        return colon > 0 && liveServerUids.contains(serverUid.substring(0, colon));
    }

    public static void restore(Context context, QBW_ServerController controller) {
        CertificateHelper.setContext(context);

        List<QCL_Server> servers;
        int indexCount;
        try {
            servers = controller.getServerList();
            indexCount = controller.getSeverListCount();
        } catch (Exception e) {
            DebugLog.log(e);
            return;
        }
        // A size that differs from the reported count aborts the whole pass, so a partial list
        // never causes removals.
        if (servers == null || servers.isEmpty() || servers.size() != indexCount) return;

        Set<String> sslSignupPass = new HashSet<>();
        Set<String> liveServerUids = new HashSet<>();
        for (QCL_Server s : servers) {
            if (s == null || s.getUniqueID() == null) continue;
            liveServerUids.add(s.getUniqueID());
            if (s.isSslCertificatePass()) sslSignupPass.add(s.getUniqueID());
        }

        CertificateController db = new CertificateController(context);
        List<SslCertification> dbCerts = db.getCertificationListFromDB();
        if (dbCerts == null) return;

        // LinkedHashMap keeps the first row seen for each id, in read order, so that earliest row
        // is the one preserved.
        Map<String, SslCertification> keeperByUid = new LinkedHashMap<>();
        Map<String, Integer> rowsByUid = new LinkedHashMap<>();
        for (SslCertification c : dbCerts) {
            if (c == null || c.getServerUid() == null) continue;
            if (!keeperByUid.containsKey(c.getServerUid())) {
                keeperByUid.put(c.getServerUid(), c);
            }
            Integer rows = rowsByUid.get(c.getServerUid());
            rowsByUid.put(c.getServerUid(), rows == null ? 1 : rows + 1);
        }

        for (Map.Entry<String, SslCertification> entry : keeperByUid.entrySet()) {
            int rows = rowsByUid.get(entry.getKey());
            // Only ids that have duplicates and are also kept get rewritten: every row for the id
            // is deleted and the first row is re-inserted. For example, three rows for "abc:443"
            // become one.
            if (rows > 1 && keeps(entry.getKey(), sslSignupPass, liveServerUids)) {
                db.deleteCertificationFromDB(entry.getKey());
                db.newCertificateToDB(entry.getValue());
            }
        }

        // The load runs after deduplication, so the helper reads at most one row per kept id.
        CertificateHelper.loadCertificateFromDB(context);

        int dropped = 0;
        for (String uid : keeperByUid.keySet()) {
            // Ids that are not kept are removed through the helper and counted for the log line
            // below.
            if (!keeps(uid, sslSignupPass, liveServerUids)) {
                CertificateHelper.removeCertification(uid, context);
                dropped++;
            }
        }
        DebugLog.log("CertificateStore: " + dbCerts.size() + " rows, " + keeperByUid.size()
                + " ids, " + dropped + " dropped");
    }
}
