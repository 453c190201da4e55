/*
 * Lists the cameras of all servers for the multi-server screen, scoped to one server when a filter
 * chip is picked. Views are wired once in onViewCreated. After that, refresh re-runs the status
 * aggregator, rebuilds the chip strip from the service manager and then redraws the list, while a
 * chip change only redraws the list. refreshList takes a snapshot from AggregatedCameraDataSource
 * for the stored filter id, hands it to the adapter and writes its size into the count label.
 * refresh and refreshList touch chips, adapter and countLabel, so they may run only after
 * onViewCreated has set them.
 */
package com.zendavel.qvr.multiserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;

import java.util.List;

/**
 * All Cameras mode. Aggregates channel lists across every logged-in server via
 * {@link AggregatedCameraDataSource}, adds a filter chip strip so users can
 * scope the list to a single NAS, and binds a {@link ServerSummaryBarView}
 * to the server status summary.
 *
 * <p>Tapping a camera shows a toast with the server name and channel name.
 */
public class MultiServerCameraListFragment extends Fragment {

    private ServerFilterChipsView chips;
    private MultiServerCameraAdapter adapter;
    private TextView countLabel;
    /**
     * Created with the fragment, not with the view, so it lives across view recreation; the
     * summary bar reads it only through its LiveData.
     */
    private final ServerStatusAggregator aggregator = new ServerStatusAggregator();
    /**
     * Null until a chip reports a server id; it is kept on the fragment, so the chosen scope
     * outlasts a rebuilt view.
     */
    @Nullable private String currentFilterServerId = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_server_camera_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_manage_nas).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.multi_server_container, new ManageNasFragment())
                        .addToBackStack(null)
                        .commit());

        ServerSummaryBarView summaryBar = view.findViewById(R.id.summary_bar);
        chips = view.findViewById(R.id.filter_chips);
        countLabel = view.findViewById(R.id.tv_count);

        // Observing with the view lifecycle owner ties the binding to this view, so a rebuilt view
        // gets a new observer and the old bar stops receiving updates.
        aggregator.getLiveData().observe(getViewLifecycleOwner(), summaryBar::bind);
        chips.setShowAllChip(true);
        chips.setListener(this::onFilterChanged);

        RecyclerView recycler = view.findViewById(R.id.recycler_cameras);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new MultiServerCameraAdapter(new MultiServerCameraAdapter.ClickListener() {
            @Override
            public void onCameraClick(@NonNull AggregatedCameraDataSource.Entry entry) {
                // Toast the camera identity.
                Toast.makeText(requireContext(),
                        entry.serverName + " · " + entry.channel.getChannelName(),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCameraOverflow(@NonNull View anchor,
                                         @NonNull AggregatedCameraDataSource.Entry entry) {
                PopupMenu menu = new PopupMenu(requireContext(), anchor);
                // Adds one item, id 1, labelled with summary_available; choosing it toasts the
                // channel name.
                menu.getMenu().add(0, 1, 0, R.string.summary_available);
                menu.setOnMenuItemClickListener(item -> {
                    Toast.makeText(requireContext(),
                            entry.channel.getChannelName(), Toast.LENGTH_SHORT).show();
                    return true;
                });
                menu.show();
            }
        });
        recycler.setAdapter(adapter);

        // Runs last, since refresh needs chips, adapter and countLabel already assigned.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-pull the camera data each resume so newly-added servers show up
        // without requiring activity recreation.
        refresh();
    }

    /**
     * Only the list is redrawn, so picking a chip neither rebuilds the chip strip nor re-runs the
     * aggregator.
     */
    private void onFilterChanged(@Nullable String serverID) {
        currentFilterServerId = serverID;
        refreshList();
    }

    private void refresh() {
        aggregator.refresh();
        chips.setChips(ServerFilterChipsView.chipsFromServiceManager());
        refreshList();
    }

    private void refreshList() {
        List<AggregatedCameraDataSource.Entry> filtered =
                AggregatedCameraDataSource.snapshot(currentFilterServerId);
        adapter.submit(filtered);
        // The count follows the filtered list, so with a server filter matching 3 cameras the
        // label is formatted with 3.
        countLabel.setText(getString(R.string.multi_server_camera_count, filtered.size()));
    }
}
