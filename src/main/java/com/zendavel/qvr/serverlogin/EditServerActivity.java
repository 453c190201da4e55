/*
 * Edits one server profile's connection settings and either stores them or deletes the profile,
 * returning the outcome to the caller. createIntent packs the server, the add flag and the error
 * code. initMainFrameControl unpacks them, fills the fields and wires the save, login and delete
 * buttons. save and delete both set a result and finish, and save reports whether connection
 * settings changed so the caller can decide whether to reconnect.
 */
package com.zendavel.qvr.serverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.ServerControlManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

/**
 * Adds a server by host, or edits or deletes a stored one.
 * Extras in: {@code server} (the server to edit, or one found by the LAN search to add),
 * {@code addServer} (true to add a new profile), {@code errorCode} (the login error that led here,
 * 0 for none). Results: {@link Activity#RESULT_OK} saved, {@link #RESULT_SAVE_AND_LOGIN} saved and
 * log in, {@link #RESULT_DELETED} deleted, {@link #RESULT_DELETED_AND_LOGOUT} deleted the connected
 * server; with extras {@code server} and {@code connection_changed}.
 */
public class EditServerActivity extends BaseActionBarActivity {
    public static final int RESULT_SAVE_AND_LOGIN = 1;
    public static final int RESULT_DELETED = 2;
    public static final int RESULT_DELETED_AND_LOGOUT = 3;

    /**
     * Null when adding without a found server; save builds its result from a new QCL_Server and
     * leaves this object as it was.
     */
    private QCL_Server mOriginalServer = null;
    private boolean mAddServer = false;
    private EditText mNameEt;
    private EditText mHostEt;
    private EditText mPortEt;
    private SwitchCompat mSslSwitch;
    private EditText mUsernameEt;
    private EditText mPasswordEt;
    private CheckBox mRememberCb;
    private TextView mErrorTv;

