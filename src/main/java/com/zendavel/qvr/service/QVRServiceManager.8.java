package com.zendavel.qvr.service;

import android.content.Context;
import android.os.Looper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterPtz;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.PanguFisheyeSupportTable;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.qvrasynctask.DoPTZActionTask;
import com.zendavel.qvr.qvrasynctask.DoPTZAutoCrusingTask;
import com.zendavel.qvr.qvrasynctask.GotoPTZPresetTask;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.smartsearch.SmartSearchCompletionNotifier;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.RecBlock;
import com.zendavel.qvr.uicomponent.RecBlockRange;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback{
	/**
	 * Shared by all instances. It runs cache writes one after another, off the caller's thread.
	 */
	public static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();

	public PanguFisheyeSupportTable mPanguFisheyeSupportTable = new PanguFisheyeSupportTable();
			
	private Context mContext = null;
	private QBW_ServerController mServerController = null;
	private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
	private QVRSourceData mSource = null;
			/**
			 * These volatile flags are read across threads. They are reset only when the active
			 * server delivers a channel list.
			 */
			private volatile boolean mIsCachedData = false;
		private volatile String mCachedPreviewServerID = null;
		private volatile boolean mConnectAttemptAborted = false;
	private QVRStationAPI mQVRStationAPI = null;
	private volatile QPangu mPangu = null;


	/**
	 * Picks the server for a cold start. With two or more remembered connected servers, the last
	 * login server wins if it is among them, otherwise the first one that still resolves, and the
	 * logout marker is not consulted. Any exception yields null.
	 */
	@Override
	public QCL_Server getColdStartLoginServer() {
		if (mContext == null || mServerController == null)
			return null;
		
		try {
			QVRAppSettings settings = QVRAppSettings.getAppSettings(mContext);
			String lastLoginServerID = settings.getLastLoginServer();
			String lastLogoutServerID = settings.getLastLogoutServer();
				List<String> connectedServerIDs = settings.getLastConnectedServerIDs();
				// The multi-server branch runs before the logout check, so a logged-out last
				// server can still be returned here when it is among the connected IDs.
				if(connectedServerIDs != null && connectedServerIDs.size() >= 2) {
						if(lastLoginServerID != null && !lastLoginServerID.isEmpty() && connectedServerIDs.contains(lastLoginServerID)) {
							QCL_Server lastLoginServer = mServerController.getServer(lastLoginServerID);
							if(lastLoginServer != null)
								return lastLoginServer;
						}
						for(String connectedServerID : connectedServerIDs) {
							if(connectedServerID != null && !connectedServerID.isEmpty()) {
								QCL_Server connectedServer = mServerController.getServer(connectedServerID);
								if(connectedServer != null)
									return connectedServer;
							}
						}
				}
				if(lastLoginServerID != null && !lastLoginServerID.isEmpty()) {
					// A last login server that was also the last one logged out suppresses the
					// cold start entirely. This also skips the server-list fallback below.
					if(lastLoginServerID.equals(lastLogoutServerID))
						return null;
					QCL_Server lastLoginServer = mServerController.getServer(lastLoginServerID);
					if (lastLoginServer != null) {
						return lastLoginServer;
					}
				} else if(connectedServerIDs != null && !connectedServerIDs.isEmpty()) {
					for(String connectedServerID : connectedServerIDs) {
						if(connectedServerID != null && !connectedServerID.isEmpty()) {
							QCL_Server connectedServer = mServerController.getServer(connectedServerID);
							if(connectedServer != null)
								return connectedServer;
						}
					}
				}
				// Last resort: the first saved server, whatever its state.
				ArrayList<QCL_Server> serverList = mServerController.getServerList();
			if (serverList != null && !serverList.isEmpty()) {
				return serverList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getLoginUser() {
		try {
				// A Center session's username takes precedence over the server's. Returns "" when
				// neither is available.
				CenterSession session = CenterSessionStore.get();
				if (session != null && session.username != null) {
					return session.username;
				} else if (getServer() != null)
					return getServer().getUsername();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}

	
	public int getCameraRecyclerViewSortMethod(){
		try {
			// A stored value that is not an Integer is ignored and the default is returned.
			Object obj = getRememberFromServer("KEY_SORT_METHOD_CAMERA_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public int getViewRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_VIEW_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public int getMapRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_MAP_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public int getSmartSearchRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_SMART_SEARCH_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// Smart search lists default to 1, whereas the other lists default to 0.
		return 1;
	}
	
	public int getFaceProfileRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_FACE_PROFILE_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public void RememberFaceProfileRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_FACE_PROFILE_LIST", sortMethod);
	}	
	
	public void RememberCameraRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_CAMERA_LIST", sortMethod);
	}
	
	public void RememberViewRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_VIEW_LIST", sortMethod);
	}
	
	public void RememberMapRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_MAP_LIST", sortMethod);
	}
	
	public void RememberSmartSearchRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_SMART_SEARCH_LIST", sortMethod);
	}
	
	public void RememberToServer(String key, Object value) {
		RememberToServer(getContentServerID(), key, value);
	}

	public void RememberToServer(String serverID, String key, Object value) {
		try {
			// Without a controller or a server ID this is a silent no-op. Otherwise the value goes
			// into the server's metadata and the server is persisted.
			if (mServerController == null || serverID == null || serverID.isEmpty())
				return;
			QCL_Server server = mServerController.getServer(serverID);
			if (server != null) {
				server.setMetaData(key, value);
				updateServerToDB(server);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Object getRememberFromServer(String key) {
		try {
			QCL_Server server = getContentServer();
			if (server != null)
				return server.getMetaData(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<String> getChannelPinList() {
		Object obj = null;
		try {
				obj = getRememberFromServer("KEY_CHANNEL_PIN_LIST");
			// Element types are not checked. Only the outer type is tested.
			if (obj instanceof ArrayList<?>) {
				ArrayList<String> pinList = (ArrayList<String>)obj;
				return pinList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}
	
	public void saveChannelPinList(String serverID, ArrayList<String> pinList) {
		RememberToServer(serverID, "KEY_CHANNEL_PIN_LIST", pinList);
	}
	
	// These getters prefer the server's connection context when it exists and
	// fall back to the default fields otherwise.
	public QVRStationAPI getQVRStationAPI() {
		return mQVRStationAPI;
	}

	public QVRStationAPI getQVRStationAPI(String serverID) {
		// A blank ID, a missing context, or a context without an API all fall back to the default
		// API.
		if (serverID == null || serverID.isEmpty())
			return mQVRStationAPI;
		ServerConnectionContext context = mConnectionManager.getContext(serverID);
		if (context != null && context.getStationAPI() != null)
			return context.getStationAPI();
		return mQVRStationAPI;
	}

	public QVRStation getQVRStation() {
		QVRStationAPI api = mQVRStationAPI;
		return api != null ? api.getQVRStation() : null;
	}

	public QVRStation getQVRStation(String serverID) {
		QVRStationAPI api = getQVRStationAPI(serverID);
		return api != null ? api.getQVRStation() : null;
	}

	public QPangu getPangu(String serverID) {
		if (serverID == null || serverID.isEmpty())
			return mPangu;
		ServerConnectionContext context = mConnectionManager.getContext(serverID);
		if (context != null && context.getPangu() != null)
			return context.getPangu();
		return mPangu;
	}

	public QBW_ServerController getServerController() {
		return mServerController;
	}

	// Forwards a Pangu command error to the listeners of the given server.
	public void notifyPanguCommandError(String connectionUID, String cmd, String jsonStr) {
		// Every Pangu command error goes to listeners under this one event code.
		dispatchToListeners(connectionUID, -1879048192, cmd, jsonStr);
	}

	private void stopReconnecting(String connectionUID) {
		// The active server may fall back to the default Pangu. A background server only touches
		// its own context's Pangu, so the active connection keeps reconnecting.
		boolean active = connectionUID != null && connectionUID.equals(mConnectionManager.getActiveServerID());
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		QPangu pangu = active ? getPangu(connectionUID) : (context != null ? context.getPangu() : null);
		if (pangu != null)
			pangu.setReconnect(false);
	}

	private void endSessionOver(String connectionUID, String cmd, String jsonStr) {
		boolean active = connectionUID != null && connectionUID.equals(mConnectionManager.getActiveServerID());
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		// Reconnecting is stopped first in both branches, so an expired session is not retried.
		stopReconnecting(connectionUID);
		// For the active server, listeners get the error and no expiry mark is set. A background
		// server is marked expired and the app mode is re-evaluated instead.
		if (active) {
			notifyPanguCommandError(connectionUID, cmd, jsonStr);
			return;
		}
		if (context != null)
			context.markSessionExpired();
		evaluateAppMode();
	}

	@Override
	public void notifyChannelList(ArrayList<QVRChannelEntry> channelList, boolean isFinished) {
		notifyChannelList(mConnectionManager.getActiveServerID(), channelList, isFinished);
	}

	static String channelCacheWriteTarget(String serverID,
										  boolean isFinished,
										  boolean hasSourceData,
										  boolean isActive,
										  boolean hasContext,
										  int channelCount) {
		// Only intermediate batches are cached. For example, ("A", false, true, false, true, 3)
		// gives "A", the same call with isFinished true gives null, and a count of 0 also gives
		// null.
		if (isFinished || !hasSourceData || channelCount <= 0 || serverID == null || serverID.isEmpty())
			return null;
		// A background server is cached only while it still has a connection context.
		if (!isActive && !hasContext)
			return null;
		return serverID;
	}

	private void persistSourceCacheIfWorthwhile() {
		// shouldPersistSourceCache decides from the cached flag and channel count whether the
		// snapshot is kept under the source's single-server ID.
		QVRSourceData source = mSource;
		if (source == null)
			return;
		ArrayList<QVRChannelEntry> channelList = source.getChannelList();
		if (shouldPersistSourceCache(mIsCachedData, channelList == null ? 0 : channelList.size()))
			RememberToServer(mSource.getSingleServersID(), "prefs_cache", mSource.toJsonString());
	}

	@Override
	public void notifyChannelList(String connectionUID, ArrayList<QVRChannelEntry> channelList, boolean isFinished) {
		// The source is updated before serializing, so the cached JSON includes this batch.
		QVRSourceData source = getSourceDataForEvent(connectionUID);
		if (source != null)
			source.setChannelList(channelList, isFinished);
		boolean active = connectionUID != null && connectionUID.equals(mConnectionManager.getActiveServerID());
		// Fresh data from the active server ends cached-preview mode and clears any aborted
		// connect attempt.
		if (active) {
			mIsCachedData = false;
			mCachedPreviewServerID = null;
			mConnectAttemptAborted = false;
		}
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		if (context != null)
			context.clearCachedDataFlag();
		String cacheServerID = channelCacheWriteTarget(connectionUID, isFinished,
				source != null, active, context != null,
				channelList != null ? channelList.size() : 0);
		if (cacheServerID != null) {
			try {
				// Serialized on the calling thread into an immutable string, so later changes to
				// the source do not alter what is written.
				String jsonData = source.toJsonString();
				if (jsonData != null && !jsonData.isEmpty() && SINGLE_TASK_EXECUTOR != null && !SINGLE_TASK_EXECUTOR.isShutdown()) {
					// The single-thread executor writes caches one at a time in submission order.
					// Nothing is cached once it has been shut down.
					SINGLE_TASK_EXECUTOR.execute(() -> {
						try {
							RememberToServer(cacheServerID, "prefs_cache", jsonData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Code 2 marks the final batch and 1 a partial one, matching isFinished.
		dispatchToListeners(connectionUID, isFinished ? 2 : 1, channelList, "");
	}
	
	public void notifyChannelStatus(String connectionUID, ArrayList<QVRChannelEntry> channelList, String _res) {
		dispatchToListeners(connectionUID, 5, channelList, _res);
	}
	
	public void notifySystemInfo(String connectionUID, Map<String, Object> info) {
		dispatchToListeners(connectionUID, 128, info, "");
	}
	
	public void notifyLicenseInfo(String connectionUID, Map<String, Object> info) {
		dispatchToListeners(connectionUID, 112, info, "");
	}

	public void notifyAccessRight(String connectionUID, ArrayList<QVRChannelEntry> channelList) {
		dispatchToListeners(connectionUID, 4194304, channelList, "");
	}
	
	public void notifyServerLoading(String connectionUID, Map<String, Object> info, String extraInfo) {
		dispatchToListeners(connectionUID, 160, info, extraInfo);
	}
	
	public void notifyServerIVA(String connectionUID, Map<String, Object> obj, String _res) {
		SmartSearchCompletionNotifier.onIvaUpdate(mContext, connectionUID, obj);
		dispatchToListeners(connectionUID, 20480, obj, _res);
	}

	// Center SmartSearch progress: when the task is known to the Center source
	// data, update it there and in the completion notifier, then re-dispatch the
	// payload under the Center id, tagged with the sending autonomy key.
	public void notifyCenterSmartSearchProgress(String connectionUID, Map<String, Object> iva, String jsonStr) {
		if (!CenterSessionStore.isLoggedIn())
			return;
		QVRSourceData sourceData = CenterSourceData.get(connectionUID);
		// iva must be non-null. Only a String task_id that the Center source data already knows
		// updates its state.
		Object id = iva.get("task_id");
		if (sourceData != null && id instanceof String && !sourceData.getSmartSearchItem((String) id).isEmpty()) {
			sourceData.updateSmartSearchItem(iva);
			SmartSearchCompletionNotifier.onIvaUpdate(mContext, null, iva);
		}
		// The autonomy tag goes on a copy so the caller's map is unchanged. The copy is dispatched
		// even when the task is unknown.
		Map<String, Object> tagged = new HashMap<>(iva);
		tagged.put("center_autonomy_id", connectionUID);
		dispatchToListeners(centerDispatchId(), 20480, tagged, jsonStr);
	}

	// Under a Center login, only SmartSearch updates tagged with this channel's
	// autonomy key are accepted; without a Center login every update is.
	public boolean isSmartSearchUpdateFor(String connectionUID, Map<String, Object> iva) {
		if (!CenterSessionStore.isLoggedIn())
			return true;
		// With no autonomy key for the channel, every update is rejected while under a Center
		// login.
		String autonomyId = CenterSourceData.autonomyKeyForChannel(connectionUID);
		return autonomyId != null && autonomyId.equals(iva.get("center_autonomy_id"));
	}

	public void notifyEmapList(String connectionUID, Map<String, EmapInfo> emapList, boolean isFinished) {
		QVRSourceData source = getSourceDataForEvent(connectionUID);
		if (source != null)
			source.setEmapList(emapList, isFinished);
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		// The context's own source data is updated only when it is a different object, so the same
		// list is not applied twice.
		if (context != null && context.getSourceData() != null && context.getSourceData() != source)
			context.getSourceData().setEmapList(emapList, isFinished);
		// 8192 is dispatched for the final batch and 4096 for a partial one.
		dispatchToListeners(connectionUID, isFinished ? 8192 : 4096, emapList, "");
	}
	
	public void notifyViewList(String connectionUID, Map<String, QMatrixViewInfo> viewList, boolean isFinished) {
		QVRSourceData source = getSourceDataForEvent(connectionUID);
		if (source != null)
			source.setViewList(viewList, isFinished);
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		if (context != null && context.getSourceData() != null && context.getSourceData() != source)
			context.getSourceData().setViewList(viewList, isFinished);
		// 16384 is dispatched for the final batch and 12288 for a partial one.
		dispatchToListeners(connectionUID, isFinished ? 16384 : 12288, viewList, "");	
	}
	
	public void notifyTimelineList(String connectionUID, ArrayList<RecBlockRange> timelineList, String _res) {
		dispatchToListeners(connectionUID, 64, timelineList, _res);
	}
	
	public void onCenterFisheyeSupport(String autonomyID, Map<String, Object> camlist) {
		try {
			// Anything other than an ArrayList under default_camera_list is ignored, and the table
			// is left unchanged.
			if (camlist == null || !(camlist.get("default_camera_list") instanceof ArrayList)) {
				return;
			}
			ArrayList<Object> panguCamList = CenterTopology.recordFisheyeSupport(
					autonomyID, (ArrayList<Object>) camlist.get("default_camera_list"));
			// The table is replaced with a new object rather than mutated in place.
			mPanguFisheyeSupportTable = new PanguFisheyeSupportTable(panguCamList);
			// The dispatch ID is null when there is no Center session or server.
			dispatchToListeners(getCenterServerID(), 144, camlist, "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getCenterServerID() {
		CenterSession session = CenterSessionStore.get();
		// Null when there is no Center session or the session has no server.
		return (session == null || session.server == null) ? null : session.server.getUniqueID();
	}
	
	public void notifyRecList(String connectionUID, ArrayList<RecBlock> recList) {
		dispatchToListeners(connectionUID, 80, recList, "");		
	}

	public void notifyChannelPtzList(String connectionUID, ArrayList<QVRChannelEntry> ptzlist) {
		dispatchToListeners(connectionUID, 4, ptzlist, "");		
	}

	public void doPTZCommand(QVRChannelEntry entry, String action) {
		doPTZCommand(entry, action, "");
	}

	public void doPTZCommand(QVRChannelEntry entry, String action, String prameters) {
		// Only the command target's API is required; a Center login may send
		// without one.
		QVRStationAPI target = apiForChannel(entry);
		if (target == null && !CenterSessionStore.isLoggedIn()) {
			return;
		}
		// All PTZ tasks share one serial dispatcher, so commands run in the order they were
		// issued.
		new DoPTZActionTask(entry, action, prameters, target, this).executeOn(SerialDispatcher.ptzCommands());
	}
	
	// Runs the PTZ action directly on the calling thread; does nothing when
	// called from the main thread.
	public void doPTZCommandAsync(QVRChannelEntry entry, String action, String parameter) {
		QVRStationAPI target = apiForChannel(entry);
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				QtsHttpCancelController cancelController = new QtsHttpCancelController();
				// A Center login always takes this route, even when a station API exists for the
				// channel.
				if (CenterSessionStore.isLoggedIn()) {
					CenterPtz.doAction(entry, action, parameter, cancelController);
					return;
				}
				if (target != null) {
					target.doPTZAction(entry, action, parameter, cancelController);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void gotoPTZPreset(QVRChannelEntry entry, String action) {
		QVRStationAPI target = apiForChannel(entry);
		if (target == null && !CenterSessionStore.isLoggedIn()) {
			return;
		}
		new GotoPTZPresetTask(entry, action, target, this).executeOn(SerialDispatcher.ptzCommands());
	}

	public void doPTZAutoCrusing(QVRChannelEntry entry, boolean enabled) {
		QVRStationAPI target = apiForChannel(entry);
		if (target == null && !CenterSessionStore.isLoggedIn()) {
			return;
		}
		new DoPTZAutoCrusingTask(entry, enabled, target, this).executeOn(SerialDispatcher.ptzCommands());
	}

	private QVRStationAPI apiForChannel(QVRChannelEntry entry) {
		// A null entry uses the default API. Otherwise the channel's parent server decides.
		if (entry == null)
			return mQVRStationAPI;
		return getQVRStationAPI(entry.getParentServerUID());
	}

	private QVRStation stationForChannel(QVRChannelEntry entry) {
		QVRStationAPI api = apiForChannel(entry);
		return api != null ? api.getQVRStation() : null;
	}

	private QPangu panguForChannel(QVRChannelEntry entry) {
		if (entry == null)
			return mPangu;
		return getPangu(entry.getParentServerUID());
	}
	
	// EventList
	public ArrayList<QVREventEntry> getEventList() {
		ServerConnectionContext context = activeEventBufferContext();
		// Returns an empty list, never null, when there is no active event buffer.
		if (context == null)
			return new ArrayList<>();
		return context.getEventBufferSnapshot();
	}

	public ArrayList<QVREventEntry> getEventList(String serverID) {
		ServerConnectionContext context = eventBufferContextFor(serverID);
		if (context == null)
			return new ArrayList<>();
		return context.getEventBufferSnapshot();
	}
	
	public void cleanEventList() {
		ServerConnectionContext context = activeEventBufferContext();
		if (context != null)
			context.clearEventBuffer();
	}
	
	public int getUnReadEventCount() {
		return countUnread(null, false, false);
	}

	public int getUnReadEventCount(String channelGuid) {
		return countUnread(channelGuid, false, false);
	}

	public int getUnReadEventCount(boolean isWatched) {
		return countUnread(null, true, isWatched);
	}

	// Counts only the active server's event buffer.
	private int countUnread(String channelGuid, boolean filterWatched, boolean isWatched) {
		int count = 0;
		ServerConnectionContext context = activeEventBufferContext();
		if (context == null)
			return 0;
		try {
			ArrayList<QVREventEntry> evenList = context.getEventBufferSnapshot();
			for (QVREventEntry event : evenList) {
				// Null, hidden and already-read events are never counted.
				if (event == null || !event.needToDisplay() || !event.isUnread())
					continue;
				// A null channelGuid counts events from every channel.
				if (channelGuid == null || (event.getChannelGUID() != null && event.getChannelGUID().compareTo(channelGuid) == 0)) {
					// When filtering, isWatched is compared against isSystemEvent.
					if (!filterWatched || event.isSystemEvent() == isWatched) {
						count += 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return count;
	}
	
	public void notifyQueryLogs(String connectionUID, ArrayList<QVREventEntry> logList, String _res) {
		dispatchToListeners(connectionUID, 65536, logList, _res);		
	}

}
