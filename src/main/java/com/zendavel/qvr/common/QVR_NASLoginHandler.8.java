package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.HashMap;

public class QVR_NASLoginHandler {
    private AlertDialog mLoginDialog = null;
    private Context mContext = null;

    private QCL_Server mSelServer = null;

    private QBW_LoginStatusListener mLoginListener = null;

    private HashMap<Integer, QBW_NASLoginHandler.doSelectConnectType> mSelectMap = new HashMap<>();

    private TextView mTextViewConnectionType = null;

    private String hostFullName = "";

    private boolean mLoginTryTutkOnly = false;

    class ListViewLoginMethodsOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Keys of mSelectMap are list positions, so a click beyond the last mapped entry is
            // ignored.
            if (position < mSelectMap.size()) {
                // The method chooser is closed before the credentials dialog or the connection
                // starts.
                if (mLoginDialog != null && mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                    mLoginDialog = null;
                }
                // Credentials are asked for when the password is not remembered ("0") or no
                // username is stored; otherwise the chosen method connects directly.
                if (mSelServer.getDoRememberPassword().equals("0") || mSelServer.getUsername().isEmpty()){
                    showEditUserPsDlg(mSelectMap.get(position));
                }else {
                    DebugLog.log("mSelectMap.get(position).connect()");
                    mSelectMap.get(position).connect();
                }
            }
        }

    }


    private class doConnectTUTK implements QBW_NASLoginHandler.doSelectConnectType {
        LoginServerStatusListener listener = null;

        public doConnectTUTK(LoginServerStatusListener listener) {
            this.listener = listener;
        }

        public void connect() {
            // When the server remembers its preferred method, each connect class stores its own
            // type code (here 4) and uses that same code for the connection item and its port
            // type.
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(4);
            // This host string is the token that notifyConnectionTypeChange turns into the cloud
            // link text.
            QCL_IPInfoItem ipInfoItem =new QCL_IPInfoItem("my_qnap_cloud_link_retry", "", -1, 4, QBW_LoginHelper.getPortType(4), true, false);
            NASLogin(listener, mSelServer, ipInfoItem);
            // Cleared once this connection attempt has been started.
            mLoginTryTutkOnly = false;
        }
    }

    private class doConnectHost implements QBW_NASLoginHandler.doSelectConnectType {
        String mConnectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectHost(LoginServerStatusListener listener, String ConnectIP) {
            mConnectIP = ConnectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(0);
            // No connection item is given, unlike the other methods.
            NASLogin(listener, mSelServer, null);
        }
    }

    private class doConnectLanIP implements QBW_NASLoginHandler.doSelectConnectType {
        String connectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectLanIP(LoginServerStatusListener listener, String connectIP) {
            this.connectIP = connectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(1);
            QCL_IPInfoItem ipInfoItem;
            // Without auto port, the item is built from hostFullName through getConnetItem; with
            // auto port, the server's stored port is used as it is.
            if (!mSelServer.isUseAutoPort()) {
                // The LAN item is the only one built with true as the last argument of
                // getConnetItem.
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, connectIP,true, 1, true);
            }else{
                ipInfoItem = new QCL_IPInfoItem(connectIP, mSelServer.getPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, false);
            }
            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    private class doConnectExternal implements QBW_NASLoginHandler.doSelectConnectType {
        String connectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectExternal(LoginServerStatusListener listener, String connectIP) {
            this.connectIP = connectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(2);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, connectIP, true,2, false);
            }else{
                ipInfoItem = new QCL_IPInfoItem(connectIP, mSelServer.getPort(), -1, 2, QBW_LoginHelper.getPortType(2),true, false);
            }

            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    private class doConnectDDNS implements QBW_NASLoginHandler.doSelectConnectType {
        String mConnectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectDDNS(LoginServerStatusListener listener, String mConnectIP) {
            this.mConnectIP = mConnectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(7);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, mConnectIP,true, 7, false);
            }else{
                ipInfoItem = new QCL_IPInfoItem(mConnectIP, mSelServer.getPort(), -1, 7, QBW_LoginHelper.getPortType(7), true, false);
            }
            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    private class doConnectmyqnapcloud implements QBW_NASLoginHandler.doSelectConnectType {
        String connectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectmyqnapcloud(LoginServerStatusListener listener, String connectIP) {
            this.connectIP = connectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(3);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, connectIP, true,3, false);
            }else{
                ipInfoItem = new QCL_IPInfoItem(connectIP, mSelServer.getPort(), -1, 3, QBW_LoginHelper.getPortType(3), true, false);
            }
            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    private class doAutoConnect implements QBW_NASLoginHandler.doSelectConnectType {
        LoginServerStatusListener listener;

        public doAutoConnect(LoginServerStatusListener listener) {
            this.listener = listener;
        }

        public void connect() {
            // Starts the login with an empty connection item instead of one fixed method.
            NASLogin(listener, mSelServer, new QCL_IPInfoItem());
        }
    }

    /**
     * Shows or hides a loading dialog in response to messages 1 and 0; a back press while it is
     * shown starts the thread set through setOnCanceledThread.
     */
    private class LoadingDialogHandler extends Handler {
        private Dialog loadingDialog = null;
        private Thread onCanceledThread = null;

        @Override
        public void handleMessage(Message msg) {
            // Runs only on the main looper; a message handled on any other looper is ignored,
            // because the dialog must be shown and dismissed on the UI thread.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    // Message 1 shows the loading dialog, message 0 hides it; a second 1 while it
                    // is still showing is ignored.
                    case 1:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            break;
                        }
                        loadingDialog = QBU_DialogManagerV2.showTransparentDialog(mContext, false, true, "", new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (onCanceledThread != null) {
                                        try {
                                            // A Thread can be started only once, so a repeated
                                            // start throws IllegalThreadStateException; clearing
                                            // the field afterwards makes a second back press do
                                            // nothing.
                                            onCanceledThread.start();
                                        } catch (IllegalThreadStateException ex) {
                                        } finally {
                                            onCanceledThread = null;
                                        }
                                    }
                                }
                                // Returning false leaves the back key unconsumed, so the dialog's
                                // own handling still runs.
                                return false;
                            }
                        });
                        if (loadingDialog != null) {
                            return;
                        }
                        // dialog could not be shown: fall through and reset state
                    case 0:
                        try {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        loadingDialog = null;
                        onCanceledThread = null;
                        break;
                    default:
                        break;
                }
            }
        }

        public void setOnCanceledThread(Thread onCanceledThread) {
            this.onCanceledThread = onCanceledThread;
        }
    }

    private String lastDisplayMessage = "";

    /**
     * Forwards every login callback to mLoginListener when it is set, and also updates the
     * connection type label and shows toasts and battery warnings.
     */
    public class LoginServerStatusListener implements QBW_LoginStatusListener {
        @Override
        public void notifyConnectionTypeChange(final String type) {
            // Repeated notifications with the same type are dropped so the label, listener and
            // toast fire once per change.
            if (!lastDisplayMessage.equals(type)) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type != null) {
                            // The longer token must be replaced first: "my_qnap_cloud_link" is a
                            // prefix of "my_qnap_cloud_link_retry", so replacing it first would
                            // leave "_retry" after the cloud link text.
                            String localMessage = type.replace("my_qnap_cloud_link_retry", mContext.getString(R.string.str_connect_via_cloudlink));
                            localMessage = localMessage.replace("my_qnap_cloud_link", mContext.getString(R.string.str_connect_via_cloudlink));
                            if (mTextViewConnectionType != null) {
                                mTextViewConnectionType.setText(localMessage);
                            }
                            if (mLoginListener != null) {
                                mLoginListener.notifyConnectionTypeChange(localMessage);
                            }
                            DebugToast.show(mContext, localMessage, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
            // Stored even when type is null, so a null resets the duplicate check and the next
            // non-null type is always shown.
            lastDisplayMessage = type;
        }

        @Override
        public void sendInformation(final String msg) {
            // A failure in the Activity cast or in posting to the UI thread is only printed, so
            // the login keeps going.
            try {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            DebugToast.show(mContext, msg, Toast.LENGTH_SHORT);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void loginFinished(int ret, QCL_Session session, QBW_CommandResultController commandResultController) {
            if (mLoginListener != null) {
                mLoginListener.loginFinished(ret, session, commandResultController);
            }
        }

        @Override
        public void notifyTwoStepVerification(boolean isTwoStep) {
            if (mLoginListener != null) {
                mLoginListener.notifyTwoStepVerification(isTwoStep);
            }

        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server myserver, QCL_IPInfoItem connectInfo) {
            if (mLoginListener != null) {
                mLoginListener.notifyOnNasLoginStart(myserver, connectInfo);
            }
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server myserver, QCL_IPInfoItem connectInfo) {
            if (mLoginListener != null) {
                mLoginListener.notifyOnNasLoginEnd(myserver, connectInfo);
            }
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {
            if (mLoginListener != null) {
                mLoginListener.updateServerAsForceSSL(server);
            }
        }

        @Override
        public void notifyBatteryInfo(final String batteryLevel, final String chargeState){
            try {
                // The outer listener is notified before parsing, so it still receives the raw
                // values when parsing fails.
                if (mLoginListener != null) {
                    mLoginListener.notifyBatteryInfo(batteryLevel, chargeState);
                }

                // A missing or empty level stays 0, which falls into the 7% or lower warning when
                // not charging; a non-numeric level throws and is caught below.
                int intBatteryLevel = 0;
                if (batteryLevel != null && !batteryLevel.equals(""))
                    intBatteryLevel = Integer.parseInt(batteryLevel);

                boolean isConnect = false;

                // A missing or empty charge state counts as not charging; any value other than "0"
                // counts as charging.
                if (chargeState != null && !chargeState.equals(""))
                    isConnect = !chargeState.equals("0");

                if (!isConnect && mContext != null) {
                    // Levels from 8 to 20 show the remaining percentage; 7 or lower shows the copy
                    // and upload warning instead.
                    if (intBatteryLevel <= 20 && intBatteryLevel > 7) {
                        String title = mContext.getString(R.string.low_battery_please_connect_your_charger);
                        String message = String.format(mContext.getString(R.string.battery_remaining), batteryLevel);
                        QBU_DialogManagerV2.showMessageDialog(mContext, title, message);
                    } else if (intBatteryLevel <= 7) {
                        String title = mContext.getString(R.string.low_battery_please_connect_your_charger);
                        String message = mContext.getString(R.string.you_cannot_copy_or_upload_when_there_is_less_than_7_of_battery_remaining);
                        QBU_DialogManagerV2.showMessageDialog(mContext, title, message);
                    }
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
        }
    }
}
