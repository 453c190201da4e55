package com.zendavel.qvr.log;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.face.live.FaceInstantPlayerFragment;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.multiserver.ServerPicker;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qvrasynctask.QueryRuleOperationTask;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.DateTimePickerDialog;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Notification log screen. It shows Event, System and live Face results, with optional server
 * chips and a channel scope taken from the CHANNEL extra.
 */
public class LogFragment extends QBU_BaseFragment implements QVRServiceManager.QVRServiceManagerNotifyInterface, SearchView.OnQueryTextListener, QueryRuleOperationTask.QueryRuleListInterface {

    protected ArrayList<QVREventEntry> mEventEntryArrayList = new ArrayList<QVREventEntry>();
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    public static final int MAX_SEARCH_RESULTS = 2000;
    private RecyclerView mLogListView = null;
    private TextView mTextViewTitle = null;
    private ServerFilterChipsView mServerFilterChips = null;
    private ServerFilterChipsView.WiringHandle mChipsWiring = null;
    private String mSelectedFilterServerId = null;
    private boolean mServerChipsShown = false;
    private View mLayoutNoData = null;
    protected SearchView mSearchView = null;
    protected ImageButton mBtnDatePicker = null;
    private View mLayoutDatePicker = null;
    private TextView mTvDate = null;
    private TextView mBtnTypeEvent = null;
    private TextView mBtnTypeSystem = null;
    private TextView mBtnTypeFace = null;
    // Cell holding the Face tab; when present its visibility is toggled instead of the tab's own.
    private View mCellTypeFace = null;
    private ImageView mDotTypeEvent = null;
    private ImageView mDotTypeSystem = null;
    private ImageView mDotTypeFace = null;
    // Live AI-Face results adapter.
    private com.zendavel.qvr.face.live.FaceLogRecyclerViewAdapter mFaceLiveAdapter = null;
    // Server the Face adapter is bound to; a server change rebuilds the adapter.
    private String mFaceServerId = null;
    private com.zendavel.qvr.face.live.FaceTaskChipsView mFaceTaskChips = null;
    private com.google.android.material.bottomsheet.BottomSheetDialog mFaceFieldsSheet = null;
    // Recent live Face results, newest first; the adapter is rebuilt from this list.
    private static final int FACE_MASTER_LIMIT = 100;
    private final java.util.List<com.zendavel.qvr.face.model.FaceLiveResult> mFaceMaster = new java.util.ArrayList<>();
    // Face-tab subject chip selection; null = All. Cleared if the selected task disappears.
    private String mSelectedFaceSubject = null;
    // Delay before the log list is rebuilt after a filter text change.
    private static final long FILTER_DEBOUNCE_MS = 250;
    /**
     * UI-thread handler for the coalesced and debounced rebuilds below. Each Posted flag is only
     * read and written on this thread.
     */
    private final android.os.Handler mUiRefreshHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean mLogRefreshPosted = false;
    private final Runnable mLogRefreshRunnable = () -> {
        mLogRefreshPosted = false;
        rebuildLogAdapter();
    };
    private boolean mFaceBindPosted = false;
    private final Runnable mFaceBindRunnable = () -> {
        mFaceBindPosted = false;
        bindFaceLiveAdapter();
    };
    private boolean mFaceResultRefreshPosted = false;
    private final Runnable mFaceResultRefreshRunnable = () -> {
        mFaceResultRefreshPosted = false;
        if (mBtnTypeFace != null && mBtnTypeFace.isSelected()) {
            applyFaceFilter();
        }
    };
    private final Runnable mFilterRebuildRunnable = this::rebuildLogAdapter;
    private final SimpleDateFormat mDateFormat = QVRServiceManager.getInstance().getSimpleDateFormatWithTimeZone("yyyy/MM/dd", Locale.getDefault());
    protected Calendar mDataPickerTime = Calendar.getInstance();
    protected AlertDialog mMessageDialog = null;
    public static final String START_QUERY_TIME = "START_TIME";
    public static final String DURATION = "DURATION";

    private String mFilter = "";

    //if specify the GUID, only show event from specified channel
    public static final String CHANNEL = "CHANNEL";
    /**
     * Starts as "" rather than null, so length() and isEmpty() calls on it are always safe.
     */
    private String mChannelGUID = "";
    private String mScopedChannelName = null;
    // Server owning mChannelGUID.
    private String mChannelServerId = null;

    private String mQueryCommandId = "";
    public static final int MAX_QUERY_COUNT = 301600;

