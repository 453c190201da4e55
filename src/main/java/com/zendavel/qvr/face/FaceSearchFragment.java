/*
 * Drives the face search form: the user picks a query type (name, profile key, stranger number or
 * photo), a time range, a camera, map or view source selection and a target server, and the
 * fragment then starts a search and opens the result screen with the first page. Each text query
 * ends in dispatchFaceSearch. It routes the query to a center autonomy task, a station
 * QueryAiTask, the multi-server coordinator or the service manager, depending on which of these
 * the selected server resolves to. Photo queries and typed names first go through a picker dialog,
 * which then starts a name-mode search. The source fields hold the channel scope that every path
 * reads. The paging fields are set just before a request goes out and are read again when its
 * result arrives. init must run first, because it creates the views and the default pickers and
 * runs the launch-extras quick search once.
 */
package com.zendavel.qvr.face;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.LifecycleBinder;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterAutonomyFaceTask;
import com.zendavel.qvr.center.CenterAutonomyNameListTask;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CameraPermissionGuide;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SourceChannels;
import com.zendavel.qvr.face.live.FaceRowFormat;
import com.zendavel.qvr.face.search.FacePageLoader;
import com.zendavel.qvr.face.search.FaceQueryBuilder;
import com.zendavel.qvr.face.search.FaceSearchSettings;
import com.zendavel.qvr.face.search.FaceTimeRange;
import com.zendavel.qvr.face.search.MultiServerFaceSearchCoordinator;
import com.zendavel.qvr.face.search.PhotoSearchManager;
import com.zendavel.qvr.face.search.PhotoSearchProfileSelectDialog;
import com.zendavel.qvr.log.CheckBoxsRecyclerViewAdapter;
import com.zendavel.qvr.map.EmapIconInfo;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.multiserver.ServerPicker;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.QueryAiTask;
import com.zendavel.qvr.qvrasynctask.QueryFacePersonNameGroupListTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.DateTimePickerDialog;
import com.zendavel.qvr.uicomponent.QMatrixCell;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Implements QVRRequestCallback so that a QueryAiTask started here, or a service-manager query
 * given this fragment as its callback, reports back through notifyTaskComplete.
 */
public class FaceSearchFragment extends QBU_BaseFragment implements QVRRequestCallback {

	/**
	 * Request codes that onActivityResult accepts. 100 is a camera capture, whose thumbnail comes
	 * back in the extras; 101 is a gallery pick, which returns a content Uri.
	 */
	public static final int REQUESTCODE_IMAGE_CAPTURE = 100;
	public static final int REQUESTCODE_PICK_FROM_GALLERY = 101;

	/**
	 * Index of the photo entry in mQueryTypeItems. The items are built in init in the order name
	 * (0), profile key (1), unregistered/stranger (2), image file (3), and applyQueryType and
	 * queryAiMetaData compare against these raw indexes.
	 */
	static final int  QUERY_TYPE_IMAGE_FILE      = 3;   
	/**
	 * Index in mTimeRangeItems that switches to the custom From/To pickers. Only at this index
	 * does the custom row show, and only here do computeTimeRange and isTimeRangeValid use
	 * mDataPickerTime and mEndPickerTime.
	 */
	static final int  TIME_RANGE_SPECIFY_IDX     = 6;   

	// Callback id of cameraPermissionRequesting
	private static int cameraPermissionReqCode = 250;
	// Flag that mark user asked Take Photo(Camera)
	private boolean askedCameraPermission = false;

	protected ImageView  mBtnSelectDate;
	protected TextView  mTVSourceName;
	protected EditText  mEditQuery;
	protected View  mllKeyword;
	protected TextView  mTVKeywordLabel;
	protected ImageView  mImageQuery;
	protected TextView  mTVTimeRange;
	protected TextView  mtvFrom;
	protected TextView  mtvTo;
	protected ImageView  mBtnSelectEndDate;
	protected TextView mTVSearch;
	protected ImageView  mBtnCancelImage;

	protected TextView mTVQueryType;
	/**
	 * Selected time-range index. applyTimeRange resets it to 0 when it falls outside
	 * mTimeRangeItems.
	 */
	protected int mDurationIdx = 0;
	protected FaceSearchActivity       mParent  = null;
	/**
	 * A single slot shared by the date picker and the image-source chooser. Each of them dismisses
	 * whatever dialog is here before it opens its own, so only one of the two is up at a time.
	 */
	protected AlertDialog        mPopMenuDialog = null;
	/**
	 * Selected query-type index. applyQueryType keeps it within mQueryTypeItems.
	 */
	protected int                mQueryTypeIdx  = 0;

	protected View               mllCustomTime;

	protected View             mRLImagePreview;
	/**
	 * The picked query photo, already scaled by resizeBmp. Null means no photo, and in image mode
	 * that keeps Search disabled through canSearch.
	 */
	protected Bitmap          mBmpQuery;

	protected String[]           mQueryTypeItems;

	protected String[]           mTimeRangeItems;

	/**
	 * End of the custom range. init sets it to the current time with the seconds zeroed, and the
	 * date picker changes it in place.
	 */
	protected Calendar mEndPickerTime = Calendar.getInstance();
	/**
	 * Source kind of the committed selection: 0 cameras, 1 maps, 2 views. The same mapping is used
	 * by the source dialog tabs and by updateSourceLabel.
	 */
	protected int                mSourceType  = 0;
	/**
	 * GUIDs the user checked in the source dialog. They are camera, map or view GUIDs depending on
	 * mSourceType. When empty, the label reads "All".
	 */
	protected final ArrayList<String>  mSourceSelection = new ArrayList<>();
	/**
	 * Camera GUIDs expanded from mSourceSelection. dispatchFaceSearch copies them into the
	 * settings. If mSourceSelection is non-empty while this list is empty, the selection held no
	 * cameras, and getQueryChannels returns null to stop the search.
	 */
	protected final ArrayList<String>  mSourceChannels  = new ArrayList<>();

	protected QVRServiceManager    mQVRServiceManager   = QVRServiceManager.getInstance();
	protected PhotoSearchManager   mPhotoSearchManager;

	private View mServerSelector;
	private View mServerDivider;
	private TextView mTvServerName;
	/**
	 * Server chosen for the search. getTargetServerId treats an empty string the same as null.
	 */
	private String mSelectedServerId;
	/**
	 * Once true, tryRunQuickSearchFromExtras does nothing, so the launch intent is not replayed
	 * when init runs again. runNameModeQuery also sets it.
	 */
	private boolean mQuickSearchDispatched;

	/**
	 * Fallback length for the quick search when the intent carries none: 60 × 60 × 1000 =
	 * 3,600,000 ms, one hour.
	 */
	private static final long DEFAULT_QUICK_SEARCH_RANGE_MS = 60 * 60 * 1000L;

	/**
	 * Server id and query map of the request in flight. beginPaging sets them and
	 * dispatchFaceSearch clears them first. They are read again when the result arrives so they
	 * can be handed to the result screen, and they stay null on the multi-server path.
	 */
	private String mPagingTargetId = null;
	private Map<String,Object>  mPagingSpData = null;
	/**
	 * Start of the custom range. init sets it to one day before now with the seconds zeroed.
	 */
	protected Calendar mDataPickerTime                           = Calendar.getInstance();
	/**
	 * Formats the From/To labels in the default locale, for example 2-digit hours from 00 to 23.
	 */
	protected SimpleDateFormat mDateFormatter                    = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.facesearch_fragment;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		// No options menu is contributed, so the two menu hooks below are never expected to add
		// items.
		return false;
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {

	}
	
	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public String getActionBarTitleString() {
		return getString(R.string.Face_Search);
	}


	@Override
	public String getActionBarSubtitleString() {
		return "";
	}

