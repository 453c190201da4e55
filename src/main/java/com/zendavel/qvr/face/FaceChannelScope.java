package com.zendavel.qvr.face;

import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Face - helpers for "which channels' face data the user is allowed to see",
 * resolved against the center topology first and the server's cached source
 * data second.
 */
public final class FaceChannelScope {
	private FaceChannelScope() {
	}

	/** Authorization decision for one channel entry; an unknown entry passes. */
	static boolean isAuthorized(QVRChannelEntry entry) {
		return entry == null || entry.isLiveAuthentication();
	}

	/**
	 * Is the current user allowed to see {@code channelGuid}'s data on the
	 * server? Null/empty GUID has no channel scope to gate; a GUID that
	 * resolves to no entry is allowed.
	 */
	public static boolean isChannelAuthorized(String serverId, String channelGuid) {
		if (channelGuid == null || channelGuid.isEmpty()) {
			return true;
		}
		return isAuthorized(findEntry(serverId, channelGuid));
	}

	/**
	 * The live-authorized channel GUIDs the current user may see on {@code
	 * serverId}. Returns an empty list when the server id is blank, when no
	 * inventory is available, or when every known channel is authorized.
	 * Returns null when channels are known but none is live-viewable.
	 */
	public static ArrayList<String> authorizedGuids(String serverId) {
		if (serverId == null || serverId.isEmpty()) {
			return new ArrayList<>();
		}
		List<QVRChannelEntry> authoritative = CenterTopology.getChannelEntries(serverId);
		if (!authoritative.isEmpty()) {
			return scopeFor(authorizedGuidsOf(authoritative), authoritative.size());
		}
		QVRSourceData sourceData = sourceDataFor(serverId);
		if (sourceData == null) {
			// Inventory unavailable -> cannot enumerate -> no scope.
			return new ArrayList<>();
		}
		return scopeFor(
				authorizedGuidsOf(sourceData.getChannelList()),
				sourceData.getKnownChannelCount());
	}

	/**
	 * Scope for a face operation targeting (serverId, explicit selected
	 * GUIDs). Explicit channels are narrowed to the live-viewable ones;
	 * an empty selection falls back to {@code authorizedGuids}.
	 */
	public static ArrayList<String> scopeForSelection(String serverId,
													  List<String> selectedGuids) {
		if (selectedGuids == null || selectedGuids.isEmpty()) {
			return authorizedGuids(serverId);
		}
		List<QVRChannelEntry> channels = channelsOf(serverId);
		if (channels.isEmpty()) {
			// Inventory unavailable -> authorization truth unknown.
			return narrow(selectedGuids, new ArrayList<>());
		}
		ArrayList<String> viewable = authorizedGuidsOf(channels);
		if (viewable.isEmpty()) {
			// Inventory known but no channel is live-viewable.
			return null;
		}
		return narrow(selectedGuids, viewable);
	}

	/**
	 * Narrowing of an explicit selection: returns null when none of the
	 * selected GUIDs survive.
	 */
	static ArrayList<String> narrow(List<String> selectedGuids,
									List<String> viewableGuids) {
		ArrayList<String> surviving = retain(selectedGuids, viewableGuids);
		return surviving.isEmpty() ? null : surviving;
	}

	/**
	 * Case-sensitive intersection preserving order, ignoring blanks and
	 * duplicates. An empty {@code allowedGuids} means the authorization truth
	 * is unavailable, not that nothing is allowed: returns {@code candidates}
	 * unchanged (fail-open).
	 */
	static ArrayList<String> retain(List<String> candidates,
									List<String> allowedGuids) {
		ArrayList<String> out = new ArrayList<>();
		if (allowedGuids.isEmpty()) {
			out.addAll(candidates);
			return out;
		}
		for (String guid : candidates) {
			if (guid == null || guid.isEmpty()) {
				continue;
			}
			if (allowedGuids.contains(guid) && !out.contains(guid)) {
				out.add(guid);
			}
		}
		return out;
	}

	/** Cached authorization truth -> viewable list for {@link #retain}. */
	static ArrayList<String> viewableGuids(String serverId) {
		return authorizedGuidsOf(channelsOf(serverId));
	}

