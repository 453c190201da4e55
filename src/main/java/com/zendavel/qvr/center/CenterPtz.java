package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import java.util.Map;

/**
 * Cloud-mode PTZ over {@code /ptz/v1/channel_list/{guid}/...}, sent through
 * the autonomy that owns the channel.
 */
public final class CenterPtz {

	private CenterPtz() {
	}

	private static CenterAutonomy autonomyFor( QVRChannelEntry channel ) {
		if ( channel==null )
			return null;
		return CenterTopology.findAutonomyByChannelGuid( channel.getGUID() );
	}

	/** Invoke a PTZ action; {@code input} is sent as body, null when empty. {@code true} = accepted. */
	public static boolean doAction( QVRChannelEntry channel, String actionName, String input, QtsHttpCancelController canceller ) {
		CenterAutonomy autonomy = autonomyFor( channel );
		if ( autonomy==null )
			return false;
		String path = "/ptz/v1/channel_list/" + CenterJson.urlEncode( channel.getGUID() ) +
			"/ptz/action_list/" + CenterJson.urlEncode( actionName ) + "/invoke";
		CenterCgi.Result result = CenterCgi.request( autonomy, path,
			(input==null || input.isEmpty()) ? null : input, "PUT", canceller, 30_000 );
		return result!=null && result.isHttpOk();
	}

	/** Go to {@code presetToken}. {@code true} = accepted. */
	public static boolean gotoPreset( QVRChannelEntry channel, String presetToken, QtsHttpCancelController canceller ) {
		CenterAutonomy autonomy = autonomyFor( channel );
		if ( autonomy==null )
			return false;
		String path = "/ptz/v1/channel_list/" + CenterJson.urlEncode( channel.getGUID() ) +
			"/ptz/preset_list/" + CenterJson.urlEncode( presetToken ) + "/action_list/goto/invoke";
		CenterCgi.Result result = CenterCgi.request( autonomy, path, null, "PUT", canceller, 30_000 );
		return result!=null && result.isHttpOk();
	}

	/**
	 * Start/stop auto-cruising. Returns the parsed response body on success,
	 * {@code null} on failure, empty body or unparsable body.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> autoCruising( QVRChannelEntry channel, boolean start, QtsHttpCancelController canceller ) {
		CenterAutonomy autonomy = autonomyFor( channel );
		if ( autonomy==null )
			return null;
		String path = "/ptz/v1/channel_list/" + CenterJson.urlEncode( channel.getGUID() ) +
			"/ptz/auto_cruising/action_list/" + (start ? "true" : "false") + "/invoke";
		CenterCgi.Result result = CenterCgi.request( autonomy, path, null, "PUT", canceller, 30_000 );
		if ( result!=null && result.isHttpOk() && result.body!=null ) {
			try {
				return (Map<String, Object>)CommonFunctions.jsonToMap( result.body );
			} catch ( Exception e ) {
				return null;
			}
		}
		return null;
	}
}
