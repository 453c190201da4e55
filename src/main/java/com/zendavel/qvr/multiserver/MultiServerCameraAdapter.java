/*
 * Binds aggregated camera entries to single-column rows showing the channel name, a server badge,
 * a recording badge, an online dot and status text. The host passes entries to submit and supplies
 * one ClickListener that receives the whole entry, so it knows both the channel and its origin
 * server for taps on the row body or on the more button.
 */
package com.zendavel.qvr.multiserver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the single-column aggregated camera list.
 * Pure rendering: row layout, status dot, REC badge, NAS badge, overflow
 * trigger. The overflow menu itself is built by the host fragment.
 */
class MultiServerCameraAdapter extends RecyclerView.Adapter<MultiServerCameraAdapter.VH> {

    interface ClickListener {
        /** User tapped the row body. */
        void onCameraClick(AggregatedCameraDataSource.Entry entry);

        /**
         * User tapped the overflow button; {@code anchor} is the tapped view.
         */
        void onCameraOverflow(View anchor, AggregatedCameraDataSource.Entry entry);
    }

    private final List<AggregatedCameraDataSource.Entry> entries = new ArrayList<>();
    private final ClickListener listener;

    MultiServerCameraAdapter(ClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list simply clears the rows; notifyDataSetChanged then rebinds every position.
     */
    void submit(List<AggregatedCameraDataSource.Entry> rebuilt) {
        entries.clear();
        if (rebuilt != null) entries.addAll(rebuilt);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multi_server_camera, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH vh, int pos) {
        AggregatedCameraDataSource.Entry e = entries.get(pos);
        // The channel is used without a null check; AggregatedCameraDataSource skips null
        // channels, so entries from its snapshot meet this.
        QVRChannelEntry cam = e.channel;

        vh.name.setText(cam.getChannelName());
        ServerDisplayNames.applyBadge(vh.serverBadge, e.serverName);

        // GONE rather than INVISIBLE, so a hidden recording badge takes up no space in the row.
        vh.badgeRec.setVisibility(cam.getRecordingStatus() ? View.VISIBLE : View.GONE);

        // Icon type 0 means online; anything else is shown as offline.
        boolean online = cam.getChannelConnectionStatusIconType() == 0;
        // The dot and the status text both come from the same online flag, so they cannot
        // disagree.
        vh.dot.setBackgroundResource(online
                ? R.drawable.ic_summary_dot_online
                : R.drawable.ic_summary_dot_offline);
        vh.statusText.setText(online
                ? vh.itemView.getContext().getString(R.string.summary_available)
                : vh.itemView.getContext().getString(R.string.summary_unavailable));

        // Listeners are reassigned on every bind because holders are recycled; each lambda
        // captures the entry bound at this position.
        vh.itemView.setOnClickListener(v -> listener.onCameraClick(e));
        vh.btnMore.setOnClickListener(v -> listener.onCameraOverflow(v, e));
        // The thumbnail is not loaded here.
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView statusText;
        final TextView badgeRec;
        final TextView serverBadge;
        final View dot;
        final View btnMore;

        VH(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.tv_camera_name);
            statusText = v.findViewById(R.id.tv_status);
            badgeRec = v.findViewById(R.id.badge_rec);
            serverBadge = v.findViewById(R.id.tv_server_badge);
            dot = v.findViewById(R.id.dot_status);
            btnMore = v.findViewById(R.id.btn_more);
            thumbnail = v.findViewById(R.id.iv_thumbnail);
        }
    }
}
