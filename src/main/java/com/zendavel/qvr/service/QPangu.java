/*
 * Keeps one websocket open to a server's pangu endpoint, built from the session that the
 * QVRStationAPI holds. Commands go out as JSON in the form server.notice_reason, each carrying the
 * sid; replies are parsed, routed by type, and handed to the delegate through mHandler. A connect
 * runs in steps: createAsynchronously claims mCreating, runs create() on the provider's executor,
 * then dials once through dialOnce. Failures go through scheduleReconnectOrGiveUp, which posts
 * mReconnectRunnable on the main looper until the retry cap is reached. The capability reply
 * requested in onConnected fills mPanguCapabilityList, and that list then gates every later
 * command.
 */
package com.zendavel.qvr.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.StatusLine;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.common.TimeZoneAliasMap;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.RecBlock;
import com.zendavel.qvr.uicomponent.RecBlockRange;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QPangu extends WebSocketAdapter {

	private static final String TAG = "[QVR Pro]-Pangu-";

	/**
	 * Used as the connection timeout in milliseconds for each socket that create() builds.
	 */
	public static final int PANGU_TIMEOUT = 60 * 1000;
	/**
	 * Type codes are sent as notice_reason.type and compared with the type in each reply; the map
	 * in the static block gives, for each type, the server node that processNoticeReason reads.
	 */
	public static final int PANGU_TYPE_ERROR_REPORT = -1;
	public static final int PANGU_TYPE_CAPABILITY = 0;
	public static final int PANGU_TYPE_YEARN = 1;
	public static final int PANGU_TYPE_ALL_DATA = 2;
	public static final int PANGU_TYPE_CHANNEL_LIST = 3;
	public static final int PANGU_TYPE_MOBILE_LIST = 4;
	public static final int PANGU_TYPE_CUSTOM_VIEW_LIST = 5;
	public static final int PANGU_TYPE_METADATA = 6;
	public static final int PANGU_TYPE_EMAP = 7;
	public static final int PANGU_TYPE_IVA_AGENT = 8;
	public static final int PANGU_TYPE_CHANNEL_GROUP = 9;
	public static final int PANGU_TYPE_ACCESS_RIGHT = 10;
	public static final int PANGU_TYPE_FAILOVER = 11;
	public static final int PANGU_TYPE_SERVER = 12;
	public static final int PANGU_TYPE_NETWORK_INFO = 13;
	public static final int PANGU_TYPE_STORAGE_INFO = 14;
	public static final int PANGU_TYPE_LOG = 15;
	public static final int PANGU_TYPE_PROXY_INFO = 16;
	public static final int PANGU_TYPE_TIME_INFO = 17;
	public static final int PANGU_TYPE_FISHEYE_SUPPORT_LIST = 18;
	public static final int PANGU_TYPE_TIMELINE_LIST = 19;
	public static final int PANGU_TYPE_PTZ_LIST = 20;
	public static final int PANGU_TYPE_CHANNEL_STATUS_LIST = 21;
	public static final int PANGU_TYPE_CALENDAR_INFO = 22;
	public static final int PANGU_TYPE_AUTONOMY_LIST = 23;
	public static final int PANGU_TYPE_REMOVED_CHANNEL_LIST = 24;
	public static final int PANGU_TYPE_CLIENT_OSD_INFO = 25;
	public static final int PANGU_TYPE_PROJECTION_SUPPORT_LIST = 26;
	public static final int PANGU_TYPE_LICENSE_INFO = 27;
	public static final int MAXIMUM_APANGU_TYPE_VALUE = 26;

	/**
	 * Reply action codes that shouldProcessIvaInfo accepts for the IVA agent type.
	 */
	public static final int PANGU_ACTION_IVA_PHOTO_SEARCH_RESULT = 8001;
	public static final int PANGU_ACTION_IVA_TASK_UPDATE = 8020;

	// Allowed retries after the initial connect attempt; the first failure
	// schedules one, so a down server is hit 1 + MAX times, not MAX+1.
	public static final int	MAX_RECONNECT_RETRIES = 5;
	// Fixed delay between reconnect attempts.
	private static final long RECONNECT_DELAY_MS = 2000;
	// Periodic ping so a half-open TCP link is noticed instead of hanging
	// silently.
	public static final long WS_PING_INTERVAL_MS = 30000;

	/**
	 * Source of the station and session; while null, create() returns false and no socket is
	 * built.
	 */
	protected QVRStationAPI mQVRStationAPI = null;
	/**
	 * The socket currently adopted. Every listener callback compares its socket against this
	 * reference, so events from a replaced socket are dropped.
	 */
	protected volatile WebSocket mWebsocket = null;
	/**
	 * Mirror of the socket state, written by onStateChanged; all send paths require OPEN.
	 */
	protected volatile WebSocketState mWebsocketStatus = WebSocketState.CLOSED;
	/**
	 * Receives connection events and parsed updates; detachDelegate and destory swap in DETACHED
	 * rather than null.
	 */
	protected volatile QPanguDelegate mDelegate = null;
	/**
	 * scheduleReconnectOrGiveUp does nothing while this is false; giving up, a missing session or
	 * an empty sid clear it.
	 */
	protected volatile boolean mReconnect = true;
	// Suppresses auto-reconnect without marking the session over: only a
	// deliberate destory()/user disconnect sets it.
	private volatile boolean mQuiet = false;
	// Set the instant a disconnect is requested; cleared when a connect starts.
	// Gates onConnected so a socket the user just cancelled is closed instead
	// of adopted.
	private volatile boolean mDisconnectRequested = false;
	// Failed-attempt counter; cleared by resetRetryAndReconnect() and by any
	// successful connect.
	protected volatile int mRetryCount = 0;
	// Set when the retry cap or a sid verdict has ended reconnecting.
	protected volatile boolean mGaveUp = false;
	// Set at the first successful connect, kept across teardowns (create()
	// may null mWebsocket).
	private volatile boolean mEverConnected = false;
	/**
	 * Bound to the main looper, so mReconnectRunnable, and through it createAsynchronously, runs
	 * on the main thread.
	 */
	private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
	/**
	 * Supplies the task executor, the SSL socket factory, the API root and the channel and e-map
	 * lookups; the constructor already uses it, so it must be non-null.
	 */
	private QPanguDependencyProvider mDependencyProvider;
	/**
	 * Copied into every command as both sid and qsauth_token; refreshed by refreshAuthentication
	 * and by create().
	 */
	protected volatile String mSID = "";
	/**
	 * Sent as qsauth_type: 3 when the station is QNE, otherwise 0.
	 */
	protected volatile int mQSAuthType = 0;
	/**
	 * Last connect error, kept for getCause and isReconnectOver; cleared at the start of each
	 * createAsynchronously.
	 */
	private volatile WebSocketException mCause = null;
	// The server id whose certificates the socket factory trusts; onSendingHandshake's host check uses it too.
	private volatile String mTrustKey = null;
	/**
	 * Handed to HttpRequestSSLUtil for the handshake host check; stays null when the constructor
	 * gets a null context.
	 */
	private Context context;

	/**
	 * True from the moment createAsynchronously claims the slot until finishCreate releases it;
	 * while true, later requests park in mRestartAfterCreate or mCreateAfterCreate.
	 */
	private final AtomicBoolean mCreating = new AtomicBoolean(false);
	// The socket most recently dialled; makes sure each socket is dialled at
	// most once.
	private final AtomicReference<WebSocket> mDialled = new AtomicReference<>();
	/**
	 * Clears mRetryPending before creating, so a failure of this attempt can post the next retry.
	 */
	private final Runnable mReconnectRunnable = new Runnable() {
		@Override
		public void run() {
			mRetryPending = false;
			createAsynchronously();
		}
	};
	// True while a reconnect runnable is parked on the retry handler; keeps a
	// burst of synchronous onConnectError/onDisconnected from posting a second.
	private volatile boolean mRetryPending = false;


	/**
	 * Maps each command type to the actions the server accepts. An empty map lets every command
	 * through, and each capability reply replaces the whole map.
	 */
	protected Map<Integer, ArrayList<Integer>> mPanguCapabilityList = new HashMap<>();

	/**
	 * Maps a command type to the server JSON key holding its payload; several types share a key,
	 * and types with no entry are never handled by processNoticeReason.
	 */
	private static final Map<Integer, String> mPANGUCommandMapping;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object; every
	 * delegate update is posted through it.
	 */
	private Handler mHandler = new Handler();

	static {
		// Built once and then wrapped read-only, so the lookup in processNoticeReason never
		// changes at runtime.
		Map<Integer, String> commandMappingMost = new HashMap<>();
		commandMappingMost.put(QPangu.PANGU_TYPE_ERROR_REPORT, "error");
		commandMappingMost.put(QPangu.PANGU_TYPE_TIMELINE_LIST, "long_response_data");
		commandMappingMost.put(QPangu.PANGU_TYPE_PTZ_LIST, "long_response_data");
		commandMappingMost.put(QPangu.PANGU_TYPE_CHANNEL_STATUS_LIST, "realtime_event");
		commandMappingMost.put(QPangu.PANGU_TYPE_CALENDAR_INFO, "long_response_data");
		commandMappingMost.put(QPangu.PANGU_TYPE_LOG, "realtime_event");
		commandMappingMost.put(QPangu.PANGU_TYPE_CHANNEL_LIST, "channel_information");
		commandMappingMost.put(QPangu.PANGU_TYPE_ACCESS_RIGHT, "access_right");
		commandMappingMost.put(QPangu.PANGU_TYPE_EMAP, "user_added_resource");
		commandMappingMost.put(QPangu.PANGU_TYPE_IVA_AGENT, "iva_info");
		commandMappingMost.put(QPangu.PANGU_TYPE_CUSTOM_VIEW_LIST, "user_added_resource");
		commandMappingMost.put(QPangu.PANGU_TYPE_TIME_INFO, "system_information");
		commandMappingMost.put(QPangu.PANGU_TYPE_LICENSE_INFO, "system_information");
		commandMappingMost.put(QPangu.PANGU_TYPE_SERVER, "system_information");
		commandMappingMost.put(QPangu.PANGU_TYPE_CAPABILITY, "notice_capability_list");
		commandMappingMost.put(QPangu.PANGU_TYPE_FISHEYE_SUPPORT_LIST, "system_information");

		mPANGUCommandMapping = Collections.unmodifiableMap(commandMappingMost);
	}

	/**
	 * Lookups and services this class needs from its owner: channel and e-map lookups by guid, the
	 * access-right sink, the executor, date formats, the SSL factory and the API root.
	 */
	public interface QPanguDependencyProvider {
		QVRChannelEntry getChannel(String channelGuId);
		ArrayList<QVRChannelEntry> getChannelList();
		void setAccessRightPrototype(Map<String, Object> accessRight);
		EmapInfo getEmap(String emapGuId);
		void updateSmartSearchItem(Map<String, Object> ivaInfo);
		ExecutorService getTaskExecutor();
		SimpleDateFormat getSimpleDateFormatWithTimeZone(String format);
		SSLSocketFactory getSSLSocketFactory(String serverID);
		String getAPIRoot();
	}

	/** Reloads the sid and auth type from the current session.
	 * Returns false when no sid is available. */
	public boolean refreshAuthentication() {
		try {
			// Walks API, station, session, sid; a null at any step ends with false and leaves the
			// stored sid and auth type as they were.
			QVRStationAPI apiRef = mQVRStationAPI;
			QVRStation station = (apiRef != null) ? apiRef.getQVRStation() : null;
			QtsHttpSession session = (station != null) ? station.getSession() : null;
			String currentSid = (session != null) ? session.getSID() : null;

			if (currentSid != null && !currentSid.isEmpty()) {
				int qsAuthType = (station != null && station.isQNE()) ? 3 : 0;
				// Writes only on a real change; either way a non-empty sid returns true.
				if (qsAuthType != mQSAuthType || !currentSid.equals(mSID)) {
					mQSAuthType = qsAuthType;
					mSID = currentSid;
				}
				return true;
			}
		} catch (RuntimeException ex) {
			// A transient accessor must not tear down the caller: keep the
			// prior credential and let the next retry win.
			DebugLog.log(TAG + "credential reload failed: " + ex.getClass().getSimpleName());
		}
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		// Disarms reconnect first, so a close caused by the disconnect below does not queue
		// another attempt.
		this.mReconnect = false;
		disconnectAsynchronously();
		destory();
		super.finalize();
	}

	/**
	 * Arm or disarm persistent reconnect. Duplicate creates are harmless
	 * because createAsynchronously() no-ops on a live socket.
	 */
	public void setReconnect(boolean reconnect) {
		// mQuiet tracks the opposite, so disarming also makes a finishing create skip its dial and
		// any deferred create.
		mReconnect = reconnect;
		mQuiet = !reconnect;
		if (reconnect) {
			// Re-arming is a fresh start: clear the retry count.
			mRetryCount = 0;
			mGaveUp = false;
		} else {
			// A retry already parked on the handler would otherwise still run createAsynchronously
			// after reconnect was disarmed.
			cancelPendingRetry();
			// Drop any create queued behind a running one.
			mRestartAfterCreate = false;
			mCreateAfterCreate = false;
		}
	}

	private void cancelPendingRetry() {
		// Clearing the flag lets the next failure post a fresh retry.
		mRetryHandler.removeCallbacks(mReconnectRunnable);
		mRetryPending = false;
	}

	/** True once the retry cap or a sid verdict has ended the reconnect loop. */
	public boolean hasGivenUp() {
		return mGaveUp;
	}

	/** Survives teardown and recreate. */
	public boolean hasEverConnected() {
		return mEverConnected;
	}

	/**
	 * Clears the retry count and dials again. A live socket is left alone;
	 * while a create is in flight the request parks behind it and runs when
	 * that create finishes.
	 */
	public void resetRetryAndReconnect() {
		// A live socket is kept; clearing the disconnect flag lets onConnected adopt it instead of
		// closing it.
		if (isLive(mWebsocket)) {
			mDisconnectRequested = false;
			return;
		}
		// Parks the request: finishCreate sees mRestartAfterCreate and calls this method again
		// after the running create ends.
		if (mCreating.get()) {
			mGaveUp = false;
			mReconnect = true;
			mRestartAfterCreate = true;
			return;
		}
		// Drops any scheduled retry so it cannot start a second create next to the one started
		// below.
		cancelPendingRetry();
		mRetryCount = 0;
		mGaveUp = false;
		mReconnect = true;
		mQuiet = false;
		createAsynchronously();
	}

	public boolean isReconnectOver() {
		WebSocketException cause = mCause;
		// NOT_SWITCHING_PROTOCOLS means the server answered the opening handshake without
		// switching protocols; that is treated as final, the same as reaching the retry cap.
		return mGaveUp
				|| (cause != null && cause.getError() == WebSocketError.NOT_SWITCHING_PROTOCOLS);
	}

	public QPangu(Context context, QVRStationAPI stationAPI, QPanguDelegate delegate, QPanguDependencyProvider dependencyProvider) {
		this(context, stationAPI, delegate, dependencyProvider, false);
	}

	// persist seeds hasEverConnected().
	public QPangu(Context context, QVRStationAPI stationAPI, QPanguDelegate delegate, QPanguDependencyProvider dependencyProvider, boolean persist) {
		if (context != null) {
			this.context = context;
		}
		mQVRStationAPI = stationAPI;
		mDelegate = delegate;
		mDependencyProvider = dependencyProvider;
		// Lets an owner rebuilding this object keep hasEverConnected() true before the new socket
		// connects.
		mEverConnected = persist;

        // The first connect attempt starts at once, on the provider's executor.
        createAsynchronously();
	}

	// Set when resetRetryAndReconnect() arrives while a create is running;
	// finishCreate() then restarts.
	private volatile boolean mRestartAfterCreate = false;
	// A create requested while one was running; finishCreate() runs it
	// afterwards.
	private volatile boolean mCreateAfterCreate = false;
	// A throwing create() leaves mWebsocket null — indistinguishable from
	// "nothing to dial". This lets the result distinguish a throw from an
	// early return instead.
	private volatile boolean mCreateThrew = false;

	/**
	 * Never replaces a live socket and never runs two creates together; a caller arriving during a
	 * create is replayed by finishCreate, not dropped.
	 */
	public void createAsynchronously() {
		// Already connected / handshaking: a concurrent caller must not tear
		// down a live socket.
		if (isLive(mWebsocket)) {
			DebugLog.log(TAG + "createAsynchronously skipped — socket already " + mWebsocket.getState());
			return;
		}
		// Serialize: two concurrent creates would each build a fresh socket
		// and orphan one. A late caller waits its turn but is not rejected.
		if (!mCreating.compareAndSet(false, true)) {
			DebugLog.log(TAG + "createAsynchronously deferred — a create is running");
			mCreateAfterCreate = true;
			return;
		}
		// A fresh connect attempt — drop any prior cause.
		mCause = null;
		// doWork runs create(), which can block on credential probes; onDone then dials the
		// result, or schedules or reports failure.
		new QVRRequest<Void>() {
            @Override
            protected Void doWork() {
				// Reset per attempt; both this catch and the catch inside create() set it, so
				// onDone can tell a throw from an early false return.
				mCreateThrew = false;
				try {
					create();
				} catch (Throwable t) {
					mCreateThrew = true;
					DebugLog.log(TAG + "create failed: " + t.getClass().getSimpleName());
				}
                DebugLog.log(TAG + "createWebSocket:" + ((mWebsocket != null)? "Success":"Failed"));
                return null;
            }

            @Override
            protected void onDone(Void result) {
				try {
					// A quiet instance does nothing more, but the finally still releases
					// mCreating.
					if (mQuiet) {
						return;
					}
					if (mRestartAfterCreate || mCreateAfterCreate) {
						// A newer request superseded this one; its completion
						// dials the fresher state instead.
						return;
					}
					// A throw counts as a failed attempt: it schedules a retry, and only when that
					// hits the cap is the delegate told, with this instance.
					if (mCreateThrew) {
						mCreateThrew = false;
						scheduleReconnectOrGiveUp();
						if (mGaveUp && mDelegate != null) {
							mDelegate.onConnectError(QPangu.this, null);
						}
						return;
					}
					// Read once into a local, so the null check and the dial use the same socket
					// even if another thread swaps mWebsocket.
					WebSocket ws = mWebsocket;
					if (ws != null) {
						dialOnce(ws);
					} else if (mDelegate != null) {
						// Nothing to dial: pass this instance only when the
						// retry loop was just ended.
						mDelegate.onConnectError(mGaveUp ? QPangu.this : null, null);
					}
				} finally {
					// Runs on every path, including the early returns, so mCreating is always
					// released and any parked request is replayed.
					finishCreate();
				}
            }

			@Override
			protected void onError(Exception exception) {
				// onDone never runs here; without this the flag pins true and
				// every reconnect path goes dark for good.
				finishCreate();
				super.onError(exception);
			}
        }.executeOn(mDependencyProvider.getTaskExecutor());
	}

	private void finishCreate() {
		// Released before replaying, so the replayed call can claim mCreating itself. A parked
		// reset wins over a parked create; the create is skipped when quiet.
		mCreating.set(false);
		boolean restart = mRestartAfterCreate;
		boolean remake = mCreateAfterCreate;
		mRestartAfterCreate = false;
		mCreateAfterCreate = false;
		// One-shot hand-off: run the request that parked behind this create.
		if (restart) {
			resetRetryAndReconnect();
		} else if (remake && !mQuiet) {
			createAsynchronously();
		}
	}

	/**
	 * A CREATED socket counts as live only if dialOnce dialled it; a freshly recreated, undialled
	 * socket can still be replaced.
	 */
	private boolean isLive(WebSocket ws) {
		if (ws == null) return false;
		WebSocketState state = ws.getState();
		return state == WebSocketState.CONNECTING
				|| state == WebSocketState.OPEN
				// A CREATED socket counts as alive once it has been dialled.
				|| (state == WebSocketState.CREATED && ws == mDialled.get());
	}

	private void dialOnce(WebSocket ws) {
		// getAndSet records the socket and returns the previous one; if that was the same socket
		// it was already dialled. For example, two onDone calls with socket S dial S once. A
		// socket not in CREATED is left alone and not recorded.
		if (ws.getState() != WebSocketState.CREATED || mDialled.getAndSet(ws) == ws) {
			return;
		}
		try {
			ws.connectAsynchronously();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only REJECTED and UNTRUSTED stop the connect; any other verdict lets it go on.
	 */
	static boolean endsTheSession(QVRStation.SidVerdict verdict) {
		return verdict == QVRStation.SidVerdict.REJECTED
			|| verdict == QVRStation.SidVerdict.UNTRUSTED;
	}

	/**
	 * Detaching the listener and dropping the reference mean later events from that socket are
	 * ignored and the next create builds a new socket.
	 */
	private void giveUpOnSession(String reason) {
		DebugLog.log(TAG + reason + " — giving up");
		mReconnect = false;
		mGaveUp = true;
		WebSocket ws = mWebsocket;
		if (ws != null) { ws.removeListener(this); mWebsocket = null; }
	}

	/**
	 * Increments the failure count, and either schedules one more attempt on
	 * the retry handler or caps out (mGaveUp).
	 */
	private void scheduleReconnectOrGiveUp() {
		// mRetryPending keeps a connect error and a disconnect reported for the same failure from
		// posting two retries.
		if (!mReconnect || mGaveUp || mRetryPending) {
			return;
		}
		// Counting from zero, failures 1 to 5 each post a retry after RECONNECT_DELAY_MS; the
		// sixth failure sets mGaveUp and posts nothing.
		mRetryCount++;
		if (mRetryCount > MAX_RECONNECT_RETRIES) {
			mGaveUp = true;
			mReconnect = false;
			DebugLog.log(TAG + "reconnect cap reached (" + MAX_RECONNECT_RETRIES + ") — surfacing give-up");
			return;
		}
		mRetryPending = true;
		mRetryHandler.postDelayed(mReconnectRunnable, RECONNECT_DELAY_MS);
	}

	// True when the session now points at a different host, or at a different
	// known port, than the socket's URI.
	static boolean endpointChanged(URI uri, String host, int port) {
		// A missing URI or host is treated as unchanged. Host names compare case-insensitively,
		// and a port is compared only when both sides know it: a URI with no explicit port, or a
		// session port of 0 or less, leaves only the host check.
		if (uri == null || host == null || host.isEmpty()) {
			return false;
		}
		if (!host.equalsIgnoreCase(uri.getHost())) {
			return true;
		}
		int uriPort = uri.getPort();
		return uriPort != -1 && port > 0 && uriPort != port;
	}

	/**
	 * Runs on the executor thread and can block on the sid and token probes. It returns whether a
	 * socket now exists, not whether it is connected; dialling happens later in onDone.
	 */
	public boolean create() {
		// A new attempt supersedes an earlier disconnect request, so onConnected will adopt the
		// socket.
		mDisconnectRequested = false;
		try {
			// MUST NOT connect because we don't have server login information.
			if (mQVRStationAPI == null) {
				return false;
			}

			// A socket that is not live is rebuilt when the session's endpoint
			// (host or port) no longer matches its URI.
			if (mWebsocket != null) {
				QVRStation station = mQVRStationAPI.getQVRStation();
				QtsHttpSession session = (station != null) ? station.getSession() : null;
				// A live socket keeps its endpoint; only an idle or closed one is compared with
				// the session.
				if (session != null && !isLive(mWebsocket)) {
					boolean sameEndpoint = !endpointChanged(
							mWebsocket.getURI(),
							session.getHostName(),
							session.isSecureConnection()
									? session.getSSLPortNum() : session.getPortNum());
					if (!sameEndpoint) {
						DebugLog.log(TAG + "session endpoint changed, rebuilding the socket");
						mWebsocket.removeListener(this);
						mWebsocket = null; // fall into the construct path below
					}
				}
			}

			if (mWebsocket != null) {
                // Picks up a sid that changed after a re-login, so the recreated socket's commands
                // carry the current one.
                refreshAuthentication();

                // Outside QNE mode, stop reconnecting once the sid verdict
                // says the stored sid is no longer valid.
				QVRStation station = mQVRStationAPI.getQVRStation();
				// In this branch only non-QNE stations are probed; the build branch below probes
				// QNE tokens too.
				if (station != null && !station.isQNE()) {
					QVRStation.SidVerdict verdict = station.checkSidVerdict(new QtsHttpCancelController());
					if (endsTheSession(verdict)) {
						giveUpOnSession("reconnect stopped, sid " + verdict);
						return false;
					}
				}
				// destory() can run on another thread while the checks above
				// block, so quiet is checked again here.
				if (mQuiet) {
					return false;
				}
				// The checks above can block; re-check liveness so a socket
				// dialled elsewhere meanwhile is left untouched.
				if (isLive(mWebsocket)) {
					return true;
				}

				// If socket is closed or hand-shaking, recreate it.
				mWebsocket.removeListener(this);
				// recreate() gives a new socket with the old one's URI and settings. The listener
				// moves to the new socket, so the old socket's events no longer arrive.
				mWebsocket = mWebsocket.recreate();
				mWebsocket.addListener(this);
			} else {
				// Create a new websocket instance.

				QVRStation station = mQVRStationAPI.getQVRStation();
				// With no station or session there is nothing to connect with, so reconnect is
				// disarmed and the caller's retry loop stops.
				if (station == null || station.getSession() == null) {
					mReconnect = false;
					return false;
				}

				QtsHttpSession session = station.getSession();
				// QNE stations are probed by token, others by system sid; either verdict can end
				// the session.
				QVRStation.SidVerdict verdict = station.isQNE()
					? station.qneTokenVerdict(new QtsHttpCancelController())
					: station.systemSidVerdict(new QtsHttpCancelController());
				if (endsTheSession(verdict)) {
					giveUpOnSession("connect stopped, credential " + verdict);
					return false;
				}
				// Same last-word reassertion as the recreate branch: destory() can
				// run on another thread while the verdict probe above is blocked.
				if (mQuiet) {
					return false;
				}
                String protocol = session.isSecureConnection() ? "wss" : "ws";
                int port = session.isSecureConnection() ? session.getSSLPortNum() : session.getPortNum();
				mSID = session.getSID();
				mQSAuthType = station.isQNE() ? 3 : 0;
				// An empty sid disarms reconnect; without login data a retry could not succeed.
				if(mSID.length() == 0)
                {
					DebugLog.log(TAG + "connectWebsocket sid is not available:" + SensitiveUrlSanitizer.describeSecret(mSID));
                    mReconnect = false;
                    return false;
                }
				String destUrl = String.format("%s://%s:%s/%s/pangu/", protocol, station.getSession().getHostName(), String.valueOf(port), mDependencyProvider.getAPIRoot());
				DebugLog.log(TAG + "connectWebsocket destUrl:" + SensitiveUrlSanitizer.sanitize(destUrl));
				// Stored so onSendingHandshake checks the host against the same server's trusted
				// certificates that the socket factory uses; it is null when the session lookup
				// throws.
				mTrustKey = ownServerID();
				// The factory skips its own hostname check and sends the session host as the TLS
				// server name; the pangu subprotocol is added on the socket.
				mWebsocket = new WebSocketFactory()
						.setSSLSocketFactory(mDependencyProvider.getSSLSocketFactory(mTrustKey))
						// the host is checked in onSendingHandshake, by the same rule as HTTPS
						.setVerifyHostname(false)
						.setServerName(station.getSession().getHostName())
						.setConnectionTimeout(PANGU_TIMEOUT)
						.createSocket(destUrl)
						.addListener(this)
						.addProtocol("notify-protocol");
				// A freshly built socket arms reconnect again, even if an earlier attempt disarmed
				// it.
				mReconnect = true;
			}

			// Keep pinging so a silently dropped connection is noticed.
			if (mWebsocket != null) {
				// Applied on both branches, because a recreated socket is configured here as well.
				mWebsocket.setPingInterval(WS_PING_INTERVAL_MS);
			}

		} catch (Exception e) {
			// Marks the attempt as thrown so onDone schedules a retry instead of taking the
			// nothing-to-dial path.
			mCreateThrew = true;
			e.printStackTrace();
		}

		return mWebsocket != null;
	}

	public void destory() {
		// Quiet is set first, so a create running on the executor returns false at its re-checks
		// and its onDone dials nothing.
		mQuiet = true;
		mRestartAfterCreate = false;
		mCreateAfterCreate = false;
		cancelPendingRetry();
		// Posted updates read mDelegate when they run, so anything still queued goes to the no-op
		// sink instead of the former owner.
		mDelegate = DETACHED;
		if (mWebsocket != null) {
			// The listener is removed and the reference dropped; this method makes no disconnect
			// call on the socket.
			mWebsocket.removeListener(this);
			mWebsocket = null;
		}
	}

	/**
	 * Stop delivering events to the owning controller WITHOUT disconnecting the
	 * socket. The socket itself is closed only by destory().
	 */
	public void detachDelegate() {
		// Plant DETACHED instead of null so a stale-delegate call that runs
		// its null-check before this write still finds a live no-op sink.
		mDelegate = DETACHED;
	}

	// Inert delegate for the detach window: swallows events.
	static final QPanguDelegate DETACHED = new QPanguDelegate() {
		@Override public void onPanguUpdate(int type, Object entry, String commandId) {}
		@Override public void onConnected(QPangu pangu) {}
		@Override public void onDisconnected(QPangu pangu) {}
		@Override public void onConnectError(QPangu pangu, WebSocketError error) {}
	};

	/**
	 * Goes through dialOnce, so calling it again for a socket already dialled does nothing.
	 */
	public void connectAsynchronously() {
		WebSocket ws = mWebsocket;
		if (ws != null) {
			dialOnce(ws);
		}
	}

	public void connect() {
		// Blocks the calling thread until the handshake ends; unlike connectAsynchronously it does
		// not go through dialOnce or record the socket in mDialled.
		if (mWebsocket != null) {
			try {
				mWebsocket.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void disconnectAsynchronously() {
		// Set on the caller's thread before the executor runs, so an onConnected arriving in
		// between closes the socket instead of adopting it.
		mDisconnectRequested = true;
		new QVRRequest<Void>() {
			@Override
			protected Void doWork() {
				disconnect();
				return null;
			}

			@Override
			protected void onDone(Void result) {
			}
		}.executeOn(mDependencyProvider.getTaskExecutor());
	}

	public void disconnect() {
		// Leaves mReconnect unchanged; onDisconnected does not read the disconnect flag, so a
		// caller that wants no retry first calls setReconnect(false).
		mDisconnectRequested = true;
		if (mWebsocket != null) {
			try {
				mWebsocket.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void sendText(String content) {
		// When the socket is not OPEN the text is dropped without any error; the log line goes
		// through redactCredentials so the sid is not written out.
		if (mWebsocket != null && mWebsocketStatus == WebSocketState.OPEN) {
			try {
				mWebsocket.sendText(content);
				Log.d(TAG, "sendText : " + redactCredentials(content));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isConnected() {
		// Tracks the mirrored state from onStateChanged, not a fresh query of the socket.
		return (mWebsocket != null && mWebsocketStatus == WebSocketState.OPEN);
	}

	// True while connected, while reconnecting is armed, or after giving up.
	public boolean isActivated() {
		// mGaveUp keeps this true after the retry loop ends, so owners can tell a stopped session
		// from one that was never started.
		return isConnected() || mReconnect || mGaveUp;
	}

	private String ownServerID() {
		// Any null along API, station, session throws, and the catch turns it into null.
		try {
			return mQVRStationAPI.getQVRStation().getSession().getServerID();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Send the pangu command which is to query the capability of pangu.
	 * Pangu will return the specific capabilities in her reply.
	 * We should check the capabilities before we send a command to pangu.
	 * @return true if the command was sent, otherwise false.
	 */
	public boolean queryPanguCapability() {
		// Sent with action 0. Until its reply arrives the capability map is either empty, so every
		// command passes, or still holds the previous connection's list.
		return sendPanguCommand(PANGU_TYPE_CAPABILITY, 0);
	}

	public boolean queryTimezoneInfo() {
		return sendPanguCommand(PANGU_TYPE_TIME_INFO);
	}

	public boolean queryLicenseInfo() {
		return sendPanguCommand(PANGU_TYPE_LICENSE_INFO);
	}

	public boolean queryServerInfo() {
		return sendPanguCommand(PANGU_TYPE_SERVER);
	}

	public boolean queryServerLoading() {
		// Type SERVER with action 12001; processNoticeReason sends that reply to
		// processServerLoading, while action 0 goes to processServerInfo.
		return sendPanguCommand(PANGU_TYPE_SERVER, 12001);
	}

	public boolean queryChannelsList() {
		return sendPanguCommand(PANGU_TYPE_CHANNEL_LIST);
	}

	public boolean queryChannelsPTZList() {
		return sendPanguCommand(PANGU_TYPE_PTZ_LIST);
	}

	public boolean queryChannelsStatus() {
		return sendPanguCommand(PANGU_TYPE_CHANNEL_STATUS_LIST);
	}

	public boolean queryAccessRight() {
		return sendPanguCommand(PANGU_TYPE_ACCESS_RIGHT);
	}

	public boolean queryEmapList() {
		// Action 7000 replies are read as a full e-map list; 7002 pushes are read as updates.
		return sendPanguCommand(PANGU_TYPE_EMAP, 7000);
	}

	public boolean queryViewList() {
		// Action 5000 replies are read as a full view list; 5002 pushes are read as updates.
		return sendPanguCommand(PANGU_TYPE_CUSTOM_VIEW_LIST, 5000);
	}

	public String queryLogs(long startGmtMs, long endGmtMs, int maxResult, ArrayList<Integer> eventTypes) {
		return queryLogs(null, startGmtMs, endGmtMs, maxResult, eventTypes);
	}

	public String queryLogs(QVRChannelEntry channel, long startGmtMs, long endGmtMs, int maxResult, ArrayList<Integer> eventTypes) {
		// Returns the command id used, or "" when the socket is not OPEN or type LOG with action
		// 15001 is unsupported; callers match the reply's command_id against it.
		String commandId = "";
		if (mWebsocket != null && mWebsocketStatus == WebSocketState.OPEN) {
			if(!isPanguCommandSupported(PANGU_TYPE_LOG, 15001))
			{
				return commandId;
			}
			try {
				commandId = CommonFunctions.genRandomString();

				JSONObject root = new JSONObject();
				JSONObject server = new JSONObject();
				JSONObject notice_reason = new JSONObject();
				JSONObject input = new JSONObject();

				String sid = mSID;
				int qsauthType = mQSAuthType;
				notice_reason.put("type", PANGU_TYPE_LOG);
				notice_reason.put("action", 15001);
				notice_reason.put("command_id", commandId);
				notice_reason.put("sid", sid);
				notice_reason.put("qsauth_type", qsauthType);
				notice_reason.put("qsauth_token", sid);

				// Compose the input
				input.put("log_type", 3);
				if (channel != null)
				{
					JSONArray channels = new JSONArray();
					// The channel's order number is sent as its index, wrapped in a one-element
					// array.
					channels.put(channel.getChannelOrder());
					input.put("channel_index", channels);
				}
				// A null or empty event list omits event_id from the input entirely.
				if (eventTypes != null && eventTypes.size() > 0) {
					JSONArray events = new JSONArray();
					Iterator<Integer> eventTypesMember = eventTypes.iterator();
					while (eventTypesMember.hasNext()) {
						events.put(eventTypesMember.next());
					}
					input.put("event_id", events);
				}
				input.put("max_results", maxResult);
				// Times are sent as decimal strings of the millisecond values passed in.
				input.put("start_time", String.valueOf(startGmtMs));
				input.put("end_time", String.valueOf(endGmtMs));

				// Nest all variables into one root
				notice_reason.put("input", input);
				server.put("notice_reason", notice_reason);
				root.put("server", server);

				sendText(root.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("queryLogs", "mWebsocketStatus != WebSocketState.OPEN");
		}
		return commandId;
	}

	public boolean queryChannelTimeline(String channelGUID, long startGmtMs, long endGmtMs) {
		// A random id is generated here, and the caller cannot see it.
		return queryChannelTimeline(channelGUID, startGmtMs, endGmtMs, CommonFunctions.genRandomString());
	}

	public boolean queryChannelTimeline(String channelGUID, long startGmtMs, long endGmtMs, String commandId) {
		// The result reflects only the OPEN and capability checks; a build error after them is
		// printed, and true is still returned.
		if (mWebsocket == null || mWebsocketStatus != WebSocketState.OPEN) {
			return false;
		}

		if (!isPanguCommandSupported(PANGU_TYPE_TIMELINE_LIST, 0)) {
			return false;
		}

		try {

			JSONObject root = new JSONObject();
			JSONObject server = new JSONObject();
			JSONObject notice_reason = new JSONObject();
			JSONObject input = new JSONObject();

			int type = 0;
			String sid = mSID;
			int qsauthType = mQSAuthType;

			notice_reason.put("type", PANGU_TYPE_TIMELINE_LIST);
			// Action 0; the capability check above uses the same value.
			notice_reason.put("action", type);
			notice_reason.put("command_id", commandId);
			notice_reason.put("sid", sid);
			notice_reason.put("qsauth_type", qsauthType);
			notice_reason.put("qsauth_token", sid);

			// Compose the input
			input.put("type", 5);
			input.put("stream_id", 0);
			input.put("start_time", String.valueOf(startGmtMs));
			input.put("end_time", String.valueOf(endGmtMs));
			input.put("channel_guid", channelGUID);

			// Nest all variables into one root
			notice_reason.put("input", input);
			server.put("notice_reason", notice_reason);
			root.put("server", server);

			sendText(root.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public boolean queryChannelRecDays(String channelGUID, long startGmtMs, long endGmtMs, int recType) {
		// The capability check uses action 0, and the request itself carries no action key;
		// replies come back as type 22 and go to processCalendarList.
		if (mWebsocket == null || mWebsocketStatus != WebSocketState.OPEN) {
			return false;
		}

		if (!isPanguCommandSupported(PANGU_TYPE_CALENDAR_INFO, 0)) {
			return false;
		}

		try {

			JSONObject root = new JSONObject();
			JSONObject server = new JSONObject();
			JSONObject notice_reason = new JSONObject();
			JSONObject input = new JSONObject();

			String sid = mSID;
			int qsauthType = mQSAuthType;

			notice_reason.put("type", PANGU_TYPE_CALENDAR_INFO);
			// The id is not returned, so callers cannot tie a calendar reply to this request.
			notice_reason.put("command_id", CommonFunctions.genRandomString());
			notice_reason.put("sid", sid);
			notice_reason.put("qsauth_type", qsauthType);
			notice_reason.put("qsauth_token", sid);

			// Compose the input
			input.put("type", recType);
			input.put("stream_id", 0);
			input.put("start_time", String.valueOf(startGmtMs));
			input.put("end_time", String.valueOf(endGmtMs));
			input.put("channel_guid", channelGUID);

			// Nest all variables into one root
			notice_reason.put("input", input);
			server.put("notice_reason", notice_reason);
			root.put("server", server);

			sendText(root.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public boolean isPanguCommandSupported(int commandType, int action) {

		try {
			// An empty map means no capability reply has been stored yet, so everything is
			// allowed. With {3: [3100, 3101]}, (3, 3100) is true, (3, 0) is false, and (5, 5000)
			// is false because type 5 is absent. Any exception also yields true.
			if (mPanguCapabilityList == null || mPanguCapabilityList.size() == 0) {
				return true;
			}

			if (mPanguCapabilityList.get(commandType) != null) {
				return mPanguCapabilityList.get(commandType).contains(action);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	public boolean queryFisheyeSupportList() {
		return sendPanguCommand(PANGU_TYPE_FISHEYE_SUPPORT_LIST, 0);
	}

	public boolean sendPanguCommand(int type) {
		return sendPanguCommand(type, 0);
	}

	public boolean sendPanguCommand(int type, int action) {
		// Envelope: server.notice_reason holds type, action, a random command_id, sid,
		// qsauth_type, and the sid again as qsauth_token. It returns true once the text is handed
		// to sendText.
		boolean result = false;

		if (mWebsocket != null && mWebsocketStatus == WebSocketState.OPEN) {

			if(!isPanguCommandSupported(type, action))
			{
				return result;
			}

			try {

				JSONObject root = new JSONObject();
				JSONObject server = new JSONObject();
				JSONObject notice_reason = new JSONObject();

				String sid = mSID;
				int qsauthType = mQSAuthType;
				notice_reason.put("type", type);
				notice_reason.put("action", action);
				notice_reason.put("command_id", CommonFunctions.genRandomString());
				notice_reason.put("sid", sid);
				notice_reason.put("qsauth_type", qsauthType);
				notice_reason.put("qsauth_token", sid);

				// Nest all variables into one root
				server.put("notice_reason", notice_reason);
				root.put("server", server);

				sendText(root.toString());

				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
		// Keep a mirror of the socket state for the send paths.
		mWebsocketStatus = newState;
	}

	@Override
	public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
		// After TLS, before anything is sent: skip the host check only for the server's
		// user-approved certificate, as HttpRequestSSLUtil does; else closing fails the connect.
		Socket socket = websocket.getSocket();
		if (socket instanceof SSLSocket && !new HttpRequestSSLUtil(context, mTrustKey).getHostnameVerifier()
				.verify(websocket.getURI().getHost(), ((SSLSocket) socket).getSession())) {
			socket.close();
		}
	}

	@Override
	public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
		// Ignore a socket that is no longer the current one.
		if (websocket != mWebsocket) {
			return;
		}
		// A disconnect was requested while dialling: the reference is cleared and the listener
		// removed before disconnecting, so this socket's close never reaches onDisconnected and no
		// retry is scheduled.
		if (mDisconnectRequested) {
			mWebsocket = null;
			mWebsocketStatus = WebSocketState.CLOSED;
			try {
				websocket.removeListener(this);
				websocket.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			// A success restarts the retry budget and clears any earlier give-up.
			mRetryCount = 0;
			mGaveUp = false;
			mEverConnected = true;
			// Sent before the delegate is told, so this request reaches the server ahead of any
			// command the delegate sends from onConnected.
			queryPanguCapability();
			if (mDelegate != null) {
				mDelegate.onConnected(this);
			}
			Log.d(TAG, "onConnected: " + SensitiveUrlSanitizer.sanitize(String.valueOf(websocket.getURI())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
		// Ignore the error if it belongs to a socket we have already discarded.
		// A null socket is still handled.
		if (websocket != null && websocket != mWebsocket) {
			return;
		}
		// A failure after a user disconnect is neither retried nor reported.
		if (mDisconnectRequested) {
			return;
		}
		try {
			// Kept for getCause and isReconnectOver, and available to the delegate called below.
			mCause = exception;
			DebugLog.log(TAG + "connect error " + describeForLog(exception));
			// Retry through the capped back-off.
			scheduleReconnectOrGiveUp();
			if (mDelegate!= null) {
				mDelegate.onConnectError(this, exception.getError());
			}
			Log.d(TAG, "onConnectError(" + exception.getError() + "): " + SensitiveUrlSanitizer.sanitize(String.valueOf(websocket.getURI())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
		// Ignore a close event from a socket we have abandoned.
		if (websocket != mWebsocket) {
			// Only the current socket's close counts; a socket replaced by recreate() or rebuilt
			// by create() no longer has this listener.
			return;
		}
		try {
			scheduleReconnectOrGiveUp();
			if (mDelegate != null) {
				mDelegate.onDisconnected(this);
			}
			Log.d(TAG, "onDisconnected");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTextMessage(WebSocket websocket, String text) throws Exception {
		// Ignore messages from sockets we have already dropped.
		if (websocket != mWebsocket || mDisconnectRequested) {
			return;
		}
		if (text != null) {
			try {
				// isJSONValid also accepts a top-level array; an array then fails the object parse
				// below and is dropped there.
				if (isJSONValid(text) == false) {
					Log.e(TAG, "onTextMessage : " + truncateForLog(redactCredentials(text)));
					return;
				}

				JSONObject result = new JSONObject();
				Log.d(TAG, "onTextMessage : " + truncateForLog(redactCredentials(text)));

				//try to load result from JSON, so we don't have to crash
				try {
					result = new JSONObject(text);
				} catch (Exception e) {
					//Didn't get a JSON object, drop the message
					return;
				}

				if(result.has("server") == false)
				{
					return;
				}

				// Parsed a second time into a separate object; only the server node is used from
				// here on.
				JSONObject object = new JSONObject(text);
				JSONObject server  = object.getJSONObject("server");
				if (server != null) {
					// notice_reason wins when both nodes are present; a realtime_event is routed
					// with an empty command id, since pushes answer no request.
					if (server.has("notice_reason")) {
						JSONObject noticeReason = server.getJSONObject("notice_reason");
						processNoticeReason(server, noticeReason);
					} else if (server.has("realtime_event")) {
						JSONObject realtimeEvent = server.getJSONObject("realtime_event");
						String commandaId = "";
						processRealtimeEvent(realtimeEvent, commandaId);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Longest frame text written to the log before it is cut.
	private static final int MAX_LOGGED_FRAME_CHARS = 1024;

	private static String truncateForLog(String message) {
		// For example, a 1500-character frame logs its first 1024 characters followed by
		// "…(1500)".
		if (message == null || message.length() <= MAX_LOGGED_FRAME_CHARS) {
			return message;
		}
		return message.substring(0, MAX_LOGGED_FRAME_CHARS) + "…(" + message.length() + ")";
	}

	/**
	 * The cause of a connect failure for a diagnostic log line. An opening
	 * handshake rejection also reports its status code and reason phrase.
	 */
	public static String describeForLog(WebSocketException exception) {
		if (exception == null) {
			return "(none)";
		}
		// An opening handshake rejection logs as the error name, then the HTTP status code and the
		// reason phrase; any other failure logs only the error name.
		if (exception instanceof OpeningHandshakeException) {
			StatusLine status = ((OpeningHandshakeException) exception).getStatusLine();
			if (status != null) {
				return exception.getError() + " " + status.getStatusCode()
						+ " " + status.getReasonPhrase();
			}
		}
		return String.valueOf(exception.getError());
	}

	/** Strip credentials from text before it is logged. */
	static String redactCredentials(String text) {
		// Every frame and command logged in this class goes through here.
		return SensitiveUrlSanitizer.sanitize(text);
	}

	/**
	 * Processes the data in the {@code "notice_reason"} node from inside the {@code "Server"} node.
	 * @param server The complete contents of the {@code "server"} node.
	 * @param noticeReason The complete contents of the {@code "notice_reason"} node.
	 */
	protected void processNoticeReason(JSONObject server, JSONObject noticeReason) {
		try {
			// A missing type stays -1, the same value as PANGU_TYPE_ERROR_REPORT, so a notice
			// without type is handled as an error report when the server node has an error key.
			int type = -1;
			if (noticeReason.has("type")) {
				type = noticeReason.getInt("type");
			}
			int action = -1;
			if (noticeReason.has("action")) {
				action = noticeReason.getInt("action");
			}
			String commandId = "";
			if (noticeReason.has("command_id")) {
				commandId = noticeReason.getString("command_id");
			}

			// Scans the mapping for the entry whose type matches and whose key is present in
			// server; the break after the first match means at most one branch runs per message.
			for (Map.Entry<Integer, String> entry : mPANGUCommandMapping.entrySet()) {
				String key = entry.getValue();
				if (type == entry.getKey() && server.has(key)) {
					// optJSONObject yields null when the node is an array, which is why the
					// capability list below is read with getJSONArray instead.
					JSONObject inputObject = server.optJSONObject(key);
					// For EMAP and CUSTOM_VIEW_LIST the mapped key is user_added_resource itself,
					// so this and inputObject are the same node.
					JSONObject added_user_resource = server.optJSONObject("user_added_resource");
					if (type == PANGU_TYPE_ERROR_REPORT) {
						processPanguCommandError(inputObject, commandId);
					} else if (type == PANGU_TYPE_CAPABILITY) {
						// {"notice_capability_list": [
						//								{"type": 3, "action": [3100, 3101]},...
						//								]}
						JSONArray commandList = server.getJSONArray(key);

						if (commandList != null) {
							// Cleared only when a list is present; the map is then rebuilt from
							// scratch, and a type listed with no action array gets an empty list
							// that allows no actions.
							mPanguCapabilityList.clear();
							for (int i = 0; i < commandList.length(); i++) {
								JSONObject capabilityInfo = commandList.getJSONObject(i);
								if (capabilityInfo.has("type")) {
									Integer capabilityType = (Integer)capabilityInfo.get("type");
									ArrayList<Integer> actionList = new ArrayList<Integer>();
									if (capabilityInfo.has("action") && capabilityInfo.getJSONArray("action") != null) {
										JSONArray actions = capabilityInfo.getJSONArray("action");
										for	(int j = 0; j < actions.length(); j++) {
                                            actionList.add(actions.getInt(j));
										}
									}

									mPanguCapabilityList.put(capabilityType, actionList);
								}
							}
						}
					} else if (type == PANGU_TYPE_CHANNEL_LIST) {
						if (inputObject != null)
                        {
							// Only action 0 with a channel_list is parsed here; any other action,
							// including 3100, asks for the full channel list again.
							if (action == 0 && inputObject.has("channel_list")) {// full update
								JSONArray channelList = inputObject.getJSONArray("channel_list");
								processChannelList(channelList, action, commandId);
							} else if (action == 3100) {
								queryChannelsList();
							} else {
								// Any other change: query the full channel list again
								queryChannelsList();
							}
                        }

                    } else if (type == PANGU_TYPE_PTZ_LIST) {
						if (inputObject != null && inputObject.has("ptz_list")) {
							JSONArray ptzList = inputObject.getJSONArray("ptz_list");
							processChannelPTZList(ptzList, commandId);
                        }
					} else if (type == PANGU_TYPE_ACCESS_RIGHT) {
						if (inputObject != null) {
							// The whole access-right object goes to the provider first; the
							// account, channel and e-map parts are then applied one by one.
							Map accessRight = CommonFunctions.jsonToMap(inputObject);
							mDependencyProvider.setAccessRightPrototype(accessRight);
							if (inputObject.has("account")) {
								JSONObject account = inputObject.getJSONObject("account");
								processAccount(account, commandId);
							}
							if (inputObject.has("channel_right_list")) {
								JSONArray channelAccessList = inputObject.getJSONArray("channel_right_list");
								if (channelAccessList.length() > 0) {
									processChannelAccessRight(channelAccessList, commandId);
								}
							}
							if (inputObject.has("emap_right_list")) {
								JSONArray emapAccessList = inputObject.getJSONArray("emap_right_list");
								if (emapAccessList.length() > 0) {
									processEmapAccessRight(emapAccessList, commandId);
								}
							}
							// An empty payload, or a push with no command id, is treated as
							// partial and triggers a full access-right query.
							if (inputObject.length() == 0 || commandId.length() == 0) {
								// Not update the full access right, need another query
								queryAccessRight();
                            }
						}
					} else if (type == PANGU_TYPE_CHANNEL_STATUS_LIST) {
						if (inputObject != null && inputObject.has("channel_status_list")) {
							JSONArray channelStatusList = inputObject.getJSONArray("channel_status_list");
							processChannelStatus(channelStatusList, commandId);
						}
					} else if (type == PANGU_TYPE_LOG) {
						if (inputObject != null && inputObject.has("log_list")) {
							JSONArray logList = inputObject.getJSONArray("log_list");
							// Action 15001 answers a log query sent by us.
							boolean bQuery = (action == 15001);
							processLog(logList, bQuery, commandId);
						}
					} else if (type == PANGU_TYPE_TIME_INFO) {
						if (inputObject != null && inputObject.has("time_information")) {
							JSONObject timeInfo = inputObject.getJSONObject("time_information");
							processTimeinfo(timeInfo, commandId);
						}
					} else if (type == PANGU_TYPE_LICENSE_INFO) {
						if (inputObject != null && inputObject.has("license_information")) {
							JSONObject licenseInfo = inputObject.getJSONObject("license_information");
							processLicenseInfo(licenseInfo, commandId);
							// A license push carrying no command id also triggers an access-right
							// query.
							if (commandId.length() == 0) {
								queryAccessRight();
							}
						}
					} else if (type == PANGU_TYPE_SERVER && action == 0) {
						if (inputObject != null && inputObject.has("server")) {
							JSONObject serverInfo = inputObject.getJSONObject("server");
							processServerInfo(serverInfo, commandId);
						}
					} else if (type == PANGU_TYPE_SERVER && action == 12001) {
						if (inputObject != null && inputObject.has("server")) {
							JSONObject serverInfo = inputObject.getJSONObject("server");
							processServerLoading(serverInfo, commandId);
						}
					} else if (type == PANGU_TYPE_TIMELINE_LIST) {
						if (inputObject != null && inputObject.has("timeline_info_list")){
							JSONArray timelineList = inputObject.getJSONArray("timeline_info_list");
							processTimeline(timelineList, commandId);
						}
					} else if (type == PANGU_TYPE_CALENDAR_INFO) {
						if (inputObject != null && inputObject.has("calendar_list")) {
							JSONArray recDaysList = inputObject.getJSONArray("calendar_list");
							processCalendarList(recDaysList, commandId);
						}
					} else if (type == PANGU_TYPE_EMAP && action == 7000) {
						if (inputObject != null && inputObject.has("emap") && inputObject.getJSONObject("emap").has("emap_list")) {
							JSONArray emapList = inputObject.getJSONObject("emap").getJSONArray("emap_list");
							processEmapList(emapList, false, commandId);
						}
					} else if (type == PANGU_TYPE_EMAP && action == 7002) {
						// E-map list update
						if (added_user_resource != null && added_user_resource.has("emap") && added_user_resource.getJSONObject("emap").has("emap_list")) {
							JSONArray emapList = added_user_resource.getJSONObject("emap").getJSONArray("emap_list");
							processEmapList(emapList, true, commandId);
						}
					} else if (type == PANGU_TYPE_IVA_AGENT) {
						// Only photo-search results, and task updates carrying task_id, are
						// converted and delivered.
						if (inputObject != null && shouldProcessIvaInfo(action, inputObject.has("task_id"))) {
							Map<String, Object> ivaInfo = CommonFunctions.jsonToMap(inputObject);
							processIVAInfo(ivaInfo, commandId);
						}
					} else if (type == PANGU_TYPE_CUSTOM_VIEW_LIST && action == 5000) {
						if (inputObject != null && inputObject.has("view") && inputObject.getJSONObject("view").has("view_list")) {
							JSONArray viewList = inputObject.getJSONObject("view").getJSONArray("view_list");
							processViewList(viewList, false, commandId);
						}
					} else if (type == PANGU_TYPE_CUSTOM_VIEW_LIST && action == 5002) {
						if (added_user_resource != null && added_user_resource.has("view") && added_user_resource.getJSONObject("view").has("view_list")) {
							JSONArray viewList = added_user_resource.getJSONObject("view").getJSONArray("view_list");
							processViewList(viewList, true, commandId);
						}
					} else if (type == PANGU_TYPE_FISHEYE_SUPPORT_LIST) {
						if (inputObject != null && inputObject.has("fisheye_support")) {
							JSONObject timeInfo = inputObject.getJSONObject("fisheye_support");
							processFisheyeSupport(timeInfo, commandId);
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Processes the data in the {@code "realtime_event"} node from inside the {@code "Server"} node.
	 * @param realtimeEvent The complete contents of the {@code "realtime_event"} node.
	 */
	protected void processRealtimeEvent(JSONObject realtimeEvent, String commandId) {
		try {
			// A single event may carry both lists; status is applied first. Pushed logs go through
			// the display filter, because bQuery is false.
			if (realtimeEvent.has("channel_status_list")) {
				JSONArray channelStatusList = realtimeEvent.getJSONArray("channel_status_list");
				processChannelStatus(channelStatusList, commandId);
			}
			if (realtimeEvent.has("log_list")) {
				JSONArray logList = realtimeEvent.getJSONArray("log_list");
				processLog(logList, false, commandId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void processPanguCommandError(JSONObject errorInput, final String CommandId) {
		try {
			final Map errorReport = CommonFunctions.jsonToMap(errorInput);
			if (mDelegate != null) {
				// Each posted runnable reads mDelegate when it runs, not when it is posted; after
				// a detach the update goes to DETACHED.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDelegate.onPanguUpdate(-1879048192, errorReport, CommandId);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processChannelList(JSONArray channelList, int action, final String CommandId) {
		try {
			if (mDelegate != null) {
				// processNoticeReason calls this only with action 0, which gives flag 1 here; flag
				// 2 and the 3000 branch below apply only to other callers.
				boolean isUpdate = (action != 0);
				final boolean isUpdate2 = isUpdate;

				QVRStation station = mQVRStationAPI.getQVRStation();
				if (station != null) {
					final ArrayList<QVRChannelEntry> listChannel = new ArrayList<>();

					for (int i = 0; i < channelList.length(); i++) {
						try {
							int index = -1;
							if (channelList.getJSONObject(i).has("channel_index")) {
								index = channelList.getJSONObject(i).getInt("channel_index");
							}
							String channelName = "";
							if (channelList.getJSONObject(i).has("channel_name")) {
								channelName = channelList.getJSONObject(i).getString("channel_name");
							}
							String channelGUID = "";
							if (channelList.getJSONObject(i).has("channel_guid")) {
								channelGUID = channelList.getJSONObject(i).getString("channel_guid");
							}

							// Entries without a channel_guid are skipped; a missing index stays
							// -1, and a missing name stays empty.
							if (!channelGUID.isEmpty()) {
								Map<String, Object> channelInfo = CommonFunctions.jsonToMap(channelList.getJSONObject(i));
								QVRChannelEntry channelEntry = new QVRChannelEntry(station.getSession().getServerID(), index, channelName, channelInfo);
								listChannel.add(channelEntry);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (mDelegate != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mDelegate.onPanguUpdate((isUpdate2 ? 2 : 1), listChannel, CommandId);
							}
						});
					}

					// Action 3000 also refreshes the PTZ list and channel status
					if (action == 3000) {
						queryChannelsPTZList();
						queryChannelsStatus();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processChannelAccessRight(JSONArray channelAccessList, final String CommandId) {
		try {
			final ArrayList<QVRChannelEntry> channelArrayList = new ArrayList<QVRChannelEntry>();
			if (mDelegate != null) {

				for (int i = 0; i < channelAccessList.length(); i++) {
					try {
						String guid = channelAccessList.getJSONObject(i).getString("channel_guid");
						if (!guid.isEmpty()) {
							QVRChannelEntry channel = mDependencyProvider.getChannel(guid);
							if (channel != null) {
								Map<String, Object> accessRight = CommonFunctions.jsonToMap(channelAccessList.getJSONObject(i));
								// The check runs before the prototype is replaced, so only
								// channels whose rights actually change are reported; if none
								// change, nothing is posted.
								boolean changed = !channel.compareAccessRight(accessRight);
								if (changed) {
									channelArrayList.add(channel);
								}
								channel.setAccessPrototype(accessRight);
							}
						}
					} catch (JSONException e) {
						// An entry missing channel_guid throws JSONException and is skipped; the
						// other entries are still processed.
						continue;
					}
				}

				if (channelArrayList.size() != 0 && mDelegate != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDelegate.onPanguUpdate(4194304, channelArrayList, CommandId);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processEmapAccessRight(JSONArray emapAccessList, final String CommandId) {

		try {
			final ArrayList<EmapInfo> emapInfoArrayList = new ArrayList<>();
			if (mDelegate != null) {
				for (int i = 0; i < emapAccessList.length(); i++) {
					try {
						String guid = emapAccessList.getJSONObject(i).getString("emap_guid");
						// An entry without a boolean permission throws and is skipped before any
						// lookup.
						boolean access_right = emapAccessList.getJSONObject(i).getBoolean("permission");
						if (!guid.isEmpty()) {
							EmapInfo emapInfo = mDependencyProvider.getEmap(guid);
							if (emapInfo != null) {
								// Only e-maps whose permission flips are collected; every matching
								// e-map is still updated.
								boolean changed = emapInfo.isAssessRight() != access_right;
								if (changed) {
									emapInfoArrayList.add(emapInfo);
								}
								emapInfo.setAccessRight(access_right);
							}
						}
					} catch (JSONException e) {
						continue;
					}
				}

				if (emapInfoArrayList.size() != 0 && mDelegate != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDelegate.onPanguUpdate(8192, emapInfoArrayList, CommandId);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processAccount(JSONObject accountInput, final String CommandId) {
		try {
			if (mDelegate != null) {
				final Map accountInfo = CommonFunctions.jsonToMap(accountInput);
				if (mDelegate != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDelegate.onPanguUpdate(6, accountInfo, CommandId);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processChannelStatus(JSONArray channelStatusList, final String CommandId) {
		try {
			if (mDelegate != null) {
				for (int i = 0; i < channelStatusList.length(); i++) {
					try {
						// Channels are updated in place; the post below sends the provider's whole
						// channel list, not just the entries in this message.
						String guid = channelStatusList.getJSONObject(i).getString("channel_guid");
						if (!guid.isEmpty()) {
							QVRChannelEntry channel = mDependencyProvider.getChannel(guid);
							if (channel != null) {
								channel.setStatusPrototype(CommonFunctions.jsonToMap(channelStatusList.getJSONObject(i)));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (mDelegate != null) {
					mHandler.post(new Runnable() {
						// Posted even when no entry matched a known channel, so the delegate hears
						// about every status message.
						@Override
						public void run() {
							mDelegate.onPanguUpdate(5, mDependencyProvider.getChannelList(), CommandId);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processChannelPTZList(JSONArray ptzList, final String CommandId) {
		try {
			if (mDelegate != null) {
				for (int i = 0; i < ptzList.length(); i++) {
					try {
						// Same in-place pattern as channel status: the PTZ data is attached to
						// known channels, then the full list is posted.
						String guid = ptzList.getJSONObject(i).getString("channel_guid");
						if (!guid.isEmpty()) {
							QVRChannelEntry channel = mDependencyProvider.getChannel(guid);
							if (channel != null) {
								channel.setPTZPrototype(CommonFunctions.jsonToMap(ptzList.getJSONObject(i)));
							}
						}
					} catch (JSONException e) {
						continue;
					}
				}

				if (mDelegate != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDelegate.onPanguUpdate(4, mDependencyProvider.getChannelList(), CommandId);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processLog(JSONArray logList, boolean bQuery, final String CommandId) {
		try {
			if (mDelegate != null) {
				final boolean query = bQuery;
				final ArrayList<QVREventEntry> logArrayList = new ArrayList<>();
				for (int i = 0; i < logList.length(); i++) {
					try {
						String eventId = logList.getJSONObject(i).getString("event_id");
						// Results of a log query skip the needToDisplay filter; pushed events must
						// pass it. Both must pass isPermissible.
						if (!eventId.isEmpty() && (bQuery || QVREventEntry.needToDisplay(eventId))) {
							QVREventEntry logEntry = new QVREventEntry();
							logEntry.setEventPrototype(CommonFunctions.jsonToMap(logList.getJSONObject(i)));
							// The receive time comes from the device clock, not from the server.
							logEntry.setReceiveTime(System.currentTimeMillis());
							if (logEntry.isPermissible()) {
								logArrayList.add(logEntry);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (mDelegate != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The flag differs for query results and for pushed events, so the
							// delegate can tell the two apart.
							mDelegate.onPanguUpdate(query ? 65536 : 3, logArrayList, CommandId);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean isTimeZoneAvailable(String tzKey) {
		// A linear, case-insensitive scan over every zone ID the runtime knows.
		for (String s : TimeZone.getAvailableIDs()) {
			if (tzKey.compareToIgnoreCase(s) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches an offset anywhere in the text. For example, "GMT+08:00" gives sign +, hours 08,
	 * minutes 00, and "UTC -3:30" also matches, because spaces and one-digit hours are allowed.
	 */
	private static final Pattern OFFSET_PATTERN =
			Pattern.compile("(?:GMT|UTC)\\s*([+-])(\\d{1,2}):(\\d{2})");

	protected void processTimeinfo(JSONObject timeInfo, final String CommandId) {
		if (mDelegate != null && timeInfo != null) {
			try {
				String path = timeInfo.optString("timezone_path", "");
				String tzString = timeInfo.optString("time_zone", "");
				// A missing daylight_saving key counts as true, and a missing server time counts
				// as 0; either one skips the DST collapse.
				boolean dst = timeInfo.optBoolean("daylight_saving", true);
				long serverGmt = timeInfo.optLong("server_gmt_time", 0);

				// Try (in fallback order) to lift the timezone from
				//   1. timezone_path exact, 2. leaf segment, 3. time_zone regex,
				//   4. device default.  DST handling: if DST is false, show the
				//   GMT offset in effect at serverGmt.
				final String resolved = resolveServerTimeZone(path, tzString, dst, serverGmt);
				// resolveServerTimeZone falls back to the device zone, so resolved is never null
				// in practice and every time-info reply posts an update.
				if (resolved != null && mDelegate != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDelegate.onPanguUpdate(96, resolved, CommandId);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Multi-layer fallback resolver.  Returns a TimeZone ID, either a real IANA
	 * name (e.g. "Asia/Taipei") or a synthetic "GMTsHH:MM" representing the
	 * offset in effect at serverGmtTime.
	 */
	private String resolveServerTimeZone(String path, String tzString,
										 boolean dst, long serverGmtTime) {
		// 1. Exact key on timezone_path.
		String candidate = null;
		// The path is used as is when the runtime knows it, otherwise through TimeZoneAliasMap,
		// and the alias is accepted only if the runtime knows it too.
		if (path != null && !path.isEmpty()) {
			if (isTimeZoneAvailable(path)) candidate = path;
			else {
				String mapped = TimeZoneAliasMap.resolve(path);
				if (mapped != null && isTimeZoneAvailable(mapped)) candidate = mapped;
			}
		}

		// 2. Leaf segment of timezone_path.
		if (candidate == null && path != null) {
			int slash = path.lastIndexOf('/');
			// Skipped when the path has no slash or ends in one; for a path Region/City with no
			// match, the leaf City is tried the same way.
			if (slash >= 0 && slash + 1 < path.length()) {
				String leaf = path.substring(slash + 1);
				if (!leaf.isEmpty() && !leaf.equals(path)) {
					if (isTimeZoneAvailable(leaf)) candidate = leaf;
					else {
						String mapped = TimeZoneAliasMap.resolve(leaf);
						if (mapped != null && isTimeZoneAvailable(mapped)) candidate = mapped;
					}
				}
			}
		}

		// 3. Offset parsed from time_zone string.
		String offsetId = null;
		if (candidate == null && tzString != null) {
			Matcher m = OFFSET_PATTERN.matcher(tzString);
			if (m.find()) {
				// For example, "GMT-3:30" gives sign -1, hours 3 and minutes 30, which format as
				// GMT-03:30.
				int sign = "-".equals(m.group(1)) ? -1 : 1;
				int hh = Integer.parseInt(m.group(2));
				int mm = Integer.parseInt(m.group(3));
				offsetId = formatGmtOffsetId(sign, hh, mm);
			}
		}

		// 4. Device default timezone.
		String finalId = (candidate != null) ? candidate
				: (offsetId != null) ? offsetId
				: TimeZone.getDefault().getID();

		// DST off: if the resolved zone observes DST AND the server's current
		// instant is in DST, collapse to the zone's raw GMT offset.
		if (!dst && serverGmtTime > 0) {
			TimeZone tz = TimeZone.getTimeZone(finalId);
			// server_gmt_time is in seconds, hence the multiply. The collapse applies only when
			// the zone uses DST and that instant falls inside it; otherwise the named zone is
			// returned.
			if (tz.useDaylightTime() && tz.inDaylightTime(new Date(serverGmtTime * 1000L))) {
				// getRawOffset leaves out DST. For example, -18,000,000 ms gives abs 18,000,000,
				// totalMin 300, sign -1, and the result GMT-05:00.
				int totalMs = tz.getRawOffset();
				int abs = Math.abs(totalMs);
				int totalMin = abs / 60_000;
				int sign = (totalMs < 0) ? -1 : 1;
				return formatGmtOffsetId(sign, totalMin / 60, totalMin % 60);
			}
		}
		return finalId;
	}

	/**
	 * For example, sign -1 with hours 5 and minutes 30 gives GMT-05:30; the sign is + for zero or
	 * above.
	 */
	private static String formatGmtOffsetId(int sign, int hh, int mm) {
		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, "GMT%s%02d:%02d", sign >= 0 ? "+" : "-", hh, mm);
	}

	protected void processLicenseInfo(JSONObject licenseInput, final String CommandId) {
		if (mDelegate != null && licenseInput != null) {
			try {
				// The whole license object is passed on as a map; its fields are not read here.
				final Map licenseInfo = CommonFunctions.jsonToMap(licenseInput);
				if (licenseInfo != null) {
					if (mDelegate != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mDelegate.onPanguUpdate(112, licenseInfo, CommandId);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void processServerInfo(JSONObject serverInfo, final String CommandId) {
		if (mDelegate != null && serverInfo != null) {
			try {
				// The whole server object is passed on as a map under its own flag.
				final Map serverInfoMap = CommonFunctions.jsonToMap(serverInfo);
				if (serverInfoMap != null) {
					if (mDelegate != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mDelegate.onPanguUpdate(128, serverInfoMap, CommandId);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void processServerLoading(JSONObject serverInfo, final String CommandId) {
		if (mDelegate != null && serverInfo != null) {
			try {
				// Same conversion as processServerInfo, with a separate flag so the delegate can
				// tell loading from info.
				final Map serverInfoMap = CommonFunctions.jsonToMap(serverInfo);
				if (serverInfoMap != null) {
					if (mDelegate != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mDelegate.onPanguUpdate(160, serverInfoMap, CommandId);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void processTimeline(JSONArray timelineList, final String CommandId) {
		try {
			if (mDelegate != null) {
				for (int i = 0; i < timelineList.length(); i++) {
					try {
						// Each channel entry is posted on its own, so a reply covering N known
						// channels gives N updates, each with that channel's blocks only.
						String  channelGuId = timelineList.getJSONObject(i).getString("channel_guid");
						if (!channelGuId.isEmpty()) {
							if (timelineList.getJSONObject(i).has("interval_list")) {
								QVRChannelEntry channel = mDependencyProvider.getChannel(channelGuId);
								final ArrayList<RecBlockRange> arrayListRecord = new ArrayList<>();
								if (channel != null) {
									JSONArray intervalList = timelineList.getJSONObject(i).getJSONArray("interval_list");

									for (int j = 0; j < intervalList.length(); j++) {
										// Server times are millisecond strings, cut to seconds by
										// integer division; for example, "1700000000123" becomes
										// 1700000000.
										long start = Long.parseLong(intervalList.getJSONObject(j).getString("start_time")) / 1000;
										long end = Long.parseLong(intervalList.getJSONObject(j).getString("end_time")) / 1000;
										int type = intervalList.getJSONObject(j).getInt("type");
										int stream_id = 0;
										// A missing stream_id defaults to 0, the stream that
										// queryChannelTimeline asks for.
										if (intervalList.getJSONObject(j).has("stream_id")) {
											stream_id = intervalList.getJSONObject(j).getInt("stream_id");
										}
										RecBlockRange blockRange = new RecBlockRange(channelGuId, stream_id, start, end, type);
										arrayListRecord.add(blockRange);
									}

									if (mDelegate != null) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mDelegate.onPanguUpdate(64, arrayListRecord, CommandId);
											}
										});
									}
								}
							}
						}
					} catch (JSONException e) {
						// A malformed interval throws here and drops the rest of that channel's
						// entry; other channels go on.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processIVAInfo(final Map<String, Object> ivaInfo, final String CommandId) {
		try {
			if (mDelegate != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Both steps run on the handler thread in this order, so the delegate sees
						// the smart-search item already updated.
						mDependencyProvider.updateSmartSearchItem(ivaInfo);
						mDelegate.onPanguUpdate(20480, ivaInfo, CommandId);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processCalendarList(JSONArray calendarList, final String CommandId) {
		try {
			if (mDelegate != null) {
				// Dates are parsed in the provider's zone, so each day becomes the epoch
				// milliseconds of its local midnight.
				SimpleDateFormat sdf = mDependencyProvider.getSimpleDateFormatWithTimeZone("yyyy-MM-dd");
				for (int i = 0; i < calendarList.length(); i++) {
					try {
						String  channelGuId = calendarList.getJSONObject(i).getString("channel_guid");
						if (!channelGuId.isEmpty()) {
							QVRChannelEntry channel = mDependencyProvider.getChannel(channelGuId);
							final ArrayList<RecBlock> arrayListRecord = new ArrayList<>();
							if (channel != null) {
								// A missing rec_list throws and skips this channel; a bad single
								// date is caught below and skips only that day.
								JSONArray recList = calendarList.getJSONObject(i).getJSONArray("rec_list");

								for (int j = 0; j < recList.length(); j++) {
									try {
										String dateString = recList.getJSONObject(j).getString("date");
										int recType = recList.getJSONObject(j).getInt("type");

										Date dateFormat = sdf.parse(dateString);
										RecBlock blockRange = new RecBlock(dateFormat.getTime(), recType);
										arrayListRecord.add(blockRange);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								if (mDelegate != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mDelegate.onPanguUpdate(80, arrayListRecord, CommandId);
										}
									});
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processEmapList(JSONArray emapList, final boolean bUpdate, final String CommandId) {
		try {
			// Keyed by guid, so a guid listed twice keeps its last entry; an empty or fully
			// invalid list still posts an empty map.
			final Map<String, EmapInfo> emapArrayList = new HashMap<>();
			for (int i = 0; i < emapList.length(); i++) {
				try {
					String guId = emapList.getJSONObject(i).getString("guid");
					if (!guId.isEmpty()) {
						Map<String, Object> emapInfo = CommonFunctions.jsonToMap(emapList.getJSONObject(i));
						EmapInfo info = new EmapInfo(emapInfo);
						emapArrayList.put(guId, info);
					}
				} catch (JSONException e) {
					continue;
				}
			}
			if (mDelegate != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDelegate.onPanguUpdate(bUpdate ? 8192 : 4096, emapArrayList, CommandId);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processViewList(JSONArray viewList, final boolean bUpdate, final String CommandId) {
		try {
			final Map<String, QMatrixViewInfo> viewArrayList = new HashMap<>();
			for (int i = 0; i < viewList.length(); i++) {
				try {
					String guId = viewList.getJSONObject(i).getString("guid");
					if (!guId.isEmpty()) {
						QMatrixViewInfo info = QMatrixViewInfo.LoadMatrixViewInfoFromJsonMap(CommonFunctions.jsonToMap(viewList.getJSONObject(i)));
						// Entries that do not load, and folder entries, are left out, so only real
						// views reach the delegate.
						if (info != null && !info.isFolder()) {
							viewArrayList.put(guId, info);
						}
					}
				} catch (JSONException e) {
					continue;
				}
			}
			if (mDelegate != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDelegate.onPanguUpdate(bUpdate ? 16384 : 12288, viewArrayList, CommandId);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processFisheyeSupport(JSONObject fisheyeSupport, final String CommandId) {
		if (mDelegate != null && fisheyeSupport != null) {
			try {
				// The fisheye support object is passed on whole, as a map.
				final Map fisheyeSupportMap = CommonFunctions.jsonToMap(fisheyeSupport);
				if (fisheyeSupportMap != null) {
					if (mDelegate != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mDelegate.onPanguUpdate(144, fisheyeSupportMap, CommandId);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isJSONValid(String text) {
		// True when the text parses as either a JSON object or a JSON array; any other text is
		// false.
		try {
			new JSONObject(text);
		} catch (JSONException e) {
			try {
				new JSONArray(text);
			} catch (JSONException e1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when the refusal asks for setup and the server has never been reached; for
	 * example, (false, true) gives true, and (true, true) gives false.
	 */
	public static boolean refusalAsksForInitialSetup(boolean reachedOnce,
			boolean asksForSetup) {
		return asksForSetup && !reachedOnce;
	}

	/*
	 * A photo-search result is always processed; a task update only when it
	 * carries a task id.
	 */
	public static boolean shouldProcessIvaInfo(int action, boolean hasTaskId) {
		if (action == PANGU_ACTION_IVA_PHOTO_SEARCH_RESULT) {
			return true;
		}
		// Any other action is false whatever hasTaskId says; for example, action 8020 without a
		// task_id is skipped.
		return action == PANGU_ACTION_IVA_TASK_UPDATE && hasTaskId;
	}

	/**
	 * The last connect exception passed to onConnectError; null after a new create starts, or when
	 * none has occurred.
	 */
	public WebSocketException getCause() { return mCause; }

    /**
     * onPanguUpdate is always posted through mHandler, while the connection callbacks run on
     * whichever thread raised the event, either the socket's callback thread or the create's
     * onDone.
     */
    public interface QPanguDelegate {
		void onPanguUpdate(int updatedFlag, Object object, String commandId);

		void onConnected(QPangu panguClient);

		void onDisconnected(QPangu panguClient);

		void onConnectError(QPangu panguClient, WebSocketError error);
	}

}