    @Override
    protected boolean init(ViewGroup group) {
        mTextViewTitle = (TextView) group.findViewById(R.id.tvTitle);
        mLayoutNoData = group.findViewById(R.id.ll_no_data);
        mLogListView = (RecyclerView) group.findViewById(R.id.log_list);
        mLogListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLogListView.setAdapter(new LogRecyclerViewAdapter(getActivity(), this, (getActivity() instanceof EventSearchActivity) ? true : false, mFilter, 2));
        mLogListView.setHasFixedSize(true);
        mLogListView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        mSearchView = (SearchView) group.findViewById(R.id.sv_filter);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        EditText searchPlate = (EditText) mSearchView.findViewById(R.id.search_src_text);
        searchPlate.setTextColor(Color.WHITE);
        searchPlate.setHintTextColor(Color.LTGRAY);
        mServerFilterChips = (ServerFilterChipsView) group.findViewById(R.id.server_filter_chips);
        mFaceTaskChips = (com.zendavel.qvr.face.live.FaceTaskChipsView) group.findViewById(R.id.face_task_chips);
        if (mFaceTaskChips != null) {
            mFaceTaskChips.setListener(subject -> {
                mSelectedFaceSubject = subject;
                applyFaceFilter();
            });
        }
        mBtnTypeEvent = (TextView) group.findViewById(R.id.tv_log_type_event);
        mBtnTypeSystem = (TextView) group.findViewById(R.id.tv_log_type_system);
        mBtnTypeFace = (TextView) group.findViewById(R.id.tv_log_type_face);
        mCellTypeFace = group.findViewById(R.id.fl_log_type_face);
        mDotTypeEvent = (ImageView) group.findViewById(R.id.im_log_type_event_dot);
        mDotTypeSystem = (ImageView) group.findViewById(R.id.im_log_type_system_dot);
        mDotTypeFace = (ImageView) group.findViewById(R.id.im_log_type_face_dot);
        View typeSwitch = group.findViewById(R.id.ll_type);
        typeSwitch.setVisibility(getActivity() instanceof EventSearchActivity ? View.GONE : View.VISIBLE);
        mBtnTypeEvent.setOnClickListener(v -> {
            onSwitchEventType(v);
        });
        mBtnTypeSystem.setOnClickListener(v -> {
            onSwitchEventType(v);
        });
        mBtnTypeFace.setOnClickListener(v -> {
            onSwitchEventType(v);
        });
        // Start live AI-Face streams for every connected server; Event search doesn't start them.
        if (!(getActivity() instanceof EventSearchActivity)) {
            mQVRServiceManager.startFaceLiveForAllConnectedServers();
        }
        // Show the Face tab only once a face task is discovered.
        refreshFaceTabVisibility();
        // Runs after the list, title, no-data and dot views are found, because onSwitchEventType
        // uses them. It replaces the adapter set above with one for the current event mode.
        onSwitchEventType(mBtnTypeEvent);

        mLayoutDatePicker = (View) group.findViewById(R.id.llDatePicker);
        mTvDate = (TextView) group.findViewById(R.id.tvDate);
        mBtnDatePicker = (ImageButton) group.findViewById(R.id.btnDatePicker);
        mBtnDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        mLayoutDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        //create rule op-list & get preference data
        mQVRServiceManager.queryRuleOperation(this);
        LogRecyclerViewAdapter adapter = (LogRecyclerViewAdapter) mLogListView.getAdapter();
        if(adapter != null) {
            mTextViewTitle.setText(String.format(getString(R.string.Events), adapter.getItemCount()));
            mTextViewTitle.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            mLogListView.setVisibility(adapter.getItemCount()==0 ? View.GONE : View.VISIBLE);
            mLayoutNoData.setVisibility(adapter.getItemCount()==0 ? View.VISIBLE : View.GONE);
        }
        //get event list
        if (!mQVRServiceManager.isPanguCommandSupported(15, 15001))
            mLayoutDatePicker.setVisibility(View.INVISIBLE);
        // The badge list, a channel-scoped launch and a day's results register for different
        // message types. Otherwise no listener is registered here.
        if(getActivity() != null && getActivity() instanceof EventBadgeListActivity) {
            mQVRServiceManager.registerListener(this, 24579);
        }
        else if (getActivity() instanceof QueryLogResultActivity && !getActivity().getIntent().hasExtra(CHANNEL)) {
            // The picked day's logs, queried by QueryLogResultActivity, reply as 65536.
            mQVRServiceManager.registerListener(this, 65536);
        }
        else if(getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra(CHANNEL)){
            mQVRServiceManager.registerListener(this, 90115);
            String channelGUID = getActivity().getIntent().getStringExtra(CHANNEL);
            QVRChannelEntry channelEntry = mQVRServiceManager.getChannel(channelGUID);
            mEventEntryArrayList.clear();
            // Clears the list and queries from 0 up to the login time; the reply is matched by
            // mQueryCommandId. It is sent even when the channel is unknown, in which case
            // mChannelGUID stays "".
            mQueryCommandId = mQVRServiceManager.queryLogs(0, mQVRServiceManager.getLoginTimestamp(), getLogQueryLimitCount());
            if (channelEntry != null) {
                mScopedChannelName = channelEntry.getChannelName();
                mChannelGUID = channelEntry.getGUID();
                mChannelServerId = channelEntry.getParentServerUID();
                // Submitting the query sets mFilter to the channel name through onQueryTextChange.
                // faceScope relies on that match.
                mSearchView.setQuery(channelEntry.getChannelName(), true);
            }
        }

        // Multi-server: show the server filter chips when applicable.
        wireServerFilterChips();

        mDotTypeSystem.setVisibility(mQVRServiceManager.getUnReadEventCount(true)==0?View.GONE : View.VISIBLE);
        mDotTypeEvent.setVisibility((mChannelGUID.length()>0?mQVRServiceManager.getUnReadEventCount(mChannelGUID) : mQVRServiceManager.getUnReadEventCount(false))==0? View.GONE : View.VISIBLE);
        mTvDate.setText(mDateFormat.format(mDataPickerTime.getTime()));
        mQVRServiceManager.resetGetSnapshotPool();

        return true;
    }

    @Override
    public void onDestroyView() {
        if (mChipsWiring != null) {
            // Detached before the views go away so mode changes no longer call
            // refreshServerFilterChips.
            mChipsWiring.detach();
            mChipsWiring = null;
        }
        super.onDestroyView();
    }

    /**
     * Wires {@link ServerFilterChipsView} to the current {@link AppMode} via the shared
     * helper, so the chip row is refreshed whenever the app mode changes.
     */
    private void wireServerFilterChips() {
        if (mServerFilterChips == null) return;
        // Detaches the previous wiring first so only one callback refreshes the chips.
        if (mChipsWiring != null) mChipsWiring.detach();
        mChipsWiring = ServerFilterChipsView.wireForFragment(this,
                QVRServiceManager.getInstance().getAppModeController(),
                this::refreshServerFilterChips);
    }

