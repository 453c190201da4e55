/*
 * Builds a menu page for one chosen NAS server: a Manage NAS button, a row of server chips without
 * an All option, and a header above fixed placeholder rows. onViewCreated wires the chip listener,
 * then calls rebuildChips before rebuildMenu, so the first chip is preselected and its name
 * appears in the header on the first draw. Picking a chip stores its id, switches the service
 * manager to that server's existing context and redraws the list.
 */
package com.zendavel.qvr.multiserver;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.List;

/**
 * The multi-server menu page.
 *
 * <p>Layout:
 *   <ol>
 *     <li>"Manage NAS" button → {@link ManageNasFragment}</li>
 *     <li>Filter chips (server-only — no All option)</li>
 *     <li>Placeholder menu rows for the currently selected server.</li>
 *   </ol>
 */
public class MultiServerMenuFragment extends Fragment {

    private ServerFilterChipsView chips;
    private LinearLayout list;
    /**
     * Id of the chosen server, or null when none is chosen. The field lives on the fragment rather
     * than the view, so a choice survives coming back from the back stack, and rebuildChips only
     * fills it while it is still null.
     */
    private String selectedServerId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_server_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Using replace with addToBackStack lets Back return to this page, which then runs
        // onViewCreated again with a new view.
        view.findViewById(R.id.btn_manage_nas).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.multi_server_container, new ManageNasFragment())
                        .addToBackStack(null)
                        .commit());

        chips = view.findViewById(R.id.filter_chips);
        chips.setShowAllChip(false);
        // A null id skips the context swap but still redraws the menu, and the header then shows
        // the select-server prompt.
        chips.setListener(id -> {
            selectedServerId = id;
            if (id != null) {
                QVRServiceManager.getInstance().swapToExistingContext(id);
            }
            rebuildMenu();
        });

        list = view.findViewById(R.id.menu_list);

        rebuildChips();
        rebuildMenu();
    }

    private void rebuildChips() {
        List<ServerFilterChipsView.Chip> source =
                ServerFilterChipsView.chipsFromServiceManager();
        chips.setChips(source);
        // When the server list is empty, nothing is preselected.
        if (selectedServerId == null && !source.isEmpty()) {
            selectedServerId = source.get(0).id;
            chips.setSelected(selectedServerId);
        }
    }

    private void rebuildMenu() {
        list.removeAllViews();
        String serverName = activeName();

        TextView header = new TextView(requireContext());
        // The header uses the active-server string only when activeName resolves. An id that no
        // longer matches any chip falls back to the select-server string.
        header.setText(serverName != null
                ? getString(R.string.multi_server_menu_active, serverName)
                : getString(R.string.multi_server_menu_select_server));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        header.setTextColor(getResources().getColor(R.color.multi_server_text_secondary));
        header.setPadding(0, 0, 0, dp(12));
        list.addView(header);

        // Every server gets the same six labels; only the header and the toast text depend on the
        // selection.
        for (String label : PLACEHOLDER_ITEMS) {
            list.addView(buildRow(label));
        }
    }

    private TextView buildRow(String label) {
        TextView row = new TextView(requireContext());
        row.setText(label);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(getResources().getColor(R.color.multi_server_text_primary));
        row.setTypeface(row.getTypeface(), Typeface.NORMAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        // The toast joins the row label and the server name with " · ", leaving the name empty
        // when none resolves, for example "Users · ".
        row.setOnClickListener(v ->
                Toast.makeText(requireContext(),
                        label + " · " + (activeName() != null ? activeName() : ""),
                        Toast.LENGTH_SHORT).show());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        return row;
    }

    @Nullable
    private String activeName() {
        if (selectedServerId == null) return null;
        List<ServerFilterChipsView.Chip> source =
                ServerFilterChipsView.chipsFromServiceManager();
        // Scans a freshly built chip list on each call, so a server dropped from the service
        // manager stops resolving even if its id is still stored.
        for (ServerFilterChipsView.Chip c : source) {
            if (selectedServerId.equals(c.id)) return c.label;
        }
        return null;
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 12 dp at density 1.33 gives
     * 15.96, which is returned as 15.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private static final String[] PLACEHOLDER_ITEMS = new String[] {
            "Settings",
            "Event Rules",
            "Users",
            "Cloud",
            "Activity Log",
            "About",
    };
}
