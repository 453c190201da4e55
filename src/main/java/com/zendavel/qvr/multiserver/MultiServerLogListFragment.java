/*
 * Lists aggregated event logs from all servers, filtered by the chip strip, with an empty-state
 * label when nothing matches. rebuild refreshes the chips from the service manager, takes an
 * AggregatedEventLog snapshot for the stored filter id and submits it to the adapter. It shows the
 * empty label only for an empty result. It runs on view creation, on each chip change and on each
 * resume, and needs chips, adapter and empty set in onViewCreated first.
 */
package com.zendavel.qvr.multiserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;

import java.util.List;

/**
 * All Logs mode. Aggregates event logs from every server and renders them
 * in a single list with a server badge per row. The filter chip strip
 * scopes the list down to one NAS (or shows all when chosen).
 */
public class MultiServerLogListFragment extends Fragment {

    private ServerFilterChipsView chips;
    private MultiServerLogListAdapter adapter;
    private TextView empty;
    @Nullable private String currentFilterServerId = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_server_log_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Closes the whole host activity rather than popping a fragment.
        view.findViewById(R.id.btn_close).setOnClickListener(v ->
                requireActivity().finish());

        chips = view.findViewById(R.id.filter_chips);
        chips.setShowAllChip(true);
        chips.setListener(this::onFilterChanged);

        empty = view.findViewById(R.id.tv_empty);

        RecyclerView recycler = view.findViewById(R.id.recycler_logs);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new MultiServerLogListAdapter();
        recycler.setAdapter(adapter);

        // Called last, after every view it touches has been assigned.
        rebuild();
    }

    private void onFilterChanged(@Nullable String serverID) {
        currentFilterServerId = serverID;
        rebuild();
    }

    private void rebuild() {
        chips.setChips(ServerFilterChipsView.chipsFromServiceManager());
        List<AggregatedEventLog.Entry> entries =
                AggregatedEventLog.snapshot(currentFilterServerId);
        adapter.submit(entries);
        // Visibility is derived from the same list given to the adapter, so the label and the rows
        // never disagree.
        empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the list on resume.
        rebuild();
    }
}
