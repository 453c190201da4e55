package com.zendavel.qvr.face;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.export.ExportActivity;
import com.zendavel.qvr.face.live.FaceRowFormat;
import com.zendavel.qvr.face.search.FaceTimeRange;
import com.zendavel.qvr.faceprofile.FaceProfileDetailActivity;
import com.zendavel.qvr.faceprofile.FaceProfileEditActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;

/**
 * Shared overflow menu for one face row: Export, Playback, Profile (detail,
 * recognized only), Create / Add to profile (unrecognized only) and Search.
 */
public final class FaceItemMenu {
	private static final int ID_PROFILE = 1;
	private static final int ID_SEARCH = 2;
	private static final int ID_EXPORT = 3;
	private static final int ID_PLAYBACK = 4;
	private static final int ID_CREATE_PROFILE = 5;
	private static final int ID_ADD_TO_PROFILE = 6;

	private FaceItemMenu() {
	}

	/**
	 * Show the item menu anchored to {@code anchor}.
	 *
	 * @param context        host context (used to start the activities)
	 * @param anchor         view the popup anchors to
	 * @param serverID       server that owns the record (target server)
	 * @param profileID      profile id to open detail for (recognized only)
	 * @param profileKey     key to seed a "search this person" query
	 * @param label          row label, checked for a stranger ordinal when searching
	 * @param groupName      subject group name for the profile screens
	 * @param recognized     true -> the Profile entry is offered
	 * @param channelGUID    the face's channel (export/playback target)
	 * @param startMs        the face's capture epoch ms; 0 = unknown ->
	 *                       Export and Playback hidden
	 * @param resultID       server resultID of the face; non-null enables
	 *                       the enrolment entries (create/add)
	 */
	public static void show(final Context context,
							View anchor,
							final String serverID,
							final String profileID,
							final String profileKey,
							final String label,
							final String groupName,
							final boolean recognized,
							final String channelGUID,
							final long startMs,
							final String resultID) {
		if (context == null || anchor == null) {
			return;
		}
		PopupMenu popupMenu = new PopupMenu(context, anchor);
		int order = 0;
		if (canExport(channelGUID, startMs)) {
			popupMenu.getMenu().add(0, ID_EXPORT, order++, R.string.export);
		}
		// Playback is gated on the channel's playback entitlement alone.
		if (canPlayback(channelGUID, startMs)) {
			popupMenu.getMenu().add(0, ID_PLAYBACK, order++,
					R.string.face_action_open_in_playback);
		}
		if (recognized && profileID != null && !profileID.isEmpty()) {
			popupMenu.getMenu().add(0, ID_PROFILE, order++, R.string.face_section_profile);
		}
		// Enrolment only for unrecognized faces carrying a seed.
		if (!recognized && hasSeed(serverID, groupName, resultID)) {
			popupMenu.getMenu().add(0, ID_CREATE_PROFILE, order++, R.string.face_action_create_profile);
			popupMenu.getMenu().add(0, ID_ADD_TO_PROFILE, order++, R.string.face_action_add_to_profile);
		}
		popupMenu.getMenu().add(0, ID_SEARCH, order, R.string.search);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case ID_PROFILE:
						openProfileDetail(context, serverID, profileID, groupName);
						return true;
					case ID_SEARCH:
						openSearch(context, serverID, profileKey, label, recognized);
						return true;
					case ID_EXPORT:
						openExport(context, channelGUID, startMs);
						return true;
					case ID_PLAYBACK:
						openPlayback(context, channelGUID, startMs);
						return true;
					case ID_CREATE_PROFILE:
						FaceProfileEnrolment.createProfile(context, serverID, groupName, resultID);
						return true;
					case ID_ADD_TO_PROFILE:
						FaceProfileEnrolment.addToExistingProfile(context, serverID, groupName, resultID);
						return true;
					default:
						return false;
				}
			}
		});
		popupMenu.show();
	}

	/** UI gate for the enrolment entries: a result id, a target subject and
	 * a server id must all be present. */
	public static boolean hasSeed(final String serverID,
								  final String subject,
								  final String resultID) {
		return resultID != null && !resultID.isEmpty()
				&& subject != null && !subject.isEmpty()
				&& serverID != null && !serverID.isEmpty();
	}

	/** Resolve the row's channel entry; null when blank or unresolvable. */
	private static QVRChannelEntry channelOf(final String channelGUID) {
		if (channelGUID == null || channelGUID.isEmpty()) {
			return null;
		}
		try {
			return QVRServiceManager.getInstance().getChannel(channelGUID);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** Export needs only export authE, never playback authE. */
	public static boolean canExport(final String channelGUID,
									final long startMs) {
		return canExport(channelOf(channelGUID), startMs);
	}

	/** Playback needs playback authE + timestamp. */
	public static boolean canPlayback(final String channelGUID,
									  final long startMs) {
		return canPlayback(channelOf(channelGUID), startMs);
	}

	/** Export needs a timestamp and a resolved channel that either grants
	 * export or does not support export authentication at all. */
	static boolean canExport(final QVRChannelEntry channel,
							 final long startMs) {
		return startMs > 0
				&& channel != null
				&& (channel.isExportAuthentication()
				|| !channel.isSupportExportAuthentication());
	}

	static boolean canPlayback(final QVRChannelEntry channel,
							   final long startMs) {
		return startMs > 0
				&& channel != null
				&& channel.isPlaybackAuthentication();
	}

	/** Export the moment to a local file. */
	public static void openExport(final Context context,
								  final String channelGUID,
								  final long startMs) {
		if (!canExport(channelGUID, startMs)) {
			return;
		}
		Intent intent = new Intent(context, ExportActivity.class);
		intent.putExtra("CHANNEL_GUID", channelGUID);
		intent.putExtra("START_TIME", startMs);
		intent.putExtra("OUTPUT_FOLDER", CommonFunctions.getCameraFolder(context));
		context.startActivity(intent);
	}

	/** Open the server's SingleView in playback at the face's timestamp. */
	public static void openPlayback(final Context context,
									final String channelGUID,
									final long startMs) {
		if (!canPlayback(channelGUID, startMs)) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context,
				QVRServiceManager.getInstance().getSingleViewClass());
		intent.putExtra("CHANNEL_GUID", channelGUID);
		intent.putExtra("PLAYBACK_START_TIME", startMs);
		intent.putExtra("IS_EVENT_BUTTON_VISIBLE", false);
		context.startActivity(intent);
	}

	/** Open the profile-detail screen, tagged with the server and group name. */
	public static void openProfileDetail(final Context context,
										 final String serverID,
										 final String profileID,
										 final String groupName) {
		startProfileActivity(context, FaceProfileDetailActivity.class, serverID, profileID, groupName);
	}

	/** Open the profile edit screen. */
	public static void openProfileEdit(final Context context,
									   final String serverID,
									   final String profileID,
									   final String groupName) {
		startProfileActivity(context, FaceProfileEditActivity.class, serverID, profileID, groupName);
	}

	/**
	 * Launch a profile activity with the profile id plus the optional server
	 * id and group name extras. No-op when the profile id is absent.
	 */
	private static void startProfileActivity(final Context context,
											 final Class<?> activityClass,
											 final String serverID,
											 final String profileID,
											 final String groupName) {
		if (context == null || profileID == null || profileID.isEmpty()) {
			return;
		}
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("faceProfileID", profileID);
		if (serverID != null && !serverID.isEmpty()) {
			intent.putExtra("target_server_id", serverID);
		}
		if (groupName != null && !groupName.isEmpty()) {
			intent.putExtra("target_subject", groupName);
		}
		context.startActivity(intent);
	}

	/** Ask for the quick date range, then either re-run in place (a search
	 * surface) or open a fresh FaceSearchActivity. */
	private static void openSearch(final Context context,
								   final String serverID,
								   final String groupID,
								   final String groupName,
								   final boolean recognized) {
		FaceQuickSearchRange.ask(context,
				index -> runSearch(context, serverID, groupID, groupName, recognized, FaceTimeRange.millisAt(index)));
	}

	private static void runSearch(final Context context,
								  final String serverID,
								  final String groupID,
								  final String groupName,
								  final boolean recognized,
								  final long rangeMs) {
		FaceSearchActivity host = findFaceSearchActivity(context);
		if (host != null) {
			host.rerunProfileSearchInPlace(serverID, groupID, groupName, recognized, rangeMs);
			return;
		}
		Intent intent = new Intent(context, FaceSearchActivity.class);
		if (serverID != null && !serverID.isEmpty()) {
			intent.putExtra(FaceSearchActivity.EXTRA_TARGET_SERVER_ID, serverID);
		}
		intent.putExtra(FaceSearchActivity.EXTRA_QUICK_TIME_RANGE_MS, rangeMs);
		// A recognized face searches by its key; otherwise a stranger ordinal
		// taken from the label wins over the key.
		String strangerNumber = FaceRowFormat.strangerOrdinal(groupName);
		if (recognized && groupID != null && !groupID.isEmpty()) {
			intent.putExtra(FaceSearchActivity.EXTRA_QUICK_PROFILE_KEY, groupID);
		} else if (strangerNumber != null) {
			intent.putExtra(FaceSearchActivity.EXTRA_QUICK_STRANGER_NUM, strangerNumber);
		} else if (groupID != null && !groupID.isEmpty()) {
			intent.putExtra(FaceSearchActivity.EXTRA_QUICK_PROFILE_KEY, groupID);
		}
		context.startActivity(intent);
	}

	private static FaceSearchActivity findFaceSearchActivity(final Context context) {
		Context current = context;
		while (current instanceof ContextWrapper) {
			if (current instanceof FaceSearchActivity) {
				return (FaceSearchActivity) current;
			}
			current = ((ContextWrapper) current).getBaseContext();
		}
		return null;
	}
}
