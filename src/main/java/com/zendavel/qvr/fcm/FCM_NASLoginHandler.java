/*
 * Runs a login to a NAS server on a background thread through the shared QBW_SessionManager
 * singleton, and passes the result to a caller-supplied QBW_LoginStatusListener. Builder.create
 * configures that singleton and starts a HandlerThread that parses UDP discovery packets handed
 * over by mUDPPacketReceivedEvent, recording any LAN address for the selected server that its
 * local IP list lacks. Each login call cancels the previous attempt, swaps in a fresh
 * QBW_CommandResultController and starts a thread whose result is dropped if a newer attempt has
 * replaced it. The doSelectConnectType strategies choose which IP info the login receives, and
 * stopUDPthread shuts the packet thread down.
 */
package com.zendavel.qvr.fcm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEvent;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEventParam;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FCM_NASLoginHandler {
    /**
     * The thread of the most recent login attempt; a running attempt compares itself with this
     * field to find out whether it has been superseded.
     */
    private Thread mLoginThread = null;
    private HandlerThread mParsePacketHandlerThread = null;
    private Handler mParsePacketHandler = null;
    /**
     * Holds cancel state, error code, redirect address and break flag for the current attempt.
     * NASLogin replaces it on every call, so cancel, getErrorCode and getLoginProcessTime act only
     * on the newest attempt.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    private Context mContext = null;
    /**
     * Server targeted by the current login; the packet handler also reads its MAC and local IP
     * list.
     */
    private QCL_Server mSelServer = null;
    private QCL_Session mNewSession = null;

    /**
     * Installed in the session manager singleton as its status listener, and replaced with a new
     * instance on each login.
     */
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
    private QBW_LoginStatusListener mLoginListener = null;

    /**
     * Set by the packet handler: false with an empty mNewIP when the server replies from a known
     * LAN address, and true with that address when the address is new.
     */
    boolean mUseNewIP = true;
    private String mNewIP = "";

    // 透過UDP 搜尋網路上QNAP NAS 的TCP 位置
    private QCL_UDPControllPoint mUDPControlPoint = null;

    /**
     * Maps an integer key to a connection strategy.
     */
    private HashMap<Integer, doSelectConnectType> mSelectMap = new HashMap<Integer, doSelectConnectType>();

    private QBW_AuthenticationAPI mAuthAPI = null;
    private QCL_IPInfoItem mIPInfoItem = null;

    private String hostFullName = "";

    /**
     * True only while NASLoginWithTUTK is running; NASLogin copies it into the controller's break
     * flag, which stops the forced-verification retry.
     */
    private boolean mLoginTryTutkOnly = false;

    /**
     * The Builder's value overwrites this field, so a handler whose Builder never calls
     * setSupportRedirect ends up with false.
     */
    boolean supportRedirect = true; //support auto change http/https

    // Forwards received UDP packets to the parse handler thread
    private QCL_PacketReceivedEvent mUDPPacketReceivedEvent = new QCL_PacketReceivedEvent() {
        // Runs on the UDP receiver's thread and hands the packet off as message 0. Once
        // stopUDPthread has cleared mParsePacketHandler, packets are silently dropped.
        @Override
        public void fire(QCL_PacketReceivedEventParam obj) {
            if (obj == null)
                return;

            Message msg = Message.obtain();
            if (msg == null)
                return;

            msg.what = 0;
            msg.obj = obj;
            if (mParsePacketHandler != null)
                mParsePacketHandler.sendMessage(msg);
        } // fire
    };

    /**
     * Field initializers run before this body, so mNASLoginHandlerListener already exists when it
     * is passed to the singleton. Because the singleton is shared, building a second handler
     * re-initializes it with that handler's API, redirect setting and listener.
     */
    private FCM_NASLoginHandler(Builder builder) {
        mContext = builder.context;
        mAuthAPI = builder.authAPI;
        supportRedirect = builder.supportRedirect;
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(mAuthAPI)
                .setSupportRedirect(supportRedirect)
                .seLoginStatusListener(mNASLoginHandlerListener)
                .build());

        // Both fields are still null at this point, so a new parse thread is started for each
        // handler instance; stopUDPthread is the only place that quits it.
        if (mParsePacketHandlerThread == null && mParsePacketHandler == null) {
            mParsePacketHandlerThread = new HandlerThread(
                    "SearchLocalServerParsePacketHandlerThread");
            mParsePacketHandlerThread.start();
            mParsePacketHandler = new Handler(mParsePacketHandlerThread
                    .getLooper()) {

                // Runs on the parse thread, one packet at a time, so the field updates below never
                // race with each other.
                @Override
                public void handleMessage(Message msg) {
                    QCL_PacketReceivedEventParam param = (QCL_PacketReceivedEventParam) msg.obj;

                    if (param == null)
                        return;

                    byte[] inboundPacket = null;

                    /* copy data from byte buffer */
                    inboundPacket = param.getByteArrayData();

                    if (inboundPacket == null)
                        return;

                    String dataOfLocalIP = param.getLocalAddress();
                    String LanIP;
                    dataOfLocalIP = dataOfLocalIP.substring(
                            dataOfLocalIP.indexOf("/") + 1,
                            dataOfLocalIP.length());
                    LanIP = dataOfLocalIP;

                    // The MAC comes from the packet header with '-' separators; converting them to
                    // ':' lets it match the server's stored MAC0 format.
                    String mac = QCL_Protocols.getCmdHeaderMacAddress(inboundPacket);
                    mac = mac.replaceAll("-", ":");

                    // Packets from other devices fall through with no effect; only a
                    // case-insensitive MAC match with the selected server is handled.
                    if (mSelServer.getMAC0().compareToIgnoreCase(mac) == 0) {
                        mNewIP = "";
                        mUseNewIP = false;

                        boolean newDetectLocalIp = true;

                        // Compares the address with the values (not the keys) of the server's
                        // local IP map. One exact match marks the address as already known.
                        Iterator<Map.Entry<String, String>> itr = mSelServer.getLocalIP().entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry<String, String> entry = itr.next();
                            if (entry.getValue().equals(LanIP)) {
                                newDetectLocalIp = false;
                                break;
                            }
                        }

                        // An unknown LAN address is kept here and passed to the controller for the
                        // login to use.
                        if (newDetectLocalIp) {
                            mUseNewIP = true;
                            mNewIP = LanIP;
                            if (mCommandResultController != null)
                                mCommandResultController.setNewIP(mNewIP);
                            DebugLog.log("!!!!!! get new IP " + mNewIP);

                        } else {
                            // When the server answers from an address it already lists, discovery
                            // has nothing more to find, so UDP searching is stopped.
                            if (mUDPControlPoint != null) {
                                mUDPControlPoint.asyncStop();
                                mUDPControlPoint = null;
                            }

                            return;

                        }

                    }

                }
            };
        }
    }

    /**
     * Collects the context, authentication API and redirect flag that the constructor passes to
     * the session manager. supportRedirect defaults to false here.
     */
    public static class Builder {

        private Context context;
        private QBW_AuthenticationAPI authAPI = null;
        boolean supportRedirect = false;

        public Builder (Context c) {
            context = c;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI api) {
            authAPI = api;
            return this;
        }

        public Builder setSupportRedirect(boolean redirect) {
            supportRedirect = redirect;
            return this;
        }

        public FCM_NASLoginHandler create() {
            return new FCM_NASLoginHandler(this);
        }
    }

    /**
     * Clears the context so later battery notifications skip their dialogs, since
     * notifyBatteryInfo checks mContext for null first.
     */
    public void release() {
        mContext = null;
    }

    /**
     * Cancels the controller of the latest attempt only, and only if it is not already cancelled.
     */
    public void cancel() {
        if (!mCommandResultController.isCancelled()) {
            mCommandResultController.cancel();
        }
    }

    public int getErrorCode() {
        return mCommandResultController.getErrorCode();
    }

    public long getLoginProcessTime() {
        return mCommandResultController.getLoginProcessTime();
    }

    /**
     * Bridges the session manager's callbacks to this handler. Only loginFinished is forwarded to
     * the caller's listener, and only if one is set; the other callbacks just log or do nothing.
     */
    class LoginServerStatusListener implements QBW_LoginStatusListener {
        public void sendInformation(String infoString) {
            Log.d("FCM_NASLoginHandler", infoString);
        }

        public void loginFinished(int loginType, QCL_Session session, QBW_CommandResultController commandResultController) {
            if (mLoginListener != null)
                mLoginListener.loginFinished(loginType, session, commandResultController);
        }

        /**
         * Shows dialogs only when isCharging is null, empty or "0". Level 8 to 20 shows the
         * remaining-percentage message, level 7 or below shows the copy/upload message, and above
         * 20 shows nothing. A null or empty level counts as 0 and so falls into the second branch;
         * a non-numeric level throws, and the exception is caught and logged.
         */
        public void notifyBatteryInfo(String batterValue, String isCharging) {
            try {
                int value = 0;
                if (batterValue != null) {
                    if (!batterValue.equals(""))
                        value = Integer.parseInt(batterValue);
                }
                boolean isStartCharging = true;
                if (isCharging != null) {
                    if (!isCharging.equals("")) {
                        isStartCharging = isCharging.equals("0");
                    }
                }

                if (isStartCharging) {
                    if (mContext != null) {
                        if (value <= 20 && value > 7) {
                            QBU_DialogManagerV2.showMessageDialog(mContext, mContext.getString(R.string.low_battery_please_connect_your_charger), String.format(mContext.getString(R.string.battery_remaining), batterValue));
                        } else if (value <= 7) {
                            QBU_DialogManagerV2.showMessageDialog(mContext, mContext.getString(R.string.low_battery_please_connect_your_charger), mContext.getString(R.string.you_cannot_copy_or_upload_when_there_is_less_than_7_of_battery_remaining));
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        public void notifyConnectionTypeChange(String connectionType) {

        }

        public void notifyTwoStepVerification(boolean istwoStepVerification) {
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {

        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfo) {

        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfo) {

        }
    }

    // 停止透過 UDP 自動尋找NAS TCP 位置UDP 網路服務
    public void stopUDPthread()    {
        // Stop discovery before quitting the looper, so no new packets are queued to a dead
        // thread.
        if (mUDPControlPoint != null) {
            mUDPControlPoint.asyncStop();
            mUDPControlPoint = null;
        }

        // The handler field is cleared before quit so that fire drops later packets instead of
        // posting them. Quitting the looper discards messages still pending.
        if (mParsePacketHandler != null && mParsePacketHandlerThread != null) {
            mParsePacketHandler.removeCallbacks(mParsePacketHandlerThread);
            mParsePacketHandler = null;
            HandlerThread ht = mParsePacketHandlerThread;
            mParsePacketHandlerThread = null;
            ht.getLooper().quit();
        }
    }

    /**
     * Stores the server, listener and IP info, and marks this as a TUTK-only attempt before
     * doConnectTUTK runs. The private NASLogin reads mLoginTryTutkOnly synchronously, so its value
     * is fixed into the controller before connect resets it.
     */
    public void NASLoginWithTUTK(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfo) {
        try {
            server.setRememberLoginFirstPriority(true);
            mSelServer = server;
            mLoginListener = listener;
            mIPInfoItem = ipInfo;
            mLoginTryTutkOnly = true;
            doConnectTUTK doTutk = new doConnectTUTK(mNASLoginHandlerListener);

            doTutk.connect();

        } catch (Exception e) {
            DebugLog.log(e);
            if (mUDPControlPoint != null) {
                mUDPControlPoint.asyncStop();
            }
        }
    }

    /**
     * Needs a non-null server; with null it does nothing and no callback fires. It cancels and
     * interrupts the previous attempt before building the new controller, so the old thread sees a
     * cancelled controller and, once done, is rejected by the mLoginThread identity check.
     */
    private void NASLogin(LoginServerStatusListener mListener, final QCL_Server server, final QCL_IPInfoItem ipInfo) {
        if (server != null) {
            try {

                mCommandResultController.cancel();
                if (mLoginThread != null) {
                    mLoginThread.interrupt();
                    mLoginThread = null;
                }

                mNewSession = new QCL_Session();

                String tmpRedirectIp = "", tmpRedirectPort = "";

                // A redirect address learned by the previous controller carries over only when
                // both its IP and port are non-null, the server's SSL setting is "1" and auto port
                // is on. Otherwise the new controller starts with empty redirect values.
                if(mCommandResultController.getRedirectIpAddress() != null && mCommandResultController.getRedirectPort() != null && server.getSSL().equals("1")) {
                    if (server.isUseAutoPort()) {
                        tmpRedirectIp = mCommandResultController.getRedirectIpAddress();
                        tmpRedirectPort = mCommandResultController.getRedirectPort();
                    }
                }

                mCommandResultController = new QBW_CommandResultController(true);

                // Both the old and new listener instances forward loginFinished to the same
                // mLoginListener field, so either one reaches the caller.
                mNASLoginHandlerListener = new LoginServerStatusListener();
                QBW_SessionManager.getSingletonObject().setLoginStatusListener(mNASLoginHandlerListener);

                mCommandResultController.setBreakFlag(mLoginTryTutkOnly);

                mCommandResultController.resetCancel();
                mCommandResultController.resetVlinkErrorCode();

                mCommandResultController.setRedirectIpAddress(tmpRedirectIp);
                mCommandResultController.setRedirectPort(tmpRedirectPort);

                mSelServer = server;
                mLoginThread = new Thread() {
                    public void run() {
                        try {
                            // A local copy lets this run keep its own controller even after a
                            // later NASLogin replaces the field.
                            QBW_CommandResultController commandResultController = mCommandResultController;
                            QCL_Session newSession = null;

                            if (mLoginListener != null) {
                                mLoginListener.notifyOnNasLoginStart(server, ipInfo);
                            }

                            // Explicit IP info with a non-empty address is tried first. The retry
                            // below runs only when no session or an empty sid came back, the break
                            // flag is off, and the error code is none of the listed values.
                            if (ipInfo != null && !ipInfo.getAddress().isEmpty()) {
                                newSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, ipInfo, commandResultController);
                                // Retry with forced session verification unless the error needs user action
                                if(commandResultController.getErrorCode() != 20
                                        && commandResultController.getErrorCode() != 21
                                        && commandResultController.getErrorCode() != 37
                                        && commandResultController.getErrorCode() != 98
                                        && commandResultController.getErrorCode() != 32
                                        && commandResultController.getErrorCode() != 33
                                        && commandResultController.getErrorCode() != 35
                                        && commandResultController.getErrorCode() != 87
                                        && commandResultController.getErrorCode() != 17
                                        && commandResultController.getErrorCode() != 18
                                        && commandResultController.getErrorCode() != 36
                                        && commandResultController.getErrorCode() != 97
                                        && commandResultController.getErrorCode() != 23
                                        && commandResultController.getErrorCode() != 24
                                        && commandResultController.getErrorCode() != 40
                                        && commandResultController.getErrorCode() != 41
                                        && commandResultController.getErrorCode() != 129
                                        && commandResultController.getErrorCode() != 49
                                        && commandResultController.getErrorCode() != 86
                                        && commandResultController.getErrorCode() != 72
                                        && commandResultController.getErrorCode() != 84
                                        && commandResultController.getErrorCode() != 85
                                        && commandResultController.getErrorCode() != 43
                                        && commandResultController.getErrorCode() != 88
                                        && commandResultController.getErrorCode() != 89
                                        && commandResultController.getErrorCode() != 83
                                        && commandResultController.getErrorCode() != 82
                                        && commandResultController.getErrorCode() != 81
                                        && commandResultController.getErrorCode() != 99
                                        && commandResultController.getErrorCode() != 51
                                        && commandResultController.getErrorCode() != 101
                                        && commandResultController.getErrorCode() != 100
                                        && commandResultController.getErrorCode() != 112
                                        && commandResultController.getErrorCode() != 113
                                        && commandResultController.getErrorCode() != 115
                                        && commandResultController.getErrorCode() != 63
                                        && commandResultController.getErrorCode() != 120
                                        && !commandResultController.getBreakFlag()
                                        && (newSession == null || newSession.getSid().length() <= 0)) {


                                    QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                    newSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, commandResultController, true);


                                }

                            } else {
                                // With no usable address, the host name and the server's stored
                                // addresses decide the route. If any cloud name, local IP,
                                // external IP, mycloudnas or DDNS entry exists, the session
                                // manager tries the server as a whole with forced verification.
                                hostFullName = QCL_QNAPCommonResource.getFullHostName(mSelServer);

                                if (QCL_QNAPCommonResource.checkHasQNAPcloudName(hostFullName) || mSelServer.getLocalIP().size() != 0
                                        || !mSelServer.getExternalIP().equals("") || !mSelServer.getMycloudnas().equals("")
                                        || !mSelServer.getDdnsList().isEmpty()) {
                                    QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                    newSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, commandResultController, true);
                                } else {
                                    // Otherwise one IP info item is built by host type (DDNS, LAN
                                    // or other). With auto port off, QCL_LoginUtil builds it; with
                                    // auto port on, the server's port is used directly.
                                    QCL_IPInfoItem ipInfoItem;
                                    if (QCL_QNAPCommonResource.checkIsDDNS(hostFullName)) {
                                        if(!mSelServer.isUseAutoPort()) {
                                            ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 7, false);
                                        }else{
                                            ipInfoItem = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1, 7, 2, true, false);
                                        }
                                    } else if (QCL_QNAPCommonResource.checkIsLanIP(hostFullName)) {
                                        if(!mSelServer.isUseAutoPort()) {
                                            ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 0, true);
                                        }else{
                                            ipInfoItem = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1, 1, 1, true, false);
                                        }
                                    } else {
                                        if(!mSelServer.isUseAutoPort()) {
                                            ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 0, true);
                                        }else{
                                            ipInfoItem = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1, 0, 1, true, false);
                                        }
                                    }
                                    newSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, ipInfoItem, commandResultController);
                                }
                            }

                            if (mLoginListener != null) {
                                mLoginListener.notifyOnNasLoginEnd(server, ipInfo);
                            }
                            // A newer NASLogin has replaced mLoginThread, so this result is stale
                            // and is dropped without a callback; the end notification above has
                            // still been sent.
                            if (mLoginThread != this) {
                                return;
                            }
                            mNewSession = newSession;
                            // Success needs all three conditions: a session, a non-empty sid and
                            // error code 0. It is then reported as LOGIN_SUCCESS (50).
                            if (newSession != null && newSession.getSid().length() > 0 && commandResultController.getErrorCode() == 0) {
                                mListener.loginFinished(LOGIN_SUCCESS, newSession, commandResultController);
                            } else {
                                // Error 41 becomes 2 when the server's SSL certificate has passed.
                                // Code 2 is not one of the switch cases below, so that attempt
                                // reports no loginFinished.
                                if (commandResultController.getErrorCode() == 41 && mSelServer.isSslCertificatePass()) {
                                    commandResultController.setErrorCode(2);
                                }

                                // Only codes 1, 16 and 11 report LOGIN_FAIL; any other failure
                                // ends the thread without calling loginFinished.
                                switch (commandResultController.getErrorCode()) {
                                    case 1:
                                    case 16:
                                        mListener.loginFinished(LOGIN_FAIL, newSession, commandResultController);
                                        break;
                                    case 11:
                                        mListener.loginFinished(LOGIN_FAIL, newSession, commandResultController);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                mLoginThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } // End NASLogin

    /**
     * loginType values passed to loginFinished.
     */
    public final static int LOGIN_SUCCESS = 50;
    public final static int LOGIN_FAIL = 51;

    /**
     * Synchronized, so two public login calls on one handler cannot interleave their controller
     * and thread swaps. It sets the caller's listener before starting.
     */
    public synchronized void NASLogin(QBW_LoginStatusListener listener, final QCL_Server server, final QCL_IPInfoItem ipInfo) {

        mLoginListener = listener;
        NASLogin(mNASLoginHandlerListener, server, ipInfo);

    }

    /**
     * Sets login priority 4 when the server asks to remember its first priority, then logs in with
     * a fixed placeholder IP info item.
     */
    private class doConnectTUTK implements doSelectConnectType {
        LoginServerStatusListener listener;

        public doConnectTUTK(LoginServerStatusListener listener) {
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority()){
                mSelServer.setLoginFirstPriority(4);
            }

            QCL_IPInfoItem ipInfoItem = new QCL_IPInfoItem("my_qnap_cloud_link_retry", "", -1, 4, 3, true, false);

            NASLogin(listener, mSelServer, ipInfoItem);
            mLoginTryTutkOnly = false;
        }
    }

    /**
     * Passes null IP info, so the login thread takes the host-name branch; when the server asks to
     * remember its first priority, that priority is set to 0 first.
     */
    private class doConnectHost implements doSelectConnectType {
        String mConnectIP;
        LoginServerStatusListener listener;

        public doConnectHost(LoginServerStatusListener listener, String ipInfo) {
            this.mConnectIP = ipInfo;
            this.listener = listener;
        }

        public void connect() {
            if (mSelServer.isRememberLoginFirstPriority()){
                mSelServer.setLoginFirstPriority(0);
            }
            NASLogin(listener, mSelServer, null);
        }
    }

    /**
     * Passes a newly constructed QCL_IPInfoItem; which branch the login thread takes depends on
     * whether its address is empty.
     */
    private class doAutoConnect implements doSelectConnectType {
        LoginServerStatusListener listener;

        public doAutoConnect(LoginServerStatusListener listener) {
            this.listener = listener;
        }

        public void connect() {
            NASLogin(listener, mSelServer, new QCL_IPInfoItem());
        }
    }

    /**
     * One connection strategy; connect starts a login for mSelServer, so mSelServer must be set
     * before it is called.
     */
    public interface doSelectConnectType {
        void connect();
    }
}
