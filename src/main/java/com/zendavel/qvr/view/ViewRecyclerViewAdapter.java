package com.zendavel.qvr.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.RebindGate;
import com.zendavel.qvr.multiserver.AggregatedViewDataSource;
import com.zendavel.qvr.multiserver.ServerDisplayNames;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists Views either from the current server or, in aggregated mode, from several servers. Rows
 * are filtered by name or tag, sorted by name, and the adapter notifies only when the visible
 * content signature changes.
 */
public class ViewRecyclerViewAdapter extends RecyclerView.Adapter<ViewRecyclerViewAdapter.ViewTextViewHolder> {
    public static final int SORT_NAME_ASC       = 0;
    public static final int SORT_NAME_DES       = 1;

    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    protected String                            mFilter         = "";
    protected ArrayList<QMatrixViewInfo>        mViewList = new ArrayList<>();
    /** True when listing Views from multiple servers; rows can come from different servers. */
    protected boolean mAggregatedMode = false;
    /** Maps view GUID -> owning server id, for the currently listed rows. */
    protected HashMap<String, String> mEntryServerId = new HashMap<>();
    /** Maps each view GUID to its server name for the per-row badge. Unmodifiable once assigned. */
    private Map<String, String> mViewIdToServerName = Collections.emptyMap();
    /** Server filter passed to the aggregated snapshot; null for none. */
    protected String mServerFilter = null;

        /**
         * Constructors overwrite this. Any value other than SORT_NAME_ASC sorts descending.
         */
        protected                                   int mSortMethod     = mQVRServiceManager.getViewRecyclerViewSortMethod();
    private QBU_BaseFragment mParentFragment = null;
    private final RebindGate mRebindGate = new RebindGate();
    private final LayoutInflater mLayoutInflater;

    public ViewRecyclerViewAdapter(Context context, ViewFragment viewContentFragment, String filter, int sortMethod )
    {
        mLayoutInflater = LayoutInflater.from(context);


        mParentFragment = viewContentFragment;
        mFilter         = filter;
        mSortMethod     = sortMethod;

                // Fills the list before the adapter is attached, so no notify is needed here.
                applyViewList();

    }

    public ViewRecyclerViewAdapter(Context context, QBU_BaseFragment viewContentFragment,int sortMethod )
    {
        mLayoutInflater = LayoutInflater.from(context);


        mParentFragment = viewContentFragment;
        mFilter         = "";
        mSortMethod     = sortMethod;

                applyViewList();

    }

    public String getFilter()   {
        return mFilter;
    }

