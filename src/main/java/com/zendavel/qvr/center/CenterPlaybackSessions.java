package com.zendavel.qvr.center;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Live cloud playback sessions keyed by stream ID, held in a process-lifetime
 * static map.
 */
public final class CenterPlaybackSessions {

	private static final ConcurrentHashMap<String, CenterAutonomy> SESSIONS = new ConcurrentHashMap<>();

	private CenterPlaybackSessions() {
	}

	/** Register the autonomy driving a cloud stream ID. */
	public static void register( String streamId, CenterAutonomy autonomy ) {
		if ( streamId==null || streamId.isEmpty() || autonomy==null )
			return;
		SESSIONS.put( streamId, autonomy );
	}

	/** The autonomy driving {@code streamId}, or null if no cloud session. */
	public static CenterAutonomy find( String streamId ) {
		if ( streamId==null || streamId.isEmpty() )
			return null;
		return SESSIONS.get( streamId );
	}

	/** Drop the entry for {@code streamId}. */
	public static void unregister( String streamId ) {
		if ( streamId==null || streamId.isEmpty() )
			return;
		SESSIONS.remove( streamId );
	}

	/** Drop the whole registry. */
	public static void clear() {
		SESSIONS.clear();
	}
}
