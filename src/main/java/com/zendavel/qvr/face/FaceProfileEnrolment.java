package com.zendavel.qvr.face;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.faceprofile.FaceProfileEditActivity;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileListTask;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Face enrolment from a face record's overflow menu: create a new profile or
 * add the face to an existing one on the server that owns the face, handing
 * the face's result id to the editor.
 */
public final class FaceProfileEnrolment {
	/** Extra carrying the server resultID of the face to enroll. */
	public static final String EXTRA_SEED_RESULT_ID = "seed_face_result_id";

	private FaceProfileEnrolment() {
	}

	/**
	 * Open the profile editor WITHOUT an id, seeded with the face's result id
	 * and pinned to (serverID, groupName).
	 */
	public static void createProfile(final Context context,
									 final String serverID,
									 final String groupName,
									 final String resultID) {
		openEditor(context, serverID, groupName, resultID, null);
	}

	/**
	 * Pick an existing profile of the same server for the same subject and
	 * open its editor with the face seeded. An empty listing degrades to the
	 * create flow.
	 */
	public static void addToExistingProfile(final Context ctx,
											final String serverID,
											final String groupName,
											final String resultID) {
		if (ctx == null) {
			return;
		}
		final ProgressDialog progress = showProgress(ctx);
		QVRServiceManager.getInstance().queryFaceProfileList(
				serverID, groupName,
				new QueryFaceProfileListTask.QueryFaceProfileListInterface() {
					@Override
					public void notifyFaceProfileList(Map<String, Object> result) {
						dismiss(progress);
						List<String[]> profiles = parseProfiles(result);
						if (profiles.isEmpty()) {
							openEditor(ctx, serverID, groupName, resultID, null);
							return;
						}
						showPicker(ctx, serverID, groupName, resultID, profiles);
					}

					@Override
					public void notifyTaskComplete(QVRRequest qvRequest) {
					}
				});
	}

	/** List rows ({profile_id, name}); rows without a profile id are skipped,
	 * a missing name becomes an empty string. */
	static List<String[]> parseProfiles(Map<String, Object> result) {
		List<String[]> profiles = new ArrayList<>();
		if (result == null) {
			return profiles;
		}
		Object list = result.get("profiles");
		if (!(list instanceof List)) {
			return profiles;
		}
		for (Object item : (List<?>) list) {
			if (!(item instanceof Map)) {
				continue;
			}
			Map<?, ?> profile = (Map<?, ?>) item;
			Object profileID = profile.get("profile_id");
			if (!(profileID instanceof String) || ((String) profileID).isEmpty()) {
				continue;
			}
			Object name = profile.get("name");
			profiles.add(new String[]{(String) profileID,
					name instanceof String ? (String) name : ""});
		}
		return profiles;
	}

	private static void showPicker(final Context context,
								   final String serverID,
								   final String groupName,
								   final String resultID,
								   final List<String[]> profiles) {
		CharSequence[] names = new CharSequence[profiles.size()];
		for (int i = 0; i < profiles.size(); i++) {
			names[i] = profiles.get(i)[1];
		}
		AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(context);
		builder.setTitle(R.string.face_action_add_to_profile);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= 0 && which < profiles.size()) {
					openEditor(context, serverID, groupName, resultID,
							profiles.get(which)[0]);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private static void openEditor(final Context context,
								   final String serverID,
								   final String groupName,
								   final String resultID,
								   final String profileID) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, FaceProfileEditActivity.class);
		if (serverID != null && !serverID.isEmpty()) {
			intent.putExtra("target_server_id", serverID);
		}
		if (groupName != null && !groupName.isEmpty()) {
			intent.putExtra("target_subject", groupName);
		}
		if (profileID != null && !profileID.isEmpty()) {
			intent.putExtra("faceProfileID", profileID);
		}
		if (resultID != null && !resultID.isEmpty()) {
			intent.putExtra(EXTRA_SEED_RESULT_ID, resultID);
		}
		context.startActivity(intent);
	}

	/** Show a non-cancelable loading dialog; null when it cannot be shown. */
	private static ProgressDialog showProgress(final Context context) {
		try {
			ProgressDialog progress = new ProgressDialog(context);
			progress.setCancelable(false);
			progress.setMessage(context.getString(R.string.loading));
			progress.show();
			return progress;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** Dismiss the dialog if showing; every failure is swallowed. */
	private static void dismiss(final ProgressDialog progress) {
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Throwable ignored) {
		}
	}
}
