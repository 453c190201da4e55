package com.zendavel.qvr.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.neovisionaries.ws.client.WebSocketError;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.PanguFisheyeSupportTable;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.ActivateLicenseTask;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.qvrasynctask.QueryDiskHealthTask;
import com.zendavel.qvr.qvrasynctask.QueryIVAInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryQTSSystemInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryStorageHealthTask;
import com.zendavel.qvr.qvrasynctask.QuerySystemHealthTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackFileListTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackSessionTask;
import com.zendavel.qvr.qvrplaybacktask.SendSessionCommandTask;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class QVRServiceManager  implements  QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {
    /**
     * Public and mutable; passed as the per-server buffer cap in notifyLogs.
     */
    public static int MAX_EVENT_NUM = 99;
	/**
	 * Passed to the per-server buffer with each append.
	 */
	protected long 	  mLoginTimestamp = 0;
	public PanguFisheyeSupportTable mPanguFisheyeSupportTable = new PanguFisheyeSupportTable();
	private Context mContext = null;
	private QBW_ServerController mServerController = null;
	private boolean mFirstQuery = true;
	private AppModeController mAppModeController;

	private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();

	private QVRSourceData mSource = null;
	private QVRStationAPI mQVRStationAPI = null;
	private volatile QPangu mPangu = null;
	private final Map<QVRServiceManagerNotifyInterface, Integer> mListenerList = new HashMap<>();
	private final Map<Class<?>, Long> mQueriesInFlight = new ConcurrentHashMap<>();
	private final SessionAuthTriage mSessionAuthTriage = new SessionAuthTriage();

	/**
	 * Tags the events with their server, stashes them in the per-server
	 * buffer and notifies listeners; alerts when a buffered event needs
	 * to be displayed.
	 */
	public void notifyLogs(String serverId, ArrayList<QVREventEntry> events) {
		// Only entries with no server id are tagged; an existing id is kept.
		if (serverId != null && events != null) {
			for (com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry e : events) {
				if (e != null && e.getSourceServerID() == null) {
					e.setSourceServerID(serverId);
				}
			}
		}
		ServerConnectionContext ctx = eventBufferContextFor(serverId);
		int numNeedAlert = 0;
		if (ctx != null) {
			// Without a context the events are not buffered and no alert fires, but listeners are
			// still notified below.
			ctx.appendEvents(events, MAX_EVENT_NUM, mLoginTimestamp);
			if (events != null) {
				for (com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry e : events) {
					if (e != null && e.needToDisplay()) numNeedAlert++;
				}
			}
		}
		// Dispatched even when events is null.
		dispatchToListeners(serverId, 3, events, "");
		if (numNeedAlert > 0) { doAlert(); }
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return getSSLSocketFactory(null);
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory(String serverId) {
		if (serverId == null || serverId.isEmpty()) {
			// Falls back to the single-server id, or to "" when there is no source.
			serverId = (mSource != null) ? mSource.getSingleServersID() : "";
		}
		// A new trust manager and SSL context are built for every call, scoped to the given server
		// id.
		TrustManager[] trustManager = new TrustManager[] { new HttpRequestSSLUtil(mContext, serverId) };
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManager, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			DebugLog.log(e);
		} catch (KeyManagementException e) {
			DebugLog.log(e);
		}

		return sslContext.getSocketFactory();
	}

	public void notifyPanguStatus(String serverId, int type, QPangu pangu) {
		try {
			dispatchToListeners(serverId, type, pangu, "");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyTaskComplete(QVRRequest<?> task) {
		notifyTaskComplete(centerDispatchId(), task);
	}

	public void notifyTaskComplete(String serverId, QVRRequest<?> task) {
		// Clear in-flight marker before dispatching.
		mQueriesInFlight.remove(task.getClass());

		int ret = 0;

		if(task instanceof QuerySystemHealthTask || task instanceof QueryDiskHealthTask || task instanceof QueryStorageHealthTask || task instanceof QueryQTSSystemInfoTask){
			ret |= 0x00100000;
		}
		else if(task instanceof SendSessionCommandTask){
			ret |= 0x00000010;
		}
		else if(task instanceof GetPlaybackSessionTask){
			GetPlaybackSessionTask sessionTask = (GetPlaybackSessionTask) task;
			// Register the session with the API of the server that opened it,
			// whether or not any listener is attached.
			registerPlaybackSessionApi(
					sessionTask.getPlaybackSessionId(),
					sessionTask.getStationAPI());
			ret |= 0x00000020;
		}
		else if(task instanceof GetPlaybackFileListTask){
			// 0x30 equals 0x10 | 0x20, so listeners must compare this value whole rather than test
			// single bits.
			ret |= 0x00000030;
		}else if (task instanceof ActivateLicenseTask){
			// 5 << 20 is 0x00500000, in the same high range as the 0x00100000 health type.
			ret |= (5<<20);
		}else if (task instanceof QueryIVAInfoTask){
			QueryIVAInfoTask ivaQueryTask = (QueryIVAInfoTask) task;
			String centerAutoId = ivaQueryTask.getCenterAutonomyId();
			// A Center-scoped result that arrives after logout is dropped. IVA results are stored
			// only, never dispatched to listeners.
			if (centerAutoId != null && !CenterSessionStore.isLoggedIn()) {
				return; // user logged out while the request was in flight
			}
			QVRSourceData target = centerAutoId != null
					? CenterSourceData.get(centerAutoId)
					: getSourceDataForEvent(serverId);
			if (target != null) {
				target.setIVAInfo(ivaQueryTask.getResult());
			}
			return;
		}

		// Tasks of other classes map to 0 and are never dispatched.
		if (ret != 0) {
			dispatchToListeners(serverId, ret, task, "");
		}
	}

	private void dispatchToListeners(String serverId, int panguMsgType, Object paramObj, String buttonStyle) {
		// Hand the router a snapshot so listeners may unregister during dispatch.
		synchronized (mListenerList) {
			mConnectionManager.routeEvent(serverId, panguMsgType, paramObj, buttonStyle,
					new HashMap<>(mListenerList));
		}
	}

	/** Source data for the server an event came from: the active slot for the active
	 * server, else that server's context, else the active slot. */
	private QVRSourceData getSourceDataForEvent(String serverId) {
		if (serverId != null && serverId.equals(mConnectionManager.getActiveServerID())) {
			return mSource;
		}
		ServerConnectionContext ctx = mConnectionManager.getContext(serverId);
		return ctx != null ? ctx.getSourceData() : mSource;
	}

	// -------------------------------------------------------------------------
	// Per-server WebSocket lifecycle signals.
	// -------------------------------------------------------------------------

	@Override
	public void onServerConnected(String serverId, QPangu pangu) {
		// Sockets left over under a Center session are dropped.
		if (dropLeftoverUnderCenter(serverId, pangu)) {
			return;
		}
		// A fresh connection opens a new auth window; forget any earlier rejection.
		mSessionAuthTriage.reset(serverId);
		notifyPanguStatus(serverId, 512, pangu);
		evaluateAppMode();
		try {
			// A failure here is logged so the anchor update and the queries below still run.
			QCL_Server server = (mServerController != null) ? mServerController.getServer(serverId) : null;
			if (server != null && server.isNeedToUpdatePairAtNextLogin() && !server.getIsDemoSite()) {
				DebugLog.log("[QVRServiceManager] [Pair] re-registering push id for " + serverId);
				updatePairStatusFromServer(server, true, null);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		maybeUpdateTopAnchor();
		// The initial queries go through the pangu that connected, not the shared one.
		if (pangu != null) {
			pangu.queryServerInfo();
			pangu.queryTimezoneInfo();
			pangu.queryChannelsList();
			pangu.queryFisheyeSupportList();
		}
	}

	@Override
	public void onServerConnectError(String serverId, QPangu pangu, WebSocketError cause) {
		if (dropLeftoverUnderCenter(serverId, pangu)) {
			return;
		}
		notifyPanguStatus(serverId, 256, pangu);
		evaluateAppMode();
		maybeUpdateTopAnchor();
	}

	@Override
	public void onServerDisconnected(String serverId, QPangu pangu) {
		if (dropLeftoverUnderCenter(serverId, pangu)) {
			return;
		}
		notifyPanguStatus(serverId, 1024, pangu);
		evaluateAppMode();
		maybeUpdateTopAnchor();
	}

	/**
	 * Under a live Center session, drops a surveillance socket left over from
	 * standalone use: reconnect is disabled, and its context is torn down on the
	 * main looper after the current callback, if it is still the registered one.
	 * Returns true when the socket was dropped.
	 */
	private boolean dropLeftoverUnderCenter(String serverId, QPangu pangu) {
		if (!CenterSessionStore.isLoggedIn()) {
			return false;
		}
		DebugLog.log("[QVRServiceManager] dropping surveillance socket left under Center: " + serverId);
		if (pangu != null) {
			pangu.setReconnect(false); // no retry against a dropped socket
		}
		ServerConnectionContext ctx = mConnectionManager.getContext(serverId);
		if (ctx != null) {
			// Teardown is posted rather than run inline, so it happens after the current socket
			// callback returns. The identity check skips it if the context was replaced or removed
			// in the meantime.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (mConnectionManager.getContext(serverId) == ctx) {
					tearDownLocally(ctx);
				}
			});
		} else if (pangu != null) {
			// No context to tear down; disconnect the socket itself.
			pangu.disconnectAsynchronously();
		}
		return true;
	}

	/**
	 * Re-evaluates the app mode from the current connected-server count.
	 */
	private void evaluateAppMode() {
		if (mAppModeController != null) {
			mAppModeController.evaluateMode(getConnectedServerCount());
		}
	}

	/**
	 * Public entry point to re-evaluate the app mode.
	 */
	public void maybeReevaluateAppMode() {
		evaluateAppMode();
	}

	@Override
	public void onServerPanguUpdate(String serverId, int panguMsgType, Object paramObj, String buttonStyle) {
		QVRSourceData serverSource = getSourceDataForEvent(serverId);

		if (panguMsgType == -1879048192) {
			// Server-reported command/auth failure; the message and the handling
			// both key off the numeric error code.
			try {
				Map errInfo = (Map)paramObj;
				// Stays 0 when error_code is missing or of another type, and 0 then goes through
				// the same checks as any other code.
				int errorCode = 0;
				if (errInfo.containsKey("error_code") && errInfo.get("error_code") instanceof Integer) {
					//伺服器有可能回錯誤代碼為一個已經解好的integer
					errorCode = (Integer) errInfo.get("error_code");

				}else if (errInfo.containsKey("error_code") && errInfo.get("error_code") instanceof String) {
					//伺服器有可能回錯誤代碼為一個沒解過的String
					//需要自行解碼
					String errCodeTmpStr = (String)errInfo.get("error_code");
					try {
						//Long解出來有機會比較大，再Cast成integer
						errorCode = (int) (errCodeTmpStr.startsWith("0x") ? (Long.parseLong(errCodeTmpStr.substring(2), 16)):(Long.parseLong(errCodeTmpStr, 10)));
					}catch(Exception e1) {
						e1.printStackTrace();
					}
				}

				// Auth rejection: stop reconnecting, and end the session once the
				// triage confirms the rejection.
				if (SessionAuthTriage.isAuthRejectionCode(errorCode)) {
					stopReconnecting(serverId);
					// Reconnecting stops on every rejection, but the session ends only when
					// recordRejection returns true.
					if (mSessionAuthTriage.recordRejection(serverId)) {
						String msg = mContext.getString(R.string.authenticationError);
						endSessionOver(serverId, msg, buttonStyle);
					}
					return;
				}

				// Map the numeric code to the user-facing message and whether it is suppressed.
				String panguErrorMsg;
				boolean onlyShowLog;
				switch(errorCode) {
					case -1778384869:
						panguErrorMsg = mContext.getString(R.string.license_domain_wrrning);
						onlyShowLog = false;
						break;
					case -1778384710:
					case -1778384707:
						panguErrorMsg = String.format("%s (0x%08X)", mContext.getString(R.string.The_maximum_number_of_connections), errorCode);
						onlyShowLog = false;
						break;
					case -1778384706:
						panguErrorMsg = String.format("%s (0x%08X)",
								String.format(mContext.getString(R.string.Your_account_requires_advanced_verification),
										getServerFwDisplayName()),
										errorCode);
						onlyShowLog = false;
						break;
					case -1778383608:
					case -1778383096:
					case -1778381050:
						panguErrorMsg = String.format("%s (0x%08X)", mContext.getString(R.string.system_is_busy), errorCode);
						onlyShowLog = false;
						break;
					case -1778379515:
						//需要隱藏的錯誤型態
						onlyShowLog = false;
						panguErrorMsg = "";
						break;
					default:
						panguErrorMsg = String.format("%s (0x%08X)", mContext.getString(R.string.An_unexpected_error_has_occurred), errorCode);
						// Unexpected failures are shown only in developer mode.
						onlyShowLog = !isShowDeveloperMessages();
						break;
				}

				// The handling keys off the error code, not the message text;
				// suppressed messages do nothing.
				if (!"".equals(panguErrorMsg) && !onlyShowLog) {
					switch (PanguCommandErrors.handlingOf(errorCode)) {
						case SIGN_OUT:
							endSessionOver(serverId, panguErrorMsg, buttonStyle);
							break;
						case NOTICE:
							// Only the active server shows the notice.
							boolean active = serverId != null && serverId.equals(mConnectionManager.getActiveServerID());
							if (active) {
								// The notice is re-dispatched under the same message type, wrapped
								// in PanguCommandErrors.Notice rather than the raw error map.
								dispatchToListeners(serverId, -1879048192, new PanguCommandErrors.Notice(panguErrorMsg), buttonStyle);
							}
							break;
						default:
							break;
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else if(panguMsgType == 1 && paramObj instanceof ArrayList) {
			try {
				ArrayList payload = (ArrayList) paramObj;
				// Store the channel list on the source resolved for this server.
				if (serverSource != null) {
					serverSource.setChannelList(payload, false);
				}
				ServerConnectionContext ctxForgo = mConnectionManager.getContext(serverId);
				// For the active server the resolved source is mSource, which can differ from the
				// context's own source; both then receive the list.
				if (ctxForgo != null && ctxForgo.getSourceData() != null && ctxForgo.getSourceData() != serverSource) {
					ctxForgo.getSourceData().setChannelList(payload, false);
				}
				if (ctxForgo != null) {
					ctxForgo.markLiveInventoryDelivered();
				}

				// A non-active server queries through its own pangu; the active
				// server (or an untracked one) uses the shared query path.
				QPangu ctxPangu = (ctxForgo != null
						&& !serverId.equals(mConnectionManager.getActiveServerID()))
						? ctxForgo.getPangu() : null;

				if (ctxPangu != null) {
					ctxPangu.queryEmapList();
					ctxPangu.queryViewList();
				} else if (ctxForgo == null || serverId.equals(mConnectionManager.getActiveServerID())) {
					queryEmapList();
					queryViewList();
				}

				// An empty or null list only notifies access rights; no access-right or status
				// queries are sent.
				if(null == payload||payload.size() == 0){
					notifyAccessRight(serverId, (ArrayList)paramObj);
				}else{
					queryAccessRight();
					queryChannelsStatus();
					// Channel-list notifications stay suppressed until the first type 4194304
					// reply clears mFirstQuery. That first reply queries PTZ instead of notifying.
					if(true != mFirstQuery){
						notifyChannelList(serverId, (ArrayList)paramObj, false);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		// A plain if rather than else-if; no branch of the chain below matches type 2, so nothing
		// else runs for it.
		if(panguMsgType == 2 && paramObj instanceof ArrayList) {
			if (serverSource != null) {
				serverSource.setChannelList((ArrayList) paramObj, true);
			}
			queryAccessRight();
		}

		if(panguMsgType == 5 && paramObj instanceof ArrayList) {
			notifyChannelStatus(serverId, (ArrayList)paramObj, buttonStyle);
		}else if(panguMsgType == 4194304 && paramObj instanceof ArrayList) {
			if(true != mFirstQuery){
				notifyChannelList(serverId, (ArrayList)paramObj, true);
			}else{
				queryChannelPTZList();
				mFirstQuery = false;
			}
			notifyAccessRight(serverId, (ArrayList)paramObj);
		}else if(panguMsgType == 6 && paramObj instanceof Map) {
			// Account info reply: dropped when its server is neither the active
			// server nor tracked by a per-server context; otherwise stored and
			// forwarded to listeners.
			boolean proceed = !(serverId != null
					&& !serverId.equals(mConnectionManager.getActiveServerID())
					&& mConnectionManager.getContext(serverId) == null);
			if (serverSource != null && proceed) {
				serverSource.setAccountInfo((Map)paramObj);
				dispatchToListeners(serverId, 8388608, paramObj, buttonStyle);
			}
		}else if(panguMsgType == 4 && paramObj instanceof ArrayList) {
			notifyChannelList(serverId, (ArrayList)paramObj, false);
		}else if(panguMsgType == 65536 && paramObj instanceof ArrayList) {
			ArrayList<QVREventEntry> filtered = new ArrayList<QVREventEntry>();
			for(QVREventEntry e: (ArrayList<QVREventEntry>)paramObj) {
				if(e.needToDisplay()) { filtered.add(e); }
			}
			notifyQueryLogs(serverId, filtered, buttonStyle);
		}else if(panguMsgType == 3 && paramObj instanceof ArrayList) {
			// Per-server buffer + per-server UI dispatch (notifyLogs handles both).
			ArrayList<QVREventEntry> filtered = new ArrayList<QVREventEntry>();
			for(QVREventEntry e: (ArrayList<QVREventEntry>)paramObj) {
				if(e.needToDisplay()) { filtered.add(e); }
			}
			// Entries are pre-filtered by needToDisplay, so notifyLogs alerts whenever the
			// filtered list has any entry.
			notifyLogs(serverId, filtered);
		}else if(panguMsgType == 4096 && paramObj instanceof Map) {
			notifyEmapList(serverId, (Map)paramObj, false);
		}else if(panguMsgType == 8192 && paramObj instanceof Map) {
			notifyEmapList(serverId, (Map)paramObj, true);
		}else if(panguMsgType == 12288 && paramObj instanceof Map) {
			notifyViewList(serverId, (Map)paramObj, false);
		}else if(panguMsgType == 16384 && paramObj instanceof Map) {
			notifyViewList(serverId, (Map)paramObj, true);
		}else if(panguMsgType == 64 && paramObj instanceof ArrayList) {
			notifyTimelineList(serverId, (ArrayList)paramObj, buttonStyle);
		}else if(panguMsgType == 80 && paramObj instanceof ArrayList) {
			notifyRecList(serverId, (ArrayList)paramObj);
		}else if(panguMsgType == 96 && paramObj instanceof String) {
			try{
				String tmpZoneStr = (String) paramObj;
				if (serverSource != null) {
					serverSource.setTimeZone(tmpZoneStr);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 112 && paramObj instanceof Map) {
			try{
				if (serverSource != null) {
					serverSource.setLicenseInfo((Map)paramObj);
				}
				notifyLicenseInfo(serverId, (Map)paramObj);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 128 && paramObj instanceof Map) {
			try{
				if (serverSource != null) {
					serverSource.setServerInfo((Map)paramObj);
				}
				// The license query goes through the answering server's pangu,
				// falling back to the shared one.
				ServerConnectionContext serverInfoCtx = mConnectionManager.getContext(serverId);
				// An untracked server falls back to the shared mPangu.
				QPangu followUpPangu = (serverInfoCtx != null)
						? serverInfoCtx.getPangu() : mPangu;
				if (followUpPangu != null) {
					followUpPangu.queryLicenseInfo();
				}
				queryIVAInfo();
				notifySystemInfo(serverId, (Map)paramObj);
				if (serverSource != null && serverSource.isSupportFaceRecognition()) {
					startFaceLiveForServer(serverId);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 160 && paramObj instanceof Map) {
			try{
				notifyServerLoading(serverId, (Map)paramObj, buttonStyle);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 20480 && paramObj instanceof Map) {
			try{
				notifyServerIVA(serverId, (Map)paramObj, buttonStyle);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 144 && paramObj instanceof Map) {
			try{
				Map tmpMap = (Map)paramObj;
				if(true == tmpMap.containsKey("default_camera_list") && tmpMap.get("default_camera_list") instanceof ArrayList) {
					// The table is replaced whole and shared across servers; lookups pass the
					// server id into it.
					mPanguFisheyeSupportTable = new PanguFisheyeSupportTable((ArrayList)tmpMap.get("default_camera_list"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	// Single-slot QPanguDelegate callbacks are routed to the active server.

	@Override
	public void onConnected(QPangu pangu) {
		// The active server is read when the callback fires, so a switch in between attributes the
		// event to the new active server.
		onServerConnected(mConnectionManager.getActiveServerID(), pangu);
	}

	@Override
	public void onConnectError(QPangu pangu, WebSocketError cause) {
		onServerConnectError(mConnectionManager.getActiveServerID(), pangu, cause);
	}

	@Override
	public void onDisconnected(QPangu pangu) {
		onServerDisconnected(mConnectionManager.getActiveServerID(), pangu);
	}

	@Override
	public void onPanguUpdate(int panguMsgType, Object paramObj, String buttonStyle) {
		onServerPanguUpdate(mConnectionManager.getActiveServerID(), panguMsgType, paramObj, buttonStyle);
	}

	public PanguFisheyeSupportTable.FisheyeSize GetFisheyeDewarpSetting(String serverid, int mechType, int channelNum) {
		return mPanguFisheyeSupportTable.GetFisheyeDewarpSetting(serverid, mechType, channelNum);
	}

	public String getServerVersion() {
		try{
			if(mSource != null){
				return mSource.getServerVersion();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returned when there is no source or the lookup throws.
		return "1.0.0";
	}

	public boolean isGuard() {
		try{
			if(mSource != null){
				return mSource.isGuard();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean isGuardInTakeOverMode() {
		try{
			if(mSource != null){
				return mSource.isGuardInTakeOverMode();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean isQVRPro(){
		try{
			// Source data wins when it has a QVR entry; otherwise the station API root is
			// compared, ignoring case.
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.getAPIRoot().equalsIgnoreCase("qvrpro");
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().getAPIRoot().equalsIgnoreCase("qvrpro");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isElite(){
		try{
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.isElite();
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().getAPIRoot().equalsIgnoreCase("qvrelite");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isVault() {
		try{
			// Never reported as a vault under a Center session.
			if (CenterSessionStore.isLoggedIn()) {
				return false;
			}
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.isVault();
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().getAPIRoot().equalsIgnoreCase("qvrrecordingvault");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean isQNE() {
		try {
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.isQNE();
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().isQNE();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}  // end QVRServiceManager