	/**
	 * When every known channel is authorized no scope is needed -> []; a
	 * partial set is returned as is; none authorized among known -> null.
	 */
	static ArrayList<String> scopeFor(ArrayList<String> authorizedGuids,
									  int knownCount) {
		if (authorizedGuids.isEmpty() && knownCount > 0) {
			return null;
		}
		return authorizedGuids.size() >= knownCount ? new ArrayList<>() : authorizedGuids;
	}

	static ArrayList<String> authorizedGuidsOf(List<QVRChannelEntry> channels) {
		ArrayList<String> guids = new ArrayList<>();
		if (channels == null) {
			return guids;
		}
		for (QVRChannelEntry channel : channels) {
			if (channel == null || !channel.isLiveAuthentication()) {
				continue;
			}
			String guid = channel.getGUID();
			if (guid != null && !guid.isEmpty()) {
				guids.add(guid);
			}
		}
		return guids;
	}

	/**
	 * Look up {@code channelGUID}'s entry, trying the center topology first
	 * and the center-less server's cached list second.
	 */
	private static QVRChannelEntry findEntry(String serverId, String channelGUID) {
		if (serverId == null || serverId.isEmpty()) {
			return null;
		}
		QVRChannelEntry entry = CenterTopology.findChannelEntry(serverId, channelGUID);
		if (entry != null) {
			return entry;
		}
		QVRSourceData sourceData = sourceDataFor(serverId);
		return sourceData != null ? sourceData.getChannel(channelGUID) : null;
	}

	/**
	 * The channel inventory for {@code serverId}. Prefers the center
	 * topology; falls back to the center-less server's cached
	 * {@code QVRSourceData.getChannelList()}. Returns an empty (never null)
	 * list when none is known.
	 */
	static List<QVRChannelEntry> channelsOf(String serverId) {
		if (serverId == null || serverId.isEmpty()) {
			return new ArrayList<>();
		}
		List<QVRChannelEntry> authoritative = CenterTopology.getChannelEntries(serverId);
		if (!authoritative.isEmpty()) {
			return new ArrayList<>(authoritative);
		}
		QVRSourceData sourceData = sourceDataFor(serverId);
		ArrayList<QVRChannelEntry> serverList =
				sourceData != null ? sourceData.getChannelList() : null;
		return serverList != null ? new ArrayList<>(serverList) : new ArrayList<>();
	}

	/**
	 * GUID -> emap info for {@code serverId}. Taken from the center topology
	 * while logged in to Center, otherwise copied from the server's own
	 * {@code QVRSourceData}; empty (never null) when none is known.
	 */
	static Map<String, EmapInfo> emapsOf(String serverId) {
		if (serverId == null || serverId.isEmpty()) {
			return new HashMap<>();
		}
		if (CenterSessionStore.isLoggedIn()) {
			return CenterTopology.toEmapInfoMap();
		}
		QVRSourceData sourceData = sourceDataFor(serverId);
		return copy(
				sourceData != null ? sourceData.getEmapList() : null);
	}

	/** GUID -> view info for {@code serverId}, same gating as emapsOf. */
	static Map<String, QMatrixViewInfo> viewsOf(String serverId) {
		if (serverId == null || serverId.isEmpty()) {
			return new HashMap<>();
		}
		if (CenterSessionStore.isLoggedIn()) {
			return CenterTopology.toViewInfoMap();
		}
		QVRSourceData sourceData = sourceDataFor(serverId);
		return copy(
				sourceData != null ? sourceData.getViewList() : null);
	}

	/** Copy a (possibly server-owned) map so the caller may add without
	 * mutating the service cache; a concurrent modification during the
	 * copy degrades to an empty map. */
	private static <V> Map<String, V> copy(Map<String, V> map) {
		if (map == null) {
			return new HashMap<>();
		}
		try {
			return new HashMap<>(map);
		} catch (ConcurrentModificationException ignored) {
			return new HashMap<>();
		}
	}

	/** The center-less server's cached source data, or null when unbound. */
	private static QVRSourceData sourceDataFor(String serverId) {
		QVRServiceManager mgr = QVRServiceManager.getInstance();
		if (mgr == null) {
			return null;
		}
		ServerConnectionContext ctx = mgr.getServerContext(serverId);
		return ctx != null ? ctx.getSourceData() : null;
	}
}
