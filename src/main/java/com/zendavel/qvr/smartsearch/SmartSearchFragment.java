/*
 * Lists the smart search tasks of one channel in a RecyclerView, keeps the list current and offers
 * per-task actions through popup menus. init binds the views, registers for server updates of type
 * 20480, reads the channel and playback flag from the host activity's intent and starts the first
 * query through doRefresh. doRefresh clears the cached result in QVRServiceManager and starts a
 * query. notifyTaskComplete stores the result and rebuilds the adapter with the current filter and
 * sort order. notifyServerUpdate reacts to per-task status changes. When a task ends it queues a
 * completion snackbar and refreshes. Completed action requests also lead back to a refresh.
 * mIsRefreshing keeps queries from overlapping, and mPopMenuDialog holds the single open popup.
 */
package com.zendavel.qvr.smartsearch;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.DoSmartSearchActionTask;
import com.zendavel.qvr.qvrasynctask.QuerySmartSearchTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SmartSearchFragment extends QBU_BaseFragment implements QVRRequestCallback, QVRServiceManager.QVRServiceManagerNotifyInterface {
    /**
     * Action codes stored in OnMoreClick's selectedItems list, which maps each menu position to
     * the action it runs.
     */
    public static final int ACTION_PLAY = 0;
    public static final int ACTION_RETRY = 1;
    public static final int ACTION_CANCEL = 2;
    public static final int ACTION_DELETE = 3;
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private RecyclerView mSmartSearchRecyclerView = null;
    private View mLayoutTitle = null;
    private View mLayoutNoData = null;
    /**
     * Set in doRefresh and cleared only when a QuerySmartSearchTask completes. While it is true,
     * further doRefresh calls are dropped, so at most one query runs at a time.
     */
    private Boolean mIsRefreshing = false;
    protected View mLayoutProgress = null;
    protected View mViewSeeMore = null;
    protected TextView mTVProgress = null;
    protected View mContentView = null;
    private TextView mTextViewTitle = null;
    protected View mBtnFilter = null;
    /**
     * Only one popup is kept. Every opener dismisses the previous dialog before replacing it.
     */
    protected AlertDialog mPopMenuDialog = null;
    /**
     * Index of the chosen option in onSortBtnClicked's list: 0 is ascending creation date, 1 is
     * descending. It is passed to every new adapter.
     */
    protected int mSortMethod = mQVRServiceManager.getSmartSearchRecyclerViewSortMethod();
    /**
     * Captured at construction so that deinit writes the sort method back only if the content
     * server has not changed meanwhile.
     */
    protected final String mSortServerId = mQVRServiceManager.getContentServerID();
    /**
     * An empty string means no filter. Otherwise it holds a key of
     * QVRServiceManager.mapSmartSearchTaskStatus chosen in onFilterBtnClicked.
     */
    protected String mFilter = "";
    /**
     * Task IDs waiting for a completion snackbar. false means not yet shown. Entries are added in
     * notifyServerUpdate and settled after the next query completes.
     */
    protected Map<String, Boolean> mShowSnackBarTasks = new HashMap<>();
    /**
     * Read from the intent extra "Channel" in init. It keys both the cached result and the query,
     * and is null when the extra is absent.
     */
    protected String mChannelGUID = null;
    protected boolean mIsFromPlayback = false;

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.smartsearch_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootLayout) {
        // All views are bound before doRefresh at the end of init, because doRefresh and
        // notifyTaskComplete use the swipe layout and the list.
        mContentView = rootLayout;
        mLayoutTitle = rootLayout.findViewById(R.id.ll_title);
        mLayoutNoData = rootLayout.findViewById(R.id.ll_no_data);
        mLayoutProgress = rootLayout.findViewById(R.id.ll_progress);
        mViewSeeMore = rootLayout.findViewById(R.id.tvMore);
        mTVProgress = rootLayout.findViewById(R.id.tvProgress);
        mTextViewTitle = rootLayout.findViewById(R.id.tvTitle);
        mSwipeRefreshLayout = rootLayout.findViewById(R.id.swipe_refresh_layout);
        mSmartSearchRecyclerView = rootLayout.findViewById(R.id.smart_search_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mSmartSearchRecyclerView.setLayoutManager(layoutManager);
        mSmartSearchRecyclerView.setHasFixedSize(true);
        mSmartSearchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is kept off. Loading is shown through the host activity's dialog
        // instead (see showLoadingDialog).
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefresh();
            }
        });

        rootLayout.findViewById(R.id.btn_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortBtnClicked();
            }
        });
        mBtnFilter = rootLayout.findViewById(R.id.btn_filter);
        ((ImageButton)mBtnFilter).getDrawable().setColorFilter(mFilter.isEmpty() ? getActivity().getColor(R.color.qvr_on_surface) : getActivity().getColor(R.color.HeaderTextColor), PorterDuff.Mode.SRC_ATOP);
        mBtnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterBtnClicked();
            }
        });
        // 20480 is the same update type that notifyServerUpdate filters on. deinit removes this
        // registration.
        mQVRServiceManager.registerListener(this, 20480);
        // Both extras are read before doRefresh, because the query needs mChannelGUID. They are
        // also forwarded to the add-task screen.
        mIsFromPlayback = getActivity().getIntent().getBooleanExtra("isFromPlayback", false);
        mChannelGUID = getActivity().getIntent().getStringExtra("Channel");
        doRefresh();
        return true;
    }

    @Override
    protected void deinit() {
        // Persists the sort order only if the content server is still the one seen at
        // construction, so one server's choice is not saved under another.
        if(Objects.equals(mSortServerId, mQVRServiceManager.getContentServerID()))
            mQVRServiceManager.RememberSmartSearchRecyclerViewSortMethod(mSortMethod);
        mQVRServiceManager.unregisterListener(this);
    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check skips refreshing before init has bound the views. Once init has run, a
        // resume that comes while init's query is still pending is dropped by mIsRefreshing.
        if(mSwipeRefreshLayout != null) {
            doRefresh();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.smart_search);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // An inflation failure is only logged, leaving the menu without this fragment's items.
        try {
            inflater.inflate(R.menu.smartsearchfragment_menu, menu);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // The add action opens SmartSearchAddTaskActivity with request code 32, passing on the
        // same channel and playback flag. Other items go to the superclass.
        if(item.getItemId() == R.id.action_add) {
            try {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SmartSearchAddTaskActivity.class);
                intent.putExtra("Channel", mChannelGUID);
                intent.putExtra("isFromPlayback", mIsFromPlayback);
                startActivityForResult(intent, 32);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    public String getChannelGuid(){
        return mChannelGUID;
    }
    @Override
    public void notifyTaskComplete(QVRRequest<?> qvrRequest) {
        if(qvrRequest instanceof QuerySmartSearchTask) {
            // The result is stored under the channel before the new adapter is built with the
            // current filter and sort.
            mQVRServiceManager.setSmartSearchResult(mChannelGUID, ((QuerySmartSearchTask) qvrRequest).getResult());
            mSmartSearchRecyclerView.setAdapter(new SmartSearchRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
            SmartSearchRecyclerViewAdapter adapter = (SmartSearchRecyclerViewAdapter)mSmartSearchRecyclerView.getAdapter();
            if(adapter != null) {
                // An empty list hides the title row and shows the no-data layout. Otherwise the
                // title shows the count, e.g. "5 items", formatted with Locale.US digits.
                mLayoutTitle.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                mLayoutNoData.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                mTextViewTitle.setText(String.format(Locale.US,"%d %s", adapter.getItemCount(), getString(R.string.items)));
            }
            mSwipeRefreshLayout.setRefreshing(false);
            mIsRefreshing = false;
            // Clears the refresh state and hides the loading dialog, so later doRefresh calls can
            // start a new query.
            showLoadingDialog(false, false);
            // Each pending value becomes the result of ShowSnackBarTasks, which is true only when
            // a snackbar was shown. For example, a task that ended "done" gets true, while one
            // that ended "failed" stays false.
            mShowSnackBarTasks.replaceAll((taskId, show) -> ShowSnackBarTasks(taskId));
            // Drop the tasks whose snackbar has been shown
            mShowSnackBarTasks.entrySet().removeIf(item -> item.getValue());

        }
        else if(qvrRequest instanceof DoSmartSearchActionTask) {
            // Reloads the list so that a retried, cancelled or deleted task appears in its new
            // state.
            doRefresh();
        }
    }

    protected void doRefresh()
    {
        // Calls made while a query is in flight are ignored rather than queued. The running
        // query's completion already redraws the list.
        if(!mIsRefreshing) {
            // Order matters: the dialog is shown and the flag is set before the cached result is
            // emptied and the query is sent, with this fragment as callback.
            showLoadingDialog(true, true);
            mSwipeRefreshLayout.setRefreshing(false);
            mIsRefreshing = true;
            mQVRServiceManager.setSmartSearchResult(mChannelGUID, new HashMap<>());
            mQVRServiceManager.querySmartSearchTask(mChannelGUID, this);
        }
    }

    protected void showLoadingDialog(boolean isShow, boolean isCancelable) {
        // Only a SmartSearchActivity host has the loading dialog. Under any other host this does
        // nothing, and exceptions are only logged.
        try {
            if(getActivity() instanceof  SmartSearchActivity) {
                ((SmartSearchActivity)getActivity()).showLoadingDialog(isShow, isCancelable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void notifyServerUpdate(int listUpdateType, Object object, String serverId) {
        try {
            // Only map payloads of the registered type are handled. Updates are also ignored until
            // the first query has set an adapter, and ignored if the service manager says they
            // belong to another channel.
            if(listUpdateType == 20480 && object instanceof Map) {
                Map<String, Object> updateItem = (Map)object;
                if(mSmartSearchRecyclerView.getAdapter() != null && mQVRServiceManager.isSmartSearchUpdateFor(mChannelGUID, updateItem)) {
                    // A missing or non-String task_id or status becomes "". An empty ID ends
                    // handling.
                    String taskID = updateItem.get("task_id") == null || !(updateItem.get("task_id") instanceof String) ? "" : (String)updateItem.get("task_id");
                    String taskStatus = updateItem.get("status") == null || !(updateItem.get("status") instanceof String) ? "" : (String)updateItem.get("status");
                    if(taskID.isEmpty()){
                        return;
                    }
                    else if(!mQVRServiceManager.isSmartSearchItemExist(taskID)) {
                        doRefresh();
                        return;
                    }
                    // A task the service manager knows but the current adapter does not contain is
                    // skipped without touching its row.
                    if(!((SmartSearchRecyclerViewAdapter)mSmartSearchRecyclerView.getAdapter()).isTaskIDExist(taskID)) {
                        return;
                    }
                    ((SmartSearchRecyclerViewAdapter)mSmartSearchRecyclerView.getAdapter()).updateSmartSearchItemViewHolder(taskID);
                    // "done", "cancelled" and "failed" are all handled the same way. The task is
                    // queued for a snackbar and the list is reloaded. ShowSnackBarTasks later
                    // shows a snackbar only for "done".
                    if(taskStatus.compareToIgnoreCase("done") == 0) {
                        mShowSnackBarTasks.put(taskID, false);
                        doRefresh();
                    } else if(taskStatus.compareToIgnoreCase("cancelled") == 0 || taskStatus.compareToIgnoreCase("failed") == 0) {
                        mShowSnackBarTasks.put(taskID, false);
                        doRefresh();
                    }

                    // The progress bar is visible only while the reported status is "running".
                    mLayoutProgress.setVisibility(taskStatus.compareToIgnoreCase("running") == 0 ? View.VISIBLE : View.GONE);
                    // The percentage comes from the Integer "progress" entry, or 0 when the entry
                    // is missing. For example, progress 45 reads "... (45%)".
                    mTVProgress.setText(String.format("%s (%d%%)", getString(R.string.server_analyzing_progress), updateItem.containsKey("progress") ? (Integer)updateItem.get("progress") : 0));
                    // The listener is replaced on every update, so "see more" scrolls to the task
                    // reported most recently.
                    mViewSeeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if(mSmartSearchRecyclerView.getAdapter() != null && mSmartSearchRecyclerView.getAdapter() instanceof SmartSearchRecyclerViewAdapter)
                                    mSmartSearchRecyclerView.smoothScrollToPosition(((SmartSearchRecyclerViewAdapter) mSmartSearchRecyclerView.getAdapter()).getTaskPosition(taskID));
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a "done" task whose item holds an Integer result_num above zero opens playback. Any
     * other status or an empty item does nothing.
     */
    public void OnItemClick(final String taskStatus, final String taskID) {
        try {
            if(taskStatus.compareToIgnoreCase("done") == 0) {
                Map<String, Object> queryItem = mQVRServiceManager.getSmartSearchItem(taskID);
                if(queryItem.size() > 0 && queryItem.containsKey("result_num") && queryItem.get("result_num") instanceof Integer && (Integer)queryItem.get("result_num") > 0) {
                    Intent intent = new Intent();
                    // SINGLE_TOP reuses a LivePlaybackActivity already on top instead of stacking
                    // a new one. The channel, the start_time Long and the task ID select what it
                    // plays.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(getActivity(), LivePlaybackActivity.class);
                    intent.putExtra("CHANNEL_GUID", (String)queryItem.get("channel_id"));
                    intent.putExtra("PLAYBACK_START_TIME", ((Long)queryItem.get("start_time")).longValue());
                    intent.putExtra("SMART_SEARCH_ITEM", taskID);
                    startActivity(intent);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds but does not show a single-choice list dialog. OnMoreClick passes -1, so no row
     * starts checked. It returns null if building fails.
     */
    protected AlertDialog createMoreMenuDialog(ArrayList<String> arrayList, int checkedItem, DialogInterface.OnClickListener onItemClickListener) {
        AlertDialog alertDialog = null;
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            builder.setSingleChoiceItems(new ArrayAdapter<String>(getActivity(), R.layout.layout_choose_item, R.id.textView1, arrayList), checkedItem, onItemClickListener);
            builder.setCancelable(true);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * Builds two parallel lists: a dialog row at position i runs the action selectedItems.get(i).
     * A status not matched below yields an empty menu.
     */
    public void OnMoreClick(final String taskStatus, final String taskID) {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
            ArrayList<Integer> selectedItems = new ArrayList<>();
            ArrayList<String> menulist = new ArrayList<>();

            // Example: a "done" task with 3 results gives [See more, Delete] mapped to
            // [ACTION_PLAY, ACTION_DELETE]. With 0 results, only Delete is offered.
            if(taskStatus.compareToIgnoreCase("done") == 0) {
                if(mQVRServiceManager.getSmartSearchItem(taskID).containsKey("result_num") && (Integer)mQVRServiceManager.getSmartSearchItem(taskID).get("result_num") > 0) {
                    menulist.add(getString(R.string.see_more));
                    selectedItems.add(ACTION_PLAY);
                }
                menulist.add(getString(R.string.delete));
                selectedItems.add(ACTION_DELETE);
            }
            else if(taskStatus.compareToIgnoreCase("cancelled") == 0) {
                menulist.add(getString(R.string.retry));
                selectedItems.add(ACTION_RETRY);
                menulist.add(getString(R.string.delete));
                selectedItems.add(ACTION_DELETE);
            }
            else if(taskStatus.compareToIgnoreCase("failed") == 0) {
                menulist.add(getString(R.string.retry));
                selectedItems.add(ACTION_RETRY);

                menulist.add(getString(R.string.delete));
                selectedItems.add(ACTION_DELETE);
            }
            else if(taskStatus.compareToIgnoreCase("running") == 0 || taskStatus.compareToIgnoreCase("pending") == 0) {
                menulist.add(getString(R.string.cancel));
                selectedItems.add(ACTION_CANCEL);
            }

            mPopMenuDialog = createMoreMenuDialog(menulist, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Play goes through OnItemClick, which checks result_num again before opening
                    // playback.
                    if(selectedItems.get(which) == ACTION_PLAY)
                        OnItemClick(taskStatus, taskID);
                    else if(selectedItems.get(which) == ACTION_RETRY) {
                        // Each request returns to notifyTaskComplete as a DoSmartSearchActionTask,
                        // which reloads the list.
                        mQVRServiceManager.DoSmartSearchAction(taskID, "retryTask", SmartSearchFragment.this);
                    }
                    else if(selectedItems.get(which) == ACTION_CANCEL) {
                        mQVRServiceManager.DoSmartSearchAction(taskID, "cancelTask", SmartSearchFragment.this);
                    }
                    else if(selectedItems.get(which) == ACTION_DELETE) {
                        mQVRServiceManager.DoSmartSearchAction(taskID, "deleteTask", SmartSearchFragment.this);
                    }
                    mPopMenuDialog.dismiss();
                }
            });
            mPopMenuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the two sort options, with the current mSortMethod checked.
     */
    protected void onSortBtnClicked() {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
            ArrayList<String> options = new ArrayList<>();
            options.add(String.format("%s (%s)", getString(R.string.created_date), getString(R.string.str_ascending)));
            options.add(String.format("%s (%s)", getString(R.string.created_date), getString(R.string.str_descending)));
            mPopMenuDialog = showSortDialog(R.string.sorting, options, mSortMethod, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The chosen row index becomes the sort method. Only the adapter is
                        // rebuilt, because reordering leaves the item count in the title
                        // unchanged.
                        mSortMethod = which;
                        mSmartSearchRecyclerView.setAdapter(new SmartSearchRecyclerViewAdapter(getContext(), SmartSearchFragment.this, mFilter, mSortMethod));
                        // Saved right away as well as in deinit. This save does not check the
                        // server ID.
                        mQVRServiceManager.RememberSmartSearchRecyclerViewSortMethod(mSortMethod);
                        mPopMenuDialog.dismiss();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers five filter rows, indices 0 to 4 in the order added.
     */
    protected void onFilterBtnClicked() {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
            ArrayList<String> filterOptions = new ArrayList<>();
            filterOptions.add(getString(R.string.filter_all));
            filterOptions.add(getString(R.string.processing));
            filterOptions.add(getString(R.string.completed));
            filterOptions.add(getString(R.string.cancelled));
            filterOptions.add(getString(R.string.failed));
            // The checked row is the current filter's value in mapSmartSearchTaskStatus, or row 0
            // ("all") when no filter is set or the key is unknown.
            mPopMenuDialog = showSortDialog(R.string.filter, filterOptions,!mFilter.isEmpty() && QVRServiceManager.mapSmartSearchTaskStatus.containsKey(mFilter) ?QVRServiceManager.mapSmartSearchTaskStatus.get(mFilter) : 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Reverse lookup: the filter becomes the first key whose Integer value
                        // equals the chosen row. If no key matches, the filter stays "" and all
                        // tasks are listed.
                        mFilter = "";
                        for(Map.Entry mapElement : QVRServiceManager.mapSmartSearchTaskStatus.entrySet()) {
                            if((Integer)mapElement.getValue() == which) {
                                mFilter = (String)mapElement.getKey();
                                break;
                            }
                        }

                        mSmartSearchRecyclerView.setAdapter(new SmartSearchRecyclerViewAdapter(getContext(), SmartSearchFragment.this, mFilter, mSortMethod));
                        if(mSmartSearchRecyclerView.getAdapter() != null) {
                            // Unlike sorting, filtering changes what is listed, so the count in
                            // the title is rewritten along with the icon tint.
                            mTextViewTitle.setText(String.format(Locale.US,"%d %s", mSmartSearchRecyclerView.getAdapter().getItemCount(), getString(R.string.items)));
                            ((ImageButton)mBtnFilter).getDrawable().setColorFilter(mFilter.isEmpty() ? getActivity().getColor(R.color.qvr_on_surface) : getActivity().getColor(R.color.HeaderTextColor), PorterDuff.Mode.SRC_ATOP);
                        }
                        mPopMenuDialog.dismiss();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the dialog at once and returns the shown instance, which callers keep in
     * mPopMenuDialog to dismiss later. It has no exception handling of its own, so failures reach
     * the callers' catch blocks.
     */
    protected AlertDialog showSortDialog(int titleId, ArrayList<String> optionsList, int checkId, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        builder.setCancelable(true);
        builder.setTitle(titleId);
        builder.setSingleChoiceItems(new ArrayAdapter<>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, optionsList), checkId, onClick);
        return builder.show();
    }

    /**
     * Returns true only when the item exists, the content view is bound, the status is "done" and
     * the snackbar has been shown. A false result keeps the task in mShowSnackBarTasks for the
     * next completed query.
     */
    protected boolean ShowSnackBarTasks(String taskID) {
        try {
            final Map<String, Object> smartSearchItem = mQVRServiceManager.getSmartSearchItem(taskID);
            if(smartSearchItem.isEmpty() || mContentView == null) {
                return false;
            }
            if(smartSearchItem.get("status").toString().compareToIgnoreCase("done") == 0) {
                QVRChannelEntry channel = QVRServiceManager.getInstance().getChannel((String) smartSearchItem.get("channel_id"));
                final int resultNum = (Integer)smartSearchItem.get("result_num");
                // The message reads type, channel name, then the completion text on a second line.
                // The View action label is set only when there are results. Otherwise the label is
                // empty and a click does nothing.
                Snackbar.make(mContentView, String.format("%s - %s\n%s", QVRServiceManager.getSmartSearchItemType(smartSearchItem), channel.getChannelName(), getString(R.string.has_been_completed)), Snackbar.LENGTH_LONG).setAction((resultNum > 0 ? getString(R.string.view) :""), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if(resultNum > 0) {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.setClass(getActivity(), LivePlaybackActivity.class);
                                intent.putExtra("CHANNEL_GUID", (String) smartSearchItem.get("channel_id"));
                                intent.putExtra("PLAYBACK_START_TIME", ((Long) smartSearchItem.get("start_time")).longValue());
                                intent.putExtra("SMART_SEARCH_ITEM", taskID);
                                startActivity(intent);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();

                return true;
            }
            return false;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
