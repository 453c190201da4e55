package com.zendavel.qvr.face;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.LifecycleBinder;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.face.search.FacePageLoader;
import com.zendavel.qvr.face.search.FacePager;
import com.zendavel.qvr.face.search.FaceSearchTimestamps;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result list of a face search, loaded page by page while scrolling. The initial search result
 * is handed over via {@link #setInitialResult}.
 */
public class FaceSearchResultFragment extends QBU_BaseFragment implements QVRServiceManager.QVRServiceManagerNotifyInterface
{
	/**
	 * A new page is requested once the last visible row is within this many rows of the end. With
	 * 50 rows loaded, reaching row 40 triggers a load (40 + 10 >= 50).
	 */
	private static final int PREFETCH_THRESHOLD = 10;

	private QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

	private RecyclerView mFaceSearchListView = null;
	private LinearLayoutManager mLayoutManager = null;
	private TextView mTextViewTitle = null;
	private View mLayoutTitle = null;
	private View mLayoutNoData = null;
	private ImageButton mSortButton = null;
	private View mPbPaging = null;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	private FaceSearchRecyclerViewAdapter mAdapter = null;
	private RecyclerView.OnScrollListener mScrollListener = null;

	private String mTargetServerId = null;
	private Map<String, Object> mSpData = null;
	private FacePager mPager = null;
	// resultIds already added to this list; rows whose resultId was seen before are dropped
	// so that overlapping pages don't produce duplicates.
	private final Set<String> mSeenResultIds = new HashSet<>();
	private List<Map<String, Object>> mInitialRows = new ArrayList<>();
	private long mInitialTotal = 0;
	// Subtitle shown in the toolbar, describing the searched time range.
	private String mTimeRangeLabel = "";
	// Bumped every time the list is cleared (sort change / pull-to-refresh). Async callbacks
	// pinned to an older generation must drop their rows -- otherwise an in-flight page from
	// before the clear merges into the fresh list.
	private int mLoadGeneration = 0;

	/** server_id the search ran against. */
	public String getTargetServerId() {
		return mTargetServerId;
	}

	/** Hand over the search's first result page (and its paging total) before the view is created. */
	public void setInitialResult(String targetServerId, Map<String, Object> spData,
								 List<Map<String, Object>> rows, long total)
	{
		mTargetServerId = targetServerId;
		mSpData = spData;
		mInitialRows = (rows != null) ? rows : new ArrayList<>();
		mInitialTotal = total;
	}

	/** Toolbar subtitle describing the user's selected time range. */
	public void setTimeRangeLabel(String timeRangeLabel) {
		mTimeRangeLabel = (timeRangeLabel != null) ? timeRangeLabel : "";
	}

	@Override
	protected int getIdFragmentContentLayout()
	{
		return R.layout.face_search_result_fragment;
	}

	@Override
	protected boolean hasFragmentOptionsMenu()
	{
		return true;
	}

	@Override
	protected boolean init(final ViewGroup v)
	{
		mTextViewTitle = v.findViewById(R.id.tvTitle);
		mLayoutTitle = v.findViewById(R.id.ll_title);
		mLayoutNoData = v.findViewById(R.id.ll_no_data);
		mSortButton = v.findViewById(R.id.btn_sort);
		mPbPaging = v.findViewById(R.id.pb_paging);
		mFaceSearchListView = v.findViewById(R.id.face_list_list);
		mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setOnRefreshListener(this::onPullToRefresh);
		}
		mLayoutManager = new LinearLayoutManager(getActivity());
		mFaceSearchListView.setLayoutManager(mLayoutManager);
		mFaceSearchListView.setHasFixedSize(true);
		mFaceSearchListView.setItemAnimator(new DefaultItemAnimator());

		// The pager starts from the rows already handed over and the backend total, so scrolling
		// continues after the initial page instead of refetching it.
		mPager = new FacePager(mInitialRows.size(), mInitialTotal);
		// The initial rows' ids are recorded so later pages that repeat them are dropped.
		rememberResultIds(mInitialRows);
		mAdapter = new FaceSearchRecyclerViewAdapter(getActivity(), this, mInitialRows);
		mFaceSearchListView.setAdapter(mAdapter);

		mScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolls can trigger a load. Upward scrolls and dy == 0 callbacks
				// never do.
				if (dy <= 0 || mLayoutManager == null) return;
				int last = mLayoutManager.findLastVisibleItemPosition();
				int total = mLayoutManager.getItemCount();
				if (last + PREFETCH_THRESHOLD >= total) {
					maybeLoadNextPage();
				}
			}
		};
		mFaceSearchListView.addOnScrollListener(mScrollListener);

		// Without a target server maybeLoadNextPage never fires a request, so sorting would only
		// empty the list.
		boolean hasTarget = (mTargetServerId != null);
		if (mSortButton != null) {
			mSortButton.setVisibility(hasTarget ? View.VISIBLE : View.GONE);
			updateSortIcon();
			mSortButton.setOnClickListener(view -> onToggleSort());
		}

		updateHeader();
		return true;
	}

	private void updateHeader() {
		long total = (mPager != null) ? mPager.total() : 0;
		int shown = (mAdapter != null) ? mAdapter.getItemCount() : 0;
		// Prefer the backend `total` for the title count; fall back to the loaded row count
		// when the total is unknown.
		long display = (total > 0) ? total : shown;
		if (mTextViewTitle != null) {
			mTextViewTitle.setText(String.format(getString(R.string.Events), display));
		}
		// Emptiness follows the loaded rows, not the backend total.
		boolean empty = (shown == 0);
		if (mLayoutTitle != null) mLayoutTitle.setVisibility(empty ? View.GONE : View.VISIBLE);
		if (mLayoutNoData != null) mLayoutNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private void updateSortIcon() {
		if (mSortButton == null || mPager == null) return;
		// Any dir other than "ASC" shows the down arrow.
		boolean asc = "ASC".equals(mPager.dir());
		mSortButton.setImageResource(asc
				? R.drawable.ic_keyboard_arrow_up_white_24dp
				: R.drawable.ic_keyboard_arrow_down_white_24dp);
	}

	private void onToggleSort() {
		if (mPager == null || mAdapter == null) return;
		mPager.toggleDir();
		updateSortIcon();
		// The new dir only takes effect on a fresh first page, because loaded rows are never
		// re-sorted locally.
		reloadFromTop();
	}

	private void onPullToRefresh() {
		if (mPager == null || mAdapter == null) {
			stopRefreshIndicator();
			return;
		}
		// Unlike the sort toggle, this path resets the pager before reloading.
		mPager.reset();
		reloadFromTop();
	}

	/** Wipe the list and re-fetch the first page under the current dir. */
	private void reloadFromTop() {
		// New generation before clearing -- any older page still in flight on the network
		// thread will see the bump when it returns and bail without merging stale rows.
		mLoadGeneration++;
		// The seen ids are cleared together with the list. Otherwise every row of the refetched
		// first page would be dropped as a duplicate.
		mSeenResultIds.clear();
		mAdapter.clear();
		if (mFaceSearchListView != null) mFaceSearchListView.scrollToPosition(0);
		updateHeader();
		if (!maybeLoadNextPage()) {
			// No request fired -- nothing will call onPageLoaded to clear the indicator,
			// so clear it here.
			stopRefreshIndicator();
		}
	}

	private void stopRefreshIndicator() {
		if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/** Fire one page request through {@link FacePageLoader}. No-op if gated or not bound. */
	private boolean maybeLoadNextPage() {
		if (mPager == null || mSpData == null || mTargetServerId == null) return false;
		// elapsedRealtime is monotonic, so the gate is not affected by wall-clock changes. It is
		// the same clock onPageFailed records.
		if (!mPager.shouldLoadNext(SystemClock.elapsedRealtime())) return false;
		mPager.beginLoad();
		if (mPbPaging != null) mPbPaging.setVisibility(View.VISIBLE);

		final int generation = mLoadGeneration;
		// Paging keys go into a copy so the stored search parameters stay free of start, limit and
		// dir.
		Map<String, Object> spData = new HashMap<>(mSpData);
		spData.put("start", mPager.nextStart());
		spData.put("limit", 50);
		spData.put("dir", mPager.dir());
		QVRRequest req = FacePageLoader.load(mQVRServiceManager, mTargetServerId, spData,
				(rows, total) -> onPageLoaded(generation, rows, total));
		if (req == null) {
			// No request could be created. The pager is closed with zero rows and an unchanged
			// total so it does not stay in the loading state.
			mPager.onPage(0, mPager.total());
			if (mPbPaging != null) mPbPaging.setVisibility(View.GONE);
			return false;
		}
		// The request is bound to the view lifecycle because the callback updates views.
		LifecycleBinder.bind(req, getViewLifecycleOwner());
		return true;
	}

	/**
	 * @param generation snapshot of {@code mLoadGeneration} at request time. A mismatch means
	 *                   the list has been cleared (sort toggle, pull-to-refresh) since this
	 *                   request fired, so its rows must NOT be appended.
	 */
	private void onPageLoaded(int generation, List<Map<String, Object>> rows, long total) {
		// The response may arrive after the view has been destroyed.
		if (!isAdded() || getView() == null || mPager == null || mAdapter == null) return;
		if (generation != mLoadGeneration) {
			// For a stale generation only the refresh indicator is cleared; the paging spinner is
			// left to the current generation's callback.
			stopRefreshIndicator();
			return;
		}
		if (mPbPaging != null) mPbPaging.setVisibility(View.GONE);
		stopRefreshIndicator();
		if (rows == null) {
			// A null list means failure. The failure time is recorded and no rows are counted.
			mPager.onPageFailed(SystemClock.elapsedRealtime());
			Toast.makeText(getActivity(), R.string.Unable_to_connect_to_the_server, Toast.LENGTH_SHORT).show();
			return;
		}
		int fetched = rows.size();
		// The pager advances by the raw fetched count before de-duplication, so the next start
		// follows the backend's offsets even when rows are dropped.
		mPager.onPage(fetched, total);
		if (fetched > 0) {
			List<Map<String, Object>> deduped = new ArrayList<>(fetched);
			for (Map<String, Object> row : rows) {
				Object resultIdObj = row.get("resultId");
				// String.valueOf makes numeric and string ids compare as the same text.
				String resultId = (resultIdObj != null) ? String.valueOf(resultIdObj) : "";
				// Rows without a resultId are always kept since they cannot be matched. add()
				// returns false for an id already seen.
				if (resultId.isEmpty() || mSeenResultIds.add(resultId)) deduped.add(row);
			}
			mAdapter.appendRows(deduped);
		}
		updateHeader();
	}

	private void rememberResultIds(List<Map<String, Object>> rows) {
		if (rows == null) return;
		for (Map<String, Object> row : rows) {
			Object resultIdObj = row.get("resultId");
			if (resultIdObj != null) mSeenResultIds.add(String.valueOf(resultIdObj));
		}
	}

	@Override
	protected void deinit()
	{
		if (mFaceSearchListView != null && mScrollListener != null) {
			mFaceSearchListView.removeOnScrollListener(mScrollListener);
		}
		mQVRServiceManager.unregisterListener(this);
	}

	@Override
	public void notifyServerUpdate(int actionId, Object sender, String message) {
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig)
	{
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		try {
			inflater.inflate(R.menu.facesearchfragment_menu, menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean doOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_search) {
			// Search icon = "back to the search form": pop the back stack to return to
			// whatever fragment pushed us.
			try {
				getParentFragmentManager().popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	@Override
	public String getActionBarTitleString()
	{
		return getActivity().getString(R.string.Face_Search);
	}

	@Override
	public String getActionBarSubtitleString()
	{
		return mTimeRangeLabel;
	}

	@Override
	public boolean processBackPressed()
	{
		Activity activity = getActivity();

		if (activity != null) {
			// Back finishes the whole activity rather than popping back to the search form.
			activity.finish();
			return true;
		}

		return false;
	}


	/**
	 * Tap a row -> open single-view playback at the moment of the matched face
	 * (requestCode 5).
	 */
	public void OnItemClick(int position, Map<String, Object> rowData)
	{
		FragmentActivity activity = getActivity();

		if (rowData == null || activity == null) {
			return;
		}

		// Rows without a positive timestamp cannot be opened.
		long playbackStart = FaceSearchTimestamps.readMs(rowData);
		if (playbackStart <= 0) return;

		if (mQVRServiceManager.isOverPlayback(playbackStart)) {
			Toast.makeText(activity, R.string.license_warrning, Toast.LENGTH_SHORT).show();
			return;
		}

		Object idObj = rowData.get("channel_sid");
		// A channel_sid that is not a String is treated as missing.
		String channelGuid = (idObj instanceof String) ? (String) idObj : null;
		if (channelGuid == null || channelGuid.isEmpty()) return;

		QVRChannelEntry channelEntry = mQVRServiceManager.getChannel(channelGuid);
		// Channels without playback permission are ignored without any message.
		if (channelEntry == null || !channelEntry.isPlaybackAuthentication()) return;

		try {
			Intent intent = new Intent();
			intent.setClass(activity, mQVRServiceManager.getSingleViewClass());
			intent.putExtra("CHANNEL_GUID", channelGuid);
			intent.putExtra("PLAYBACK_START_TIME", playbackStart);
			startActivityForResult(intent, 5);
			if (mFaceSearchListView != null) {
				// The tapped row is kept in view for when playback returns.
				mFaceSearchListView.scrollToPosition(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