	/**
	 * Looks up the views, wires the listeners and seeds the default state. Every step runs inside
	 * one try, so a missing view stops the remaining wiring while init still returns true.
	 */
	@Override
	protected boolean init(ViewGroup viewGroup) {		
		try {
			mTVSourceName = (TextView) viewGroup.findViewById(R.id.tv_source_name);
			View llSourceSelector = viewGroup.findViewById(R.id.ll_source_selector);
			if (llSourceSelector != null) {
				llSourceSelector.setOnClickListener(view -> showSelectSourceDialog());
			}
			// The selection is still empty at this point, so the label shows the "All" string.
			// applyScopedChannel may replace it a few lines later.
			updateSourceLabel();

			mBtnSelectDate = (ImageView)viewGroup.findViewById(R.id.im_Select_date);
			mBtnCancelImage      = (ImageView) viewGroup.findViewById(R.id.im_cancel_button);
			mTVQueryType = (TextView) viewGroup.findViewById(R.id.tv_query_type);
			mEditQuery = (EditText) viewGroup.findViewById(R.id.edit_query);
			mTVKeywordLabel      = (TextView) viewGroup.findViewById(R.id.tv_keyword_label);
			mllKeyword           = viewGroup.findViewById(R.id.ll_keyword);
			mImageQuery   = (ImageView)viewGroup.findViewById(R.id.im_query);
			mTVSearch = (TextView) viewGroup.findViewById(R.id.tv_search);

			mTvServerName    = (TextView) viewGroup.findViewById(R.id.tv_server_name);
			mServerSelector  = viewGroup.findViewById(R.id.ll_server_selector);
			mServerDivider   = viewGroup.findViewById(R.id.v_server_divider);
			if (mServerSelector != null) {
				mServerSelector.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!(getActivity() instanceof AppCompatActivity)) {
							return;
						}
						// Opens the face-capable server chooser. The callback below only runs once
						// a server has been picked.
						ServerPicker.chooseFaceCapableServer(
								(AppCompatActivity) getActivity(),
								new ServerPicker.Callback() {
									@Override
									public void onServerPicked(String serverId) {
										// Source GUIDs belong to the old server, so they are
										// dropped when the server changes. applyScopedChannel then
										// reapplies the intent camera, but only if the intent's
										// server is the new selection.
										if (!serverId.equals(mSelectedServerId)) {
											clearSource();
											mSelectedServerId = serverId;
											applyScopedChannel();
										}
										// Runs even when the same server is picked again, so the
										// name and visibility stay current.
										refreshServerField();
									}
								});
					}
				});
			}
			// The order matters. initSelectedServer chooses the intent server or the first
			// face-capable one, refreshServerField fills in a default if that is still empty, and
			// applyScopedChannel compares against the result.
			initSelectedServer();
			refreshServerField();
			applyScopedChannel();

			mBtnSelectDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDatePickerDialog(true);
				}
			});

			View rlSelectDate = viewGroup.findViewById(R.id.rl_select_date);
			if (rlSelectDate != null) {
				rlSelectDate.setOnClickListener(view -> showDatePickerDialog(true));
			}
			View rlSelectEnd = viewGroup.findViewById(R.id.rl_select_end);
			if (rlSelectEnd != null) {
				rlSelectEnd.setOnClickListener(view -> showDatePickerDialog(false));
			}

			mRLImagePreview = viewGroup.findViewById(R.id.rl_imagePreview);

			// The cancel button stays hidden until onActivityResult stores a picked image.
			mBtnCancelImage.setVisibility(View.GONE);

			mBtnCancelImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clearQueryImage();
				}
			});

			// The order of these entries defines the indexes behind QUERY_TYPE_IMAGE_FILE (3) and
			// the stranger check (2). Reordering them would change which mode each index selects.
			mQueryTypeItems = new String[]{getString(R.string.face_type_name),
					getString(R.string.profile_key), getString(R.string.face_type_unregistered), getString(R.string.face_type_image_file)};
			View rlQueryType = viewGroup.findViewById(R.id.rl_query_type);
			if (rlQueryType != null) {
				rlQueryType.setOnClickListener(view -> showSelectQueryTypeDialog());
			}
			// Applies the initial type, normally 0 (name). This sets the keyword row, input type,
			// label and preview visibility, and it must come after mRLImagePreview is looked up.
			applyQueryType(mQueryTypeIdx);

			mImageQuery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectQueryImageClicked();
				}
			});

			mTVTimeRange = (TextView) viewGroup.findViewById(R.id.tv_time_range);

			mTimeRangeItems = FaceTimeRange.labels(getActivity(), true);

			View rlTimeRange = viewGroup.findViewById(R.id.rl_time_range);
			if (rlTimeRange != null) {
				rlTimeRange.setOnClickListener(view -> showSelectTimeRangeDialog());
			}
			mtvFrom = (TextView) viewGroup.findViewById(R.id.tvFrom);
			mtvTo = (TextView) viewGroup.findViewById(R.id.tvTo);
			mllCustomTime = viewGroup.findViewById(R.id.ll_custom_time);

			//endTime
			mBtnSelectEndDate = (ImageView)viewGroup.findViewById(R.id.im_select_end);

			// The default custom start is one day earlier with the seconds zeroed. For example,
			// 10:15:42 today becomes 10:15:00 yesterday.
			mDataPickerTime.setTime(Calendar.getInstance().getTime());
			mDataPickerTime.add(Calendar.DAY_OF_MONTH, -1);
			mDataPickerTime.set(Calendar.SECOND, 0);

			mEndPickerTime.setTime(Calendar.getInstance().getTime());
			// The end becomes now with the seconds zeroed, so the default custom range spans 24
			// hours and passes isTimeRangeValid.
			mEndPickerTime.set(Calendar.SECOND, 0);

			mtvFrom.setText(mDateFormatter.format(mDataPickerTime.getTime()));
			mtvTo.setText(mDateFormatter.format(mEndPickerTime.getTime()));
			// Runs after both calendars are set, because it calls updateSearchEnabled, which reads
			// them.
			applyTimeRange(mDurationIdx);

			if(mBtnSelectEndDate != null) {
				mBtnSelectEndDate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDatePickerDialog(false);
					}
				});

			}

			mTVSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					queryAiMetaData();
				}
			});
			
			// Evaluated once all of the state above exists, so the Search button starts in the
			// correct enabled state.
			updateSearchEnabled();
			// Runs last, because it needs mTimeRangeItems and the selected server already in
			// place.
			tryRunQuickSearchFromExtras();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	
	/**
	 * Starts a search from the launch intent at most once. A profile key takes priority over a
	 * stranger number, and a stranger number over a profile name. For example, a key of "k"
	 * together with a stranger extra searches FILE_INDEX by "k" and ignores the stranger. With
	 * none of the three present it returns without marking itself dispatched.
	 */
	private void tryRunQuickSearchFromExtras() {
		if (mQuickSearchDispatched || getActivity() == null) {
			return;
		}
		Intent intent = getActivity().getIntent();
		if (intent == null) {
			return;
		}
		String profileKey = intent.getStringExtra("face_quick_profile_key");
		String strangerNum = intent.getStringExtra("face_quick_stranger_num");
		boolean hasProfileKey = profileKey != null && !profileKey.isEmpty();
		// strangerOrdinal returning null means there is no usable stranger number, whatever the
		// raw extra held.
		String strangerNumber = FaceRowFormat.strangerOrdinal(strangerNum);
		boolean hasStrangerNum = strangerNumber != null;
		// A registered face without a profile key is searched by its profile name.
		String profileName = intent.getStringExtra(FaceSearchActivity.EXTRA_QUICK_PROFILE_NAME);
		boolean hasProfileName = profileName != null && !profileName.isEmpty();
		if (!hasProfileKey && !hasStrangerNum && !hasProfileName) {
			return;
		}
		long quickRange = intent.getLongExtra("face_quick_time_range_ms", DEFAULT_QUICK_SEARCH_RANGE_MS);
		// Maps the millisecond length to a time-range index, shows that index in the form, and
		// gets the [start, end] window from FaceTimeRange.window for the current time.
		long[] range = applyQuickTimeRange(quickRange);
		long startMs = range[0];
		long endMs = range[1];

		FaceSearchSettings settings = new FaceSearchSettings();
		settings.startTimeMs = startMs;
		settings.endTimeMs = endMs;
		if (hasProfileKey) {
			settings.mode = FaceSearchSettings.Mode.FILE_INDEX;
			settings.keyword = profileKey;
		} else if (hasStrangerNum) {
			settings.mode = FaceSearchSettings.Mode.STRANGER;
			settings.strangerNum = strangerNumber;
		} else {
			settings.mode = FaceSearchSettings.Mode.NAME;
			settings.selectedProfileNames.add(profileName);
		}

		((FaceSearchActivity) getActivity()).showLoadingDialog(true, true);
		// Run the launch extras only once, not again each time the view is rebuilt.
		mQuickSearchDispatched = true;
		dispatchFaceSearch(settings, startMs, endMs);
	}

	/**
	 * A public entry point for a search on a given server. When the server changes, the source
	 * selection is cleared, but applyScopedChannel is not rerun. The keyword mode is used only
	 * when hasKeyword is set and a key exists. Otherwise a stranger number wins, and with no
	 * stranger number the key is still searched as FILE_INDEX. A name-only request returns early
	 * because it has neither a key nor a stranger number.
	 */
	public void runQuickProfileSearch(String targetServerId, String profileKey, String strangerNum, boolean hasKeyword, long rangeMs) {
		if (targetServerId != null && !targetServerId.isEmpty()) {
			if (!targetServerId.equals(mSelectedServerId)) {
				clearSource();
			}
			mSelectedServerId = targetServerId;
			refreshServerField();
		}
		boolean hasProfileKey = profileKey != null && !profileKey.isEmpty();
		String strangerNumber = FaceRowFormat.strangerOrdinal(strangerNum);
		boolean hasStrangerNum = strangerNumber != null;
		if (!hasProfileKey && !hasStrangerNum) {
			return;
		}
		long[] range = applyQuickTimeRange(rangeMs);
		long startMs = range[0];
		long endMs = range[1];
		FaceSearchSettings settings = new FaceSearchSettings();
		settings.startTimeMs = startMs;
		settings.endTimeMs = endMs;
		if (hasKeyword && hasProfileKey) {
			settings.mode = FaceSearchSettings.Mode.FILE_INDEX;
			settings.keyword = profileKey;
		} else if (hasStrangerNum) {
			settings.mode = FaceSearchSettings.Mode.STRANGER;
			settings.strangerNum = strangerNumber;
		} else {
			settings.mode = FaceSearchSettings.Mode.FILE_INDEX;
			settings.keyword = profileKey;
		}
		FaceSearchActivity activity = getFaceSearchActivity();
		if (activity != null) {
			activity.showLoadingDialog(true, true);
		}
		dispatchFaceSearch(settings, startMs, endMs);
	}

	/**
	 * Also updates the visible range, so the result screen's label (currentTimeRangeLabel) matches
	 * the window that was searched.
	 */
	private long[] applyQuickTimeRange(long quickRange) {
		int rangeIdx = FaceTimeRange.indexOfMillis(quickRange);
		applyTimeRange(rangeIdx);
		return FaceTimeRange.window(rangeIdx, System.currentTimeMillis());
	}

	/**
	 * The label passed to the result screen. It is empty before init has built the items, and the
	 * index is bounded through FaceTimeRange.sanitize.
	 */
	private String currentTimeRangeLabel() {
		if (mTimeRangeItems == null) {
			return "";
		}
		int idx = FaceTimeRange.sanitize(mDurationIdx, mTimeRangeItems.length);
		return mTimeRangeItems[idx];
	}

	@Override
	protected void doConfigurationChanged(Configuration configuration) {

	}

	@Override
	protected void deinit() {

	}

	@Override
	public boolean processBackPressed() {
		return false;
	}

	/**
	 * Accepts only camera and gallery results that came back as RESULT_OK. Cancelled picks leave
	 * the current image untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode != REQUESTCODE_IMAGE_CAPTURE && requestCode != REQUESTCODE_PICK_FROM_GALLERY)
				|| resultCode != Activity.RESULT_OK) {
			return;
		}
		Bitmap bmp = decodePickedPhoto(requestCode, data);
		if (bmp == null) {
			// No usable image came back; restore the placeholder and tell the user.
			clearQueryImage();
			showAlert(R.string.Face_Search, R.string.this_image_format_is_not_supported_upload_a_jpg_png_bmp_or_webp_file);
			return;
		}
		// The bitmap is stored before updateSearchEnabled runs, so image mode becomes searchable.
		mBmpQuery = bmp;
		mImageQuery.setImageBitmap(mBmpQuery);
		// Show the cancel button so the user can clear the picked image.
		mBtnCancelImage.setVisibility(View.VISIBLE);
		updateSearchEnabled();
	}

	// Extract a Bitmap from a pick/capture result: the camera delivers a thumbnail in
	// the intent extras under "data", the gallery returns a Uri in data.getData().
	// Either may be missing, so both are null-checked. The result is scaled to fit
	// 300x400 via resizeBmp.
	private Bitmap decodePickedPhoto(int requestCode, Intent data) {
		if (data == null) {
			return null;
		}
		try {
			Bitmap bmp = null;
			if (requestCode == REQUESTCODE_IMAGE_CAPTURE) {
				Object thumbnail = (data.getExtras() != null) ? data.getExtras().get("data") : null;
				if (thumbnail instanceof Bitmap) {
					bmp = (Bitmap) thumbnail;
				}
			} else {
				Uri pickedUri = data.getData();
				if (pickedUri != null) {
					// Reads the picked image through the content resolver. Any exception, such as
					// an undecodable format, falls to the catch and yields null, which
					// onActivityResult reports as an unsupported format.
					bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), pickedUri);
				}
			}
			// resizeBmp returns null for a null bitmap, so a missing thumbnail or Uri also ends as
			// null.
			return resizeBmp(bmp, 300, 400);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Drop the picked/captured query image, restore the default placeholder and
	// hide the cancel button.
	private void clearQueryImage() {
		mBmpQuery = null;
		mImageQuery.setImageResource(R.drawable.ic_profile_empty);
		mBtnCancelImage.setVisibility(View.GONE);
		// With the image gone, image mode becomes unsearchable again.
		updateSearchEnabled();
	}

	/**
	 * Switches the form to a query type, clamping any out-of-range index to 0. For index 2 it
	 * shows a numeric keyword field labelled with the stranger-number caption. For index 3 it
	 * hides the keyword row, shows the preview and drops any earlier photo. Every text mode clears
	 * the typed text, even when the same mode is chosen again.
	 */
	private void applyQueryType(int idx) {
		if (idx < 0 || mQueryTypeItems == null || idx >= mQueryTypeItems.length) {
			idx = 0;
		}
		mQueryTypeIdx = idx;
		boolean isImage = (idx == QUERY_TYPE_IMAGE_FILE);
		boolean isStranger = (idx == 2);
		if (mTVQueryType != null) {
			mTVQueryType.setText(mQueryTypeItems[idx]);
		}
		mEditQuery.setVisibility(isImage ? View.GONE : View.VISIBLE);
		if (mllKeyword != null) {
			mllKeyword.setVisibility(isImage ? View.GONE : View.VISIBLE);
		}
		if (!isImage) {
			mEditQuery.setText("");
			mEditQuery.setInputType(isStranger
					? android.text.InputType.TYPE_CLASS_NUMBER
					: android.text.InputType.TYPE_CLASS_TEXT);
			setKeywordLabel(isStranger);
		} else {
			clearQueryImage();
			// The keyword row is hidden, so the keyboard would otherwise stay up.
			hideKeyboard();
		}
		if (mTVKeywordLabel != null) {
			mTVKeywordLabel.setVisibility(isImage ? View.GONE : View.VISIBLE);
		}
		if (mRLImagePreview != null) {
			mRLImagePreview.setVisibility(isImage ? View.VISIBLE : View.GONE);
		}
		updateSearchEnabled();
	}

	/**
	 * Shows the chosen range label, clamping any invalid index to 0. The custom From/To row is
	 * visible only at TIME_RANGE_SPECIFY_IDX.
	 */
	private void applyTimeRange(int idx) {
		if (idx < 0 || mTimeRangeItems == null || idx >= mTimeRangeItems.length) {
			idx = 0;
		}
		mDurationIdx = idx;
		if (mTVTimeRange != null) {
			mTVTimeRange.setText(mTimeRangeItems[idx]);
		}
		if (mllCustomTime != null) {
			mllCustomTime.setVisibility(idx == TIME_RANGE_SPECIFY_IDX ? View.VISIBLE : View.GONE);
		}
		updateSearchEnabled();
	}

	/**
	 * Shows a list of radio items. The choice lives in a one-element array so the click listeners
	 * can change it, and applier receives it only on OK. Cancel, back or an outside touch discard
	 * the tapped choice and leave the form unchanged.
	 */
	private void showSingleChoiceDialog(int titleResId, String[] items, int currentIdx,
			IntConsumer applier) {
		if (getActivity() == null || items == null) {
			return;
		}
		try {
			final int[] selected = new int[] {currentIdx};
			AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
			builder.setTitle(titleResId);
			ListAdapter adapter = new ArrayAdapter<>(getActivity(),
					R.layout.layout_single_choose_item, R.id.textView1, items);
			builder.setSingleChoiceItems(adapter, currentIdx, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selected[0] = which;
				}
			});
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applier.accept(selected[0]);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showSelectQueryTypeDialog() {
		hideKeyboard();
		showSingleChoiceDialog(R.string.face_search_type, mQueryTypeItems, mQueryTypeIdx,
				this::applyQueryType);
	}

	protected void showSelectTimeRangeDialog() {
		hideKeyboard();
		showSingleChoiceDialog(R.string.from, mTimeRangeItems, mDurationIdx,
				this::applyTimeRange);
	}

	// Selecting an input mode (or its dialog) can leave the soft keyboard up.
	// Always dismiss it off the keyword EditText's window token.
	private void hideKeyboard() {
		try {
			if (getActivity() == null || mEditQuery == null) {
				return;
			}
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && mEditQuery.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(mEditQuery.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Swap the keyword row's bullet caption between "Keyword" (the default
	// text input) and "Stranger Number".
	private void setKeywordLabel(boolean strangerMode) {
		if (mTVKeywordLabel == null) return;
		int labelResId = strangerMode ? R.string.face_label_stranger_num : R.string.keyword;
		mTVKeywordLabel.setText(String.format(Locale.US, "\u2022  %s", getString(labelResId)));
	}

	/**
	 * Shows a toast only when the custom range is active and the end is not after the start. For
	 * example, a start and end both at 10:00 gives a toast, because equal times are invalid.
	 */
	private void warnIfCustomRangeInverted() {
		if (getActivity() == null) {
			return;
		}
		boolean valid = isTimeRangeValid(currentTimeRangeIdx(),
				mDataPickerTime.getTimeInMillis(), mEndPickerTime.getTimeInMillis());
		if (!valid) {
			Toast.makeText(getActivity(), R.string.start_time_can_not_be_greater_than_end_time, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Search is enabled only when canSearch passes. For example, image mode with no photo, or a
	 * custom range that ends before it starts, disables it.
	 */
	private void updateSearchEnabled() {
		if (mTVSearch == null) {
			return;
		}
		boolean timeOk = isTimeRangeValid(currentTimeRangeIdx(), mDataPickerTime.getTimeInMillis(), mEndPickerTime.getTimeInMillis());
		mTVSearch.setEnabled(canSearch(mQueryTypeIdx, mBmpQuery != null, timeOk));
	}

	private int currentTimeRangeIdx() {
		return mDurationIdx;
	}

	/**
	 * Edits the start calendar when startTime is true and the end calendar otherwise. The calendar
	 * is changed in place, so computeTimeRange sees the new value. After a pick, the label, the
	 * Search state and the inverted-range toast are all refreshed.
	 */
	protected void showDatePickerDialog(boolean startTime) {
		try {
			if(mPopMenuDialog != null) {
				mPopMenuDialog.dismiss();
				mPopMenuDialog = null;
			}
			Calendar time = (startTime) ? mDataPickerTime : mEndPickerTime;
			TextView target = (startTime) ? mtvFrom : mtvTo;
			mPopMenuDialog = DateTimePickerDialog.with(getActivity())
					.title(R.string.search_by_date)
					.initial(time.getTime(), time.getTimeZone())
					.onApply(picked -> {
						time.setTime(picked);
						target.setText(mDateFormatter.format(time.getTime()));
						updateSearchEnabled();
						warnIfCustomRangeInverted();
					})
					.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers camera or gallery as the image source. Both buttons dismiss the dialog through
	 * mPopMenuDialog, which builder.show() assigns before any click can reach them.
	 */
	protected void onSelectQueryImageClicked() {
		try {
			if(mPopMenuDialog != null) {
				mPopMenuDialog.dismiss();
				mPopMenuDialog = null;
			}
			AlertDialog.Builder builder = CommonFunctions.createAlertDialog(getActivity());
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.widge_select_image_input_type, null, false);
			Button btnTakePhoto = dialogView.findViewById(R.id.action_select_take_photo);
			btnTakePhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mPopMenuDialog.dismiss();
					mPopMenuDialog = null;
					openCameraWithPermission();
				}
			});
			Button btnSelectPhoto = dialogView.findViewById(R.id.action_select_photo);
			btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mPopMenuDialog.dismiss();
					mPopMenuDialog = null;
					Intent pickPhoto = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickPhoto, REQUESTCODE_PICK_FROM_GALLERY);
				}
			});
			builder.setView(dialogView);
			builder.setCancelable(true);
			mPopMenuDialog = builder.show();
			mPopMenuDialog.setCanceledOnTouchOutside(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Launch the camera for the query image, first requesting the camera runtime
	 * permission (once) when it has not been granted.
	 */
	private void openCameraWithPermission() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
				PackageManager.PERMISSION_GRANTED) {
			takePhoto();
		} else {
			// The flag stops the permission request from being raised again while one is
			// outstanding. onRequestPermissionsResult clears it on denial, so a later tap can ask
			// again.
			if (!askedCameraPermission) {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.CAMERA}, cameraPermissionReqCode);
				askedCameraPermission = true;
			}
		}
	}

	/**
	 * Result of camera Permission Request
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant the camera opens right away. On a denial the flag is reset, and the guide is
		// shown only when a result came back. An empty grantResults array resets the flag without
		// showing the guide.
		if(requestCode == cameraPermissionReqCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			} else {
				askedCameraPermission = false;
				// Only show help if permission request dialog not show.
				if (grantResults.length > 0) {
					CameraPermissionGuide.onCameraPermissionDenied(getActivity(), null);
				}
			}
		}
	}

	/**
	 * Take Photo for the query image
	 */
	public void takePhoto() {
		// No output Uri is supplied, so the camera returns only a thumbnail in the "data" extra,
		// and decodePickedPhoto reads that.
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(takePictureIntent, REQUESTCODE_IMAGE_CAPTURE);
	}

	/**
	 * Scales the bitmap to the largest size that fits within maxW × maxH while keeping its aspect
	 * ratio, enlarging smaller images too. For example, 1200×800 (ratio 1.5) in 300×400: 0.75 is
	 * not above 1.5, so the height becomes 300 / 1.5 = 200, giving 300×200. A 600×1200 image gives
	 * 200×400. Non-positive bounds return the bitmap unchanged.
	 */
	protected static Bitmap resizeBmp(Bitmap bmp, int maxW, int maxH) {
		if (bmp == null) return null;
		if ((maxH > 0) && (maxW > 0)) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			float ratio = (float)w / (float)h;
			if (((float)maxW / (float)maxH) > ratio)
				maxW = (int)((float)maxH*ratio);
			else
				maxH = (int)((float)maxW/ratio);
			bmp = Bitmap.createScaledBitmap(bmp, maxW, maxH, true);
		}
		return bmp;
	}

	/**
	 * Returns null when the user selected sources that expanded to no camera. Otherwise
	 * FaceChannelScope.scopeForSelection builds the scope, which receives an empty list when
	 * nothing was selected.
	 */
	protected ArrayList<String> getQueryChannels(String targetServerId) {
		if (!mSourceSelection.isEmpty() && mSourceChannels.isEmpty()) {
			return null;
		}
		return FaceChannelScope.scopeForSelection(targetServerId, mSourceChannels);
	}

	// Stop, alert, and withhold the search when the scoped selection holds no camera.
	// Returns the dispatch scope, or null once the abort has been handled.
	private ArrayList<String> queryChannelsOrStop(String targetServerId) {
		ArrayList<String> scope = getQueryChannels(targetServerId);
		if (scope == null) stopForNoCameras();
		return scope;
	}

	/**
	 * Closes any loading dialog and explains why no search ran.
	 */
	private void stopForNoCameras() {
		FaceSearchActivity activity = getFaceSearchActivity();
		if (activity != null) {
			activity.showLoadingDialog(false);
		}
		showAlert(R.string.Face_Search, R.string.no_cameras_available);
	}

	/**
	 * Edits working copies of the type and checked GUIDs, so nothing changes unless OK is pressed.
	 * Switching tabs clears the checks and the all-box. On OK, the selection is committed and
	 * expanded into camera GUIDs for mSourceChannels.
	 */
	protected void showSelectSourceDialog() {
		if (getActivity() == null) {
			return;
		}
		try {
			final int[] type = new int[] {mSourceType};
			final ArrayList<String> checked = new ArrayList<>(mSourceSelection);
			AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity(), true);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View content = inflater.inflate(R.layout.widget_select_reosurce, null, false);
			final RecyclerView listView = content.findViewById(R.id.lv_list);
			listView.setLayoutManager(new LinearLayoutManager(getActivity()));
			final View allBox = content.findViewById(R.id.ll_all_item_checkbox);
			// Rebuilds the list for the current tab, sharing the working checked list with the
			// adapter so that checks survive until OK. It also marks the active tab as selected.
			final Runnable populate = (() -> {
				content.findViewById(R.id.tvCamera).setSelected(type[0] == 0);
				content.findViewById(R.id.tvMap).setSelected(type[0] == 1);
				content.findViewById(R.id.tvView).setSelected(type[0] == 2);
				listView.setAdapter(new CheckBoxsRecyclerViewAdapter(getActivity(),
						sourceItemsFor(type[0]), checked, new CheckBoxsRecyclerViewAdapter.ItemDelegate() {
					@Override
					public void onItemSelectedAll(boolean isSelected) {
						allBox.setSelected(isSelected);
					}

					@Override
					public void onItemClicked(String guid) {
					}
				}));
			});
			// Maps the tapped tab to a source type: map gives 1, view gives 2, anything else gives
			// 0. Tapping the active tab again does nothing.
			View.OnClickListener pick = (view -> {
				int picked = (view.getId() == R.id.tvMap) ? 1
						: ((view.getId() == R.id.tvView) ? 2 : 0);
				if (picked != type[0]) {
					type[0] = picked;
					checked.clear();
					allBox.setSelected(false);
					populate.run();
				}
			});
			content.findViewById(R.id.tvCamera).setOnClickListener(pick);
			content.findViewById(R.id.tvMap).setOnClickListener(pick);
			content.findViewById(R.id.tvView).setOnClickListener(pick);
			allBox.setOnClickListener(view -> {
				boolean next = !view.isSelected();
				view.setSelected(next);
				CheckBoxsRecyclerViewAdapter adapter =
						(CheckBoxsRecyclerViewAdapter) listView.getAdapter();
				if (adapter != null) {
					adapter.selectAll(next);
				}
			});
			populate.run();
			builder.setTitle(R.string.camera);
			builder.setView(content);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, (dialog, which) -> {
				CheckBoxsRecyclerViewAdapter adapter =
						(CheckBoxsRecyclerViewAdapter) listView.getAdapter();
				mSourceType = type[0];
				mSourceSelection.clear();
				if (adapter != null) {
					// When there is no adapter, the selection stays empty, which means "All".
					mSourceSelection.addAll(adapter.getCheckedItems());
				}
				mSourceChannels.clear();
				// Expands maps and views into their camera GUIDs, using the current server's
				// lookup.
				mSourceChannels.addAll(SourceChannels.expand(mSourceType, mSourceSelection, sourceLookup()));
				updateSourceLabel();
				dialog.dismiss();
			});
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the rows for one tab. Maps and views appear only if they contain at least one
	 * viewable camera, and they are sorted by name, ignoring case. Cameras are listed in the order
	 * channelsOf returns them, skipping null entries. An exception returns the rows gathered so
	 * far.
	 */
	private ArrayList<CheckBoxsRecyclerViewAdapter.Item> sourceItemsFor(int type) {
		ArrayList<CheckBoxsRecyclerViewAdapter.Item> items = new ArrayList<>();
		try {
			String serverId = sourceServerId();
			// Copied into a HashSet so that the repeated membership checks in holdsAny use hash
			// lookups.
			Collection<String> viewable = new HashSet<>(FaceChannelScope.viewableGuids(serverId));
			SourceChannels.Lookup lookup = sourceLookup();
			if (type == 1) {
				Map<String, EmapInfo> emaps = FaceChannelScope.emapsOf(serverId);
				for (Map.Entry<String, EmapInfo> entry : emaps.entrySet()) {
					if (!holdsAny(lookup.camerasInEmap(entry.getKey()), viewable)) {
						continue;
					}
					EmapInfo emap = entry.getValue();
					items.add(new CheckBoxsRecyclerViewAdapter.Item(emap.getName(), entry.getKey()));
				}
			} else if (type == 2) {
				Map<String, QMatrixViewInfo> views = FaceChannelScope.viewsOf(serverId);
				for (QMatrixViewInfo qView : views.values()) {
					if (!holdsAny(lookup.camerasInView(qView.getGUID()), viewable)) {
						continue;
					}
					items.add(new CheckBoxsRecyclerViewAdapter.Item(qView.getName(), qView.getGUID()));
				}
			} else {
				for (QVRChannelEntry channel : FaceChannelScope.channelsOf(serverId)) {
					if (channel == null) {
						continue;
					}
					items.add(new CheckBoxsRecyclerViewAdapter.Item(channel.getChannelName(), channel.getGUID()));
				}
			}
			if (type != 0) {
				items.sort((o1, o2) -> CommonFunctions.compareNamesIgnoreCase(o1.text, o2.text));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	// A scope is usable when it holds no viewable-camera restriction, or shares at least one
	// camera with the viewable set. Keeps maps/views that expand to no viewable camera out of the list.
	static boolean holdsAny(Collection<String> cameras, Collection<String> viewable) {
		return viewable.isEmpty() || !Collections.disjoint(cameras, viewable);
	}

	/**
	 * Snapshots the server's maps and views when it is called. camerasInEmap collects the target
	 * GUIDs of type-0 icons, and camerasInView collects the channel GUIDs of camera cells. An
	 * unknown id yields an empty list.
	 */
	private SourceChannels.Lookup sourceLookup() {
		String serverId = sourceServerId();
		Map<String, EmapInfo> emaps = FaceChannelScope.emapsOf(serverId);
		Map<String, QMatrixViewInfo> views = FaceChannelScope.viewsOf(serverId);
		return new SourceChannels.Lookup() {
			@Override
			public List<String> camerasInEmap(String id) {
				List<String> out = new ArrayList<>();
				EmapInfo emap = emaps.get(id);
				if (emap == null) {
					return out;
				}
				Map<String, EmapIconInfo> icons = emap.getIconList();
				for (Map.Entry<String, EmapIconInfo> entry : icons.entrySet()) {
					// Icon type 0 is a camera.
					if (entry.getValue() == null
							|| entry.getValue().getType() != 0) {
						continue;
					}
					out.add(entry.getValue().getTargetGUID());
				}
				return out;
			}

			@Override
			public List<String> camerasInView(String id) {
				List<String> out = new ArrayList<>();
				QMatrixViewInfo view = views.get(id);
				if (view == null) {
					return out;
				}
				for (int i = 0; i < view.getCellCount(); i++) {
					QMatrixCell cell = view.getCell(i);
					if (cell != null && cell.getType() == QMatrixViewInfo.CELL_TYPE_CAMERA) {
						out.add(cell.getChannelGUID());
					}
				}
				return out;
			}
		};
	}

	/**
	 * Resets to the camera type with nothing selected, so the label reads "All" and the search is
	 * not limited to chosen sources.
	 */
	private void clearSource() {
		mSourceType = 0;
		mSourceSelection.clear();
		mSourceChannels.clear();
		updateSourceLabel();
	}

	// Scope this face search to one camera when the launching intent names one. The camera guid
	// becomes a single-channel selection, but only when the intent's server is the selected server.
	private void applyScopedChannel() {
		if (getActivity() == null || getActivity().getIntent() == null) {
			return;
		}
		Intent intent = getActivity().getIntent();
		String guid = intent.getStringExtra("face_scoped_channel_guid");
		String targetServerId = intent.getStringExtra("face_target_server_id");
		if (guid == null || guid.isEmpty() || targetServerId == null
				|| !targetServerId.equals(getTargetServerId())) {
			return;
		}
		// Route the guid through the viewable gate: a camera that is not viewable leaves the selection
		// empty, so the scope never carries a hidden channel into the query.
		List<String> scoped = FaceChannelScope.retain(
				Collections.singletonList(guid), FaceChannelScope.viewableGuids(getTargetServerId()));
		if (scoped.isEmpty()) {
			return;
		}
		// The scoped camera becomes both the selection and the channel list, so the label reads as
		// the camera string followed by "(1)".
		mSourceType = 0;
		mSourceSelection.clear();
		mSourceSelection.addAll(scoped);
		mSourceChannels.clear();
		mSourceChannels.addAll(scoped);
		updateSourceLabel();
	}

	/**
	 * Shows "All" for an empty selection, otherwise the kind and the count. For example, three
	 * maps read as the map string followed by "(3)".
	 */
	private void updateSourceLabel() {
		if (mTVSourceName == null) {
			return;
		}
		if (mSourceSelection.isEmpty()) {
			mTVSourceName.setText(R.string.all);
			return;
		}
		int kindRes = (mSourceType == 1) ? R.string.map
				: ((mSourceType == 2) ? R.string.view : R.string.camera);
		mTVSourceName.setText(String.format(Locale.US, "%s (%d)",
				getString(kindRes), mSourceSelection.size()));
	}

	
	
	
	/**
	 * Validates the form, then checks the channel scope before any loading dialog appears. A photo
	 * query goes to the photo search. A non-empty name goes to a name-group lookup. Every other
	 * case builds settings from the type and text and dispatches them, and dispatchFaceSearch then
	 * checks the scope again for the server it actually uses.
	 */
	protected void queryAiMetaData() {
		try {
			if(getActivity() != null && getActivity() instanceof FaceSearchActivity) {
				int qType = mQueryTypeIdx;
				if (!canSearch(qType, mBmpQuery != null, isTimeRangeValid(currentTimeRangeIdx(),
						mDataPickerTime.getTimeInMillis(), mEndPickerTime.getTimeInMillis()))) {
					updateSearchEnabled();
					return;
				}
				String targetServerId = sourceServerId();
				if (queryChannelsOrStop(targetServerId) == null) {
					return;
				}
				if (qType == QUERY_TYPE_IMAGE_FILE) {
					runPhotoSearch(mBmpQuery);
					return;
				}
				FaceSearchActivity activity = (FaceSearchActivity)getActivity();
				activity.showLoadingDialog(true, true);
				// Uses the window from computeTimeRange: the picker calendars for the custom
				// range, otherwise a window ending now.
				long[] timeRange = computeTimeRange();
				long startTime = timeRange[0];
				long endTime = timeRange[1];
				FaceSearchSettings settings = new FaceSearchSettings();
				settings.startTimeMs = startTime;
				settings.endTimeMs = endTime;
				settings.durationIndex = mDurationIdx;
				String raw = mEditQuery.getText().toString().trim();
				// A name query first resolves the typed name to matching name groups and runs the
				// search once the picker answers; if no lookup could be started it searches directly.
                if (qType == 0 && !raw.isEmpty() && runNameGroupLookup(raw)) {
                    // The loading dialog stays up until onNameGroupResult closes it.
                    return;
                }
				// An empty stranger number or name leaves its filter list empty. The profile-key
				// type passes the text on even when it is empty.
				if (qType == 2) {
					settings.mode = FaceSearchSettings.Mode.STRANGER;
					if (!raw.isEmpty()) {
						settings.strangerNum = raw;
					}
				} else if (qType == 0) {
					settings.mode = FaceSearchSettings.Mode.NAME;
					if (!raw.isEmpty()) {
						settings.selectedProfileNames.add(raw);
					}
				} else {
					settings.mode = FaceSearchSettings.Mode.FILE_INDEX;
					settings.keyword = raw;
				}
				dispatchFaceSearch(settings, startTime, endTime);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Run the photo (face-similarity) search, then let the user pick from the
	// matched profiles and strangers.
	protected void runPhotoSearch(Bitmap query) {
		final FaceSearchActivity activity = getFaceSearchActivity();
		if (activity == null) {
			return;
		}
		activity.showLoadingDialog(true, true);
		// Created on first use and reused afterwards. onDestroyView cancels it and sets it to
		// null.
		if (mPhotoSearchManager == null) {
			mPhotoSearchManager = new PhotoSearchManager();
		}
		// Let the activity cancel the running photo search.
		activity.setActivePhotoSearchCancel(() -> {
			if (mPhotoSearchManager != null) {
				mPhotoSearchManager.cancel();
			}
		});
		mPhotoSearchManager.search(query, new PhotoSearchManager.Callback() {
			@Override
			public void onMatches(String bestServerId, List<String> names, List<String> strangerIds) {
				activity.setActivePhotoSearchCancel(null);
				activity.showLoadingDialog(false, true);
				showProfilePicker(names, strangerIds);
			}

			@Override
			public void onNoMatches(String bestServerId) {
				activity.setActivePhotoSearchCancel(null);
				activity.showLoadingDialog(false, true);
				showAlert(R.string.Face_Search, R.string.face_photo_search_no_matches);
			}

			@Override
			public void onTimeout() {
				activity.setActivePhotoSearchCancel(null);
				activity.showLoadingDialog(false, true);
				showAlert(R.string.Face_Search, R.string.face_photo_search_timeout);
			}

			@Override
			public void onError(int messageResId) {
				activity.setActivePhotoSearchCancel(null);
				activity.showLoadingDialog(false, true);
				showAlert(R.string.Face_Search, messageResId);
			}
		});
	}

    // Dispatch a name-mode search for the names and strangers the user confirmed in the picker,
	// routed through the same scoped pipeline as every other query.
	private void runNameModeQuery(List<String> names, List<String> strangerIds) {
		FaceSearchActivity activity = getFaceSearchActivity();
		if (activity == null) {
			return;
		}
		activity.showLoadingDialog(true, true);
		long[] timeRange = computeTimeRange();
		long startTime = timeRange[0];
		long endTime = timeRange[1];
		FaceSearchSettings settings = new FaceSearchSettings();
		settings.startTimeMs = startTime;
		settings.endTimeMs = endTime;
		settings.durationIndex = mDurationIdx;
		settings.mode = FaceSearchSettings.Mode.NAME;
		settings.selectedProfileNames.addAll(names);
		settings.selectedStrangerIds.addAll(strangerIds);
		dispatchFaceSearch(settings, startTime, endTime);
		// Keep the launch-extras quick search from running afterwards.
		mQuickSearchDispatched = true;
	}

    // Start a lookup of the name groups matching the typed name on the target server (center
    // or station). Returns false when no lookup could be started.
    private boolean runNameGroupLookup(String name) {
        String serverId = getTargetServerId();
        if (serverId == null) {
            return false;
        }
        // A server key that matches a center autonomy is looked up through the current center
        // session. Any other key is looked up through its station API. Both tasks run on the
        // shared serial dispatcher and report to onNameGroupResult. Returning false makes the
        // caller fall back to a direct NAME search with the raw text.
        CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(serverId);
        if (autonomy != null) {
            CenterSession session = CenterSessionStore.get();
            QCL_Server centerScope = (session != null) ? session.server : null;
            if (centerScope == null) {
                return false;
            }
            new CenterAutonomyNameListTask(centerScope, autonomy, name, this::onNameGroupResult)
                    .executeOn(SerialDispatcher.sharedSession());
            return true;
        }
        QVRStationAPI stationAPI = mQVRServiceManager.getStationAPI(serverId);
        if (stationAPI == null) {
            return false;
        }
        new QueryFacePersonNameGroupListTask(name, stationAPI, this::onNameGroupResult)
                .executeOn(SerialDispatcher.sharedSession());
        return true;
    }

    // Offer the matched names in the picker, or report that nothing matched.
    private void onNameGroupResult(List<String> matchedGroups) {
        FaceSearchActivity activity = getFaceSearchActivity();
        if (activity != null) {
            activity.showLoadingDialog(false, true);
        }
        if (matchedGroups != null && !matchedGroups.isEmpty()) {
            // Name lookups never produce strangers, so the picker gets an empty stranger list.
            showProfilePicker(matchedGroups, Collections.emptyList());
        } else {
            showAlert(R.string.Face_Search, R.string.face_search_name_no_match);
        }
    }

	// On confirmation, run a regular name-mode search for the chosen faces over the
	// current time/channel scope.
	private void showProfilePicker(List<String> profileNames, List<String> strangerIds) {
		if (getActivity() == null) {
			return;
		}
		PhotoSearchProfileSelectDialog.show(getActivity(), profileNames, strangerIds,
				new PhotoSearchProfileSelectDialog.Listener() {
					@Override
					public void onProfilesPicked(List<String> names, List<String> pickedStrangerIds) {
						runNameModeQuery(names, pickedStrangerIds);
					}

					@Override
					public void onCancelled() {
					}
				});
	}

	private FaceSearchActivity getFaceSearchActivity() {
		return (getActivity() instanceof FaceSearchActivity) ? (FaceSearchActivity) getActivity() : null;
	}

	/**
	 * Does nothing once the fragment has lost its activity.
	 */
	private void showAlert(int titleResId, int messageResId) {
		if (getActivity() == null) {
			return;
		}
		CommonFunctions.createAlertDialog(getActivity())
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Detaches the activity's cancel hook and cancels any running photo search before the view
	 * goes away, so no callback shows the loading dialog, picker or alerts for a destroyed view.
	 * The next runPhotoSearch creates a fresh manager.
	 */
	@Override
	public void onDestroyView() {
		FaceSearchActivity activity = getFaceSearchActivity();
		if (activity != null) {
			activity.setActivePhotoSearchCancel(null);
		}
		if (mPhotoSearchManager != null) {
			mPhotoSearchManager.cancel();
			mPhotoSearchManager = null;
		}
		super.onDestroyView();
	}

	/**
	 * The index is bounded against 7 entries through FaceTimeRange.sanitize. The custom index
	 * returns the two picker times; any other index returns FaceTimeRange.window for the current
	 * time.
	 */
	protected long[] computeTimeRange() {
		int quickRangeIdx = FaceTimeRange.sanitize(mDurationIdx, 7);
		if (quickRangeIdx == TIME_RANGE_SPECIFY_IDX) {
			return new long[] {mDataPickerTime.getTimeInMillis(), mEndPickerTime.getTimeInMillis()};
		}
		return FaceTimeRange.window(quickRangeIdx, System.currentTimeMillis());
	}

	@Override
	public void notifyTaskComplete(QVRRequest<?> taskRequest) {
		if (taskRequest instanceof QueryAiTask) {
			Map<String, Object> result = ((QueryAiTask) taskRequest).getResult();
			String targetId = mPagingTargetId;
			showResultFragment(targetId, mPagingSpData, FacePageLoader.extractRows(result, targetId),
					FacePageLoader.extractCount(result));
		}
	}

	/**
	 * First-page parameters: offset 0, a page of 50 rows, descending order.
	 */
	private void seedFirstPage(Map<String, Object> queryParams) {
		queryParams.put("start", 0);
		queryParams.put("limit", 50);
		queryParams.put("dir", "DESC");
	}

	/**
	 * Keeps a reference to the same map, so the result screen receives the parameters, including
	 * the paging fields, that produced its first page.
	 */
	private void beginPaging(String targetId, Map<String, Object> queryParams) {
		seedFirstPage(queryParams);
		mPagingTargetId = targetId;
		mPagingSpData = queryParams;
	}

	// Switch from the search form to the result screen, handing over the first page and the data
	// needed to page further.
	private void showResultFragment(String targetId, Map<String, Object> queryParams,
			List<Map<String, Object>> rows, long totalCount) {
		if (!(getActivity() instanceof FaceSearchActivity)) {
			return;
		}
		((FaceSearchActivity) getActivity()).showLoadingDialog(false, true);
		FaceSearchResultFragment result = new FaceSearchResultFragment();
		// The target id and parameters let the result screen request further pages. Both are null
		// after a merged multi-server search.
		result.setInitialResult(targetId, queryParams, rows, totalCount);
		result.setTimeRangeLabel(currentTimeRangeLabel());
		((FaceSearchActivity) getActivity()).addFragmentToMainContainer(result, true);
		setActionBarDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Copies the chosen channels into the settings and resets the paging state. A selected server
	 * that matches a center autonomy uses the center task. One that has a station API uses a
	 * QueryAiTask. With neither, the search goes to the multi-server coordinator when more than
	 * one face-capable server exists, and otherwise to the single capable or active server through
	 * the service manager.
	 */
	private void dispatchFaceSearch(FaceSearchSettings settings, long startTime, long endTime) {
		settings.selectedChannelGuids.clear();
		settings.selectedChannelGuids.addAll(mSourceChannels);
		String targetServerId = getTargetServerId();

		mPagingTargetId = null;
		mPagingSpData = null;

		if (targetServerId != null) {
			CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(targetServerId);
			if (autonomy != null) {
				// The scope is resolved again for this specific server. A null scope has already
				// closed the dialog and alerted the user.
				ArrayList<String> scope = queryChannelsOrStop(targetServerId);
				if (scope == null) {
					return;
				}
				Map<String, Object> queryParams = FaceQueryBuilder.build(settings, startTime, endTime, scope);
				beginPaging(targetServerId, queryParams);
				runCenterAutonomyFaceSearch(autonomy, queryParams);
				return;
			}
			QVRStationAPI api = mQVRServiceManager.getStationAPI(targetServerId);
			if (api != null) {
				ArrayList<String> scope = queryChannelsOrStop(targetServerId);
				if (scope == null) {
					return;
				}
				Map<String, Object> queryParams = FaceQueryBuilder.build(settings, startTime, endTime, scope);
				beginPaging(targetServerId, queryParams);
				QueryAiTask task = new QueryAiTask(api, queryParams, this);
				task.executeOn(SerialDispatcher.sharedSession());
				LifecycleBinder.bind(task, getViewLifecycleOwner());
				return;
			}
		}

		List<MultiServerFaceSearchCoordinator.ServerHandle> capable =
				mQVRServiceManager.getFaceCapableServerHandles();
		// The coordinator runs only if at least one server yields a scope. The merged results
		// carry no paging target, so the result screen gets them as a single list.
		if (capable.size() > 1) {
			boolean anyScope = false;
			for (MultiServerFaceSearchCoordinator.ServerHandle handle : capable) {
				if (getQueryChannels(handle.serverIdentifier()) != null) {
					anyScope = true;
				}
			}
			if (!anyScope) {
				stopForNoCameras();
				return;
			}
			new MultiServerFaceSearchCoordinator(capable).search(settings, startTime, endTime,
					new MultiServerFaceSearchCoordinator.Callback() {
						@Override
						public void onMergedResults(List<Map<String, Object>> records) {
							deliverMergedResults(records);
						}

						@Override
						public void onNoEligibleServers() {
							deliverMergedResults(Collections.emptyList());
						}
					});
			return;
		}

		// Uses the single face-capable server when there is one, otherwise the active server,
		// which may be null.
		String scopedServerId = !capable.isEmpty() ? capable.get(0).serverIdentifier() : activeServerId();
		ArrayList<String> scope = queryChannelsOrStop(scopedServerId);
		if (scope == null) {
			return;
		}
		Map<String, Object> queryParams = FaceQueryBuilder.build(settings, startTime, endTime, scope);
		// Paged like the other paths, so the result screen can load more pages and sort.
		beginPaging(scopedServerId, queryParams);
		mQVRServiceManager.queryAiMetaData(queryParams, this);
	}

	/**
	 * Selects the first face-capable server when none is set. ServerPicker.showServerField decides
	 * whether the selector and its divider are visible, and the label shows the selected server's
	 * name.
	 */
	private void refreshServerField() {
		List<String[]> servers = ServerPicker.faceCapableServers();
		if ((mSelectedServerId == null || mSelectedServerId.isEmpty()) && !servers.isEmpty()) {
			mSelectedServerId = servers.get(0)[0];
		}
		boolean showField = ServerPicker.showServerField(servers, mSelectedServerId,
				ServerPicker.otherFaceServersPending(mSelectedServerId));
		if (mServerSelector != null) {
			mServerSelector.setVisibility(showField ? View.VISIBLE : View.GONE);
		}
		if (mServerDivider != null) {
			mServerDivider.setVisibility(showField ? View.VISIBLE : View.GONE);
		}
		if (mTvServerName != null) {
			mTvServerName.setText(ServerPicker.faceServerName(mSelectedServerId));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, so the selector matches the current face-capable server list.
		refreshServerField();
	}

	/**
	 * Prefers the server named in the launch intent. Otherwise it takes the id of the first
	 * face-capable server entry, and it stays null if there are none.
	 */
	private void initSelectedServer() {
		String targetId = null;
		if (getActivity() != null && getActivity().getIntent() != null) {
			targetId = getActivity().getIntent().getStringExtra("face_target_server_id");
		}
		if (targetId == null || targetId.isEmpty()) {
			List<String[]> servers = ServerPicker.faceCapableServers();
			if (!servers.isEmpty()) {
				targetId = servers.get(0)[0];
			}
		}
		mSelectedServerId = targetId;
	}

	/**
	 * Server whose sources and scope are used: the selected server, then the only face-capable
	 * server, then the active server.
	 */
	private String sourceServerId() {
		String targetServerId = getTargetServerId();
		if (targetServerId != null) {
			return targetServerId;
		}
		List<MultiServerFaceSearchCoordinator.ServerHandle> capable =
				mQVRServiceManager.getFaceCapableServerHandles();
		if (capable.size() == 1) {
			return capable.get(0).serverIdentifier();
		}
		return activeServerId();
	}

	private String getTargetServerId() {
		return (mSelectedServerId == null || mSelectedServerId.isEmpty()) ? null : mSelectedServerId;
	}

	private String activeServerId() {
		QCL_Server server = mQVRServiceManager.getServer();
		return (server != null) ? server.getUniqueID() : null;
	}

	/**
	 * With no center session, the result screen opens empty. The completion lambda reads the
	 * paging fields when it runs, not when it is created, and extracts rows under the autonomy's
	 * key.
	 */
	private void runCenterAutonomyFaceSearch(CenterAutonomy autonomy, Map<String, Object> queryParams) {
		FaceSearchActivity activity = getFaceSearchActivity();
		if (activity == null) {
			return;
		}
		activity.showLoadingDialog(true, true);
		CenterSession session = CenterSessionStore.get();
		QCL_Server centerScope = (session != null) ? session.server : null;
		if (centerScope == null) {
			deliverMergedResults(Collections.emptyList());
			return;
		}
		String key = autonomy.key();
		new CenterAutonomyFaceTask(centerScope, autonomy, queryParams, result -> {
			showResultFragment(mPagingTargetId, mPagingSpData, FacePageLoader.extractRows(result, key),
					FacePageLoader.extractCount(result));
		}).executeOn(SerialDispatcher.sharedSession());
	}

	/**
	 * Copies the records into a new list and uses their count as the total, with no paging target
	 * or parameters.
	 */
	private void deliverMergedResults(List<Map<String, Object>> records) {
		showResultFragment(null, null, new ArrayList<>(records), records.size());
	}

	// Search is meaningless without a valid time window, and an image-type query is
	// meaningless without the photo. A custom range needs end > start (it can be
	// inverted by editing From or To independently).
	static boolean canSearch(int queryType, boolean hasQueryImage, boolean timeValid) {
		return timeValid && !(queryType == QUERY_TYPE_IMAGE_FILE && !hasQueryImage);
	}

	/**
	 * Only the custom range is checked, and it needs the end strictly after the start. For
	 * example, a start of 10:00 and an end of 09:00 is invalid, while index 0 is always valid.
	 */
	static boolean isTimeRangeValid(int rangeIdx, long startMs, long endMs) {
		return rangeIdx != TIME_RANGE_SPECIFY_IDX || endMs > startMs;
	}
}
