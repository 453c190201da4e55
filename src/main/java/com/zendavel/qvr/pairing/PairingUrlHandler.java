/*
 * Turns a pairing URI on an incoming intent into saved servers and logins. tryHandle checks the
 * scheme, clears the intent's data and hands the URI to PairingUrlParser. A parse failure becomes
 * a toast, and more than one entry goes to a confirm dialog and a bulk import. A single entry is
 * matched against the saved server list by host, port, SSL flag and, when it has credentials,
 * username. A match is logged in directly, or first has its stored credentials replaced. A new
 * server is shown in a preview dialog, saved through the server controller, and then logged in or
 * opened in the server editor.
 */
package com.zendavel.qvr.pairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.serverlogin.EditServerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the user flow once a surv*:// URI is dispatched onto
 * {@link MainNavigationDrawerActivity}: existing-server short-circuit,
 * single-server confirm dialog, multi-server bulk import.
 */
public final class PairingUrlHandler {

    private static final String TAG = "PairingUrlHandler";

    /**
     * Hosts every dialog, toast and string lookup here, and runs Login, startActivity and the
     * server list dialog.
     */
    private final MainNavigationDrawerActivity mActivity;

    public PairingUrlHandler(@NonNull MainNavigationDrawerActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Try to handle the given intent. Returns {@code true} if the intent
     * carried a surv*:// URI and was consumed (this method is idempotent
     * for already-consumed intents - calling it twice on the same intent
     * returns {@code false} the second time).
     */
    public boolean tryHandle(@Nullable Intent intent) {
        // Intents without data or with another scheme are left unchanged and return false.
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        if (!PairingUrlParser.isPairingScheme(data.getScheme())) return false;

        // Consume the URI so the same intent is handled only once.
        intent.setData(null);

        // parse either returns at least one entry or throws, which is why servers.get(0) below
        // cannot be out of range.
        List<PairingServer> servers;
        try {
            servers = PairingUrlParser.parse(data);
        } catch (PairingUrlException e) {
            Log.w(TAG, "parse failed: " + e.getMessage());
            // Only REASON_UNSUPPORTED_VERSION gets its own message; any other reason, including
            // null, shows the generic invalid text. True is still returned because the URI has
            // already been consumed.
            int msg = PairingUrlException.REASON_UNSUPPORTED_VERSION
                    .equals(e.getReason())
                    ? R.string.pairing_qr_unsupported_version
                    : R.string.pairing_qr_invalid;
            Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
            return true;
        }

        // A one-element list from a survms bundle takes the single-server path too, not the bulk
        // import.
        if (servers.size() > 1) {
            promptImportAll(servers);
        } else {
            handleSingle(servers.get(0));
        }
        return true;
    }

    // ---------------------------------------------------------------
    // Single-server flow
    // ---------------------------------------------------------------

    private void handleSingle(@NonNull PairingServer entry) {
        QCL_Server existing = findExistingServer(entry);
        if (existing != null) {
            connectExisting(existing, entry);
        } else {
            promptAddNew(entry);
        }
    }

    /**
     * Prompts only when the entry has credentials and a non-empty password that differs from the
     * stored one. Example: stored "old" and URI "new" prompts; a matching or missing password logs
     * in at once. The username was already matched in findInList whenever credentials are present.
     */
    private void connectExisting(@NonNull QCL_Server existing, @NonNull PairingServer entry) {
        if (entry.hasCredentials() && !TextUtils.isEmpty(entry.getPassword())
                && !entry.getPassword().equals(existing.getPassword())) {
            promptUpdateCredentials(existing, entry);
            return;
        }
        mActivity.Login(existing, 0);
    }

    private void promptUpdateCredentials(@NonNull QCL_Server existing,
                                         @NonNull PairingServer entry) {
        AlertDialog.Builder b = CommonFunctions.createAlertDialogV2(mActivity);
        b.setTitle(R.string.pairing_qr_add_title);
        b.setMessage(buildSinglePreview(entry));
        b.setPositiveButton(R.string.pairing_qr_btn_add_and_login,
                (DialogInterface d, int w) -> {
                    existing.setUsername(entry.getUsername());
                    existing.setPassword(entry.getPassword());
                    existing.setRememberPassword("1");
                    QVRServiceManager.getInstance().updateServerToDB(existing);
                    mActivity.Login(existing, 0);
                });
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }

