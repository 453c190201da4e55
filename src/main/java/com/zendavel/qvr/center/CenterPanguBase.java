package com.zendavel.qvr.center;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * Shared WebSocket plumbing for the pangu transports: socket creation over
 * TLS, reconnect with a capped backoff, and the command-frame send path.
 * The only inbound frame handled here is {@code realtime_event.log_list},
 * consumed by {@link #consumeRealtimeLog}.
 */
abstract class CenterPanguBase extends WebSocketAdapter {

	/** Sub-protocol requested on every pangu socket. */
	protected static final String SUBPROTOCOL = "notify-protocol";

	/** Connect timeout in ms. */
	protected static final int CONNECT_TIMEOUT_MS = 10_000;

	/**
	 * Capped backoff: the delay before the Nth consecutive reconnect attempt is
	 * {@code min(RECONNECT_CAP_SECONDS, N * RECONNECT_STEP_SECONDS)}.
	 */
	private static final long RECONNECT_CAP_SECONDS = 60;
	private static final long RECONNECT_STEP_SECONDS = 5;

	/**
	 * Shared timer behind the reconnects of every pangu socket, created lazily
	 * on first use; its threads are daemons.
	 */
	private static final AtomicInteger sReconnectThreadId = new AtomicInteger(1);
	private static ScheduledExecutorService sReconnectExecutor;

	protected final Context mContext;
	protected final AtomicInteger mCommandId = new AtomicInteger(1);

	private volatile WebSocket mWebsocket;

	/** {@link #tlsCacheKey()} of the last socket built: its trust and its host check use it. */
	private volatile String mTrustKey;

	/**
	 * True once {@link #disconnect()} runs: a user-initiated teardown never
	 * reconnects.
	 */
	private volatile boolean mUserDisconnected;

	/** Consecutive reconnect attempts since the last reset — backoff index. */
	private int mReconnectAttempts;

	/** Armed reconnect; cleared by {@link #cancelPendingReconnect()}. */
	private ScheduledFuture<?> mPendingReconnect;

	protected CenterPanguBase( Context context ) {
		mContext = context.getApplicationContext();
	}

	// ---- subclass identity and policy hooks ---------------------------------

	/** URL of the pangu socket to connect to. */
	protected abstract String panguUrl();

	/**
	 * Server whose host is sent as SNI and whose ID keys the TLS trust
	 * lookup.
	 */
	protected abstract QCL_Server tlsServer();

	/**
	 * Key of the SSL context for {@link HttpRequestSSLUtil}: the unique ID of
	 * {@link #tlsServer()}, or an empty string when there is none.
	 */
	protected String tlsCacheKey() {
		QCL_Server s = tlsServer();
		return s != null ? s.getUniqueID() : "";
	}

	/** Log tag prefix. */
	protected abstract String tag();

	/**
	 * Add the auth material to an outgoing {@code notice_reason}. Do NOT add
	 * {@code input}/{@code command_id} here — {@link #sendNoticeReason} owns
	 * those.
	 */
	protected abstract void populateAuth( JSONObject noticeReason ) throws Exception;

	/** Called on foreground while the current socket is still open. */
	protected abstract void refreshForegroundSubscriptions();

	// ---- lifecycle ----------------------------------------------------------

	/**
	 * Builds the socket and connects asynchronously. On failure clears the
	 * reference so a retry can run. Returns false on failure or after a
	 * user disconnect; same method the retry path calls.
	 */
	public boolean connect() {
		WebSocket ws = null;
		synchronized ( this ) {
			if ( mUserDisconnected || mWebsocket != null )
				return !mUserDisconnected && mWebsocket != null;
		}
		try {
			String url = panguUrl();
			QCL_Server server = tlsServer();
			DebugLog.log( tag() + "connect " + SensitiveUrlSanitizer.sanitize(url) );
			mTrustKey = tlsCacheKey();
			ws = new WebSocketFactory()
				.setSSLSocketFactory( buildSSLSocketFactory( server ) )
				// the host is checked in onSendingHandshake, by the same rule as HTTPS
				.setVerifyHostname( false )
				// SNI host = the server's host
				.setServerName( server.getHost() )
				.setConnectionTimeout( CONNECT_TIMEOUT_MS )
				.createSocket( url )
				.addListener( this )
				.addProtocol( SUBPROTOCOL );

			synchronized ( this ) {
				if ( mUserDisconnected || mWebsocket != null )
					return !mUserDisconnected && mWebsocket != null;
				mWebsocket = ws;
				ws.setPingInterval( 30_000 );
				ws.connectAsynchronously();
				return true;
			}
		} catch ( Exception e ) {
			if ( ws != null )
				resetSocket(ws);
			DebugLog.log( tag() + "connect error " + e );
			return false;
		}
	}

	/** User-initiated teardown: never reconnects. */
	public synchronized void disconnect() {
		mUserDisconnected = true;
		cancelPendingReconnect();
		if ( mWebsocket != null ) {
			try {
				mWebsocket.disconnect();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			mWebsocket = null;
		}
	}

	/**
	 * Clears the socket reference unless {@code ws} is non-null and no longer
	 * the current socket, so a late callback leaves a newer socket alone.
	 * Returns whether the reference was cleared.
	 */
	protected synchronized boolean resetSocket( WebSocket ws ) {
		if( ws!=null && mWebsocket!=ws )
			return false;
		mWebsocket = null;
		return true;
	}

	protected synchronized boolean isCurrentSocket( WebSocket ws ) {
		return ws!=null && mWebsocket==ws;
	}

	/** Restart the backoff from its first step. */
	protected synchronized void resetReconnectAttempts() {
		mReconnectAttempts = 0;
	}

	// ---- disaster disconnection reconnect -----------------------------------

	/**
	 * Whether an unexpected disconnect should be retried: by default while a
	 * Center session is logged in.
	 */
	protected boolean shouldReconnect() {
		return CenterSessionStore.isLoggedIn();
	}

	/**
	 * Arm the next reconnect with the capped backoff.
	 */
	protected final synchronized void scheduleReconnect() {
		if ( mUserDisconnected )
			return;
		if ( !shouldReconnect() )
			return;
		cancelPendingReconnect();
		long delay = Math.min(
			RECONNECT_CAP_SECONDS,
			RECONNECT_STEP_SECONDS * ++mReconnectAttempts );
		DebugLog.log( tag() + "schedule reconnect in " + delay + "s (attempt " + mReconnectAttempts + ")" );
		mPendingReconnect = reconnectExecutor().schedule(
			this::attemptReconnect, delay, TimeUnit.SECONDS );
	}

	protected final synchronized void cancelPendingReconnect() {
		if ( mPendingReconnect != null ) {
			mPendingReconnect.cancel( false );
			mPendingReconnect = null;
		}
	}

	private void attemptReconnect() {
		synchronized ( this ) {
			mPendingReconnect = null;
		}
		if ( mUserDisconnected || !shouldReconnect() )
			return;
		DebugLog.log( tag() + "reconnect attempt" );
		if ( !connect() ) {
			scheduleReconnect();
		}
	}

	/**
	 * Foreground wake-up. When {@code stale} is set or no open socket remains,
	 * the current socket is dropped and a reconnect runs right away on the
	 * reconnect executor; otherwise the open socket is pinged and
	 * {@link #refreshForegroundSubscriptions()} runs.
	 */
	public final void onAppForeground( boolean stale ) {
		final boolean reconnect;
		final WebSocket ws;
		synchronized ( this ) {
			if ( mUserDisconnected || !shouldReconnect() )
				return;
			cancelPendingReconnect();
			ws = mWebsocket;
			reconnect = stale || ws==null || !ws.isOpen();
			if ( reconnect && ws!=null )
				mWebsocket = null;
		}
		if ( reconnect ) {
			DebugLog.log( tag() + "foreground — reconnect immediately" );
			if ( ws!=null ) {
				try { ws.disconnect(); } catch ( Exception ignored ) {}
			}
			reconnectExecutor().execute( this::attemptReconnect );
			return;
		}
		DebugLog.log( tag() + "foreground — refresh subscriptions" );
		try { ws.sendPing( "foreground" ); } catch ( Exception ignored ) {}
		refreshForegroundSubscriptions();
	}

	private static synchronized ScheduledExecutorService reconnectExecutor() {
		if ( sReconnectExecutor == null ) {
			ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(
				4,
				r -> {
					Thread t = new Thread( r, "CenterPanguReconnect-" + sReconnectThreadId.getAndIncrement() );
					t.setDaemon( true );
					return t;
				} );
			exec.setRemoveOnCancelPolicy( true );
			sReconnectExecutor = exec;
		}
		return sReconnectExecutor;
	}

	// ---- command send path --------------------------------------------------

	/**
	 * Command without {@code input}; {@code command_id} comes from the
	 * instance's own counter.
	 */
	protected final void sendNoticeReason( int type, int action ) {
		sendNoticeReason( type, action, null, null );
	}

	/**
	 * Send type + action with an optional {@code input} and {@code command_id}.
	 * A null or empty {@code commandId} is replaced by the instance counter;
	 * the {@code input} key is omitted when null. No-op if no socket is set.
	 */
	protected final void sendNoticeReason( int type, int action, JSONObject input, String commandId ) {
		WebSocket ws = mWebsocket;
		if ( ws == null )
			return;
		try {
			Object cmdId = (commandId!=null && !commandId.isEmpty()) ? commandId : (Object) mCommandId.getAndIncrement();
			JSONObject noticeReason = new JSONObject();
			noticeReason.put( "type", type );
			noticeReason.put( "action", action );
			noticeReason.put( "command_id", cmdId );
			populateAuth( noticeReason );
			if ( input != null )
				noticeReason.put( "input", input );

			JSONObject frame = new JSONObject();
			frame.put( "server",
				new JSONObject().put( "notice_reason", noticeReason ) );

			DebugLog.log( tag() + String.format( Locale.US, "send type=%d action=%d cmd=%s",
				type, action, String.valueOf( cmdId ) ) );
			ws.sendText( frame.toString() );
		} catch ( Exception e ) {
			DebugLog.log( tag() + "send error " + e );
		}
	}

	// ---- TLS trust ----------------------------------------------------------

	/**
	 * TLS socket factory whose trust manager is {@link HttpRequestSSLUtil},
	 * keyed by {@link #tlsCacheKey()}.
	 */
	private SSLSocketFactory buildSSLSocketFactory( QCL_Server server ) throws Exception {
		HttpRequestSSLUtil trustManager = new HttpRequestSSLUtil( mContext, mTrustKey );
		SSLContext ctx = SSLContext.getInstance( "TLS" );
		ctx.init( null, new TrustManager[] { trustManager }, new SecureRandom() );
		return ctx.getSocketFactory();
	}

	/**
	 * After TLS, before anything is sent: skip the host check only for the server's
	 * user-approved certificate, as {@link HttpRequestSSLUtil} does; else closing fails the connect.
	 */
	@Override
	public void onSendingHandshake( WebSocket websocket, String requestLine, List<String[]> headers ) throws Exception {
		Socket socket = websocket.getSocket();
		if ( socket instanceof SSLSocket && !new HttpRequestSSLUtil( mContext, mTrustKey ).getHostnameVerifier()
				.verify( websocket.getURI().getHost(), ((SSLSocket) socket).getSession() ) )
			socket.close();
	}

	// ---- shared inbound: the little Center-local log ------------------------

	/**
	 * Consume a {@code realtime_event.log_list} frame (also when nested in
	 * {@code long_response_data}) into {@link CenterEventLog} and pass the
	 * permissible entries to {@link QVRServiceManager#notifyLogs}.
	 *
	 * @return {@code true} if the frame carried a {@code log_list}
	 *         (consumed, possibly with no permissible entry),
	 *         else {@code false} so the caller falls through to its control path.
	 */
	@SuppressWarnings("unchecked")
	protected boolean consumeRealtimeLog( Map<?, ?> server ) {
		List<?> logList = extractRealtimeLogList( server );
		if ( logList == null )
			return false;
		ArrayList<QVREventEntry> entries = new ArrayList<>( logList.size() );
		for ( Object o : logList ) {
			if ( !(o instanceof Map) )
				continue;
			QVREventEntry ev = new QVREventEntry();
			ev.setEventPrototype( (Map<String, Object>) o );
			ev.setReceiveTime( System.currentTimeMillis() );
			ev.setCenterLog( true );
			if ( ev.isPermissible() )
				entries.add(ev);
		}
		if ( entries.isEmpty() )
			return true;
		DebugLog.log( tag() + "realtime_event log_list events=" + entries.size() );
		CenterEventLog.add( entries );
		QCL_Server server_ = tlsServer();
		QVRServiceManager.getInstance().notifyLogs(
			server_!=null ? server_.getUniqueID() : null,
			entries );
		return true;
	}

	@SuppressWarnings("unchecked")
	private static List<?> extractRealtimeLogList( Map<?, ?> node ) {
		Object realtime = node.get( "realtime_event" );
		if ( realtime instanceof Map ) {
			Object logList = ((Map<?, ?>) realtime).get( "log_list" );
			if ( logList instanceof List )
				return (List<?>) logList;
		}
		Object wrapped = node.get( "long_response_data" );
		if ( wrapped instanceof Map )
			return extractRealtimeLogList( (Map<?, ?>) wrapped );
		return null;
	}
}
