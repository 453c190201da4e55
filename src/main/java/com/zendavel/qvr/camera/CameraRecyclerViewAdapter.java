package com.zendavel.qvr.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.common.ThumbnailFileCache;
import com.zendavel.qvr.multiserver.AggregatedCameraDataSource;
import com.zendavel.qvr.multiserver.ServerDisplayNames;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CameraRecyclerViewAdapter
 */

public class CameraRecyclerViewAdapter extends RecyclerView.Adapter<CameraRecyclerViewAdapter.CameraTextViewHolder> {
    public static final int SORT_CHANNEL = 0;
    public static final int SORT_NAME_ASC = 1;
    public static final int SORT_NAME_DES = 2;
    public static final int SORT_LAST_OPENED_TIME = 3;

    /**
     * Payload marking a details-only rebind: the label, status icons and row
     * chrome are repainted while the preview image is left as it is.
     */
    public static final Object PAYLOAD_DETAILS = new Object();

    /** Desaturation filter applied to the thumbnails of unreachable rows. */
    private static final ColorMatrixColorFilter GRAYSCALE_FILTER;

    static {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every pixel grey. The single filter instance is shared by all
        // holders.
        matrix.setSaturation(0f);
        GRAYSCALE_FILTER = new ColorMatrixColorFilter(matrix);
    }

    /**
     * Minimum spacing between "server is offline" toasts, so repeated taps
     * do not stack toasts.
     */
    private static final long UNREACHABLE_TOAST_COOLDOWN_MS = 2000L;

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected ArrayList<QVRChannelEntry> mChannelList = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    /**
     * {@code true} in aggregated mode, where the grid shows the channels of
     * several servers and attributes each row to its origin through
     * {@link #mEntryServerId}.
     */
    protected boolean mAggregatedMode = false;
    /**
     * Channel GUID -> serverId of the server the row belongs to. Populated
     * only in aggregated mode; empty means single-server behaviour.
     */
    protected java.util.HashMap<String, String> mEntryServerId = new java.util.HashMap<>();
    /**
     * Origin serverUID -> user-visible display name. Feeds the server
     * grouping and each card's badge; empty when no multi-server list is in
     * use.
     */
    private Map<String, String> mServerNameMap = Collections.emptyMap();
    /**
     * Server dimension filter: when non-null, only entries attributed to this
     * origin serverUID are shown. {@code null} = no filter.
     */
    protected String mServerFilter = null;
    protected Map<String, CameraTextViewHolder> mMapHolder = new HashMap<>();
    /**
     * Last rendered details per channel, keyed {@code serverId + "\n" + guid}
     * so that channels of different servers with the same GUID do not collide.
     */
    private final Map<String, CameraDisplayDetail> mRenderedDetails = new HashMap<>();
    protected String mFilter = "";
    protected int mFilterType = -1;
    protected int mSortMethod = 0;
    protected boolean mHiddenMoreButton = false;
    private boolean mIsCachedMode = false;
    /**
     * When {@code false}, item and more-button taps only show a read-only
     * hint instead of acting. Default {@code true}.
     */
    private boolean mInteractionEnabled = true;
    private long mLastUnreachableToastAt;
    private QVR_BaseFragmentWithHeader mParentFragment = null;