    @Override
    public ViewTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.layout_item_matrix_view, parent, false);
        return new ViewTextViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewTextViewHolder holder, int position) {
        holder.setAdapter(this);
        try
        {
            // An out-of-range position or a failing bind is logged instead of propagating out of
            // the bind.
            QMatrixViewInfo viewInfo = mViewList.get(position);
            holder.setViewInfo(viewInfo);
            // Which server's badge to show (no entry in single-server mode).
            holder.setServerName(viewInfo != null ? mViewIdToServerName.get(viewInfo.getGUID()) : null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        return mViewList.size();
    }

    public void OnViewClick(QMatrixViewInfo viewInfo)
    {
        if(viewInfo != null) {
            // The active server is swapped before the fragment handles the click, so the opened
            // View resolves against its owning server.
            swapActiveIfAggregatedRow(viewInfo.getGUID());
        }

        if(mParentFragment != null && mParentFragment instanceof ViewFragment)
        {
            ((ViewFragment)mParentFragment).OnViewClick(viewInfo);
        }
    }

    public void setAggregatedMode(boolean aggregated) {
        // An unchanged mode returns early, so the gate is not invalidated and nothing reloads.
        if (mAggregatedMode == aggregated) return;
        mAggregatedMode = aggregated;
        // Mode flip rebuilds the list from the other data source -> force the next repopulate.
        mRebindGate.invalidate();
        reloadIfChanged();
    }

    /** Whether the list is currently showing aggregated rows (multi-server). */
    public boolean isAggregatedMode() { return mAggregatedMode; }

    /** Sets the server filter used for aggregated rows and reloads. */
    public void setServerFilter(String serverTag) {
        // Null-safe equality: passing the same filter again, including null, does nothing.
        if (mServerFilter == null ? serverTag == null : mServerFilter.equals(serverTag)) return;
        mServerFilter = serverTag;
        // Server-filter flip changes the visible Views -> force the next repopulate.
        mRebindGate.invalidate();
        reloadIfChanged();
    }

    /** Rebuilds the list and notifies only when the content signature changed. */
    public boolean reloadIfChanged() {
        // The list is always rebuilt, even when the signature matches and no notify follows.
        applyViewList();
        if (!mRebindGate.accept(contentSignature())) {
            return false;
        }
        notifyDataSetChanged();
        return true;
    }

    /** Stable content key: view GUID/name/tag/server-name badge plus channel GUIDs. */
    private String contentSignature() {
        // The capacity of 64 chars per row is only a sizing guess. The builder grows past it.
        StringBuilder b = new StringBuilder(mViewList.size() * 64);
        for (int i = 0; i < mViewList.size(); i++) {
            QMatrixViewInfo view = mViewList.get(i);
            // A null row still takes its own slot, so list positions stay aligned in the
            // signature.
            if (view == null) { b.append("null;"); continue; }
            field(b, view.getGUID());
            field(b, view.getName());
            field(b, view.getTag());
            // Row badge text uses mViewIdToServerName.get(guid).
            field(b, mViewIdToServerName.get(view.getGUID()));
            // The cell count comes before the channel GUIDs, so channels cannot shift between a
            // row and its neighbour without changing the key.
            b.append(view.getCellCount()).append(':');
            for (int c = 0; c < view.getCellCount(); c++) {
                field(b, view.getChannelGUIDFromCell(c));
            }
            b.append(';');
        }
        return b.toString();
    }

    /** Length-prefix each field to avoid delimiter collisions ("null" literal vs real null). */
    private static void field(StringBuilder b, String s) {
        // A null string becomes "-1:", an empty string "0:", and "null" becomes "4:null", so these
        // three never collide.
        if (s == null) { b.append("-1:"); }
        else { b.append(s.length()).append(':').append(s); }
    }

    private void swapActiveIfAggregatedRow(String viewGuid) {
        // Swap the active server context to the opened row's owning server.
        if (!mAggregatedMode || mEntryServerId.isEmpty() || viewGuid == null) return;
        String serverId = mEntryServerId.get(viewGuid);
        if (serverId != null) activateServer(serverId);
    }

    /**
        * Returns the owning server id for the row with this GUID when this adapter is displaying
        * aggregated (multi-server) Views; returns {@code null} otherwise (single-server,
        * or the GUID does not resolve to any known row).
        */
    public String serverIdOf(String cellGuid) {
        if (!mAggregatedMode || cellGuid == null) return null;
        return mEntryServerId.get(cellGuid);
    }

        /** Supplies the aggregated entry snapshot for the current server filter. */
    protected List<AggregatedViewDataSource.Entry> aggregatedSnapshot() {
        return AggregatedViewDataSource.snapshot(mServerFilter);
    }

        /** Switches the service manager to the given server's existing context. */
    protected void activateServer(String serverId) {
        mQVRServiceManager.swapToExistingContext(serverId);
    }

    private ArrayList<QMatrixViewInfo> sourceViewList() {
        // Cleared on every rebuild, so GUIDs from an earlier snapshot stop resolving to a server.
        mEntryServerId.clear();
        if (!mAggregatedMode) {
            // Single-server rows get no badge text.
            mViewIdToServerName = Collections.emptyMap();
            return mQVRServiceManager.getViewList();
        }
        ArrayList<QMatrixViewInfo> result = new ArrayList<>();
        HashMap<String, String> idToName = new HashMap<>();
        for (AggregatedViewDataSource.Entry e :
                aggregatedSnapshot()) {
            // Null views are still listed as rows but get no server mapping. If two entries share
            // a GUID, the later entry's server id and name win for both.
            result.add(e.view);
            // GUIDs are kept verbatim; the server is shown via the per-row badge.
            if (e.view != null && e.view.getGUID() != null) {
                mEntryServerId.put(e.view.getGUID(), e.serverId);
                idToName.put(e.view.getGUID(), e.serverName);
            }
        }
        // Replaced as a whole rather than mutated, so readers never see a half-built map.
        mViewIdToServerName = Collections.unmodifiableMap(idToName);
        return result;
    }

    protected void applyViewList()
    {
        ArrayList<QMatrixViewInfo> serverViewList = sourceViewList();
        // A null source is treated as an empty list.
        if (serverViewList == null) {
            serverViewList = new ArrayList<>();
        }

        mViewList.clear();

        // With an empty filter the source list itself becomes mViewList, uncopied, and is sorted
        // in place.
        if(mFilter.length() == 0)
        {
            mViewList = serverViewList;
        }
        else
        {
            for(int i = 0 ; i < serverViewList.size() ; i++)
            {
                try {

                                        // A row is kept when the folded filter matches its name or
                                        // its tag. A null row throws here, is logged, and is left
                                        // out.
                                        if(CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(serverViewList.get(i).getName()))
                                                || CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(serverViewList.get(i).getTag())) ){
                                                        mViewList.add(serverViewList.get(i));
                                                }
                                        }catch (Exception e)
                                        {
                                                e.printStackTrace();
                                        }
            }
        }

        ViewNameComparator nameComparator = new ViewNameComparator(mSortMethod == SORT_NAME_ASC);
        // Sorting runs after filtering, on whichever list mViewList now refers to.
        Collections.sort(mViewList, nameComparator);
    }


        /**
         * Holds one row. The adapter reference is set on every bind, so clicks route to the
         * current adapter.
         */
        public static class ViewTextViewHolder extends RecyclerView.ViewHolder {
        private ViewRecyclerViewAdapter                 mAdapter = null;
        private QMatrixViewInfo                         mViewInfo = null;
                private ImageView mIMView = null;
        private TextView                        mTVName = null;
                private ImageView mIMMore = null;

                private TextView                        mTVTag = null;
        private TextView mTVServerBadge = null;

        ViewTextViewHolder(final View view) {
            super(view);
            mTVName         = view.findViewById(R.id.tv_name);
            mTVTag          = view.findViewById(R.id.tv_tag);
                        mIMMore         = view.findViewById(R.id.im_more);
                        mIMView         = view.findViewById(R.id.im_view);
            mTVServerBadge  = view.findViewById(R.id.tv_server_badge);

                        view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before the first bind are ignored.
                    if(mAdapter != null)
                    {
                        mAdapter.OnViewClick(mViewInfo);
                    }
                }
            });

                        mIMMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAdapter != null && mViewInfo != null)
                    {
                        mAdapter.OnItemMoreClick(mViewInfo.getGUID());
                    }
                }
            });

        }

        public void setAdapter(ViewRecyclerViewAdapter adapter)
        {
            mAdapter = adapter;
        }

        public void setViewInfo(QMatrixViewInfo viewInfo)
        {
            mViewInfo = viewInfo;
            if(viewInfo != null) {
                mTVName.setText(viewInfo.getName());
                mTVTag.setText(viewInfo.getTag());

                                if(mIMView != null)
                {
                    GlideApp.with(mIMView).asBitmap().load(viewInfo).into(mIMView);
                }
            }else {
                mTVName.setText("");
                mTVTag.setText("");
            }

                        // The tag line is hidden whenever the displayed text is empty, including
                        // for a null row.
                        if(mTVTag.getText().length() > 0) mTVTag.setVisibility(View.VISIBLE);
            else mTVTag.setVisibility(View.GONE);
        }

        /** Applies the per-row server badge for the given server name. */
        public void setServerName(String serverName) {
            ServerDisplayNames.applyBadge(mTVServerBadge, serverName);
        }

            }

    public void OnItemMoreClick(String viewGuid)
    {
        try {
            // The server context switches before the fragment acts on the View's GUID.
            swapActiveIfAggregatedRow(viewGuid);
            if(mParentFragment != null && mParentFragment instanceof ViewFragment)
            {
                ((ViewFragment)mParentFragment).onViewMoreBtnClicked(viewGuid);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

        static class ViewNameComparator implements Comparator<QMatrixViewInfo> {
        boolean mIsAsc = true;
        ViewNameComparator(boolean isAsc)
        {
            mIsAsc = isAsc;
        }
        @Override
        public int compare(QMatrixViewInfo o1, QMatrixViewInfo o2) {
            // Null rows always sort after all other rows.
            if (o1 == null || o2 == null) {
                return (o1 == null ? 1 : 0) - (o2 == null ? 1 : 0);
            }
            int cmp = 0;
            try {
                // Descending order negates the comparison. A failure compares as equal and leaves
                // that pair's order to the stable sort.
                cmp = CommonFunctions.compareNamesIgnoreCase(o1.getName(), o2.getName()) * (mIsAsc? 1:-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cmp;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<QMatrixViewInfo> getViewList() {
        return mViewList;
    }
}
