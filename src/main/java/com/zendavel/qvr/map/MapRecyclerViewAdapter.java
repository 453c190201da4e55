/*
 * Backs the emap list screen: rows come either from the active server's emap list or, in
 * aggregated mode, from a cross-server snapshot, and are then filtered by name or tag and sorted
 * by name. applyMapList rebuilds the row list and its per-row server provenance together.
 * reloadIfChanged then passes a content signature through a rebind gate before notifying the view.
 * Binding loads each map image asynchronously and applies it only if the holder still shows the
 * same row. Row and more-button clicks first make the row's server active in aggregated mode, then
 * hand off to the parent MapFragment.
 */
package com.zendavel.qvr.map;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.GlideOptions;
import com.zendavel.qvr.common.GlideComponent.decoder.QVRProEmapDecoder;
import com.zendavel.qvr.common.RebindGate;
import com.zendavel.qvr.multiserver.AggregatedEmapDataSource;
import com.zendavel.qvr.multiserver.ServerDisplayNames;
import com.zendavel.qvr.qvrasynctask.GetEmapImageUriTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

public class MapRecyclerViewAdapter extends RecyclerView.Adapter<MapRecyclerViewAdapter.MapTextViewHolder> {

    public static final int SORT_NAME_ASC = 0;
    public static final int SORT_NAME_DES = 1;

    /**
     * One service-manager instance shared by all adapters; it supplies emap lists, image URIs, URL
     * wrappers, the stored sort choice and server switching.
     */
    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Search text matched against names and tags; an empty string disables filtering and keeps
     * every source row, including null rows.
     */
    protected String mFilter = "";
    /**
     * Rows currently shown; applyMapList may replace this reference rather than refill it, so read
     * rows through this field instead of keeping a saved reference.
     */
    protected ArrayList<EmapInfo> mMapList = new ArrayList<>();

    // Multi-server: when true, rows come from AggregatedEmapDataSource across servers;
    // false uses the active server's emap list.
    protected boolean mAggregatedMode = false;
    // Per-row provenance for the aggregated list (rebuilt with sourceMapList()).
    private final IdentityHashMap<EmapInfo, AggregatedEmapDataSource.Entry> mRowEntry = new IdentityHashMap<>();
    /**
     * Server id passed to the aggregated snapshot, with null meaning all servers; sourceMapList
     * only consults it in aggregated mode.
     */
    protected String mServerFilter = null;

    /**
     * Both constructors overwrite this with their sortMethod argument.
     */
    protected int mSortMethod = mQVRServiceManager.getMapRecyclerViewSortMethod();

    private QBU_BaseFragment mParentFragment = null;
    private final LayoutInflater mLayoutInflater;
    /**
     * Holds the last accepted content signature so reloadIfChanged can skip notifyDataSetChanged
     * when nothing visible changed.
     */
    private final RebindGate mRebindGate = new RebindGate();