    /**
     * applyChannelList runs in each constructor, so getItemCount is valid before the first bind.
     */
    public CameraRecyclerViewAdapter(Context context, QVR_BaseFragmentWithHeader callee) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = callee;
        mFilter = "";
        mFilterType = -1;
        mSortMethod = CameraRecyclerViewAdapter.SORT_CHANNEL;
        applyChannelList();
    }

    public CameraRecyclerViewAdapter(Context context, QVR_BaseFragmentWithHeader callee, int filterType) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = callee;
        mFilter = "";
        mFilterType = filterType;
        // This constructor always hides the more button.
        mHiddenMoreButton = true;
        mSortMethod = CameraRecyclerViewAdapter.SORT_CHANNEL;
        applyChannelList();
    }

    public CameraRecyclerViewAdapter(Context context, QVR_BaseFragmentWithHeader callee, String nameFilter, int sortmethod) {
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = callee;
        mFilter = nameFilter;
        mFilterType = -1;

        mSortMethod = sortmethod;
        // Only this constructor takes the cached state from the service manager; the others start
        // live.
        mIsCachedMode = mQVRServiceManager.isCachedData();
        applyChannelList();
    }

    public boolean isCachedMode() {
        return mIsCachedMode;
    }

    public void setCachedMode(boolean cached) {
        if (mIsCachedMode == cached) {
            return;
        }
        mIsCachedMode = cached;
        // Repaint only the detail parts of every card (dim state and status
        // icons) instead of rebinding them all.
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_DETAILS);
    }

    /**
     * Disable (or re-enable) item and more-button taps. While disabled, a tap
     * only shows a read-only hint.
     */
    public void setInteractionEnabled(boolean enabled) {
        mInteractionEnabled = enabled;
    }

    /** See {@link #setInteractionEnabled(boolean)}; default {@code true}. */
    public boolean isInteractionEnabled() {
        return mInteractionEnabled;
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public int getChannelPosition(String channelGUID) {
        int iPosition = -1;
        try {
            for (int iIndex = 0; iIndex < mChannelList.size(); iIndex++) {
                // On duplicate GUIDs the first match wins. A null GUID on either side throws
                // inside the loop and the method returns -1.
                if (mChannelList.get(iIndex).getGUID().compareTo(channelGUID) == 0) {
                    iPosition = iIndex;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iPosition;
    }

    /**
     * Source rows for the grid. A Center session reads the whole store,
     * optionally filtered by server; single-server mode reads the store
     * verbatim; aggregated mode takes the aggregated snapshot and records
     * each row's origin in {@link #mEntryServerId}.
     */
    private ArrayList<QVRChannelEntry> sourceChannelList() {
        if (CenterSessionStore.isLoggedIn()) {
            // Channels carry their parent server; the server filter is applied
            // client-side by parentServerUID.
            mEntryServerId.clear();
            // mEntryServerId is cleared because Center rows carry their own parentServerUID, and
            // attribution from an earlier aggregated pass must not remain.
            ArrayList<QVRChannelEntry> all = mQVRServiceManager.getChannelList();
            // No server selected => show every store entry.
            if (mServerFilter == null) {
                // The list returned here is the store's own instance; selectRows copies it before
                // anything sorts it.
                return all;
            }
            ArrayList<QVRChannelEntry> filtered = new ArrayList<>(all.size());
            for (QVRChannelEntry entry : all) {
                if (mServerFilter.equals(entry.getParentServerUID())) {
                    filtered.add(entry);
                }
            }
            return filtered;
        }

        if (!mAggregatedMode) {
            mEntryServerId.clear();
            // The clear above empties attribution from an earlier aggregated pass, which leaves
            // swapActiveIfAggregatedRow with nothing to swap.
            return mQVRServiceManager.getChannelList();
        }

        ArrayList<QVRChannelEntry> rows = new ArrayList<>();
        mEntryServerId.clear();
        // The snapshot is already filtered by server; selectRows applies mServerFilter again by
        // parentServerUID.
        for (AggregatedCameraDataSource.Entry entry : AggregatedCameraDataSource.snapshot(mServerFilter)) {
            rows.add(entry.channel);
            String key = entry.channel != null ? entry.channel.getGUID() : null;
            if (key != null) {
                // A GUID that appears under two servers keeps the serverId of its later entry.
                mEntryServerId.put(key, entry.serverId);
            }
        }
        return rows;
    }

    /**
     * In a Center session, a row whose origin server is not reachable stays
     * visible but renders as an offline tile and ignores taps. Reachability
     * comes from {@link CenterTopology}.
     */
    private static boolean isRowUnreachable(QVRChannelEntry channel) {
        if (channel == null) {
            return false;
        }
        if (!CenterSessionStore.isLoggedIn()) {
            return false;
        }
        // Every Center-session row is checked against the topology on each call, so a reachability
        // change shows on the next bind.
        return !CenterTopology.isAutonomyReachable(channel.getParentServerUID());
    }

    private boolean isRowUnreachable(String channelGUID) {
        if (channelGUID == null) {
            return false;
        }
        int position = getChannelPosition(channelGUID);
        // A GUID that is not in the displayed list counts as reachable, and the tap proceeds.
        if (position < 0 || position >= mChannelList.size()) {
            return false;
        }
        return isRowUnreachable(mChannelList.get(position));
    }

    // Status text of an offline row: CHECKING/UPDATING means a check is in
    // flight ("connecting"); any other bucket means offline.
    private static int unreachableStatusString(QVRChannelEntry channel) {
        CenterAutonomy.HealthBucket bucket =
                channel != null ? CenterTopology.autonomyBucket(channel.getParentServerUID()) : null;
        // A null bucket, from a null channel or an unknown server, maps to the offline text.
        if (bucket == CenterAutonomy.HealthBucket.CHECKING
                || bucket == CenterAutonomy.HealthBucket.UPDATING) {
            return R.string.center_dashboard_status_connecting;
        }
        return R.string.center_dashboard_status_offline;
    }

    /** Bucket-keyed "server is …" toast — same mapping as the status line. */
    static int unreachableToastString(CenterAutonomy.HealthBucket bucket) {
        if (bucket == CenterAutonomy.HealthBucket.CHECKING
                || bucket == CenterAutonomy.HealthBucket.UPDATING) {
            return R.string.empty_list_server_connecting;
        }
        return R.string.empty_list_server_offline;
    }

    /** Tell the user why an offline row's tap did nothing, rate-limited. */
    private void toastUnreachable(String channelGUID) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or lengthen
        // the cooldown.
        long now = SystemClock.elapsedRealtime();
        if (now - mLastUnreachableToastAt < UNREACHABLE_TOAST_COOLDOWN_MS) {
            return;
        }
        // The cooldown starts before the toast is built, so a toast that fails to show still
        // counts toward the 2 s gap.
        mLastUnreachableToastAt = now;
        int position = getChannelPosition(channelGUID);
        QVRChannelEntry channel = (position >= 0 && position < mChannelList.size())
                ? mChannelList.get(position)
                : null;
        CenterAutonomy.HealthBucket bucket =
                channel != null ? CenterTopology.autonomyBucket(channel.getParentServerUID()) : null;
        try {
            Toast.makeText(mQVRServiceManager.getContext(), unreachableToastString(bucket), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paint the offline tile for an unreachable row: greyed row, the row's
     * own cached thumbnail from {@link ThumbnailFileCache}, a state tag and
     * the offline status icons.
     */
    private void bindUnreachableRow(CameraTextViewHolder holder, QVRChannelEntry channel) {
        // setRowUnreachable must come before loadCachedThumbnailOffline. The flag it sets stops
        // the fallback path's setChannelImage from starting the spinner again.
        holder.setRowUnreachable(true);
        holder.setServerName(resolveBadgeServerName(channel));
        holder.loadCachedThumbnailOffline();
        // The tag text carries the bucket meaning, in the bucket's color.
        holder.showThumbnailStateTag(
                unreachableStatusString(channel),
                ServerFilterChipsView.bucketColor(CenterTopology.autonomyBucket(
                        channel.getParentServerUID())));
        holder.mIMRecordingStatus.setVisibility(View.INVISIBLE);
        holder.mIMConnectionStatus.setVisibility(View.VISIBLE);
        holder.setConnectionStatusImage(R.mipmap.ic_status_disconnected_dark_prefix);
        holder.mTVStatus.setVisibility(View.VISIBLE);
        holder.setRecordingStatus(unreachableStatusString(channel));
        // The more button is hidden on offline tiles regardless of mHiddenMoreButton; a later live
        // bind sets it again.
        holder.mIMMore.setVisibility(View.INVISIBLE);
        // Record the rendered details so an unchanged reload skips this row.
        rememberRenderedDetails(channel);
    }

    /**
     * Server name shown as the card's badge, resolved through
     * {@link #mServerNameMap}. Returns {@code null} when there is nothing to
     * show.
     */
    private String resolveBadgeServerName(QVRChannelEntry channel) {
        if (channel == null) {
            return null;
        }
        String sid = channel.getParentServerUID();
        return sid != null ? mServerNameMap.get(sid) : null;
    }

    /**
     * Switch the channel data source between the single-server store and the
     * multi-server aggregated data source. No-op when the mode is unchanged.
     */
    public void setAggregatedMode(boolean aggregated) {
        if (mAggregatedMode == aggregated) {
            return;
        }
        mAggregatedMode = aggregated;
        applyChannelList();
        notifyDataSetChanged();
    }

    /** Filter the grid to one origin serverUID, or {@code null} to show all. */
    public void setServerFilter(String serverUid) {
        // Equality is null-safe. Setting null twice, or the same id twice, does nothing.
        if (mServerFilter == null ? serverUid == null : mServerFilter.equals(serverUid)) {
            return;
        }
        mServerFilter = serverUid;
        applyChannelList();
        // A full rebind follows because the row set can change completely.
        notifyDataSetChanged();
    }

    /**
     * Apply the channel-name search filter. Re-applying the same value does
     * nothing.
     */
    public void setFilter(String filter) {
        // null and "" are the same filter, and a null mFilter from the three-argument constructor
        // compares as "".
        String normalized = filter == null ? "" : filter;
        if (normalized.equals(mFilter != null ? mFilter : "")) {
            return;
        }
        mFilter = normalized;
        // reload() takes the DiffUtil path, so rows removed by the filter animate out.
        reload();
    }

    /** Whether the grid is currently rendering with origin attribution (aggregated mode). */
    public boolean isAggregatedMode() {
        return mAggregatedMode;
    }

    /**
     * GUIDs of the channels currently shown in the grid, in display order.
     */
    public ArrayList<String> getDisplayedChannelGuids() {
        ArrayList<String> guids = new ArrayList<>(mChannelList.size());
        for (QVRChannelEntry channel : mChannelList) {
            if (channel != null && channel.getGUID() != null) {
                guids.add(channel.getGUID());
            }
        }
        return guids;
    }

    public void reload() {
        reload(false);
    }

    /**
     * Rebuild the grid from the current data source.
     *
     * @param partialUpdate true → when the channel identities, their order and
     *                      the server attribution are unchanged, only rows
     *                      whose rendered details changed get a
     *                      {@link #PAYLOAD_DETAILS} rebind; otherwise, and
     *                      when false, a DiffUtil pass dispatches the changes.
     */
    public void reload(boolean partialUpdate) {
        // Copy before applyChannelList. It replaces mChannelList, and the diff needs the old rows.
        ArrayList<QVRChannelEntry> oldList = new ArrayList<>(mChannelList);
        // Snapshot before applyChannelList. sourceChannelList clears and refills mEntryServerId,
        // so a change of server attribution forces the DiffUtil path.
        java.util.HashMap<String, String> oldEntryServerId = new java.util.HashMap<>(mEntryServerId);
        applyChannelList();
        if (partialUpdate && isSameStructure(oldList, mChannelList)
                && oldEntryServerId.equals(mEntryServerId)) {
            // No identity/order change: repaint the details of rows whose
            // last rendered details differ; the preview is not reloaded.
            int size = mChannelList.size();
            // Rows with no recorded rendered details have not been bound yet. They get no payload
            // here and paint in full when they are first bound.
            for (int i = 0; i < size; i++) {
                QVRChannelEntry entry = mChannelList.get(i);
                CameraDisplayDetail rendered = entry == null
                        ? null
                        : mRenderedDetails.get(renderedDetailsKey(entry));
                if (rendered != null && !rendered.equals(CameraDisplayDetail.from(entry))) {
                    notifyItemChanged(i, PAYLOAD_DETAILS);
                }
            }
            return;
        }
        // mRenderedDetails is copied because the binds triggered by dispatchUpdatesTo call
        // rememberRenderedDetails. Without the copy, later areContentsTheSame calls would compare
        // against details written during the same dispatch.
        ChannelDiffCallback callback = new ChannelDiffCallback(oldList, mChannelList,
                new HashMap<>(mRenderedDetails));
        // With moves not detected, a channel that changed position is dispatched as a remove plus
        // an insert, and that row is bound in full.
        DiffUtil.calculateDiff(callback, /* detectMoves */ false).dispatchUpdatesTo(this);
    }

    /**
     * True iff ``a`` and ``b`` are the same length and carry the same channel
     * identities in the same order.
     */
    private static boolean isSameStructure(List<QVRChannelEntry> a, List<QVRChannelEntry> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            QVRChannelEntry x = a.get(i);
            QVRChannelEntry y = b.get(i);
            if (x == null || y == null) {
                return false;
            }
            if (!TextUtils.equals(x.getGUID(), y.getGUID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True iff the user-visible fields the card paints outside the preview
     * are equal for ``a`` and ``b``.
     */
    private static boolean isSameDisplayDetail(QVRChannelEntry a, QVRChannelEntry b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.getChannelOrder() != b.getChannelOrder()) {
            return false;
        }
        if (!TextUtils.equals(a.getChannelName(), b.getChannelName())) {
            return false;
        }
        if (a.getChannelRecordingStatusType() != b.getChannelRecordingStatusType()) {
            return false;
        }
        if (a.getChannelConnectionStatusIconType() != b.getChannelConnectionStatusIconType()) {
            return false;
        }
        if (a.isLiveAuthentication() != b.isLiveAuthentication()) {
            return false;
        }
        // getChannelStatusString() returns a string resource id; comparing the
        // ids catches every status-string change.
        return a.getChannelStatusString() == b.getChannelStatusString();
    }

    public static class CameraTextViewHolder extends RecyclerView.ViewHolder {
        protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
        private CameraRecyclerViewAdapter mAdapter = null;
        private TextView mTVTitle = null;
        private TextView mTVStatus = null;
        private TextView mTVServerBadge = null;
        private ImageView mIMRecordingStatus = null;
        private ImageView mIMConnectionStatus = null;
        private ImageView mIMChannel = null;
        private ImageView mIMChannelProgress = null;
        private ImageView mIMMore = null;
        private String mChannelGUID = "";
        private boolean mHasRealPreview = false;
        /**
         * True while this holder renders an unreachable-origin tile; the
         * progress spinner is not shown then.
         */
        private boolean mUnreachableRow = false;
        private View mContentContainer = null;
        /**
         * Dark scrim + state pill overlaid on the thumbnail of a state-tagged
         * tile. Both hidden until painted.
         */
        private View mOfflineScrim = null;
        private TextView mOfflinePill = null;
        private ImageView mIMPin = null;
        /**
         * Target size in pixels for thumbnail loads, resolved once per
         * ViewHolder from the thumbnail dimension resources.
         */
        private int mThumbnailWidthPx = 0;
        private int mThumbnailHeightPx = 0;
        /**
         * True when the painted preview came from a cache. A failing live
         * refresh then keeps the cached frame instead of showing the error
         * placeholder.
         */
        private boolean mCacheDisplayed = false;

        CameraTextViewHolder(View view) {
            super(view);
            try {
                // Resolved once here. Every Glide request of this holder uses this size, so cache
                // entries match across loads.
                mThumbnailWidthPx = view.getResources()
                    .getDimensionPixelSize(R.dimen.qvr_channel_thumbnail_width);
                mThumbnailHeightPx = view.getResources()
                    .getDimensionPixelSize(R.dimen.qvr_channel_thumbnail_height);
                mContentContainer = view.findViewById(R.id.IDLINEAR_CHANNEL);
                mOfflineScrim = view.findViewById(R.id.v_offline_scrim);
                mOfflinePill = view.findViewById(R.id.tv_offline_pill);
                mIMPin = view.findViewById(R.id.im_pin);
                mTVTitle = view.findViewById(R.id.tv_title);
                mTVStatus = view.findViewById(R.id.tv_status);
                mTVServerBadge = view.findViewById(R.id.tv_server_badge);
                mIMRecordingStatus = view.findViewById(R.id.im_recording_status);
                mIMConnectionStatus = view.findViewById(R.id.im_connection_status);
                mIMChannel = view.findViewById(R.id.im_channel_image);
                mIMChannelProgress = view.findViewById(R.id.im_channel_progress);
                if (mIMChannelProgress != null) {
                    // The spinner drawable is loaded once per holder; showChannelProgress starts
                    // and stops it through Animatable.
                    GlideApp.with(mIMChannelProgress)
                        .load(Integer.valueOf(R.drawable.ic_progress))
                        .into(mIMChannelProgress);
                }
                showChannelProgress();
                mIMMore = view.findViewById(R.id.im_more);
                // The listeners read mChannelGUID at click time, so they follow rebinds without
                // being registered again.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapter != null) {
                            mAdapter.OnItemClick(mChannelGUID);
                        }
                    }
                });
                mIMMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapter != null) {
                            mAdapter.OnItemMoreClick(mChannelGUID);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Dims the whole {@code IDLINEAR_CHANNEL} container as one alpha
         * composition.
         */
        void setPreviewDimmed(boolean dim) {
            if (mContentContainer != null) {
                // Dimmed rows are drawn at 60% opacity.
                mContentContainer.setAlpha(dim ? 0.6f : 1.0f);
            }
        }

        public void setAdapter(CameraRecyclerViewAdapter adapter) {
            mAdapter = adapter;
        }

        protected void fetchImage() {
            try {
                // Set again once a cached frame is painted in this pass.
                mCacheDisplayed = false;
                // Snapshot the channel GUID up-front: the holder is recycled as
                // the user scrolls, so by the time a callback arrives
                // ``mChannelGUID`` may belong to another channel. Each callback
                // compares against it and drops stale results.
                final String guid = mChannelGUID;
                final boolean cachedMode = mAdapter != null && mAdapter.isCachedMode();
                // A real preview from an earlier bind of the same channel makes this pass a quiet
                // refresh. setChannelGUID clears the flag when the holder moves to another
                // channel.
                final boolean silentRefresh = mHasRealPreview;

                // Cached mode: no snapshot URL request, only the on-disk thumbnail.
                if (cachedMode) {
                    loadFromCacheOnly(guid, R.mipmap.ic_camera_connecting_s_prefix);
                    return;
                }

                mQVRServiceManager.prepareSnapshotURL(mChannelGUID, 0L,
                    new SnapshotURLCallback() {
                        @Override
                        public void onGetSnapshotURL(String url) {
                            try {
                                if (!guid.equals(mChannelGUID)) {
                                    return;
                                }
                                // Cache-first: peek the Live_<guid> disk entry;
                                // on hit paint it and then refresh from the
                                // network, on miss go straight to the network.
                                final String cacheKey = String.format("Live_%s", guid);
                                // silentRefresh was captured when fetchImage started. With a real
                                // frame already painted, the cache peek is skipped so its
                                // placeholder cannot replace that frame for a moment.
                                if (silentRefresh) {
                                    // A frame is already on screen; only refresh it.
                                    mIMChannel.post(() ->
                                        loadFromNetwork(url, cacheKey, guid));
                                    return;
                                }
                                // The peek uses onlyRetrieveFromCache, so a miss fails at once
                                // without network I/O. It uses the same model key and override
                                // size as loadFromNetwork, so it reads the entry the network load
                                // stores.
                                GlideApp.with(mIMChannel)
                                    .asBitmap()
                                    .load(new StreamPreviewWrapper(url, cacheKey))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .override(mThumbnailWidthPx, mThumbnailHeightPx)
                                    .placeholder(R.mipmap.ic_camera_connecting_s_prefix)
                                    .onlyRetrieveFromCache(true)
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e,
                                                                    Object model,
                                                                    Target<Bitmap> target,
                                                                    boolean isFirstResource) {
                                            // Cache miss: show the loading
                                            // placeholder and load from the network.
                                            if (guid.equals(mChannelGUID)) {
                                                setChannelImage(R.mipmap.ic_camera_connecting_s_prefix);
                                            }
                                            // A new Glide load into mIMChannel is not started
                                            // inside this request's listener. Posting it runs the
                                            // load after the callback returns, which Glide
                                            // requires.
                                            mIMChannel.post(() ->
                                                loadFromNetwork(url, cacheKey, guid));
                                            // Returning true stops Glide from painting its own
                                            // error result. The placeholder set just above stays
                                            // on screen.
                                            return true;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource,
                                                                       Object model,
                                                                       Target<Bitmap> target,
                                                                       DataSource dataSource,
                                                                       boolean isFirstResource) {
                                            // Cache hit: paint, then refresh.
                                            mCacheDisplayed = true;
                                            hideChannelProgress();
                                            // The network load is posted for the same reason as in
                                            // onLoadFailed: a new load cannot start in this
                                            // callback.
                                            mIMChannel.post(() ->
                                                loadFromNetwork(url, cacheKey, guid));
                                            // Returning false lets Glide put the cached bitmap
                                            // into mIMChannel.
                                            return false;
                                        }
                                    })
                                    .into(mIMChannel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loads the channel's thumbnail from {@link ThumbnailFileCache}
         * without any Glide caching. Paints ``missFallbackRes`` when no
         * thumbnail file is available or it fails to load.
         */
        private void loadFromCacheOnly(String guid, int missFallbackRes) {
            try {
                Context ctx = mIMChannel.getContext();
                if (ctx == null) {
                    return;
                }
                String serverId = mAdapter != null ? mAdapter.thumbnailServerIdFor(guid) : null;
                if (serverId == null || serverId.isEmpty()) {
                    setChannelImage(missFallbackRes);
                    return;
                }
                final File cacheFile = ThumbnailFileCache.getThumbnailFile(ctx, serverId, guid);
                // A zero-length file counts as a miss, like a missing file.
                if (!cacheFile.exists() || cacheFile.length() <= 0L) {
                    setChannelImage(missFallbackRes);
                    return;
                }
                // Disk and memory caching are off so that a thumbnail file rewritten under the
                // same path by saveThumbnail is read again each time. Otherwise an older decoded
                // copy could be served.
                GlideApp.with(mIMChannel)
                    .asBitmap()
                    .load(cacheFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(mThumbnailWidthPx, mThumbnailHeightPx)
                    .placeholder(missFallbackRes)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                                    Object model,
                                                    Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            // A holder recycled to another channel must not receive this channel's
                            // fallback image.
                            if (guid.equals(mChannelGUID)) {
                                setChannelImage(missFallbackRes);
                            }
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource,
                                                       Object model,
                                                       Target<Bitmap> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            mCacheDisplayed = true;
                            hideChannelProgress();
                            return false;
                        }
                    })
                    .into(mIMChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Mark this holder as rendering an unreachable-origin tile, or clear
         * it. Greys the title and thumbnail, hides the overlays when going
         * back to a live row and hides the progress spinner when going
         * offline.
         */
        void setRowUnreachable(boolean unreachable) {
            // The flag is assigned before hideChannelProgress. showChannelProgress reads it and
            // returns early while the row is offline.
            mUnreachableRow = unreachable;
            if (mTVTitle != null) {
                int colorRes = unreachable
                    ? R.color.qvr_on_surface_secondary
                    : R.color.qvr_on_surface;
                mTVTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), colorRes));
            }
            if (mIMChannel != null) {
                android.graphics.ColorFilter filter = unreachable ? GRAYSCALE_FILTER : null;
                mIMChannel.setColorFilter(filter);
            }
            if (!unreachable) {
                if (mOfflineScrim != null) mOfflineScrim.setVisibility(View.GONE);
                if (mOfflinePill != null) mOfflinePill.setVisibility(View.GONE);
            }
            if (unreachable) {
                hideChannelProgress();
            }
        }

        /**
         * Paint the dark scrim + a state pill over the thumbnail, naming the
         * tile's state in the given accent color.
         */
        void showThumbnailStateTag(int labelRes, int accentColor) {
            if (mOfflineScrim != null) {
                mOfflineScrim.setVisibility(View.VISIBLE);
            }
            if (mOfflinePill == null) {
                return;
            }
            mOfflinePill.setText(labelRes);
            mOfflinePill.setTextColor(accentColor);
            // Accent-tinted fill + an accent-colored outline ring.
            GradientDrawable pill = new GradientDrawable();
            android.content.res.Resources res = mOfflinePill.getResources();
            // This is 4 dp in pixels. For example, density 3.0 gives a 12 px radius.
            float radiusPx = 4f * res.getDisplayMetrics().density;
            pill.setCornerRadius(radiusPx);
            // The stroke is at least 1 px. Density 1.5 gives 1 px and density 3.0 gives 3 px.
            int strokePx = Math.max(1, (int) res.getDisplayMetrics().density);
            // The stroke keeps the accent's RGB and replaces its alpha with 0xBF, about 75%
            // opacity.
            pill.setStroke(strokePx, 0xBF000000 | (accentColor & 0xFFFFFF));
            pill.setColor(0x24000000 | (accentColor & 0xFFFFFF)); // ~14% accent tint (alpha 0x24)
            mOfflinePill.setBackground(pill);
            mOfflinePill.setVisibility(View.VISIBLE);
        }

        /**
         * Paint the cached thumbnail for an offline row; a missing file falls
         * back to the error placeholder.
         */
        void loadCachedThumbnailOffline() {
            loadFromCacheOnly(mChannelGUID, R.mipmap.ic_camera_error_s_prefix);
        }

        /**
         * Loads the live frame for {@code guid} and saves it to
         * {@link ThumbnailFileCache}. On failure the error placeholder is shown
         * only when nothing was painted yet.
         */
        private void loadFromNetwork(String url, String cacheKey, String guid) {
            try {
                // A stale post from an earlier bind is dropped here, before any request is started
                // for a channel the holder no longer shows.
                if (!guid.equals(mChannelGUID)) {
                    return;
                }
                GlideApp.with(mIMChannel)
                    .asBitmap()
                    .load(new StreamPreviewWrapper(url, cacheKey))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(mThumbnailWidthPx, mThumbnailHeightPx)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                                    Object model,
                                                    Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            // Keep an already painted frame on failure.
                            if (!mCacheDisplayed && !mHasRealPreview && guid.equals(mChannelGUID)) {
                                // The error placeholder is painted only when neither a cached
                                // frame nor an earlier real preview is on screen. A failed refresh
                                // leaves the last good frame visible.
                                setChannelImage(R.mipmap.ic_camera_error_s_prefix);
                            }
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource,
                                                       Object model,
                                                       Target<Bitmap> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            hideChannelProgress();
                            if (guid.equals(mChannelGUID)) {
                                mHasRealPreview = true;
                            }
                            try {
                                Context ctx = mIMChannel.getContext();
                                String sid = mAdapter != null
                                    ? mAdapter.thumbnailServerIdFor(guid) : null;
                                if (ctx != null && sid != null && !sid.isEmpty()) {
                                    // This file is the source for loadFromCacheOnly, used in
                                    // cached mode and for offline tiles. Without a server id the
                                    // frame is still shown but not saved.
                                    ThumbnailFileCache.saveThumbnail(ctx, sid, guid, resource);
                                }
                            } catch (Exception ignore) {
                                // Best-effort; the frame is already on screen.
                            }
                            return false;
                        }
                    })
                    .into(mIMChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setChannelGUID(String guid) {
            // Rebinding to a different channel: the previous preview no longer counts.
            if (!TextUtils.equals(mChannelGUID, guid)) {
                // A recycled holder must not treat the previous channel's frame as its own.
                // Otherwise fetchImage would take the quiet-refresh path and a failed load would
                // leave that other channel's frame on screen.
                mHasRealPreview = false;
            }
            mChannelGUID = guid;
            mIMChannel.setTag(guid);
            // mAdapter must already be set. Both bind paths call setAdapter before setChannelGUID.
            mIMPin.setVisibility(mAdapter.getChannelPinList().contains(guid) ? View.VISIBLE : View.INVISIBLE);
        }

        public void setTitle(String title) {
            if (mTVTitle != null) {
                mTVTitle.setText(title);
            }
        }

        public void setChannelImage(Bitmap bitmap) {
            if (mIMChannel != null && bitmap != null) {
                mIMChannel.setImageBitmap(bitmap);
                mHasRealPreview = true;
                hideChannelProgress();
            }
        }

        private void showChannelProgress() {
            if (mIMChannelProgress == null || mUnreachableRow) {
                return;
            }
            mIMChannelProgress.setVisibility(View.VISIBLE);
            Drawable drawable = mIMChannelProgress.getDrawable();
            if (drawable instanceof Animatable) {
                Animatable animation = (Animatable) drawable;
                if (!animation.isRunning()) {
                    animation.start();
                }
            }
        }

        private void hideChannelProgress() {
            if (mIMChannelProgress == null) {
                return;
            }
            mIMChannelProgress.setVisibility(View.GONE);
            Drawable drawable = mIMChannelProgress.getDrawable();
            if (drawable instanceof Animatable) {
                Animatable animation = (Animatable) drawable;
                if (animation.isRunning()) {
                    animation.stop();
                }
            }
        }

        public void setRecordingStatus(int status) {
            if (mTVStatus != null) {
                mTVStatus.setText(status);
            }
        }

        public void setServerName(String name) {
            ServerDisplayNames.applyBadge(mTVServerBadge, name);
        }

        public void setChannelImage(int imgID) {
            if (mIMChannel == null) {
                return;
            }
            // The loading placeholder never covers a real preview; an error
            // placeholder replaces it and clears the real-preview flag.
            if (!isLoadingPlaceholderRes(imgID) || !mHasRealPreview) {
                // The loading placeholder is painted only when no real preview exists. Any other
                // resource is always painted, and the error placeholder also clears the
                // real-preview flag, so the next fetchImage does a full pass instead of a quiet
                // refresh.
                mIMChannel.setImageResource(imgID);
                if (isErrorPlaceholderRes(imgID)) {
                    mHasRealPreview = false;
                }
            }
            // The spinner is started after the loading placeholder, except on an unreachable row;
            // any other image stops it.
            if (isLoadingPlaceholderRes(imgID)) {
                showChannelProgress();
            } else {
                hideChannelProgress();
            }
        }

        public void setRecordingStatusImage(int imgID) {
            mIMRecordingStatus.setImageResource(imgID);
        }

        public void setConnectionStatusImage(int imgID) {
            mIMConnectionStatus.setImageResource(imgID);
        }

        public ImageView getImageView() {
            return mIMChannel;
        }

        public void setMoreButtonInVisible() {
            try {
                mIMMore.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Whether the resource is the preview error placeholder. */
        private static boolean isErrorPlaceholderRes(int imgID) {
            return imgID == R.mipmap.ic_camera_error_s_prefix;
        }

        /** Whether the resource is the preview loading placeholder. */
        private static boolean isLoadingPlaceholderRes(int imgID) {
            return imgID == R.mipmap.ic_camera_connecting_s_prefix;
        }
    }

    public ArrayList<String> getChannelPinList() {
        return mQVRServiceManager.getChannelPinList();
    }

    @Override
    public CameraTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.layout_item_camera_view, parent, false);
        return new CameraTextViewHolder(itemView);
    }

    /**
     * PAYLOAD_DETAILS branch: re-applies the detail fields the full bind
     * paints (label / status / recording icon / row chrome) without calling
     * {@code fetchImage}, so the preview stays as it is.
     */
    @Override
    public void onBindViewHolder(CameraTextViewHolder holder, int position, List<Object> payloads) {
        // A payload list that lacks PAYLOAD_DETAILS, including one with only other payloads, takes
        // the full bind.
        if (payloads.isEmpty() || !payloads.contains(PAYLOAD_DETAILS)) {
            // Full bind path — same as the no-payload overload.
            onBindViewHolder(holder, position);
            return;
        }

        try {
            QVRChannelEntry channel = mChannelList.get(position);
            if (channel == null) {
                return;
            }
            holder.setAdapter(this);
            // The GUID is unchanged for a details rebind, so setChannelGUID keeps mHasRealPreview
            // and the quiet-refresh behaviour.
            holder.setChannelGUID(channel.getGUID());
            // The channel order is 0-based and the label 1-based. For example, order 4 and name
            // "Lobby" give "5.Lobby".
            String titleStr = String.format("%d.%s",
                    channel.getChannelOrder() + 1,
                    channel.getChannelName());
            holder.setTitle(titleStr);
            mMapHolder.put(channel.getGUID(), holder);

            // A row whose origin became unreachable renders as an offline tile.
            if (isRowUnreachable(channel)) {
                bindUnreachableRow(holder, channel);
                return;
            }
            // Clear any offline treatment and re-apply the cached-mode dim.
            holder.setRowUnreachable(false);
            holder.setPreviewDimmed(isCachedMode());
            // Do not call ``fetchImage()``; the existing preview stays.
            boolean metadataViewer = isCachedMode() || mQVRServiceManager.isVault();
            // A channel that lost live authentication gets the deny image even here. Regaining it
            // does not refetch; that happens on the next full bind.
            if (!metadataViewer) {
                if (!channel.isLiveAuthentication()) {
                    holder.setChannelImage(R.drawable.ic_auth_deny_small);
                }
                applyStatusIcons(holder, channel);
            } else {
                holder.mIMRecordingStatus.setVisibility(View.INVISIBLE);
                holder.mIMConnectionStatus.setVisibility(View.INVISIBLE);
                holder.mTVStatus.setVisibility(View.INVISIBLE);
            }
            holder.setServerName(resolveBadgeServerName(channel));
            holder.mIMMore.setVisibility(mHiddenMoreButton ? View.INVISIBLE : View.VISIBLE);
            rememberRenderedDetails(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyStatusIcons(CameraTextViewHolder holder, QVRChannelEntry channel) {
        holder.mIMRecordingStatus.setVisibility(View.VISIBLE);
        holder.mIMConnectionStatus.setVisibility(View.VISIBLE);
        holder.mTVStatus.setVisibility(View.VISIBLE);

        switch (channel.getChannelRecordingStatusType()) {
            case 0:
                holder.setRecordingStatusImage(R.mipmap.ic_rec_recording_light_prefix);
                break;
            case 1:
                holder.setRecordingStatusImage(R.mipmap.ic_rec_disconnected_dark_prefix);
                break;
            default:
                holder.setRecordingStatusImage(R.mipmap.ic_rec_error_dark_prefix);
                break;
        }

        switch (channel.getChannelConnectionStatusIconType()) {
            case 0:
                holder.setConnectionStatusImage(R.mipmap.ic_status_connected_prefix);
                break;
            case 2:
                holder.setConnectionStatusImage(R.mipmap.ic_stutas_idle_prefix);
                break;
            case 3:
                holder.setConnectionStatusImage(R.mipmap.ic_status_connecting_prefix);
                break;
            default:
                holder.setConnectionStatusImage(R.mipmap.ic_status_disconnected_dark_prefix);
                break;
        }
        holder.setRecordingStatus(channel.getChannelStatusString());
    }

    @Override
    public void onBindViewHolder(CameraTextViewHolder holder, int position) {
        holder.setAdapter(this);

        try {
            QVRChannelEntry channel = mChannelList.get(position);
            // Called before the null check, so an empty slot clears the badge through a null name.
            holder.setServerName(resolveBadgeServerName(channel));
            if (channel != null) {
                holder.setChannelGUID(channel.getGUID());

                // Same label format as the details path. Both must match, or a payload rebind
                // would change the title.
                String titleStr = String.format("%d.%s",
                        channel.getChannelOrder() + 1,
                        channel.getChannelName());
                holder.setTitle(titleStr);

                mMapHolder.put(channel.getGUID(), holder);

                // Unreachable-origin row → offline tile, before any live
                // fetch or status paint.
                if (isRowUnreachable(channel)) {
                    bindUnreachableRow(holder, channel);
                    return;
                }

                holder.setRowUnreachable(false);
                holder.setPreviewDimmed(isCachedMode());

                // Cached mode and vault: fetch the image but show no
                // recording / connection status.
                boolean metadataViewer = isCachedMode() || mQVRServiceManager.isVault();
                // Cached mode and vault still load the image; fetchImage itself reads only the
                // on-disk thumbnail in cached mode.
                if (metadataViewer) {
                    holder.fetchImage();
                    holder.mIMRecordingStatus.setVisibility(View.INVISIBLE);
                    holder.mIMConnectionStatus.setVisibility(View.INVISIBLE);
                    holder.mTVStatus.setVisibility(View.INVISIBLE);
                    rememberRenderedDetails(channel);
                    holder.mIMMore.setVisibility(mHiddenMoreButton ? View.INVISIBLE : View.VISIBLE);
                    return;
                } else {
                    if (channel.isLiveAuthentication()) {
                        holder.fetchImage();
                    } else {
                        holder.setChannelImage(R.drawable.ic_auth_deny_small);
                    }
                    applyStatusIcons(holder, channel);
                    rememberRenderedDetails(channel);
                }

            } else {
                // Empty slot — hide the preview without painting a placeholder.
                ImageView imageView = holder.getImageView();
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            holder.mIMMore.setVisibility(mHiddenMoreButton ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The details are recorded only after the row is painted, so reload compares against what is
     * actually on screen.
     */
    private void rememberRenderedDetails(QVRChannelEntry channel) {
        if (channel != null) {
            mRenderedDetails.put(renderedDetailsKey(channel), CameraDisplayDetail.from(channel));
        }
    }

    /** serverId-namespaced key for {@link #mRenderedDetails} (see its docs). */
    private static String renderedDetailsKey(QVRChannelEntry channel) {
        // The newline separator keeps the two ids apart. For example, server "S1" and GUID "G7"
        // give "S1\nG7", distinct from the same GUID under "S2".
        return channel.getParentServerUID() + "\n" + channel.getGUID();
    }

    @Override
    public int getItemCount() {
        return mChannelList.size();
    }

    /**
     * While interaction is disabled, a tap shows an explicit read-only hint
     * instead of doing nothing.
     */
    private void explainReadOnlyTap() {
        if (mLayoutInflater == null) {
            return;
        }
        // The inflater's context is used, so the hint needs no fragment.
        Toast.makeText(mLayoutInflater.getContext(), R.string.camera_preview_readonly_hint, Toast.LENGTH_SHORT).show();
    }

    public void OnItemClick(String serverUID) {
        if (!mInteractionEnabled) {
            explainReadOnlyTap();
            return;
        }
        // The argument is the channel GUID the holder passes, despite the parameter name.
        if (isRowUnreachable(serverUID)) {
            // An offline origin's tile cannot be opened; say why instead.
            toastUnreachable(serverUID);
            return;
        }
        // Aggregated rows belong to other origins: switch to the row's own
        // server context before opening it.
        swapActiveIfAggregatedRow(serverUID);
        // swapActiveIfAggregatedRow runs first so that the fragment acts on the tapped row's own
        // server context.
        if (mParentFragment != null && mParentFragment instanceof CameraFragment) {
            // Live view starts at 0. In a vault the start is one hour back: 60*60*1000 = 3,600,000
            // ms before now.
            if(!mQVRServiceManager.isVault()) {
                ((CameraFragment) mParentFragment).OnItemClick(serverUID, 0);
            } else {
                ((CameraFragment) mParentFragment).OnItemClick(serverUID, getCurrentTimestamp()-(60*60*1000));
            }
        }
    }

    public void OnItemMoreClick(String serverUID) {
        if (!mInteractionEnabled) {
            explainReadOnlyTap();
            return;
        }
        if (isRowUnreachable(serverUID)) {
            // Same guard as OnItemClick.
            toastUnreachable(serverUID);
            return;
        }
        try {
            // The swap sits inside the try, so a failing swap skips the fragment callback instead
            // of propagating.
            swapActiveIfAggregatedRow(serverUID);
            if (mParentFragment != null && mParentFragment instanceof CameraFragment) {
                ((CameraFragment) mParentFragment).onChannelMoreBtnClicked(serverUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolve the server id used for a channel's thumbnail cache file: the
     * aggregated serverId first, then the channel's parent serverUID, then
     * the active server's unique id.
     *
     * @return the first non-empty id, or {@code null} when there is none.
     */
    static String thumbnailServerId(String aggregatedServerId,
                                    String channelParentServerUid,
                                    String activeServerUniqueId) {
        // An empty string counts as absent. For example, ("", "S2", "S9") gives "S2"; all null or
        // empty gives null, and callers then paint the fallback and skip saving.
        if (aggregatedServerId != null && !aggregatedServerId.isEmpty()) {
            return aggregatedServerId;
        }
        if (channelParentServerUid != null && !channelParentServerUid.isEmpty()) {
            return channelParentServerUid;
        }
        if (activeServerUniqueId != null && !activeServerUniqueId.isEmpty()) {
            return activeServerUniqueId;
        }
        return null;
    }

    /** Thumbnail cache server id for a channel, see {@link #thumbnailServerId}. */
    String thumbnailServerIdFor(String channelGUID) {
        String activeServerUniqueId = null;
        // The channel is looked up in the service manager's store, not in mChannelList.
        String aggregatedServerId = channelGUID != null ? mEntryServerId.get(channelGUID) : null;
        QVRChannelEntry channel = mQVRServiceManager.getChannel(channelGUID);
        String channelParentServerUid = channel != null ? channel.getParentServerUID() : null;
        try {
            QCL_Server server = mQVRServiceManager.getServer();
            if (server != null) {
                activeServerUniqueId = server.getUniqueID();
            }
        } catch (Exception ignore) {
            // Without an active server only the other ids are used.
        }
        return thumbnailServerId(aggregatedServerId, channelParentServerUid, activeServerUniqueId);
    }

    /**
     * In aggregated mode, switch the service manager to the server context of
     * the tapped row, looked up in {@link #mEntryServerId}.
     */
    private void swapActiveIfAggregatedRow(String channelGuid) {
        // In a Center session or single-server mode mEntryServerId is empty, so nothing is
        // swapped.
        if (!mAggregatedMode || mEntryServerId.isEmpty() || channelGuid == null) {
            return;
        }
        String primaryKey = mEntryServerId.get(channelGuid);
        if (primaryKey == null) {
            return;
        }
        mQVRServiceManager.swapToExistingContext(primaryKey);
    }

    public void setMoreButtonInVisible() {
        try {
            for (Map.Entry<String, CameraTextViewHolder> entry : mMapHolder.entrySet()) {
                try {
                    QVRChannelEntry channel = mQVRServiceManager.getChannel(entry.getKey());
                    CameraTextViewHolder holder = entry.getValue();
                    if (channel != null) {
                        holder.setMoreButtonInVisible();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void applyChannelList() {
        // Server names drive the server grouping and the card badge; they are
        // only loaded in a Center session or in aggregated mode.
        mServerNameMap = (CenterSessionStore.isLoggedIn() || mAggregatedMode)
            ? ServerDisplayNames.buildNameMap()
            : Collections.emptyMap();

        // Step 1: pull the source rows.
        ArrayList<QVRChannelEntry> channelList = sourceChannelList();
        // A null source list is treated as empty, so the grid shows no rows.
        if (channelList == null) {
            channelList = new ArrayList<QVRChannelEntry>();
        }

        // Step 2: collect the pinned channels.
        ArrayList<String> channelPinList = mQVRServiceManager.getChannelPinList();
        ArrayList<QVRChannelEntry> channelPinnedList = new ArrayList<>();
        for (int index = 0; index < channelPinList.size(); index++) {
            // Pins are resolved through the service manager's store, not the filtered rows.
            QVRChannelEntry channel = mQVRServiceManager.getChannel(channelPinList.get(index));
            if (channel != null) {
                channelPinnedList.add(channel);
            }
        }

        // Apply the status, name and server filters into a fresh list.
        mChannelList = selectRows(channelList, mFilterType, mFilter, mServerFilter);

        // Step 3: sort whatever survived the filters.
        if (mSortMethod == CameraRecyclerViewAdapter.SORT_NAME_ASC
                || mSortMethod == CameraRecyclerViewAdapter.SORT_NAME_DES) {
            // The name and time sorts are applied to the pinned list too, so the pinned block
            // follows the same order as the rest.
            boolean isAsc = (mSortMethod == CameraRecyclerViewAdapter.SORT_NAME_ASC);
            ChannelNameComparator nameComparator = new ChannelNameComparator(isAsc);
            mChannelList.sort(nameComparator);
            channelPinnedList.sort(nameComparator);
        } else if (mSortMethod == CameraRecyclerViewAdapter.SORT_LAST_OPENED_TIME) {
            ChannelLastOpenedTimeComparator timeComparator = new ChannelLastOpenedTimeComparator();
            mChannelList.sort(timeComparator);
            channelPinnedList.sort(timeComparator);
        } else {
            // SORT_CHANNEL: pinned channels by channelOrder.
            channelPinnedList.sort(Comparator.comparingInt(QVRChannelEntry::getChannelOrder));
        }

        // Step 3b: with SORT_CHANNEL in a multi-server view, group the rows by
        // server. List.sort is stable, so rows keep their source order
        // inside each server.
        if (mSortMethod == CameraRecyclerViewAdapter.SORT_CHANNEL
                && (CenterSessionStore.isLoggedIn() || mAggregatedMode)) {
            // Only exact SORT_CHANNEL groups by server. Any other unmatched sort value still takes
            // the else branch above but keeps the source order without grouping.
            Comparator<QVRChannelEntry> serverComparator = (a, b) -> {
                // Sort the server groups by display name, falling back to the
                // serverUID when no name is known.
                String nameA = mServerNameMap.get(a.getParentServerUID());
                String nameB = mServerNameMap.get(b.getParentServerUID());
                if (nameA == null) {
                    nameA = a.getParentServerUID() != null ? a.getParentServerUID() : "";
                }
                if (nameB == null) {
                    nameB = b.getParentServerUID() != null ? b.getParentServerUID() : "";
                }
                return nameA.compareToIgnoreCase(nameB);
            };
            // The grouping sort runs after any ordering above. Because List.sort is stable, rows
            // within each server keep their earlier relative order.
            mChannelList.sort(serverComparator);
        }

        // Step 4: move the pinned rows to the top, walking the pinned list
        // backwards so they end up in the pinned list's order.
        for (int index = channelPinnedList.size() - 1; index >= 0; index--) {
            QVRChannelEntry channel = channelPinnedList.get(index);
            // getChannelPosition scans mChannelList, so this step must run after mChannelList is
            // reassigned above. A pinned channel that the filters removed returns -1 and is not
            // added back.
            int position = getChannelPosition(channel.getGUID());
            if (position != -1) {
                // The list's own entry is moved, not the store object from channelPinnedList; they
                // are matched only by GUID.
                QVRChannelEntry temp = mChannelList.get(position);
                mChannelList.remove(position);
                mChannelList.add(0, temp);
            }
        }
    }

    /**
     * Rows of {@code source} that pass the server filter, the recording status
     * filter ({@code -1} = any) and the folded channel-name filter.
     */
    static ArrayList<QVRChannelEntry> selectRows(List<QVRChannelEntry> source,
                                                 int filterType, String nameFilter, String serverFilter) {
        ArrayList<QVRChannelEntry> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        // The filter is folded once; each channel name is folded per row and compared with
        // containString.
        final String foldedName = (nameFilter != null && !nameFilter.isEmpty())
                ? CommonFunctions.foldForSearch(nameFilter)
                : null;
        for (QVRChannelEntry channel : source) {
            if (channel == null) {
                continue;
            }
            try {
                // A server filter excludes rows whose parentServerUID is null.
                if (serverFilter != null && !serverFilter.equals(channel.getParentServerUID())) {
                    continue;   // prune rows outside the selected server
                }
                // A filterType of -1 skips the status check.
                if (filterType != -1
                        && !matchesRecordingStatus(channel.getChannelRecordingStatusType(),
                        channel.getChannelConnectionStatusIconType(), filterType)) {
                    continue;
                }
                if (foldedName == null
                        || CommonFunctions.containString(foldedName,
                        CommonFunctions.foldForSearch(channel.getChannelName()))) {
                    result.add(channel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getFilter() {
        return mFilter;
    }

    public ArrayList<QVRChannelEntry> getChannelList() {
        return mChannelList;
    }

    /**
     * Whether a channel's status matches the status filter. Filter type 2 also
     * admits recording status 1 while the connection icon type is 0.
     */
    static boolean matchesRecordingStatus(int recordingStatus, int connectionIconType, int filterType) {
        // With filterType 2, recording status 2 always matches. Status 1 matches only with
        // connection icon type 0, so (1, 0) passes and (1, 3) does not.
        if (filterType == 2) {
            if (recordingStatus == 2) {
                return true;
            }
            return recordingStatus == 1
                    && connectionIconType == 0;
        }
        // For any other filter the recording status must equal it; the connection icon type is
        // ignored.
        return recordingStatus == filterType;
    }

    /**
     * Sorting by name (ascending / descending). Uses {@link Collator} for
     * locale-aware string ordering and case-insensitive comparison.
     */
    static class ChannelNameComparator implements Comparator<QVRChannelEntry> {
        private final Collator collator;
        boolean mIsAsc;

        ChannelNameComparator(boolean isAsc) {
            mIsAsc = isAsc;
            collator = Collator.getInstance();
            // At SECONDARY strength, case differences are ignored but accent differences still
            // order names. The collator uses the default locale at construction.
            collator.setStrength(Collator.SECONDARY); // case-insensitive
        }

        @Override
        public int compare(QVRChannelEntry o1, QVRChannelEntry o2) {
            // Null entries and null names compare as "", so they sort first when ascending and
            // last when descending.
            String name1 = (o1 == null || o1.getChannelName() == null) ? "" : o1.getChannelName();
            String name2 = (o2 == null || o2.getChannelName() == null) ? "" : o2.getChannelName();

            int result = collator.compare(name1, name2);
            return mIsAsc ? result : -result;
        }
    }

    /**
     * Sorting by last-opened time (most recent first).
     */
    static class ChannelLastOpenedTimeComparator implements Comparator<QVRChannelEntry> {
        @Override
        public int compare(QVRChannelEntry o1, QVRChannelEntry o2) {
            // The map is fetched on every comparison, so a sort reads its current contents.
            Map<String, Integer> mapChannelOpenTimestamp = QVRServiceManager.getInstance().getMapChannelOpenTimestamp();
            try {
                // A channel never opened gets -1 and sorts after every opened one.
                long timestamp1 = mapChannelOpenTimestamp.containsKey(o1.getGUID()) ? mapChannelOpenTimestamp.get(o1.getGUID()) : -1;
                long timestamp2 = mapChannelOpenTimestamp.containsKey(o2.getGUID()) ? mapChannelOpenTimestamp.get(o2.getGUID()) : -1;
                // Descending: the most recently opened channel first.
                return Long.compare(timestamp2, timestamp1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the comparison throws, the two channels are treated as equal.
            return 0;
        }
    }

    /**
     * DiffUtil callback over snapshots of the old and new channel lists plus
     * the last rendered details. Channels are identified by
     * {@link QVRChannelEntry#getGUID()}.
     */
    private static final class ChannelDiffCallback extends DiffUtil.Callback {

        private final List<QVRChannelEntry> oldList;
        private final List<QVRChannelEntry> newList;
        /**
         * Snapshot of {@code mRenderedDetails} taken when the diff is built,
         * so binds during dispatch do not change the comparison.
         */
        private final Map<String, CameraDisplayDetail> renderedDetails;

        ChannelDiffCallback(List<QVRChannelEntry> oldList, List<QVRChannelEntry> newList,
                            Map<String, CameraDisplayDetail> renderedDetails) {
            this.oldList = oldList;
            this.newList = newList;
            this.renderedDetails = renderedDetails;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldPos, int newPos) {
            QVRChannelEntry oldItem = oldList.get(oldPos);
            QVRChannelEntry newItem = newList.get(newPos);
            // A null entry is treated as a different identity.
            return oldItem != null && newItem != null
                    && TextUtils.equals(oldItem.getGUID(), newItem.getGUID());
        }

        @Override
        public boolean areContentsTheSame(int oldPos, int newPos) {
            // Prefer the last rendered details; fall back to comparing the entries.
            QVRChannelEntry newItem = newList.get(newPos);
            // The recorded details win over comparing old and new entries. An entry object updated
            // in place would otherwise look unchanged to itself.
            if (newItem != null) {
                CameraDisplayDetail previouslyRendered = renderedDetails.get(renderedDetailsKey(newItem));
                if (previouslyRendered != null) {
                    return previouslyRendered.equals(CameraDisplayDetail.from(newItem));
                }
            }
            // Used only for rows never bound, which have no recorded details.
            return isSameDisplayDetail(oldList.get(oldPos), newList.get(newPos));
        }

        @Override
        public Object getChangePayload(int oldPos, int newPos) {
            // Changed rows get a details-only rebind.
            return PAYLOAD_DETAILS;
        }
    }

}