    private void refreshServerFilterChips(AppMode mode) {
        if (mServerFilterChips == null) return;
        // Chips apply only outside a Center session, in multi-server mode, on the shared
        // Log (no CHANNEL scope).
        boolean show = !CenterSessionStore.isLoggedIn()
                && mode == AppMode.MULTI
                && mChannelGUID.isEmpty();
        // getSelectedFilterServerId() ignores the selection while the chips are hidden, so a
        // visibility change alters the effective filter even when the stored selection is the
        // same.
        boolean wasShown = mServerChipsShown;
        mServerChipsShown = show;
        if (show) {
            mServerFilterChips.setShowAllChip(true);
            mServerFilterChips.setChips(ServerFilterChipsView.chipsFromServiceManager());
            mServerFilterChips.setSelected(mSelectedFilterServerId);
            mServerFilterChips.setListener((sid) -> {
                mSelectedFilterServerId = sid;
                // Selecting a per-server chip makes that server's context active;
                // "All" (sid == null) leaves the active server unchanged.
                if (sid != null) {
                    QVRServiceManager.getInstance().swapToExistingContext(sid);
                }
                renderServerSelection();
            });
            mServerFilterChips.setVisibility(android.view.View.VISIBLE);
        } else {
            mServerFilterChips.setVisibility(android.view.View.GONE);
        }
        // The stored selection survives while the chips are hidden and takes effect again once
        // they are shown.
        if (wasShown != show && mSelectedFilterServerId != null) {
            // Chip visibility changed under an active selection — re-render against the new state.
            renderServerSelection();
        }
    }

    /**
     * Re-renders the list portion of the Log tab against the current server selection. The Face
     * tab rebuilds its chips and results; Event/System rebuild the log adapter.
     */
    private void renderServerSelection() {
        // The chip listener can fire when the view is gone; rendering then would touch released
        // views.
        if (!isAdded() || getView() == null) return;
        if (mBtnTypeFace != null && mBtnTypeFace.isSelected()) {
            refreshFaceTaskChips();
            seedFaceMasterFromBuffers();
            applyFaceFilter();
        } else {
            rebuildLogAdapter();
        }
    }

    /**
     * Returns the selected server UID for multi-server filtering, or {@code null} when the
     * "All" chip is active or chips are not displayed. Consumers should treat {@code null} as
     * "no server-level filtering".
     */
    public String getSelectedFilterServerId() {
        // Gating on mServerChipsShown keeps a stale selection from filtering a Center session or a
        // channel-scoped view.
        return mServerChipsShown ? mSelectedFilterServerId : null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.notification_log_fragment;
    }

