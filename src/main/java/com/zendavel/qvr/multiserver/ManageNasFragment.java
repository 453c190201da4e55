/*
 * Lists the saved NAS servers in two sections: any whose unique ID matches the service manager's
 * current server is shown as logged in, all others as logged out. onViewCreated wires the close
 * and add buttons, creates the adapter with this fragment's overflow and row handlers, and submits
 * the rows built by loadRows. Row taps and overflow menu choices show a toast naming the server;
 * the add button shows a toast as well.
 */
package com.zendavel.qvr.multiserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-server "Manage NAS" screen. Two-section list (Logged in /
 * Logged out) with a row overflow menu.
 */
public class ManageNasFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private ManageNasAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_nas, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v ->
                requireActivity().finish());

        View btnAddNas = view.findViewById(R.id.btn_add_nas);
        btnAddNas.setOnClickListener(v ->
                Toast.makeText(requireContext(), R.string.manage_nas_add_nas, Toast.LENGTH_SHORT).show());

        mRecyclerView = view.findViewById(R.id.recycler_servers);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Argument order follows the adapter constructor: overflow handler first, row handler
        // second.
        mAdapter = new ManageNasAdapter(this::onRowOverflowClicked, this::onRowClicked);
        mRecyclerView.setAdapter(mAdapter);
        // Rows are built once here; nothing in this fragment rebuilds or resubmits them later.
        mAdapter.submit(loadRows());
    }

    /**
     * Builds the adapter rows from the persisted server list and the current
     * logged-in server: the server in {@link QVRServiceManager#getServer()} is
     * "logged in", every other server is "logged out".
     *
     * <p>Ordering inside each section follows
     * {@link QBW_ServerController#getServerList()}.</p>
     */
    private List<ManageNasAdapter.Entry> loadRows() {
        QVRServiceManager svc = QVRServiceManager.getInstance();
        QBW_ServerController controller = ServerControlManager.getInstance(requireContext());
        // A null controller yields an empty list, so the screen shows no sections at all.
        ArrayList<QCL_Server> servers = controller != null ? controller.getServerList() : new ArrayList<>();

        // Null when no server is current; every saved server then falls into the logged-out
        // section.
        String currentUniqueID = svc.getServer() != null ? svc.getServer().getUniqueID() : null;

        List<QCL_Server> loggedIn = new ArrayList<>();
        List<QCL_Server> loggedOut = new ArrayList<>();
        for (QCL_Server s : servers) {
            if (s == null) continue;
            // Matching is by unique ID, so if several saved servers share the current ID, each of
            // them is listed as logged in.
            if (currentUniqueID != null && currentUniqueID.equals(s.getUniqueID())) {
                loggedIn.add(s);
            } else {
                loggedOut.add(s);
            }
        }

        List<ManageNasAdapter.Entry> entries = new ArrayList<>();
        // A header is added only when its section has rows. Example: saved servers A (current), B
        // and C give [logged-in header, A, logged-out header, B, C]; with no current server the
        // result is [logged-out header, A, B, C].
        if (!loggedIn.isEmpty()) {
            entries.add(ManageNasAdapter.Entry.section(getString(R.string.manage_nas_section_logged_in)));
            for (QCL_Server s : loggedIn) {
                entries.add(ManageNasAdapter.Entry.row(s, true));
            }
        }
        if (!loggedOut.isEmpty()) {
            entries.add(ManageNasAdapter.Entry.section(getString(R.string.manage_nas_section_logged_out)));
            for (QCL_Server s : loggedOut) {
                entries.add(ManageNasAdapter.Entry.row(s, false));
            }
        }
        return entries;
    }

    private void onRowClicked(QCL_Server server) {
        Toast.makeText(requireContext(), server.getName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a fresh popup anchored to the tapped button each time it is called.
     */
    private void onRowOverflowClicked(View anchor, QCL_Server server, boolean loggedIn) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        // Logout is offered only for the logged-in row, while edit and delete appear for every
        // row.
        if (loggedIn) {
            popup.getMenu().add(Menu.NONE, 1, 0, R.string.manage_nas_action_logout);
        }
        popup.getMenu().add(Menu.NONE, 2, 0, R.string.manage_nas_action_edit);
        popup.getMenu().add(Menu.NONE, 3, 0, R.string.manage_nas_action_delete);
        // The handler ignores the item id and toasts the item title with the server name;
        // returning true marks the click as consumed.
        popup.setOnMenuItemClickListener(item -> {
            Toast.makeText(requireContext(), item.getTitle() + ": " + server.getName(),
                    Toast.LENGTH_SHORT).show();
            return true;
        });
        popup.show();
    }
}