    /**
     * Rows are built immediately and without passing through the rebind gate, so the gate has not
     * yet accepted any signature.
     */
    public MapRecyclerViewAdapter(Context context, MapFragment parentFragment, String filter, int sortMethod) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = parentFragment;
        mFilter = filter;
        mSortMethod = sortMethod;
        applyMapList();
    }

    /**
     * Same as the other constructor but with no search filter; a parent that is not a MapFragment
     * gets no click callbacks, since the click handlers only forward to MapFragment.
     */
    public MapRecyclerViewAdapter(Context context, QBU_BaseFragment parentFragment, int sortMethod) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = parentFragment;
        mFilter = "";
        mSortMethod = sortMethod;
        applyMapList();
    }

    public String getFilter(){
        return mFilter;
    }

    /**
     * The callback may arrive after the holder was recycled, so the image is only loaded while the
     * holder still holds this exact EmapInfo object. A null serverId comes from rows without
     * provenance and makes the callback fall back to the active server's URL wrapper.
     */
    private void fetchImage(final EmapInfo iteminfo, final String serverId,
                            final MapTextViewHolder mapTextViewHolder) {
        mQVRServiceManager.getEmapImageUri(serverId, iteminfo.getGUID(), iteminfo.getHash(),
            new GetEmapImageUriTask.GetEmapImageUriTaskInterface() {
                @Override
                public void notifyGetEmapImageUri(String emapGuid, String emapImageUri) {
                    // Identity check: a recycled holder now showing another row must not receive
                    // this image.
                    if (mapTextViewHolder.mEmapInfo != iteminfo) {
                        return;
                    }
                    ImageView map = mapTextViewHolder.mIMMap;
                    // A local 'file://' URI is loaded directly as a file; otherwise the URI is
                    // wrapped for the row's server, or for the active server when none is known.
                    final Object target;
                    if (emapImageUri != null && emapImageUri.startsWith("file://")) {
                        target = new File(Uri.parse(emapImageUri).getPath());
                    } else if (serverId != null) {
                        target = new ServerUrlWrapper(serverId, emapImageUri, emapImageUri, null);
                    } else {
                        target = mQVRServiceManager.getServerUrlWrapper(emapImageUri);
                    }
                    final String emapFormat = iteminfo.isSVG()
                        ? "EMAP_SVG"
                        : "EMAP";
                    // The hash is the cache signature, so a map whose hash changes is reloaded
                    // instead of served from Glide's cache; the format option tells the emap
                    // decoder whether the data is SVG.
                    GlideApp.with(map)
                        .asBitmap()
                        .load(target)
                        .signature(new ObjectKey(iteminfo.getHash()))
                        .apply(GlideOptions.option(QVRProEmapDecoder.FORMAT_QVRPRO_EMAP, emapFormat))
                        .into(map);
                }

                @Override
                public void notifyTaskComplete(QVRRequest<?> qvrRequest) {

                }
            });
    }

    @Override
    public MapTextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MapTextViewHolder(mLayoutInflater.inflate(R.layout.layout_item_map_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MapTextViewHolder mapTextViewHolder, int i) {
        mapTextViewHolder.setAdapter(this);
        try
        {
            EmapInfo iteminfo = mMapList.get(i);
            AggregatedEmapDataSource.Entry entry = entryOf(iteminfo);
            String serverId = entry != null ? entry.serverId : null;
            mapTextViewHolder.setMapInfo(iteminfo);
            if(iteminfo != null)
            {
                fetchImage(iteminfo, serverId, mapTextViewHolder);
            }
            else
            {
                // A null row clears any pending or shown image, so a recycled view does not keep a
                // previous map.
                GlideApp.with(mapTextViewHolder.mIMMap).clear(mapTextViewHolder.mIMMap);
            }
            // Stores the id later used by both click handlers and sets the badge; both values are
            // null for rows without an entry.
            mapTextViewHolder.setServer(serverId, entry != null ? entry.serverName : null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mMapList.size();
    }

    /**
     * A null row skips the server swap by short-circuit and is still forwarded to the fragment as
     * null; a non-null row is forwarded only when swapActiveIfAggregatedRow allows it.
     */
    public void OnMapClick(EmapInfo mapinfo, String serverId) {
        if (mapinfo == null || swapActiveIfAggregatedRow(serverId)) {
            if (mParentFragment != null && mParentFragment instanceof MapFragment) {
                ((MapFragment)mParentFragment).OnMapClick(mapinfo);
            }
        }
    }

    /**
     * Toggle aggregated mode. Any effective change invalidates the rebind gate and
     * reloads the rows.
     */
    public void setAggregatedMode(boolean aggregated) {
        // Setting the current mode again does nothing, so no reload or rebind happens.
        if (mAggregatedMode == aggregated) {
            return;
        }
        // The mode is stored before reloading because sourceMapList reads it to choose the data
        // source.
        mAggregatedMode = aggregated;
        mRebindGate.invalidate();
        reloadIfChanged();
    }

    public boolean isAggregatedMode() {
        return mAggregatedMode;
    }

    /**
     * Multi-server filter: {@code null} = all servers, otherwise only that server's rows.
     */
    public void setServerFilter(String serverId) {
        // Null-safe equality: going from null to null, or to an equal id, is a no-op.
        if (mServerFilter == null ? serverId == null : mServerFilter.equals(serverId)) {
            return;
        }
        mServerFilter = serverId;
        mRebindGate.invalidate();
        reloadIfChanged();
    }

    /**
     * Recompute the displayed rows from the active data source, then rebind only if the
     * resulting content signature changed.
     *
     * @return true if the adapter rebound
     */
    public boolean reloadIfChanged() {
        applyMapList();
        // The signature is taken after the rows and provenance are rebuilt, so it describes the
        // new content; on rejection the view keeps its current binding.
        if (!mRebindGate.accept(contentSignature())) {
            return false;
        }
        notifyDataSetChanged();
        return true;
    }

    /**
     * Encodes each row as length-prefixed fields ending in ';', so a change in GUID, name, tag,
     * server or hash alters the string. For GUID "g1", name "Lobby", no tag, no entry and hash
     * "h", the row reads "2:g15:Lobby-1:-1:-1:1:h;". The lengths keep boundaries unambiguous: name
     * "ab" with tag "c" gives "2:ab1:c", unlike name "a" with tag "bc", which gives "1:a2:bc".
     */
    private String contentSignature() {
        // The capacity is only a size hint of 64 characters per row.
        StringBuilder sb = new StringBuilder(mMapList.size() * 64);
        for (int i = 0; i < mMapList.size(); i++) {
            EmapInfo emap = mMapList.get(i);
            // A null row gets its own marker, so adding or removing null rows still changes the
            // signature.
            if (emap == null) {
                sb.append("null;");
            } else {
                field(sb, emap.getGUID());
                field(sb, emap.getName());
                field(sb, emap.getTag());
                AggregatedEmapDataSource.Entry entry = entryOf(emap);
                field(sb, entry != null ? entry.serverId : null);
                field(sb, entry != null ? entry.serverName : null);
                field(sb, emap.getHash());
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * A length of -1 marks null, which no real string can have, so null stays distinct from an
     * empty value ("0:").
     */
    private static void field(StringBuilder sb, String value) {
        if (value == null) {
            sb.append("-1:");
        } else {
            sb.append(value.length()).append(':').append(value);
        }
    }

    /**
     * Activate the owning server before opening emap / more actions.
     *
     * @return true when the caller may continue (non-aggregated or swap succeeded).
     */
    private boolean swapActiveIfAggregatedRow(String serverId) {
        // Outside aggregated mode, or for rows without a server, no swap is needed and the caller
        // proceeds.
        if (!mAggregatedMode || serverId == null) {
            return true;
        }
        if (activateServer(serverId)) {
            return true;
        }
        // Activation failed: rebuild the rows from the source.
        reloadIfChanged();
        // False tells the caller not to open the map or its menu.
        return false;
    }

    /**
     * Row provenance from the last rebuild; null for a null or unmapped row.
     */
    AggregatedEmapDataSource.Entry entryOf(EmapInfo emap) {
        if (emap == null) {
            return null;
        }
        // The lookup is by object identity, so only the exact EmapInfo instances stored by the
        // last sourceMapList call are found; an equal copy returns null.
        return mRowEntry.get(emap);
    }

    protected List<AggregatedEmapDataSource.Entry> aggregatedSnapshot() {
        return AggregatedEmapDataSource.snapshot(mServerFilter);
    }

    /**
     * Makes the given server the active context; returns false when that fails.
     */
    protected boolean activateServer(String serverId) {
        return mQVRServiceManager.swapToExistingContext(serverId);
    }

    /**
     * Returns the unfiltered rows for the current mode and rebuilds mRowEntry alongside them.
     */
    private ArrayList<EmapInfo> sourceMapList() {
        // Cleared first so provenance never outlives the list it describes; in non-aggregated mode
        // it stays empty, so every entryOf lookup returns null.
        mRowEntry.clear();
        if (!mAggregatedMode) {
            return mQVRServiceManager.getEmapList();
        }
        ArrayList<EmapInfo> all = new ArrayList<>();
        for (AggregatedEmapDataSource.Entry entry : aggregatedSnapshot()) {
            all.add(entry.emap);
            // Null emaps are kept as rows but get no provenance entry; entryOf answers null for
            // them anyway.
            if (entry.emap != null) {
                mRowEntry.put(entry.emap, entry);
            }
        }
        return all;
    }

    /**
     * Replaces mMapList with the current source rows, filtered and sorted, without notifying the
     * view; callers such as reloadIfChanged decide that.
     */
    protected void applyMapList()
    {
        ArrayList<EmapInfo> sourceList = sourceMapList();
        // A null source is treated as empty, so the adapter shows no rows instead of failing.
        if (sourceList == null) {
            sourceList = new ArrayList<>();
        }
        mMapList.clear();

        if(mFilter.length() == 0)
        {
            // Without a filter, the returned list object itself becomes the row list and is then
            // sorted in place.
            mMapList = sourceList;
        }
        else
        {
            for(int i = 0; i < sourceList.size(); i++)
            {
                try
                {
                    EmapInfo iteminfo = sourceList.get(i);
                    // The filter and the field are folded the same way before matching, and a row
                    // stays if either its name or its tag matches.
                    if(CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(iteminfo.getName())) ||
                            CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(iteminfo.getTag())))
                    {
                        mMapList.add(iteminfo);
                    }
                }
                catch(Exception e)
                {
                    // A failing row is printed and left out; a null row always fails here because
                    // getName is called on it, so filtered lists never contain null rows.
                    e.printStackTrace();
                }
            }
        }

        // Only SORT_NAME_ASC sorts ascending; any other value, including SORT_NAME_DES, sorts
        // descending.
        EmapNameComparator comparator = new EmapNameComparator(mSortMethod == MapRecyclerViewAdapter.SORT_NAME_ASC);
        Collections.sort(mMapList, comparator);
    }



    /**
     * Opens the more menu for the given GUID after activating the row's server in aggregated mode;
     * a failed swap stops here, and exceptions from the swap or the fragment are printed.
     */
    public void OnItemMoreClick(String guid, String serverId)
    {
        try
        {
            if (!swapActiveIfAggregatedRow(serverId)) {
                return;
            }
            if(mParentFragment != null && mParentFragment instanceof MapFragment)
            {
                ((MapFragment)mParentFragment).onMapMoreBtnClicked(guid);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Holds one row's views plus the row and server id last bound; the listeners read these fields
     * at click time, so they follow each rebind.
     */
    public static class MapTextViewHolder extends RecyclerView.ViewHolder{
        private MapRecyclerViewAdapter mAdapter = null;
        private EmapInfo mEmapInfo = null;
        private String mServerId = null;
        private ImageView mIMMap = null;
        private TextView mTVName = null;
        private ImageView mIMMore = null;

        private TextView mTVTag = null;
        private TextView mTVServerBadge = null;

        MapTextViewHolder(View view){
            super(view);
            mIMMap = view.findViewById(R.id.im_map);
            mTVName = view.findViewById(R.id.tv_name);
            mTVTag = view.findViewById(R.id.tv_tag);
            mIMMore = view.findViewById(R.id.im_more);
            mTVServerBadge = view.findViewById(R.id.tv_server_badge);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mAdapter != null)
                    {
                        mAdapter.OnMapClick(mEmapInfo, mServerId);
                    }
                }
            });

            mIMMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null rows have no GUID, so their more button does nothing, while a plain row
                    // click still forwards them.
                    if(mAdapter != null && mEmapInfo != null)
                    {
                        mAdapter.OnItemMoreClick(mEmapInfo.getGUID(), mServerId);
                    }
                }
            });
        }

        public void setAdapter(MapRecyclerViewAdapter adapter) {
            mAdapter = adapter;
        }

        public void setMapInfo(EmapInfo emapinfo) {
            mEmapInfo = emapinfo;
            if(emapinfo != null) {
                mTVName.setText(emapinfo.getName());
                mTVTag.setText(emapinfo.getTag());
            }
            else
            {
                mTVName.setText("");
                mTVTag.setText("");
            }
            // Visibility follows the text actually set, so a null or empty tag hides the tag line.
            if(mTVTag.getText().length() > 0)
            {
                mTVTag.setVisibility(View.VISIBLE);
            }
            else
            {
                mTVTag.setVisibility(View.GONE);
            }
        }

        public void setServer(String serverId, String serverName) {
            mServerId = serverId;
            ServerDisplayNames.applyBadge(mTVServerBadge, serverName);
        }
    }

    /**
     * Orders rows by name through compareNamesIgnoreCase, with the result negated for descending
     * order.
     */
    static class EmapNameComparator implements Comparator<EmapInfo>
    {
        boolean mIsAsc = false;
        EmapNameComparator(boolean isAsc)
        {
            mIsAsc = isAsc;
        }
        @Override
        public int compare(EmapInfo emapinfo1, EmapInfo emapinfo2) {
            // Null rows always sort after all other rows.
            if (emapinfo1 == null || emapinfo2 == null) {
                // For example, null versus a row gives 1 - 0 = 1, placing the null after it; two
                // nulls give 0.
                return (emapinfo1 == null ? 1 : 0) - (emapinfo2 == null ? 1 : 0);
            }
            try
            {
                int cmp = CommonFunctions.compareNamesIgnoreCase(emapinfo1.getName(), emapinfo2.getName()) * (mIsAsc ? 1 : -1);
                return cmp;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // A failing name comparison counts as equal; Collections.sort is stable, so such rows
            // keep their source order.
            return 0;
        }
    }
}
