/*
 * Renders a flat list of entries that are either section headers or NAS server rows, using each
 * entry's type as the RecyclerView view type so that getItemViewType, onCreateViewHolder and
 * onBindViewHolder all branch on the same two constants. The host builds the whole list and hands
 * it to submit, which replaces the contents and redraws every position. Taps on a row body and on
 * its overflow button go to two listeners supplied at construction, carrying the bound server and,
 * for overflow, its logged-in flag.
 */
package com.zendavel.qvr.multiserver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Section-divided list adapter for the Manage NAS screen. Two view types:
 * a section header ("Logged in" / "Logged out") and a NAS row with
 * status dot + name + address + overflow button.
 */
class ManageNasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Header or row, polled via {@link #getItemViewType(int)}. */
    static final class Entry {
        /**
         * These values double as RecyclerView view types; onCreateViewHolder builds a SectionVH
         * for 0 and a RowVH for any other value.
         */
        static final int TYPE_SECTION = 0;
        static final int TYPE_ROW = 1;

        final int type;
        final String sectionTitle;          // valid when type == TYPE_SECTION
        final QCL_Server server;            // valid when type == TYPE_ROW
        final boolean loggedIn;             // valid when type == TYPE_ROW

        /**
         * The constructor is private so entries come only from section and row, which leave the
         * other kind's fields null or false.
         */
        private Entry(int type, String sectionTitle, QCL_Server server, boolean loggedIn) {
            this.type = type;
            this.sectionTitle = sectionTitle;
            this.server = server;
            this.loggedIn = loggedIn;
        }
        static Entry section(String title) {
            return new Entry(TYPE_SECTION, title, null, false);
        }
        static Entry row(QCL_Server s, boolean loggedIn) {
            return new Entry(TYPE_ROW, null, s, loggedIn);
        }
    }

    interface RowListener {
        void onClick(QCL_Server server);
    }

    interface OverflowListener {
        void onClick(View anchor, QCL_Server server, boolean loggedIn);
    }

    private final List<Entry> entries = new ArrayList<>();
    private final RowListener rowListener;
    private final OverflowListener overflowListener;

    ManageNasAdapter(OverflowListener overflowListener, RowListener rowListener) {
        this.overflowListener = overflowListener;
        this.rowListener = rowListener;
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not shown
     * until submit runs again. notifyDataSetChanged rebinds every position with no diffing.
     */
    void submit(List<Entry> rebuilt) {
        entries.clear();
        entries.addAll(rebuilt);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the entry type lets RecyclerView keep separate recycled pools for headers and
        // rows.
        return entries.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == Entry.TYPE_SECTION) {
            View v = inf.inflate(R.layout.item_manage_nas_section, parent, false);
            return new SectionVH(v);
        }
        View v = inf.inflate(R.layout.item_manage_nas_row, parent, false);
        return new RowVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Entry e = entries.get(position);
        // Branches on holder class rather than e.type; the two agree because the holder was
        // created from this position's view type.
        if (holder instanceof SectionVH) {
            ((SectionVH) holder).title.setText(e.sectionTitle);
            return;
        }
        RowVH vh = (RowVH) holder;
        QCL_Server server = e.server;
        // A row with a null server returns early, so a recycled holder keeps the previous server's
        // text and click listeners.
        if (server == null) return;

        vh.name.setText(server.getName());
        // Subtitle: address · user.
        String user = server.getUsername();
        String address = CommonFunctions.toCloudLinkDisplayAddress(vh.itemView.getContext(), server.getHost());
        String addressLine = user != null && !user.isEmpty()
                ? address + " · " + user
                : address;
        vh.address.setText(addressLine);

        // Status dot reflects the logged-in state.
        vh.dot.setSelected(e.loggedIn);
        // Both the selected state and the background are set, so the dot's drawables can key off
        // either one.
        vh.dot.setBackgroundResource(e.loggedIn
                ? R.drawable.multi_server_status_dot_online
                : R.drawable.multi_server_status_dot);

        // Listeners are reassigned on every bind because holders are recycled; each lambda
        // captures this position's server and logged-in flag.
        vh.itemView.setOnClickListener(v -> rowListener.onClick(server));
        vh.overflow.setOnClickListener(v -> overflowListener.onClick(v, server, e.loggedIn));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /** ViewHolder for section header — just a TextView. */
    static class SectionVH extends RecyclerView.ViewHolder {
        final TextView title;
        SectionVH(@NonNull View v) {
            super(v);
            // The section layout's root view must itself be a TextView, or this cast throws
            // ClassCastException.
            title = (TextView) v;
        }
    }

    /** ViewHolder for NAS row — dot + name + address + overflow. */
    static class RowVH extends RecyclerView.ViewHolder {
        final View dot;
        final TextView name;
        final TextView address;
        final ImageButton overflow;
        RowVH(@NonNull View v) {
            super(v);
            dot = v.findViewById(R.id.dot_status);
            name = v.findViewById(R.id.tv_name);
            address = v.findViewById(R.id.tv_address);
            overflow = v.findViewById(R.id.btn_overflow);
        }
    }
}
