/*
 * Puts the multi-server chrome views on one screen: a summary bar fed by a ServerStatusAggregator,
 * filter chips that include an All option, and a text readout of the chosen filter. Live
 * service-manager data is wired first. When the registry holds no server contexts, the chips and
 * summary are then overwritten with three fixed demo servers and a fixed snapshot.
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

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo page for the chrome components: summary bar, filter chips and a
 * readout of the selected filter.
 */
public class Phase4DemoFragment extends Fragment {

    /**
     * There is one aggregator per fragment instance, so it outlives view recreation. Its LiveData
     * observer is tied to the view lifecycle instead.
     */
    private final ServerStatusAggregator aggregator = new ServerStatusAggregator();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phase4_demo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ServerSummaryBarView summary = view.findViewById(R.id.summary_bar);
        ServerFilterChipsView chips = view.findViewById(R.id.filter_chips);
        TextView readout = view.findViewById(R.id.selected_label);

        // Aggregator → summary bar.
        aggregator.getLiveData().observe(getViewLifecycleOwner(), summary::bind);
        aggregator.refresh();

        // Chips → readout.
        chips.setShowAllChip(true);
        chips.setChips(ServerFilterChipsView.chipsFromServiceManager());
        // The readout shows "filter=All" for a null id and "filter=" plus the id otherwise, for
        // example "filter=demo-B".
        chips.setListener(id -> readout.setText(
                id == null ? "filter=All" : "filter=" + id));

        // This check runs after the live wiring, so the demo chips replace the registry chips set
        // earlier. Any later aggregator emission would still rebind the summary through the
        // observer.
        if (QVRServiceManager.getInstance().getAllServerContexts().isEmpty()) {
            // Registry empty — show synthetic data.
            List<ServerFilterChipsView.Chip> demo = new ArrayList<>();
            demo.add(new ServerFilterChipsView.Chip("demo-A", "Demo NAS A"));
            demo.add(new ServerFilterChipsView.Chip("demo-B", "Demo NAS B"));
            demo.add(new ServerFilterChipsView.Chip("demo-C", "Demo NAS C"));
            chips.setChips(demo);
            summary.bind(new ServerStatusAggregator.Snapshot(2, 1, 0, 0, 0));
            readout.setText("(demo data — registry empty)");
        }
    }
}