    private void promptAddNew(@NonNull PairingServer entry) {
        AlertDialog.Builder b = CommonFunctions.createAlertDialogV2(mActivity);
        b.setTitle(R.string.pairing_qr_add_title);
        b.setMessage(buildSinglePreview(entry));
        b.setPositiveButton(R.string.pairing_qr_btn_add_and_login,
                (DialogInterface d, int w) -> addAndLogin(entry));
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }

    private void addAndLogin(@NonNull PairingServer entry) {
        // Without a controller nothing can be saved, so the user gets the save-failed toast and no
        // login is tried.
        QBW_ServerController ctl = QVRServiceManager.getInstance().getServerController();
        if (ctl == null) {
            Toast.makeText(mActivity, R.string.pairing_qr_save_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }
        QCL_Server server = toQclServer(entry);
        server.updateModifiedTime();
        // A failed save stops here, so no login or editor is opened for a server that was not
        // stored.
        if (!ctl.newServer(server)) {
            Toast.makeText(mActivity, R.string.pairing_qr_save_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Look up the unique ID assigned to the saved server.
        String uid = ServerControlManager.getInstance(mActivity).getLatestServerUniqueID();
        if (!TextUtils.isEmpty(uid)) {
            server.setUniqueID(uid);
        }

        // toQclServer sets a password only when the entry's password is non-empty. So an entry
        // with a username but no password also goes to the editor.
        if (entry.hasCredentials() && !TextUtils.isEmpty(server.getPassword())) {
            mActivity.Login(server, 0);
        } else {
            // No usable creds -> hand off to the editor for the user to fill in.
            Intent intent = EditServerActivity.createIntent(mActivity, server, false, 0);
            mActivity.startActivity(intent);
        }
    }

    // ---------------------------------------------------------------
    // Multi-server bulk import
    // ---------------------------------------------------------------

    private void promptImportAll(@NonNull List<PairingServer> servers) {
        AlertDialog.Builder b = CommonFunctions.createAlertDialogV2(mActivity);
        b.setTitle(R.string.pairing_qr_import_title);
        // The localized message takes the entry count, and the numbered preview list is appended
        // after a blank line.
        b.setMessage(mActivity.getString(R.string.pairing_qr_import_message, servers.size())
                + "\n\n" + buildMultiPreview(servers));
        b.setPositiveButton(R.string.pairing_qr_btn_import_all,
                (DialogInterface d, int w) -> doBulkImport(servers));
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }

    private void doBulkImport(@NonNull List<PairingServer> servers) {
        QBW_ServerController ctl = QVRServiceManager.getInstance().getServerController();
        if (ctl == null) {
            Toast.makeText(mActivity, R.string.pairing_qr_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Fetched once for the whole import. A null list is replaced by an empty one, so every
        // entry is treated as new.
        ArrayList<QCL_Server> existing = ctl.getServerList();
        if (existing == null) existing = new ArrayList<>();

        int imported = 0;
        int skipped = 0;
        for (PairingServer entry : servers) {
            // Matches against saved servers and against entries already imported in this run,
            // through the add below. Example: a bundle with two identical entries imports the
            // first and skips the second.
            if (findInList(existing, entry) != null) {
                skipped++;
                continue;
            }
            QCL_Server ns = toQclServer(entry);
            ns.updateModifiedTime();
            // A failed save is counted as neither imported nor skipped, so the two counts can add
            // up to less than the bundle size.
            if (ctl.newServer(ns)) {
                imported++;
                existing.add(ns);
            }
        }

        // The summary toast and server list dialog appear even when nothing was imported.
        Toast.makeText(
                mActivity,
                mActivity.getString(R.string.pairing_qr_import_done, imported, skipped),
                Toast.LENGTH_LONG).show();
        mActivity.showServerListDialog();
    }

    // ---------------------------------------------------------------
    // Matching / mapping
    // ---------------------------------------------------------------

    @Nullable
    private QCL_Server findExistingServer(@NonNull PairingServer entry) {
        // A missing controller or list yields null, which handleSingle treats as a new server.
        QBW_ServerController ctl = QVRServiceManager.getInstance().getServerController();
        if (ctl == null) return null;
        ArrayList<QCL_Server> all = ctl.getServerList();
        if (all == null) return null;
        return findInList(all, entry);
    }

    @Nullable
    private static QCL_Server findInList(@NonNull List<QCL_Server> all, @NonNull PairingServer entry) {
        // Ports are compared as strings, so 8080 matches a stored "8080" but not "08080".
        String portStr = String.valueOf(entry.getPort());
        boolean wantSsl = entry.isSsl();
        for (QCL_Server s : all) {
            if (s == null) continue;
            if (!hostEquals(s.getHost(), entry.getHost())) continue;
            if (!portStr.equals(s.getPort())) continue;
            // Only an SSL value of "1" counts as SSL; any other stored value counts as plain.
            boolean sSsl = "1".equals(s.getSSL());
            if (sSsl != wantSsl) continue;
            // The username is only compared when the entry carries credentials. Without them, the
            // first server with the same host, port and SSL flag wins, whatever its user.
            if (entry.hasCredentials()
                    && !entry.getUsername().equals(s.getUsername())) continue;
            return s;
        }
        return null;
    }

    private static boolean hostEquals(@Nullable String a, @Nullable String b) {
        // Null hosts compare as empty, and the case-insensitive compare lets "NAS.local" match
        // "nas.local".
        String ah = a == null ? "" : a;
        String bh = b == null ? "" : b;
        return ah.equalsIgnoreCase(bh);
    }

    @NonNull
    private QCL_Server toQclServer(@NonNull PairingServer entry) {
        QCL_Server s = new QCL_Server();
        // An empty name falls back to the host, so the saved server always has a display name when
        // the host is set.
        s.setName(TextUtils.isEmpty(entry.getName()) ? entry.getHost() : entry.getName());
        s.setHost(entry.getHost());
        String portStr = String.valueOf(entry.getPort());
        s.setPort(portStr);
        s.setSSL(entry.isSsl() ? "1" : "0");
        // The URI port goes into the system port field for the chosen protocol. The other field
        // gets the library's default constant.
        if (entry.isSsl()) {
            s.setSystemSSLPort(portStr);
            s.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
        } else {
            s.setSystemPort(portStr);
            s.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
        }
        // Auto port is off, and both user-entered port fields carry the same URI port.
        s.setUseAutoPort(false);
        s.setUserInputInternalPort(portStr);
        s.setUserInputExternalPort(portStr);
        // The remember flag is "1" only when a non-empty password is stored. Entries without
        // credentials get an empty username and password.
        if (entry.hasCredentials()) {
            s.setUsername(entry.getUsername());
            if (!TextUtils.isEmpty(entry.getPassword())) {
                s.setPassword(entry.getPassword());
                s.setRememberPassword("1");
            } else {
                s.setRememberPassword("0");
            }
        } else {
            s.setUsername("");
            s.setPassword("");
            s.setRememberPassword("0");
        }
        return s;
    }

    // ---------------------------------------------------------------
    // Dialog preview text. Never includes the password; only flags
    // whether one is present.
    // ---------------------------------------------------------------

    @NonNull
    private String buildSinglePreview(@NonNull PairingServer entry) {
        // Builds one line each for the name (if present), host:port and SSL state. Then come the
        // username and a password-present line, or a no-credentials line. When credentials exist,
        // a blank line and the credentials warning follow. The password text itself is never
        // added.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(entry.getName())) {
            sb.append(mActivity.getString(R.string.pairing_qr_field_name, entry.getName()))
              .append('\n');
        }
        sb.append(mActivity.getString(R.string.pairing_qr_field_host,
                entry.getHost() + ":" + entry.getPort())).append('\n');
        sb.append(mActivity.getString(R.string.pairing_qr_field_ssl,
                mActivity.getString(entry.isSsl() ? R.string.pairing_qr_ssl_on
                                                  : R.string.pairing_qr_ssl_off)))
          .append('\n');
        if (entry.hasCredentials()) {
            sb.append(mActivity.getString(R.string.pairing_qr_field_user, entry.getUsername()))
              .append('\n');
            if (!TextUtils.isEmpty(entry.getPassword())) {
                sb.append(mActivity.getString(R.string.pairing_qr_field_password_filled))
                  .append('\n');
            }
            sb.append('\n');
            sb.append(mActivity.getString(R.string.pairing_qr_warning_creds));
        } else {
            sb.append(mActivity.getString(R.string.pairing_qr_field_no_credentials)).append('\n');
        }
        return sb.toString();
    }

    @NonNull
    private String buildMultiPreview(@NonNull List<PairingServer> servers) {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (PairingServer entry : servers) {
            sb.append(i++).append(". ");
            if (!TextUtils.isEmpty(entry.getName())) {
                sb.append(entry.getName()).append("  ");
            }
            sb.append(entry.getHost()).append(':').append(entry.getPort());
            sb.append(entry.isSsl() ? "  (HTTPS)" : "  (HTTP)");
            if (entry.hasCredentials()) {
                sb.append("  @").append(entry.getUsername());
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
