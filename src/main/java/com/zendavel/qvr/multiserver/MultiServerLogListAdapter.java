/*
 * Feeds aggregated event-log entries to a RecyclerView, one row per entry. submit replaces its own
 * list wholesale and redraws every row. onBindViewHolder turns each entry's event into a combined
 * title, a server badge, a relative time and a coloured level dot.
 */
package com.zendavel.qvr.multiserver;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;

import java.util.ArrayList;
import java.util.List;

class MultiServerLogListAdapter extends RecyclerView.Adapter<MultiServerLogListAdapter.VH> {

    private final List<AggregatedEventLog.Entry> entries = new ArrayList<>();

    /**
     * A null list leaves the adapter empty; the caller's entries are copied into the internal
     * list, so later changes to the caller's list are not seen.
     */
    void submit(List<AggregatedEventLog.Entry> list) {
        entries.clear();
        if (list != null) entries.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multi_server_log, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AggregatedEventLog.Entry entry = entries.get(position);
        QVREventEntry ev = entry.event;

        String title = ev.GetEventTitle(holder.itemView.getContext());
        String desc = ev.GetEventContent(holder.itemView.getContext());
        // The description is appended after a middle dot only when present: title Motion with
        // description Cam 1 gives Motion · Cam 1, and an empty description gives just Motion.
        String combined = (desc != null && !desc.isEmpty())
                ? title + " · " + desc
                : title;
        holder.title.setText(combined);

        ServerDisplayNames.applyBadge(holder.serverBadge, entry.serverName);

        // The event time is read as milliseconds and shown relative to now, with minutes as the
        // finest unit.
        long ms = ev.GetEventTime();
        holder.time.setText(DateUtils.getRelativeTimeSpanString(
                ms, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));

        Integer level = ev.getEventLevel();
        int dotRes;
        // Null or level 1 and below shows the online dot, level 2 the reconnect dot, and level 3
        // and above the offline dot; for example, level 5 shows offline.
        if (level == null) {
            dotRes = R.drawable.ic_summary_dot_online;
        } else if (level >= 3) {
            dotRes = R.drawable.ic_summary_dot_offline;
        } else if (level == 2) {
            dotRes = R.drawable.ic_summary_dot_reconnect;
        } else {
            dotRes = R.drawable.ic_summary_dot_online;
        }
        holder.dot.setBackgroundResource(dotRes);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binding only sets content.
     */
    static class VH extends RecyclerView.ViewHolder {
        final View dot;
        final TextView title;
        final TextView serverBadge;
        final TextView time;

        VH(@NonNull View v) {
            super(v);
            dot = v.findViewById(R.id.level_dot);
            title = v.findViewById(R.id.tv_title);
            serverBadge = v.findViewById(R.id.tv_server_badge);
            time = v.findViewById(R.id.tv_time);
        }
    }
}