    /** Builds the intent that opens the editor for {@code server}. */
    public static Intent createIntent(Context context, QCL_Server server, boolean addServer, int errorCode) {
        Intent intent = new Intent(context, EditServerActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("addServer", addServer);
        intent.putExtra("errorCode", errorCode);
        return intent;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_edit_server;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        mOriginalServer = intent.getParcelableExtra("server");
        // Adding is forced whenever no server arrived, which also hides the delete button, so
        // delete never runs with a null mOriginalServer.
        mAddServer = intent.getBooleanExtra("addServer", false) || mOriginalServer == null;
        setActionBarTitle(getString(mAddServer ? R.string.add_server_title : R.string.edit_server_title));

        mNameEt = findViewById(R.id.et_server_name);
        mHostEt = findViewById(R.id.et_server_host);
        mPortEt = findViewById(R.id.et_server_port);
        mSslSwitch = findViewById(R.id.switch_server_ssl);
        mUsernameEt = findViewById(R.id.et_server_username);
        mPasswordEt = findViewById(R.id.et_server_password);
        mRememberCb = findViewById(R.id.cb_server_remember_password);
        mErrorTv = findViewById(R.id.tv_edit_server_error);

        if (mOriginalServer != null) {
            mNameEt.setText(mOriginalServer.getName());
            mHostEt.setText(mOriginalServer.getHost());
            mPortEt.setText(mOriginalServer.getPort());
            mSslSwitch.setChecked(mOriginalServer.isSSL());
            mUsernameEt.setText(mOriginalServer.getUsername());
            mPasswordEt.setText(mOriginalServer.getPassword());
            // The box is checked unless the stored flag is exactly "0", so null or any other value
            // counts as remembered.
            mRememberCb.setChecked(!"0".equals(mOriginalServer.getDoRememberPassword()));
        }
        // Any nonzero code shows the same connection-failure text; the code itself is not shown.
        if (intent.getIntExtra("errorCode", 0) != 0) {
            mErrorTv.setText(R.string.str_connection_fail);
            mErrorTv.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btn_server_save).setOnClickListener(v -> save(Activity.RESULT_OK));
        findViewById(R.id.btn_server_login).setOnClickListener(v -> save(RESULT_SAVE_AND_LOGIN));
        View delete = findViewById(R.id.btn_server_delete);
        delete.setVisibility(mAddServer ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(v -> delete());
        return true;
    }

    /** Stores the entered settings (a new profile when adding) and returns them with {@code resultCode}. */
    protected void save(int resultCode) {
        String host = mHostEt.getText().toString().trim();
        // A blank or all-space host stops the save with a message and leaves the screen open.
        if (host.isEmpty()) {
            mErrorTv.setText(R.string.edit_server_host_required);
            mErrorTv.setVisibility(View.VISIBLE);
            return;
        }
        QCL_Server server = (mOriginalServer != null) ? new QCL_Server(mOriginalServer) : new QCL_Server();
        boolean ssl = mSslSwitch.isChecked();
        String port = mPortEt.getText().toString().trim();
        // A blank port falls back by the switch state: with SSL on it becomes SYSTEM_PORT_SSL_ON,
        // with SSL off SYSTEM_PORT_SSL_OFF.
        if (port.isEmpty()) {
            port = ssl ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
        }
        String name = mNameEt.getText().toString().trim();
        // A blank name takes the host, so a profile saved as just a host is listed under that
        // host.
        server.setName(name.isEmpty() ? host : name);
        server.setHost(host);
        server.setPort(port);
        server.setSSL(ssl ? "1" : "0");
        // Only the system port matching the SSL choice is written; the other one is not set here.
        if (ssl) {
            server.setSystemSSLPort(port);
        } else {
            server.setSystemPort(port);
        }
        // Auto port is turned off, and the same port is written as both the internal and the
        // external user port.
        server.setUseAutoPort(false);
        server.setUserInputInternalPort(port);
        server.setUserInputExternalPort(port);
        server.setUsername(mUsernameEt.getText().toString().trim());
        // Unlike the other fields, the password is not trimmed, so leading and trailing spaces are
        // kept.
        server.setPassword(mPasswordEt.getText().toString());
        server.setRememberPassword(mRememberCb.isChecked() ? "1" : "0");

        QBW_ServerController controller = ServerControlManager.getInstance(this);
        // Stays true for a new profile; an edit compares the old and new settings through
        // ServerConnectionSettings.differ.
        boolean connectionChanged = true;
        if (mAddServer) {
            server.updateModifiedTime();
            controller.newServer(server);
            // The id is read back after newServer and applied only when non-empty, so the returned
            // server can carry the stored profile's id.
            String uid = controller.getLatestServerUniqueID();
            if (!TextUtils.isEmpty(uid)) {
                server.setUniqueID(uid);
            }
        } else {
            connectionChanged = ServerConnectionSettings.differ(mOriginalServer, server);
            // The update is keyed by the unique id taken over from the original profile.
            controller.updateServer(server.getUniqueID(), server);
        }
        DebugLog.log("EditServerActivity saved " + server.getUniqueID() + " result " + resultCode);
        Intent data = new Intent();
        data.putExtra("server", server);
        data.putExtra("connection_changed", connectionChanged);
        setResult(resultCode, data);
        finish();
    }

    /** Deletes the edited profile; reports whether it was the connected server. */
    protected void delete() {
        String uid = mOriginalServer.getUniqueID();
        QCL_Server active = mQVRServiceManager.getServer();
        // Counts as the connected server only when the manager is connected, an active server
        // exists and both ids match; a null id never matches.
        boolean wasConnected = mQVRServiceManager.isConnected()
                && active != null && uid != null && uid.equals(active.getUniqueID());
        // The certificate, the stored profile and the app settings kept for this id are each
        // removed by the same uid.
        CertificateHelper.removeCertification(uid, this);
        ServerControlManager.getInstance(this).deleteServer(uid);
        QVRAppSettings.onServerProfileDeleted(getApplicationContext(), uid);
        Intent data = new Intent();
        data.putExtra("server", mOriginalServer);
        // Only the server extra is returned here; a delete sets no connection_changed extra.
        setResult(wasConnected ? RESULT_DELETED_AND_LOGOUT : RESULT_DELETED, data);
        finish();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int event, Object obj1, String obj2) {
    }
}