    @Override
    public String getActionBarTitleString() {
        return ((getActivity() instanceof EventSearchActivity) ? getActivity().getString(R.string.search_result) : getActivity().getString(R.string.notification));
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void deinit() {
        dismissFaceFieldsSheet();
        // Drop any queued rebuild callbacks so they can't run against a detached fragment.
        mUiRefreshHandler.removeCallbacksAndMessages(null);
        mQVRServiceManager.unregisterListener(this);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        // Close the fields sheet so it is reopened for the new configuration.
        dismissFaceFieldsSheet();
    }

    private void dismissFaceFieldsSheet() {
        if (mFaceFieldsSheet != null) {
            if (mFaceFieldsSheet.isShowing()) mFaceFieldsSheet.dismiss();
            mFaceFieldsSheet = null;
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        try {
            menuInflater.inflate(R.menu.logfragment_menu, menu);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setEventEntryArrayList(ArrayList<QVREventEntry> eventEntryArrayList) {
        mEventEntryArrayList = eventEntryArrayList;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        MenuItem fieldsItem = menu.findItem(R.id.action_face_display_fields);
        if (fieldsItem != null) {
            // Re-evaluated through invalidateOptionsMenu whenever the tab changes.
            fieldsItem.setVisible(mBtnTypeFace != null && mBtnTypeFace.isSelected() && mFaceLiveAdapter != null);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_face_display_fields) {
            if (getActivity() == null) return false;
            // The callback uses the application context, which outlives the activity that showed
            // the sheet.
            final android.content.Context appCtx = getActivity().getApplicationContext();
            // Any open sheet is closed first, so at most one sheet is held in mFaceFieldsSheet.
            dismissFaceFieldsSheet();
            mFaceFieldsSheet = com.zendavel.qvr.face.live.FaceRowFieldsSheet.show(
                getActivity(), faceRowFields(appCtx),
                (newFields, option, checked) -> {
                    com.zendavel.qvr.face.live.FaceRowFields.store(appCtx, option, checked);
                    if (mFaceLiveAdapter != null) mFaceLiveAdapter.setFields(newFields);
                });
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            if (!(getActivity() instanceof AppCompatActivity)) return false;
            // Face tab → open Face Search instead of the Event search-results screen.
            if (mBtnTypeFace != null && mBtnTypeFace.isSelected()) {
                Intent faceSearch = new Intent();
                faceSearch.setClass(getActivity(), com.zendavel.qvr.face.FaceSearchActivity.class);
                String channel = faceScope(mChannelGUID, mScopedChannelName, mFilter);
                // Scope Face Search to the channel (and its server) when the search bar shows
                // the scoped channel name and that server supports face search.
                if (channel != null && ServerPicker.isFaceCapable(mChannelServerId)) {
                    faceSearch.putExtra("face_target_server_id", mChannelServerId);
                    faceSearch.putExtra("face_scoped_channel_guid", channel);
                }
                startActivity(faceSearch);
                return true;
            }
            // In a Center session the search opens directly; otherwise a server is picked and made
            // active first.
            if (CenterSessionStore.isLoggedIn()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), EventSearchActivity.class);
                intent.putExtra(START_QUERY_TIME, mDataPickerTime.getTimeInMillis());
                if (getActivity() instanceof EventSearchActivity)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 11);
                return true;
            }
            // Otherwise pick the server first, then open Event search on it.
            ServerPicker.requireServer((androidx.appcompat.app.AppCompatActivity) getActivity(),
                    sid -> {
                        QVRServiceManager.getInstance().swapToExistingContext(sid);
                        Intent intent = new Intent();
                        intent.setClass(LogFragment.this.getActivity(), EventSearchActivity.class);
                        intent.putExtra(START_QUERY_TIME, mDataPickerTime.getTimeInMillis());
                        if (LogFragment.this.getActivity() instanceof EventSearchActivity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        LogFragment.this.startActivityForResult(intent, 11);
                    });
        }
        return false;
    }

    public void OnEventClick(int position, QVREventEntry selectedEntry) {
        if(selectedEntry != null) {
            // The entry is marked read and the dots updated before the license and permission
            // checks, so this happens even when playback is refused.
            selectedEntry.setUnRead(false);
            if (selectedEntry.isSystemEvent())
                mDotTypeSystem.setVisibility(mQVRServiceManager.getUnReadEventCount(true) == 0 ? View.GONE : View.VISIBLE);
            else
                mDotTypeEvent.setVisibility((mChannelGUID.length() > 0 ? mQVRServiceManager.getUnReadEventCount(mChannelGUID) : mQVRServiceManager.getUnReadEventCount(false)) == 0 ? View.GONE : View.VISIBLE);

            if (mQVRServiceManager.isOverPlayback(selectedEntry.GetEventTime())) {
                Toast.makeText(getActivity(), R.string.license_warrning, Toast.LENGTH_SHORT).show();
                return;
            }
            // Uses the event's channel when known, otherwise the entry's first recording channel.
            // No playback happens without playback permission.
            QVRChannelEntry channel = ((mQVRServiceManager.getChannel(selectedEntry.getChannelGUID()) != null) ? mQVRServiceManager.getChannel(selectedEntry.getChannelGUID()): selectedEntry.getFirstActRecordingChannel());
            if (channel == null || !channel.isPlaybackAuthentication()) {
                return;
            }
            try {
                mLogListView.scrollToPosition(position);
                showInstantPlayer(selectedEntry);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void notifyServerUpdate(int messageType, Object result, String resultText) {
        if(getActivity() == null) return;
        // Every later step touches views, mFaceMaster and the posted flags, so a call from another
        // thread is re-posted to the UI thread and handled there. The re-posted call checks
        // getActivity() again.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getActivity().runOnUiThread(() -> { notifyServerUpdate(messageType, result, resultText); });
            return;
        }
        // Face service and live Face result notifications.
        if (messageType == 24576) {
            if ("FACE_SERVICES".equals(resultText)) {
                // The set of face services changed — toggle the tab and rebind if it is open.
                refreshFaceTabVisibility();
                if (mBtnTypeFace != null && mBtnTypeFace.isSelected()) scheduleFaceBind();
            } else if (result instanceof com.zendavel.qvr.face.model.FaceLiveResult) {
                com.zendavel.qvr.face.model.FaceLiveResult r = (com.zendavel.qvr.face.model.FaceLiveResult) result;
                // Live results are kept only while the Face tab is open with a bound adapter.
                // Results missed while another tab is shown come back through
                // seedFaceMasterFromBuffers when the tab is bound.
                if (r.resultID != null && !r.resultID.isEmpty() && mFaceLiveAdapter != null
                        && mBtnTypeFace != null && mBtnTypeFace.isSelected()) {
                    addToFaceMaster(r);
                    // Refresh the list (coalesced) only when the result is currently visible.
                    if (inServerScope(getSelectedFilterServerId(), r.sourceServerID)
                            && (mSelectedFaceSubject == null || mSelectedFaceSubject.equals(r.subject))) {
                        scheduleFaceResultRefresh();
                    }
                }
            }
            return;
        }
        try {
        // Only message types 3 and 65536 get past here, and never inside EventSearchActivity. That
        // makes getLogQueryLimitCount() always 20 in the rest of this method.
        if ((messageType != 3 && messageType != 65536)|| getActivity() instanceof EventSearchActivity)
            return;
        // Only the reply to the latest queryLogs call is used. mQueryCommandId is replaced on
        // every new query, so replies to older pages are dropped.
        if(messageType == 65536 && mQueryCommandId.compareTo(resultText) != 0)
            return;
        if((messageType == 65536) && result instanceof ArrayList) {
            //running in server UI thread
            if(getActivity() instanceof EventBadgeListActivity)
                ((EventBadgeListActivity)getActivity()).showLoadingDialog(false, false);
            else if(getActivity() instanceof BaseActionBarActivity)
                ((BaseActionBarActivity)getActivity()).showLoadingDialog(false, true);

            // Paging starts at now for the badge list. Otherwise it starts at the end of the
            // picked day: for example, midnight plus 86,400 s × 1000 gives the next midnight in
            // milliseconds.
            long searchTime = (getActivity() instanceof EventBadgeListActivity)?getCurrentTimestamp():(mDataPickerTime.getTimeInMillis() + getDuration()*1000);
            ArrayList tmpEventEntryArrayList = (ArrayList)result;
            for(QVREventEntry entry : ((ArrayList<QVREventEntry>)result)) {
                // This branch only runs for 65536, so every entry fetched here is marked read.
                entry.setUnRead((messageType == 3));
                // Pages backwards: the upper bound becomes one millisecond before the oldest entry
                // in this page. For example, if the oldest event is at 1,000,500 ms, the next
                // queryLogs call ends at 1,000,499, so that entry is not fetched again.
                if(searchTime > entry.GetEventTime())
                    searchTime = entry.GetEventTime() - 1;
                if(entry.needToDisplay()) {
                    // addEvent returns false only when the list is full, so the rest of the page
                    // is skipped.
                    if (!addEvent(entry))
                        break;
                }
            }
            // Asks for the next page only when this page had entries and the list is still under
            // the limit (20 here). An empty page or a full list ends the paging.
            if(tmpEventEntryArrayList.size() >0 &&  mEventEntryArrayList.size() < getLogQueryLimitCount()) {
                if(getActivity() instanceof EventBadgeListActivity
                        || (getActivity().getIntent() != null && getActivity().getIntent().hasExtra(CHANNEL))) {
                    mQueryCommandId = mQVRServiceManager.queryLogs(0, searchTime, getLogQueryLimitCount());
                }
                else {
                    mQueryCommandId = mQVRServiceManager.queryLogs(mDataPickerTime.getTimeInMillis(), searchTime, getLogQueryLimitCount());
                }
            }
            else if(getActivity() instanceof BaseActionBarActivity){
                ((BaseActionBarActivity)getActivity()).showLoadingDialog(false, true);
            }
            if (mEventEntryArrayList.size() >= MAX_QUERY_COUNT) {
                Toast.makeText(getActivity(), R.string.query_log_max, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached for both type 3 and type 65536, including replies that added nothing. Repeated
        // calls are coalesced into one rebuild.
        scheduleLogAdapterRefresh();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * EventSearchActivity may hold 2000 results; the notification list holds 20.
     */
    public int getLogQueryLimitCount() {
        if (getActivity() instanceof EventSearchActivity) {
            return MAX_SEARCH_RESULTS;
        }
        return 20;
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            mFilter = newText;
            // Face filtering runs at once with no debounce, and only when an adapter is bound to a
            // server. Otherwise the log-list path below is used.
            if (mBtnTypeFace != null && mBtnTypeFace.isSelected()
                    && mFaceLiveAdapter != null && mFaceServerId != null) {
                refreshFaceTaskChips();
                seedFaceMasterFromBuffers();
                applyFaceFilter();
                return false;
            }
            // Debounced rebuild: each keystroke restarts the delay, so a burst of typing
            // results in a single rebuild of the log list.
            mUiRefreshHandler.removeCallbacks(mFilterRebuildRunnable);
            // Each keystroke restarts the 250 ms delay. A pause of 250 ms triggers one rebuild.
            mUiRefreshHandler.postDelayed(mFilterRebuildRunnable, FILTER_DEBOUNCE_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps only the Face results whose rendered row text matches the query.
     */
    private List<com.zendavel.qvr.face.model.FaceLiveResult> filterFaceResults(List<com.zendavel.qvr.face.model.FaceLiveResult> in, String query) {
        // An empty or null query returns the input list itself, not a copy.
        if (query == null || query.isEmpty()) return in;
        final FaceRowSearch search = new FaceRowSearch(query);
        List<com.zendavel.qvr.face.model.FaceLiveResult> out = new ArrayList<>();
        for (com.zendavel.qvr.face.model.FaceLiveResult r : in) {
            if (search.matches(r)) out.add(r);
        }
        return out;
    }

    /**
     * Every string the row renders for a result, joined: display name, each enabled info line,
     * and the resolved channel name.
     */
    private String faceRowText(com.zendavel.qvr.face.model.FaceLiveResult r, android.content.Context ctx,
                               com.zendavel.qvr.face.live.FaceRowFields f) {
        StringBuilder sb = new StringBuilder(
                com.zendavel.qvr.face.live.FaceRowFormat.displayName(r.registered, r.profileName,
                        r.strangerNum, ctx.getString(com.zendavel.qvr.R.string.face_unregistered_with_id),
                        ctx.getString(com.zendavel.qvr.R.string.face_type_unregistered)));
        for (com.zendavel.qvr.face.live.FaceRowFormat.Row row : com.zendavel.qvr.face.live.FaceRowFormat.infoRows(
                r.registered, r.taskName, r.confidence, r.profileKey, r.profileGroup,
                com.zendavel.qvr.face.live.FaceRowFormat.genderText(ctx, r.gender), r.age,
                com.zendavel.qvr.face.live.FaceRowFormat.maskText(ctx, r.mask),
                com.zendavel.qvr.face.live.FaceRowFormat.emotionText(ctx, r.emotion),
                com.zendavel.qvr.face.live.FaceRowFormat.detectionTime(
                        r.hasTime() ? r.time : 0, r.sourceServerID), f)) {
            sb.append('\n').append(row.text);
        }
        // The channel name is part of the text, so typing a channel name finds that channel's
        // results.
        com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry ch = mQVRServiceManager.getChannel(r.channelID);
        if (ch != null && ch.getChannelName() != null) sb.append('\n').append(ch.getChannelName());
        return sb.toString();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    protected void showDatePickerDialog() {
        try{
            if (mMessageDialog != null) {
                mMessageDialog.dismiss();
                mMessageDialog = null;
            }

            mMessageDialog = DateTimePickerDialog.with(getActivity())
                    .title(R.string.search_by_date)
                    .initial(mDataPickerTime.getTime(), mQVRServiceManager.getTimeZone())
                    .withTime(false)
                    .onApply(date -> {
                        // The time zone is set before the date and the time fields, so "start of
                        // day" means midnight in the server's time zone.
                        mDataPickerTime.setTimeZone(mQVRServiceManager.getTimeZone());
                        mDataPickerTime.setTime(date);
                        // Start of the selected day
                        mDataPickerTime.set(Calendar.HOUR_OF_DAY, 0);
                        mDataPickerTime.set(Calendar.MINUTE, 0);
                        mDataPickerTime.set(Calendar.SECOND, 0);
                        mDataPickerTime.set(Calendar.MILLISECOND, 0);
                        // 86,400 seconds, read here so the lambda below passes it to
                        // QueryLogResultActivity as DURATION.
                        long duration = getDuration();
                        if (!(getActivity() instanceof androidx.appcompat.app.AppCompatActivity)) return;
                        // Pick the server first, then show the picked day's logs from it.
                        ServerPicker.requireServer(
                                (androidx.appcompat.app.AppCompatActivity) getActivity(),
                                sid -> {
                                    QVRServiceManager.getInstance().swapToExistingContext(sid);
                                    Intent intent = new Intent();
                                    intent.setClass(LogFragment.this.getActivity(), QueryLogResultActivity.class);
                                    intent.putExtra(START_QUERY_TIME, mDataPickerTime.getTimeInMillis());
                                    intent.putExtra(DURATION, duration);
                                    if (LogFragment.this.getActivity() instanceof EventSearchActivity)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // Date-picker searches use request code 9; the search action
                                    // uses 11.
                                    LogFragment.this.startActivityForResult(intent, 9);
                                });
                    })
                    .show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<QVREventEntry> getEventList() {
        return mEventEntryArrayList;
    }

    protected long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    protected long getDuration(){
        // In seconds: 24 × 60 × 60 = 86,400. Callers multiply by 1000 for milliseconds.
        return (24*60*60);
    }

    public void setQueryCommandId(String commandId) {
        mQueryCommandId = commandId;
    }

    protected boolean addEvent(QVREventEntry entry) {
        // The size check comes first, so once the list is full even a duplicate returns false. A
        // duplicate log id otherwise returns true so paging continues.
        if(mEventEntryArrayList.size() >= getLogQueryLimitCount()) return false;
        for(QVREventEntry oldEntry : mEventEntryArrayList) {
                if(oldEntry.GetLogId() == entry.GetLogId())
                    return true;
        }
        mEventEntryArrayList.add(entry);
        return true;
    }

    protected void onSwitchEventType(View v) {
        mBtnTypeEvent.setSelected(mBtnTypeEvent == v);
        mBtnTypeSystem.setSelected(mBtnTypeSystem == v);
        if (mBtnTypeFace != null)
            mBtnTypeFace.setSelected(mBtnTypeFace == v);
        mDotTypeEvent.setImageResource(mBtnTypeEvent.isSelected() ? R.mipmap.ic_color_orange_prefix : R.mipmap.ic_color_white_prefix);
        mDotTypeSystem.setImageResource(mBtnTypeSystem.isSelected() ? R.mipmap.ic_color_orange_prefix : R.mipmap.ic_color_white_prefix);
        if (mDotTypeFace != null)
            mDotTypeFace.setImageResource(mBtnTypeFace != null && mBtnTypeFace.isSelected() ? R.mipmap.ic_color_orange_prefix : R.mipmap.ic_color_white_prefix);
        // The Face display-fields menu item depends on the selected tab.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
        // The Face task chip bar is shown only on the Face tab.
        if (mFaceTaskChips != null && (mBtnTypeFace == null || !mBtnTypeFace.isSelected()))
            mFaceTaskChips.setVisibility(View.GONE);
        try {
            // The Face tab binds its own adapter and returns, leaving the log adapter untouched.
            if (mBtnTypeFace != null && mBtnTypeFace.isSelected()) {
                bindFaceLiveAdapter();
                return;
            }
            // A fresh layout manager is set because bindFaceLiveAdapter also installs one on the
            // same RecyclerView.
            mLogListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mLogListView.setAdapter(new LogRecyclerViewAdapter(getContext(), this,
                    (getActivity() instanceof EventSearchActivity) ? true : false, mFilter, getEventMode()));
            LogRecyclerViewAdapter newAdapter = (LogRecyclerViewAdapter) mLogListView.getAdapter();
            if (newAdapter != null) {
                mTextViewTitle.setText(String.format(getString(R.string.Events), newAdapter.getItemCount()));
                mTextViewTitle.setVisibility(newAdapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                mLogListView.setVisibility(newAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                mLayoutNoData.setVisibility(newAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the Face tab only when a face task is discovered (never in Event search). Hiding it
     * falls back to the Event tab if the Face tab was selected.
     */
    private void refreshFaceTabVisibility() {
        if (mBtnTypeFace == null) return;
        boolean show = !(getActivity() instanceof EventSearchActivity)
                && mQVRServiceManager.hasAnyDiscoveredFaceTask();
        // Toggle the containing cell when there is one, otherwise the tab itself.
        View cell = (mCellTypeFace != null) ? mCellTypeFace : mBtnTypeFace;
        cell.setVisibility(show ? View.VISIBLE : View.GONE);
        // Falling back to Event keeps a hidden tab from staying selected with its adapter shown.
        if (!show && mBtnTypeFace.isSelected())
            onSwitchEventType(mBtnTypeEvent);
    }

    // Coalesces log notifications so a burst results in a single rebuild.
    private void scheduleLogAdapterRefresh() {
        if (mLogRefreshPosted) return;
        // The flag is cleared inside the runnable before the rebuild, so notifications arriving
        // during or after it can schedule another pass.
        mLogRefreshPosted = true;
        mUiRefreshHandler.post(mLogRefreshRunnable);
    }

    // Rebuilds the Event/System history adapter from the log list.
    // No-op while the Face tab is shown so a late history load can't replace the Face view.
    private void rebuildLogAdapter() {
        if (getActivity() == null || mLogListView == null) return;
        // Keeps a late log reply from replacing the Face list.
        if (mBtnTypeFace != null && mBtnTypeFace.isSelected()) return;
        try {
            mLogListView.setAdapter(new LogRecyclerViewAdapter(getActivity(), this,
                    (getActivity() instanceof EventSearchActivity) ? true : false, mFilter, getEventMode()));
            LogRecyclerViewAdapter adapter = (LogRecyclerViewAdapter) mLogListView.getAdapter();
            if (adapter == null || mTextViewTitle == null) return;
            mTextViewTitle.setText(String.format(getString(R.string.Events), adapter.getItemCount()));
            mTextViewTitle.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            mLogListView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            if (mLayoutNoData != null)
                mLayoutNoData.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Coalesces Face service notifications into a single rebind.
    private void scheduleFaceBind() {
        if (mFaceBindPosted) return;
        mFaceBindPosted = true;
        mUiRefreshHandler.post(mFaceBindRunnable);
    }

    // One repopulate per burst of face results. Filter state is read at run time, so changes
    // made before it runs are applied in the same pass.
    private void scheduleFaceResultRefresh() {
        if (mFaceResultRefreshPosted) return;
        mFaceResultRefreshPosted = true;
        mUiRefreshHandler.post(mFaceResultRefreshRunnable);
    }

    /** Channel GUID to scope Face results to, or null when no scoping applies (no channel, or
     * the filter bar doesn't show exactly the scoped channel name). */
    static String faceScope(String resultChannelGuid,
                            String scopedChannelName,
                            String filterText) {
        // Scoping holds only while the search bar text equals the scoped channel name exactly.
        // With GUID "g1" and name "Door", a filter of "Door" gives "g1", but "Doo" gives null and
        // turns into a plain text search.
        return (resultChannelGuid != null && !resultChannelGuid.isEmpty()
                && scopedChannelName != null && !scopedChannelName.isEmpty()
                && scopedChannelName.equals(filterText)) ? resultChannelGuid : null;
    }

    /** True when a result passes the channel scope (null = no scope). */
    static boolean inFaceScope(String scopedGuid,
                               String resultChannelId) {
        // A null scope lets every result through. Under a scope, a result with a null channel id
        // fails.
        return scopedGuid == null || scopedGuid.equals(resultChannelId);
    }

    /** True when a result was produced by the selected server (null = no selection → all pass). */
    static boolean inServerScope(String selectedServerId,
                                 String resultServerId) {
        // A null selection (the All chip, or chips hidden) lets every server through.
        return selectedServerId == null || selectedServerId.equals(resultServerId);
    }

    /** Server the Face adapter binds against: the first non-empty of the current server, the
     * active server and the Center session server, or an empty string. */
    static String resolveFaceBindServerId(String serverUniqueId,
                                          String activeServerId,
                                          String centerSessionServerId) {
        // Empty strings are skipped like nulls. "" comes back only when nothing is available, and
        // the caller then binds nothing.
        if (serverUniqueId != null && !serverUniqueId.isEmpty()) return serverUniqueId;
        if (activeServerId != null && !activeServerId.isEmpty()) return activeServerId;
        return centerSessionServerId == null ? "" : centerSessionServerId;
    }

    // Binds the Face adapter to the current server, recreating it when the server changed.
    private void bindFaceLiveAdapter() {
        if (getActivity() == null) return;
        QCL_Server server = mQVRServiceManager.getServer();
        com.zendavel.qvr.center.CenterSession cs = com.zendavel.qvr.center.CenterSessionStore.get();
        String serverId = resolveFaceBindServerId((server != null) ? server.getUniqueID() : null,
                mQVRServiceManager.getActiveServerID(),
                (cs != null && cs.server != null) ? cs.server.getUniqueID() : null);
        if (serverId.isEmpty()) return;
        // Recreate only when the server changes; otherwise reuse the existing adapter.
        if (mFaceLiveAdapter == null || !serverId.equals(mFaceServerId)) {
            mFaceLiveAdapter = new com.zendavel.qvr.face.live.FaceLogRecyclerViewAdapter(
                    serverId, result -> mQVRServiceManager.getFaceResultImageUri(
                    result.sourceServerID != null ? result.sourceServerID : serverId,
                    result.resultID, result.subject));
            mFaceLiveAdapter.setOnItemClickListener((pos, result) -> showFaceInstantPlayer(result, serverId));
        }
        mFaceServerId = serverId;
        mFaceLiveAdapter.setFields(faceRowFields(getActivity().getApplicationContext()));
        mLogListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLogListView.setAdapter(mFaceLiveAdapter);
        // Seed from the buffered results; live results merge in via addToFaceMaster.
        seedFaceMasterFromBuffers();
        // Runs before applyFaceFilter because it may clear mSelectedFaceSubject when that
        // subject's task is gone. The filter must then see the cleared value.
        refreshFaceTaskChips();
        applyFaceFilter();
    }

    private com.zendavel.qvr.face.live.FaceRowFields faceRowFields(android.content.Context ctx) {
        return com.zendavel.qvr.face.live.FaceRowFields.load(ctx);
    }

    /**
     * Seeds {@link #mFaceMaster} from the buffered Face results of all services, keeping only
     * results that pass the current filter, deduplicated by resultID and capped at
     * {@link #FACE_MASTER_LIMIT}.
     */
    private void seedFaceMasterFromBuffers() {
        // The text filter is applied before the cap, so up to 100 matching results are kept. The
        // first occurrence of each resultID in buffer order wins. The subject chip is not applied
        // here, so changing the chip needs no reseed.
        mFaceMaster.clear();
        java.util.Set<String> seen = new java.util.HashSet<>();
        final FaceRowSearch search = faceSearch();
        for (com.zendavel.qvr.face.model.FaceLiveResult r :
                mQVRServiceManager.getAllBufferedFaceResults()) {
            if (r == null || r.resultID == null || r.resultID.isEmpty()) continue;
            if (!passesFaceFilter(r, search)) continue;
            if (seen.add(r.resultID)) {
                mFaceMaster.add(r);
                if (mFaceMaster.size() >= FACE_MASTER_LIMIT) break;
            }
        }
    }

    /** Text search for the current filter, or null when channel-scoped or the filter is empty. */
    private FaceRowSearch faceSearch() {
        // No text search while channel-scoped, because the filter then holds the channel name.
        // Matching rows against that name would hide results.
        return (faceScope(mChannelGUID, mScopedChannelName, mFilter) == null
                && mFilter != null && !mFilter.isEmpty())
                ? new FaceRowSearch(mFilter) : null;
    }

    /** Scope predicate shared by the seed and live paths: server scope, channel scope and text
     * search. Face-chip selection is applied separately at display time. */
    private boolean passesFaceFilter(com.zendavel.qvr.face.model.FaceLiveResult r,
                                     FaceRowSearch search) {
        String guid = faceScope(mChannelGUID, mScopedChannelName, mFilter);
        if (!inServerScope(getSelectedFilterServerId(), r.sourceServerID)) return false;
        if (!inFaceScope(guid, r.channelID)) return false;
        return search == null || search.matches(r);
    }

    /**
     * Adds one live result at the front of {@link #mFaceMaster} when it passes the filter,
     * replacing any existing entry with the same resultID; capped to the newest
     * {@link #FACE_MASTER_LIMIT}.
     */
    private void addToFaceMaster(com.zendavel.qvr.face.model.FaceLiveResult r) {
        // An empty resultID is not rejected here; the live caller checks for it before calling.
        if (r == null || r.resultID == null) return;
        FaceRowSearch search = faceSearch();
        if (!passesFaceFilter(r, search)) return;
        // A repeated resultID is moved to the front with its newer data rather than added twice.
        // With 100 entries and a new id, the new one goes in at index 0 and the oldest is dropped,
        // leaving 100.
        for (int i = 0; i < mFaceMaster.size(); i++) {
            if (r.resultID.equals(mFaceMaster.get(i).resultID)) {
                mFaceMaster.remove(i);
                break;
            }
        }
        mFaceMaster.add(0, r);
        while (mFaceMaster.size() > FACE_MASTER_LIMIT)
            mFaceMaster.remove(mFaceMaster.size() - 1);
    }

    /**
     * Rebuilds the Face task chips from all face services within the current server and
     * channel scope, one chip per subject.
     */
    private void refreshFaceTaskChips() {
        if (mFaceTaskChips == null) return;
        java.util.List<com.zendavel.qvr.face.live.FaceTaskChipsView.Chip> chips = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        String guid = faceScope(mChannelGUID, mScopedChannelName, mFilter);
        for (QVRServiceManager.FaceServiceRef ref : mQVRServiceManager.getAllFaceServiceRefs()) {
            if (!inServerScope(getSelectedFilterServerId(), ref.serverId)) continue;
            com.zendavel.qvr.face.nats.IvaService s = ref.service;
            if (!inFaceScope(guid, s.channelGuid)) continue;
            if (seen.add(s.subjName)) {
                chips.add(new com.zendavel.qvr.face.live.FaceTaskChipsView.Chip(s.subjName, faceTaskLabel(s)));
            }
        }
        // A selection whose subject no longer has a chip falls back to All, so results are not
        // filtered by a vanished task.
        boolean keepSelection = mSelectedFaceSubject == null || chips.stream().anyMatch(c -> mSelectedFaceSubject.equals(c.id));
        if (!keepSelection) mSelectedFaceSubject = null;
        mFaceTaskChips.setChips(chips);
        mFaceTaskChips.setSelected(mSelectedFaceSubject);
        // Hide the bar entirely when it has nothing to choose between.
        boolean show = mBtnTypeFace != null && mBtnTypeFace.isSelected() && chips.size() > 1;
        mFaceTaskChips.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private String faceTaskLabel(com.zendavel.qvr.face.nats.IvaService s) {
        return s.displayName();
    }

    /**
     * Applies the server scope, channel scope, subject-chip selection and text filter to the
     * records in {@link #mFaceMaster} and shows them, folding consecutive events when the
     * merge setting is on.
     */
    private void applyFaceFilter() {
        if (mFaceLiveAdapter == null) return;
        String scope = faceScope(mChannelGUID, mScopedChannelName, mFilter);
        java.util.List<com.zendavel.qvr.face.model.FaceLiveResult> visible =
                new java.util.ArrayList<>();
        for (com.zendavel.qvr.face.model.FaceLiveResult r : mFaceMaster) {
            if (!inServerScope(getSelectedFilterServerId(), r.sourceServerID)) continue;
            if (!inFaceScope(scope, r.channelID)) continue;
            if (mSelectedFaceSubject != null && !mSelectedFaceSubject.equals(r.subject)) continue;
            visible.add(r);
        }
        // Text search applies only when not channel-scoped (then the filter holds the channel name).
        if (scope == null) visible = filterFaceResults(visible, mFilter);
        // Folding runs after filtering, so the Events count reflects folded rows.
        List<com.zendavel.qvr.face.model.FaceLiveResult> src =
                mQVRServiceManager.isMergeConsecutiveEvents()
                        ? com.zendavel.qvr.face.live.FaceEventFolder.fold(visible) : visible;
        mFaceLiveAdapter.replaceAll(src);
        // Keep the Events title and empty view in sync with the shown count.
        if (mTextViewTitle != null) {
            int count = mFaceLiveAdapter.getItemCount();
            mTextViewTitle.setText(String.format(getString(R.string.Events), count));
            mTextViewTitle.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            mLogListView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            if (mLayoutNoData != null) mLayoutNoData.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** Opens the instant player for a live Face row; {@code serverId} is the server the
     * adapter was bound to. */
    protected void showFaceInstantPlayer(com.zendavel.qvr.face.model.FaceLiveResult result, String serverId) {
        try {
            FaceInstantPlayerFragment instantPlayerFragment = new FaceInstantPlayerFragment(result, serverId);
            instantPlayerFragment.show(getActivity().getSupportFragmentManager(), instantPlayerFragment.getTag());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showInstantPlayer(QVREventEntry selectedEntry) {
        try {
            InstantPlayerFragment instantPlayerFragment = new InstantPlayerFragment(selectedEntry);
            instantPlayerFragment.show(getActivity().getSupportFragmentManager(), instantPlayerFragment.getTag());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyRuleList(ArrayList<Map<String, Object>> ruleList) {
        if(ruleList != null && ruleList.size() > 0)
            mQVRServiceManager.setRuleOperationList(ruleList);
    }

    /**
     * 0 == search event, 1 == event, 2 == system
     */
    protected int getEventMode() {
        if (getActivity() instanceof EventSearchActivity) {
            return 0;
        } else {
            try {
                return (mBtnTypeEvent.isSelected() ? 1 : 2);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Text search over a live Face result's rendered row, using the fields enabled in the
     * Face field menu and the resolved channel name.
     */
    private final class FaceRowSearch {
        /**
         * The context is taken once at construction. Without one, matches() passes every result.
         */
        private final android.content.Context ctx = LogFragment.this.getContext();
        private final String needle;
        private final com.zendavel.qvr.face.live.FaceRowFields fields;

        FaceRowSearch(String query) {
            // The needle and the row text go through the same foldForSearch, so both sides are
            // normalized alike.
            this.needle = CommonFunctions.foldForSearch(query);
            this.fields = (ctx != null) ? faceRowFields(ctx) : null;
        }

        boolean matches(com.zendavel.qvr.face.model.FaceLiveResult r) {
            if (ctx == null) return true; // no context: don't filter
            return CommonFunctions.containString(needle,
                    CommonFunctions.foldForSearch(faceRowText(r, ctx, fields)));
        }
    };

}
