/*
 * Turns event log entries into the rows of a RecyclerView list. The constructor and applyEventList
 * build mEventList from getEventList, which copies the parent LogFragment's entries. Outside query
 * mode it also merges in live entries without duplicates, then sorts everything newest first.
 * applyEventList then filters by display flag, event mode and search text, caps the length, and
 * can fold repeats with SurveillanceEventFolder. Each ChannelTextViewHolder binds one entry, loads
 * its snapshot asynchronously and routes taps through OnEventClick to the fragment. Entry objects
 * are shared with their sources, and their mergeCount is rewritten on every rebuild.
 */
package com.zendavel.qvr.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterEventLog;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.face.live.FaceRowFormat;
import com.zendavel.qvr.multiserver.AggregatedEventLog;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class LogRecyclerViewAdapter extends RecyclerView.Adapter<LogRecyclerViewAdapter.ChannelTextViewHolder> {
    /**
     * The static nested holder reads this field directly, which it can only do because the field
     * is static.
     */
    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Search text used by applyEventList. An empty string turns text filtering off. A null value
     * makes the rebuild throw, and because the exception is caught, the list is left empty.
     */
    protected String mFilter = "";
    /**
     * Values other than 1 and 2 hide nothing, because applyEventList skips entries only for those
     * two modes.
     */
    protected int mEventMode = 0;
    private LogFragment mParentFragment = null;
    /**
     * Rows actually shown. applyEventList clears and refills this list in place, and replaces it
     * with a new list when folding is on.
     */
    private ArrayList<QVREventEntry> mEventList = new ArrayList<QVREventEntry>();
    /**
     * In query mode, getEventList uses only the parent fragment's entries and merges in no live
     * source.
     */
    protected boolean mIsQueryMode = false; // TRUE: Query Result, FALSE: Live updating

    /**
     * Holds the views of one row and the entry last bound to it. The click listener reads
     * mEventInfo and mPosition at tap time, so a recycled holder reports the row it currently
     * shows.
     */
    public static class ChannelTextViewHolder extends RecyclerView.ViewHolder {
        private ImageView mimPlay = null;
        private ImageView mimCamera = null;
        private ImageView mimLevel = null;
        private TextView mtvDate = null;
        private TextView mtvChannel = null;
        private TextView mtvTitle = null;
        private View llSource = null;
        private TextView tvDescription = null;
        private ImageView mUnreadImage = null;

        private LogRecyclerViewAdapter mAdapter = null;
        private QVREventEntry mEventInfo = null;
        private int mPosition = 0;

        /**
         * Called on every bind, since holders are created without an adapter reference and taps
         * need one to reach OnEventClick.
         */
        public void setAdapter(LogRecyclerViewAdapter adapter) {
            mAdapter = adapter;
        }

        ChannelTextViewHolder(View itemView) {
            super(itemView);
            mimPlay = itemView.findViewById(R.id.imPlay);
            mimCamera = itemView.findViewById(R.id.imCamera);
            mtvDate = itemView.findViewById(R.id.tvTime);
            mtvChannel = itemView.findViewById(R.id.tvName);
            mtvTitle = itemView.findViewById(R.id.tvTitle);
            mimLevel = itemView.findViewById(R.id.imLevel);
            mUnreadImage = itemView.findViewById(R.id.imUnreadIndicator);
            llSource = itemView.findViewById(R.id.ll_camera_name);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            // One listener serves the play icon, the snapshot and the whole row, and taps on
            // entries without a snapshot are ignored. Only the unread indicator view is hidden
            // here; the next bind sets it again from event.isUnread().
            View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdapter != null && mEventInfo.hasSnapshot()) {
                        mAdapter.OnEventClick(mPosition, mEventInfo);
                        mUnreadImage.setVisibility(View.INVISIBLE);
                    }
                }
            };
            mimPlay.setOnClickListener(itemClickListener);
            mimCamera.setOnClickListener(itemClickListener);
            itemView.setOnClickListener(itemClickListener);
        }

        /**
         * Fills the row from the entry; a null entry only updates the stored position and entry.
         * Any exception is printed and leaves the row partly filled.
         */
        public void setEventInfo(int nPosition, final QVREventEntry event) {
            try {
                mPosition = nPosition;
                mEventInfo = event;
                if (event != null) {
                    mtvDate.setText(event.GetEventTimeString());
                    mtvTitle.setText(FaceRowFormat.withMergeCount(event.GetEventTitle(mQVRServiceManager.getContext()), event.mergeCount));
                    tvDescription.setText(event.GetEventContent(mQVRServiceManager.getContext()));
                    // Levels 0, 1 and 2 get the info, warning and error icons; any other level
                    // falls back to the info icon.
                    switch (event.getEventLevel()) {
                        case 0:
                            mimLevel.setImageResource(R.mipmap.ic_sys_info_prefix);
                            break;
                        case 1:
                            mimLevel.setImageResource(R.mipmap.ic_sys_warning_prefix);
                            break;
                        case 2:
                            mimLevel.setImageResource(R.mipmap.ic_sys_error_prefix);
                            break;
                        default:
                            mimLevel.setImageResource(R.mipmap.ic_sys_info_prefix);
                    }
                    // When the entry's channel is not registered but the entry has a snapshot, the
                    // first recording channel is borrowed for the snapshot and playback icon. In
                    // that case the name column shows "--" instead of that channel's name.
                    boolean isChannelExisted = true;
                    QVRChannelEntry channel = mQVRServiceManager.getChannel(event.getChannelGUID());
                    if (channel == null) {
                        isChannelExisted = false;
                    }
                    if (channel == null && event.hasSnapshot()) {
                            channel = event.getFirstActRecordingChannel();
                    }

                    if (channel != null) {
                        final QVRChannelEntry fchannel = channel;
                        mtvChannel.setText(isChannelExisted ? channel.getChannelName() : "--");                        if (event.hasSnapshot()) {
                            mimCamera.setVisibility(View.VISIBLE);
                            // The URL arrives through a callback that may run after this holder
                            // has been rebound to another entry. The identity check against
                            // mEventInfo drops such late results so the row never draws another
                            // entry's snapshot.
                            mQVRServiceManager.prepareSnapshotURL(fchannel.getGUID(), mEventInfo.GetEventTime(), new SnapshotURLCallback() {
                                @Override
                                public void onGetSnapshotURL(String url) {
                                    if (mEventInfo != event) {
                                        return;
                                    }
                                    // The signature adds the log id, formatted as "event_42" for
                                    // log id 42, to Glide's cache key. DiskCacheStrategy.ALL keeps
                                    // both the source data and the decoded bitmap on disk, and the
                                    // connecting icon shows until the bitmap is ready.
                                    GlideApp.with(mimCamera).asBitmap().load(mQVRServiceManager.buildEventSnapshotWrapper(url, mEventInfo.GetEventTime()))
                                            .signature(new ObjectKey(String.format(Locale.US, "event_%d", mEventInfo.GetLogId())))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .placeholder(R.mipmap.ic_camera_connecting_s_prefix)
                                            .listener(new RequestListener<Bitmap>() {
                                                @Override
                                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                    // A failed load hides the snapshot view; returning
                                                    // false leaves Glide's own failure handling in
                                                    // place.
                                                    mimCamera.setVisibility(View.INVISIBLE);
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                    return false;
                                                }
                                            })
                                            .into(mimCamera);
                                }
                            });
                            // Set as soon as the snapshot request starts, regardless of whether
                            // the image later loads.
                            mimPlay.setVisibility(fchannel.isPlaybackAuthentication() ? View.VISIBLE : View.INVISIBLE);
                        }
                        else {
                            mimCamera.setVisibility(View.INVISIBLE);
                            mimPlay.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Use SourceName
                        mtvChannel.setText(mEventInfo.getSourceName());
                        mimCamera.setVisibility(View.INVISIBLE);
                        mimPlay.setVisibility(View.INVISIBLE);
                    }

                    // The source row is collapsed with GONE when the name text is empty, for
                    // example an entry with no channel and an empty source name, so no blank label
                    // takes up space.
                    llSource.setVisibility(mtvChannel.getText().length() > 0 ? View.VISIBLE : View.GONE);

                    mUnreadImage.setVisibility(event.isUnread() ? View.VISIBLE: View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the list immediately, so parentFragment must already answer getEventList and
     * getSelectedFilterServerId. A failure there is caught inside applyEventList and leaves the
     * adapter empty.
     */
    public LogRecyclerViewAdapter(Context context, LogFragment parentFragment, boolean isQueryMode, String filter, int eventMode) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mParentFragment = parentFragment;
        mIsQueryMode = isQueryMode;
        mFilter = filter;
        mEventMode = eventMode;
        applyEventList();
    }

    @Override
    public ChannelTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelTextViewHolder(mLayoutInflater.inflate(R.layout.layout_log_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelTextViewHolder holder, int position) {
        holder.setAdapter(this);
        try {
            QVREventEntry event = mEventList.get(position);
            if (event != null)
                holder.setEventInfo(position, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        try {
            return mEventList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * When isOverPlayback is true for the entry's time, a license warning toast is shown and the
     * tap never reaches the fragment.
     */
    public void OnEventClick(int nEventPosition, QVREventEntry event) {
        if (mQVRServiceManager.isOverPlayback(event.GetEventTime())) {
            Toast.makeText(mQVRServiceManager.getContext(), R.string.license_warrning, Toast.LENGTH_SHORT).show();
        }
        else {
            mParentFragment.OnEventClick(nEventPosition, event);
        }
    }

    /**
     * Rebuilds mEventList from getEventList. Both branches drop entries that needToDisplay rejects
     * or that the event mode hides. With search text, an entry must also contain that text in its
     * content or title, or failing those, in its registered channel's name; source names are not
     * searched.
     */
    protected void applyEventList() {
        try {
            mEventList.clear();
            if (mFilter.length() > 0) {
                ArrayList<QVREventEntry> tmpEventList = getEventList();
                for (QVREventEntry event : tmpEventList) {
                    if(!event.needToDisplay()){
                        continue;
                    }
                    // Mode 0 shows all; mode 1 hides system events; mode 2 hides non-system events
                    if(mEventMode!=0
                            && ((event.isSystemEvent()&&mEventMode==1) || (!event.isSystemEvent()&&mEventMode==2))) {
                        continue;
                    }
                    if ((CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(event.GetEventContent(mContext)))) ||
                                (CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(event.GetEventTitle(mContext))))) {
                        mEventList.add(event);
                    } else if (mQVRServiceManager.getChannel(event.getChannelGUID()) != null)
                        if (CommonFunctions.containString(CommonFunctions.foldForSearch(mFilter), CommonFunctions.foldForSearch(mQVRServiceManager.getChannel(event.getChannelGUID()).getChannelName()))) {
                            mEventList.add(event);
                        }
                    // Keeps the list at most MAX_EVENT_NUM long. The input is newest first, so
                    // once the list is full each later, older entry is added and then removed at
                    // once; with a limit of 3, the fourth entry is dropped.
                    if (mEventList.size() > QVRServiceManager.MAX_EVENT_NUM) {
                        mEventList.remove(mEventList.size() - 1);
                    }
                }
            } else {
                for (QVREventEntry event : getEventList()) {
                    if(mEventMode!=0
                            && ((event.isSystemEvent()&&mEventMode==1) || (!event.isSystemEvent()&&mEventMode==2))) {
                        continue;
                    }
                    if(event.needToDisplay()) {
                        mEventList.add(event);
                    }
                    if (mEventList.size() > QVRServiceManager.MAX_EVENT_NUM) {
                        mEventList.remove(mEventList.size() - 1);
                    }
                }
            }

            // Folding returns a new list of surviving entries. Without folding, counts are reset
            // to 1, because the same objects may still carry counts from an earlier fold, and the
            // title shows those counts through FaceRowFormat.withMergeCount.
            if (mQVRServiceManager.isMergeConsecutiveEvents()) {
                mEventList = new ArrayList<>(SurveillanceEventFolder.fold(mEventList));
            } else {
                for (QVREventEntry event : mEventList) {
                    if (event != null) {
                        event.mergeCount = 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the parent fragment's entries. Outside query mode it merges in exactly one live
     * source: the central event log when signed in, the aggregated log of all servers when no
     * server is selected, and otherwise the selected server's list.
     */
    public ArrayList<QVREventEntry> getEventList() {
        ArrayList<QVREventEntry> localEventList = new ArrayList<>(mParentFragment.getEventList());

        if(!mIsQueryMode){
            boolean isFound;
            String sid = mParentFragment.getSelectedFilterServerId();
            ArrayList<QVREventEntry> eventLogs;
            if (CenterSessionStore.isLoggedIn()) {
                eventLogs = CenterEventLog.snapshot();
            } else if (sid == null) {
                eventLogs = new ArrayList<>();
                for (AggregatedEventLog.Entry e : AggregatedEventLog.snapshot()) eventLogs.add(e.event);
            } else {
                eventLogs = mQVRServiceManager.getEventList(sid);
            }
            // An entry counts as a duplicate when both its log id and its source server id match,
            // with Objects.equals treating two null ids as equal. Only new entries that pass
            // needToDisplay are added; the parent's entries are kept as they are and filtered
            // later in applyEventList.
            for (QVREventEntry newEvent : eventLogs) {
                isFound = false;
                for (QVREventEntry event : localEventList) {
                    if (event.GetLogId() == newEvent.GetLogId()
                            && Objects.equals(event.getSourceServerID(), newEvent.getSourceServerID())) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound && newEvent.needToDisplay())
                    localEventList.add(newEvent);
                else
                    continue;
            }
        }
        // Sorts by event time, newest first. Collections.sort is stable, so entries with equal
        // times keep the parent's entries ahead of the merged ones.
        Collections.sort(localEventList, new Comparator<QVREventEntry>() {
            @Override
            public int compare(QVREventEntry lhs, QVREventEntry rhs) {
                return Long.compare(rhs.GetEventTime(), lhs.GetEventTime());
            }
        });
        return localEventList;
    }
}
