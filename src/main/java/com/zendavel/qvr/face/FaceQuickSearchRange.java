package com.zendavel.qvr.face;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.face.search.FaceTimeRange;

import java.util.function.IntConsumer;

/**
 * One-tap date-range choice for the per-row quick search. The choice is
 * persisted so the next quick search opens on the same preset.
 */
public final class FaceQuickSearchRange {

	private static final String PREFS_NAME = "qvr_face_quick_search";
	private static final String KEY_RANGE_INDEX = "range_index";
	/** Default preset index. */
	public static final int DEFAULT_INDEX = 1;

	private FaceQuickSearchRange() {
	}

	/** A valid preset index, else {@link #DEFAULT_INDEX}. */
	static int sanitize(int index) {
		if (FaceTimeRange.isPreset(index)) {
			return index;
		}
		return DEFAULT_INDEX;
	}

	/** Last picked preset index, default {@link #DEFAULT_INDEX}. */
	public static int lastIndex(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			int saved = prefs.getInt(KEY_RANGE_INDEX, DEFAULT_INDEX);
			return sanitize(saved);
		} catch (Exception ex) {
			ex.printStackTrace();
			return DEFAULT_INDEX;
		}
	}

	static void remember(Context context, int index) {
		try {
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
					.edit()
					.putInt(KEY_RANGE_INDEX, sanitize(index))
					.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Show the picker; {@code consumer} receives the chosen preset index
	 * (already persisted) on a pick. */
	public static void ask(final Context context, final IntConsumer consumer) {
		try {
			final int lastIndex = lastIndex(context);
			AlertDialog.Builder dialogBuilder = CommonFunctions.createAlertDialogV2(context);
			dialogBuilder.setTitle(R.string.from);
			dialogBuilder.setSingleChoiceItems(
					new ArrayAdapter(context, R.layout.layout_single_choose_item, R.id.textView1,
							FaceTimeRange.labels(context, false)),
					lastIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							remember(context, which);
							consumer.accept(sanitize(which));
						}
					});
			dialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialogBuilder.setCancelable(true);
			AlertDialog dialog = dialogBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
