/*
 * Lists face profiles in a RecyclerView with a search filter, a name sort and a per-profile action
 * menu. init wires the views and calls setupServiceChips to resolve the target server and subject.
 * It then calls doRefresh, which asks QVRServiceManager for the list with or without that target.
 * The result comes back through notifyFaceProfileList, which builds a new adapter with the current
 * filter and sort and updates the count or no-data view. mIsRefreshing stops a second query while
 * one is pending. The sort choice is stored only while the content server captured at construction
 * is unchanged. Item actions open the detail or edit activity with the target extras, or delete
 * and then refresh.
 */
package com.zendavel.qvr.faceprofile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.face.live.FaceTaskChipsView;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileListTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FaceProfileFragment extends QBU_BaseFragment implements QueryFaceProfileListTask.QueryFaceProfileListInterface, SearchView.OnQueryTextListener
{
    protected       QVRServiceManager    mQVRServiceManager  = QVRServiceManager.getInstance();
    private SwipeRefreshLayout  mSwipeRefreshLayout     = null;
    private RecyclerView        mProfileRecyclerView    = null;
    private TextView            mTextViewTitle          = null;
    /**
     * Set in doRefresh and cleared only in notifyFaceProfileList, including when the fragment is
     * detached; while it is true, doRefresh starts no query.
     */
    private Boolean             mIsRefreshing           = false;
    /**
     * Last result map. getProfileName reads its "profiles" list, and onQueryTextChange reuses it
     * so typing filters locally without a new query.
     */
    protected Map<String, Object> mProfileList = new HashMap<>();
    /**
     * Position in the sort dialog's list: 0 is name ascending and 1 is name descending. It is
     * loaded once from the stored value when the fragment is constructed.
     */
    protected int         mSortMethod = mQVRServiceManager.getFaceProfileRecyclerViewSortMethod();

    // Content server that mSortMethod belongs to; the sort is only persisted
    // on deinit while that server is still the content server.
    protected final String mSortServerId = mQVRServiceManager.getContentServerID();
    protected String mFilter = "";
    protected MenuItem mMenuSearchItem = null;
    protected SearchView mSearchView = null;
    protected ImageButton mBtnSort = null;
    private View mLayoutTitle = null;
    private View mLayoutNoData = null;
    private TextView mTvNoData = null;
    /**
     * Set from QueryFaceProfileListTask.isFailure on each result; it picks the no-data message in
     * updateEmptyState.
     */
    private boolean mQueryFailed = false;
    protected AlertDialog mPopMenuDialog = null;
    private FaceTaskChipsView mServiceChips = null;
    /**
     * An empty target makes queries and deletes use the QVRServiceManager overloads that take no
     * server or subject.
     */
    protected String mTargetServerId = "";
    protected String mTargetSubject  = "";
    /**
     * Maps each chip id to its group's representative service; it is cleared on every
     * setupServiceChips run and read by the chip listener.
     */
    private final Map<String, QVRServiceManager.FaceServiceRef> mChipRefs = new HashMap<>();

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.faceprofile_fragment;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() // 是否產生OptionMenu需根據此方法回傳值來決定
    {
        return true;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        mLayoutTitle = rootView.findViewById(R.id.ll_title);
        mLayoutNoData = rootView.findViewById(R.id.ll_no_data);
        mTvNoData = rootView.findViewById(R.id.tv_no_data);
        mTextViewTitle = rootView.findViewById(R.id.tvTitle);
        mBtnSort = rootView.findViewById(R.id.btn_sort);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mProfileRecyclerView = rootView.findViewById(R.id.profile_list);
        mProfileRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Placeholder empty adapter so the list has one before the first result arrives;
        // notifyFaceProfileList replaces it.
        mProfileRecyclerView.setAdapter(new FaceProfileRecyclerViewAdapter(getActivity(), this, new HashMap<>(), ""));
        mProfileRecyclerView.setHasFixedSize(true);
        mProfileRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mSearchView != null && !mSearchView.isIconified()) {
                    mMenuSearchItem.collapseActionView();
                }
                doRefresh();
            }

        });

        mBtnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortBtnClicked();
            }
        });
        mServiceChips = rootView.findViewById(R.id.face_service_chips);
        // Must run before doRefresh, because it fills mTargetServerId, which chooses the query
        // overload.
        setupServiceChips();
        doRefresh();
        return true;
    }

    @Override
    protected void deinit() {
        // Only persist the sort if the content server hasn't changed since
        // mount, so another server's stored sort isn't overwritten.
        if (Objects.equals(mSortServerId, mQVRServiceManager.getContentServerID())) {
            mQVRServiceManager.RememberFaceProfileRecyclerViewSortMethod(mSortMethod);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-queries when returning from the detail or edit activity. If the query started in init
        // is still pending, this call does nothing.
        doRefresh();
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        try
        {
            inflater.inflate(R.menu.faceprofilefragment_menu, menu);
            mMenuSearchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) mMenuSearchItem.getActionView();

            // When the action view is not a SearchView instance, no filter listener is set and
            // mFilter stays "".
            if (mSearchView != null)
            {
                mSearchView.setOnQueryTextListener(this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add)
        {
            // No faceProfileID extra is added, so the edit activity sees an empty id; the target
            // extras are forwarded.
            Intent intent = new Intent(getActivity(), FaceProfileEditActivity.class);
            putTarget(intent);
            startActivity(intent);
            return true;
        }

        return false;
    }
    protected void onSortBtnClicked()
    {
        try
        {
            // Closes any open sort or more menu first, so only one is shown and mPopMenuDialog
            // always refers to the visible one.
            if (null != mPopMenuDialog)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            ArrayList<String> sortList = new ArrayList<>();
            sortList.add(getString(R.string.sort_by_name_ascending));
            sortList.add(getString(R.string.sort_by_name_descending));
            mPopMenuDialog = showSortDialog(R.string.Sort_channels_by, sortList, mSortMethod, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    try
                    {
                        // "which" is the position in sortList. The choice is stored right away,
                        // if the content server hasn't changed since mount.
                        mSortMethod = which;
                        // If a query is already pending, this call does nothing. The pending
                        // result still uses the new order, because notifyFaceProfileList reads
                        // mSortMethod when the result arrives.
                        doRefresh();
                        if (Objects.equals(mSortServerId, mQVRServiceManager.getContentServerID())) {
                            mQVRServiceManager.RememberFaceProfileRecyclerViewSortMethod(mSortMethod);
                        }
                        // mPopMenuDialog is the sort dialog that owns this listener, since it was
                        // assigned by showSortDialog before any click.
                        mPopMenuDialog.dismiss();
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    protected void showLoadingDialog(boolean flag)
    {
        try
        {
            // The loading indicator is shown only when the host is a BaseActionBarActivity;
            // otherwise the call does nothing.
            if ( getActivity() instanceof BaseActionBarActivity )
                ((BaseActionBarActivity)getActivity()).showLoadingDialog(flag, true);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    protected void doRefresh()
    {
        // Example: init calls doRefresh and, before the reply, onResume calls it again; the second
        // call returns here without querying.
        if ( !mIsRefreshing )
        {
            showLoadingDialog(true);
            mIsRefreshing = true;
            if ( hasTarget() )
                mQVRServiceManager.queryFaceProfileList(mTargetServerId, mTargetSubject, this);
            else
                mQVRServiceManager.queryFaceProfileList(this);
        }
    }

    // A target server selects which server the list query and profile actions go to.
    private boolean hasTarget() {
        // A null id and an empty id both count as no target.
        return mTargetServerId != null && !mTargetServerId.isEmpty();
    }

    public String getTargetServerId() { return mTargetServerId; }
    public String getTargetSubject()  { return mTargetSubject;  }

    private void putTarget(Intent intent) {
        // Without a target, no extras are added, so FaceProfileEditActivity reads both values as
        // "".
        if (hasTarget()) {
            intent.putExtra("target_server_id", mTargetServerId);
            intent.putExtra("target_subject",   mTargetSubject);
        }
    }

    /**
     * Resolves the target server/subject and shows one chip per face service
     * group when more than one group is available.
     */
    private void setupServiceChips() {
        // Values from the host are taken only when the host is FaceProfileActivity; otherwise the
        // current fields are kept.
        if (getActivity() instanceof FaceProfileActivity) {
            FaceProfileActivity host = (FaceProfileActivity) getActivity();
            mTargetServerId = host.getTargetServerId() != null ? host.getTargetServerId() : "";
            mTargetSubject  = host.getTargetSubject()  != null ? host.getTargetSubject()  : "";
        }
        // When not logged in, the chips are hidden and the host's target is kept as given, without
        // group resolution.
        if (!CenterSessionStore.isLoggedIn()) {
            if (mServiceChips != null) mServiceChips.setVisibility(View.GONE);
            return;
        }
        mChipRefs.clear();
        List<FaceServerGroups.Group> groups = FaceServerGroups.group(mQVRServiceManager.getAllFaceServiceRefs());
        FaceServerGroups.Group sel = FaceServerGroups.select(
                groups, mTargetServerId, mTargetSubject, mQVRServiceManager.getActiveServerID());
        // No group was selected, so the target is cleared and later queries use the default
        // overloads.
        if (sel == null) {
            mTargetServerId = "";
            mTargetSubject = "";
            if (mServiceChips != null) mServiceChips.setVisibility(View.GONE);
            return;
        }
        // Resolve the subject within the selected group.
        mTargetSubject = FaceServerGroups.subjectFor(sel, mTargetSubject);
        mTargetServerId = sel.serverId();
        // The target is still resolved when the layout has no chips view.
        if (mServiceChips == null) return;
        // With zero or one group there is nothing to switch between, so the chips are hidden.
        if (groups.size() <= 1) {
            mServiceChips.setVisibility(View.GONE);
            return;
        }
        List<FaceTaskChipsView.Chip> chips = new ArrayList<>();
        for (FaceServerGroups.Group g : groups) {
            mChipRefs.put(g.id, g.rep);
            chips.add(new FaceTaskChipsView.Chip(g.id, chipLabel(g), g.disabled));
        }
        // Labels are compared ignoring case, so "alpha" sorts before "Beta".
        Collections.sort(chips, (a, b) -> a.label.compareToIgnoreCase(b.label));
        mServiceChips.setShowAllChip(false);
        mServiceChips.setChips(chips);
        mServiceChips.setSelected(sel.id);
        // A tap points the target at that group's representative service and re-queries. The
        // fields change at once, even if doRefresh does nothing because a query is still pending.
        mServiceChips.setListener(chipId -> {
            QVRServiceManager.FaceServiceRef ref = mChipRefs.get(chipId);
            if (ref == null) return;
            mTargetServerId = ref.serverId != null ? ref.serverId : "";
            mTargetSubject  = (ref.service.subjName != null) ? ref.service.subjName : "";
            doRefresh();
        });
        mServiceChips.setVisibility(View.VISIBLE);
    }

    private String chipLabel(FaceServerGroups.Group g) {
        // Remote services with an address are labelled by address (and hardware
        // info); otherwise fall back to the Center display name, the server name,
        // the service name and finally the provider.
        String mdnsAddr = g.rep.service.address;
        if (mdnsAddr != null && !mdnsAddr.isEmpty() && !g.rep.service.isLocal()) {
            String hw = g.rep.service.hardwareInfo;
            if (hw != null && !hw.isEmpty()) return mdnsAddr + " (" + hw + ")";
            return mdnsAddr;
        }
        // Used only for local services or services without an address; it looks up a Center
        // display name by the group's server id.
        CenterAutonomy a = CenterTopology.findAutonomyByKey(g.serverId());
        String base = "";
        if (a != null && a.displayName != null) base = a.displayName;
        // getServerName's result is null-checked on the next line before use.
        if (base.isEmpty()) base = mQVRServiceManager.getServerName(g.serverId());
        if (base != null && !base.isEmpty()) return base;
        if (g.rep.service.name != null && !g.rep.service.name.isEmpty()) return g.rep.service.name;
        return g.rep.service.provider();
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.qvr_face_profile);
    }

    @Override
    public String getActionBarSubtitleString()
    {
        return "";
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> qvrRequest)
    {

    }

    public void OnItemClick(String faceProfileID)
    {
        // Opens the detail view for the tapped profile, forwarding the target so it addresses the
        // same server.
        Intent intent = new Intent(getActivity(), FaceProfileDetailActivity.class);
        intent.putExtra("faceProfileID", faceProfileID);
        putTarget(intent);
        startActivity(intent);
    }

    public void OnItemMoreClick(final String faceProfileID)
    {
        try
        {
            if (null != mPopMenuDialog)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            ArrayList<String> itemList = new ArrayList<String>();
            itemList.add(getString(R.string.profile_details));
            itemList.add(getString(R.string.edit_profile));
            itemList.add(getString(R.string.delete_profile));

            mPopMenuDialog = createMoreMenuDialog(itemList, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the position in itemList: 0 opens details, 1 opens edit with this
                    // id, and 2 asks to confirm deletion.
                    if (which == 0)
                    {
                        OnItemClick(faceProfileID);
                    }
                    else if (which == 1)
                    {
                        Intent intent = new Intent(getActivity(), FaceProfileEditActivity.class);
                        intent.putExtra("faceProfileID", faceProfileID);
                        putTarget(intent);
                        startActivity(intent);
                    }
                    else if (which == 2)
                    {
                        AlertDialog.Builder builder = CommonFunctions.createAlertDialog(getActivity());
                        builder
                                .setMessage(String.format(getString(R.string.really_delete), getProfileName(faceProfileID)))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showLoadingDialog(true);
                                        // The callback refreshes the list once the delete request
                                        // completes, without checking the result.
                                        QVRRequestCallback qvrRequestCallback = new QVRRequestCallback()
                                        {
                                            @Override
                                            public void notifyTaskComplete(QVRRequest<?> task)
                                            {
                                                doRefresh();
                                            }
                                        };
                                        if (hasTarget()) {
                                            mQVRServiceManager.doFaceProfileAction(mTargetServerId, mTargetSubject, new HashMap<>(), faceProfileID, "DELETE", qvrRequestCallback);
                                        } else {
                                            mQVRServiceManager.doFaceProfileAction(new HashMap<>(), faceProfileID, "DELETE", qvrRequestCallback);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);

                        builder.create();
                        builder.show();
                    }

                    // The more menu closes after any choice; for a delete, the confirm dialog was
                    // built and shown separately just above.
                    mPopMenuDialog.dismiss();
                }
            });
            
            mPopMenuDialog.show();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyFaceProfileList(Map<String, Object> profileList)
    {

        // Once the fragment is detached, only the refresh flag is cleared, so a later doRefresh
        // can query again; the views are left untouched.
        if ( !isAdded() || getActivity() == null )
        {
            mIsRefreshing = false;
            return;
        }

        mProfileList = profileList;
        mQueryFailed = QueryFaceProfileListTask.isFailure(profileList);

        // Filtering and sorting are done by the adapter, so each result gets a new adapter built
        // from the current mFilter and mSortMethod.
        mProfileRecyclerView.setAdapter(new FaceProfileRecyclerViewAdapter(getActivity(), FaceProfileFragment.this, profileList, mFilter, mSortMethod));
        FaceProfileRecyclerViewAdapter adapter = (FaceProfileRecyclerViewAdapter) mProfileRecyclerView.getAdapter();
        // The count comes from the adapter after filtering, so the title shows how many profiles
        // match the search.
        if (adapter != null) updateEmptyState(adapter.getItemCount());

        showLoadingDialog(false);
        mIsRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mFilter = newText;
        // Rebuilds from the cached mProfileList, so search text filters without a network request.
        mProfileRecyclerView.setAdapter(new FaceProfileRecyclerViewAdapter(getActivity(), FaceProfileFragment.this, mProfileList, mFilter, mSortMethod));
        FaceProfileRecyclerViewAdapter adapter = (FaceProfileRecyclerViewAdapter) mProfileRecyclerView.getAdapter();
        if (adapter != null) updateEmptyState(adapter.getItemCount());
        return false;
    }

    private void updateEmptyState(int count) {
        // A count of 1 uses the singular string; other counts go into the plural format, for
        // example 3 gives the d_profiles text with 3. At 0 the title is hidden anyway.
        mTextViewTitle.setText(count == 1
                ? String.format(getString(R.string._1_profile))
                : String.format(getString(R.string.d_profiles), count));
        mLayoutTitle.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        mLayoutNoData.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        if (mTvNoData != null) {
            // An empty list shows the connection error message when the query failed, and the
            // generic no-data message otherwise.
            mTvNoData.setText(mQueryFailed
                    ? R.string.Unable_to_connect_to_the_server
                    : R.string.noAll);
        }
    }

    protected AlertDialog showSortDialog(int title, ArrayList<String> name, int selected, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        builder.setCancelable(true);
        builder.setTitle(title);
        // The selected position pre-checks the current sort; a tap calls the listener with the
        // tapped position.
        builder.setSingleChoiceItems(new ArrayAdapter<String>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, name), selected, listener);
        return builder.show();
    }

    protected AlertDialog createMoreMenuDialog(ArrayList<String> name, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder;
        AlertDialog alertDialog = null;

        try
        {
            builder = CommonFunctions.createAlertDialogV2(getActivity());
            // -1 leaves no entry pre-selected, so any tap in the more menu is a fresh choice.
            builder.setSingleChoiceItems(new ArrayAdapter<String>(getActivity(), R.layout.layout_choose_item,
                    R.id.textView1, name), -1, listener);
            builder.setCancelable(true);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return alertDialog;

    }

    protected String getProfileName(String faceProfileID)
    {
        // Falls back to the id itself when the list lacks "profiles", no entry matches, or a cast
        // fails.
        String profileName= faceProfileID;

        try
        {
            if (null != mProfileList && mProfileList.containsKey("profiles") )
            {
                ArrayList<Map<String,Object>> profiles = (ArrayList) mProfileList.get("profiles");
                for (Map<String, Object> info : profiles)
                {
                    // Matches with equals on the stored "profile_id" value, so that value must
                    // equal the string id passed in.
                    if (info.containsKey("profile_id") && info.get("profile_id").equals(faceProfileID))
                    {
                        profileName = (String) info.get("name");
                        break;
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return profileName;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        // Never consumes the back press.
        return false;
    }
}
