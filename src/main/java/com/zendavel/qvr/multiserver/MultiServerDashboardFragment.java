/*
 * Shows one ServerInfoCardView per server connection context in a vertical container, optionally
 * limited to the server id chosen on the chip strip. rebuild is the single render path: it
 * refreshes the chips from the service manager and removes every existing card. It then creates,
 * sizes, wires and binds a fresh card for each context that passes the filter. It runs when the
 * view is created, on every resume and on every chip change, and it depends on chips and
 * cardsContainer being set in onViewCreated.
 */
package com.zendavel.qvr.multiserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.List;

/**
 * All Dashboard mode. Stacks one {@link ServerInfoCardView} per server context,
 * optionally filtered by a server-id chip. The card actions toast placeholder
 * messages.
 */
public class MultiServerDashboardFragment extends Fragment {

    private ServerFilterChipsView chips;
    private LinearLayout cardsContainer;
    /**
     * Null means no filter; otherwise only the context whose unique id equals it gets a card.
     */
    @Nullable private String currentFilterServerId = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_server_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swaps ManageNasFragment into the shared container and adds it to the back stack, so Back
        // returns to this dashboard.
        view.findViewById(R.id.btn_manage_nas).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.multi_server_container, new ManageNasFragment())
                        .addToBackStack(null)
                        .commit());

        chips = view.findViewById(R.id.filter_chips);
        chips.setShowAllChip(true);
        chips.setListener(this::onFilterChanged);

        cardsContainer = view.findViewById(R.id.cards_container);

        rebuild();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-render on resume so the tab reflects newly added servers.
        rebuild();
    }

    private void onFilterChanged(@Nullable String serverID) {
        currentFilterServerId = serverID;
        rebuild();
    }

    private void rebuild() {
        chips.setChips(ServerFilterChipsView.chipsFromServiceManager());

        // Cards are not reused: removeAllViews clears the previous pass so repeated calls do not
        // stack duplicates.
        cardsContainer.removeAllViews();
        List<ServerConnectionContext> contexts =
                QVRServiceManager.getInstance().getAllServerContexts();
        // Contexts are shown in the order getAllServerContexts returns them.
        for (ServerConnectionContext ctx : contexts) {
            if (currentFilterServerId != null
                    && !currentFilterServerId.equals(ctx.getServerUniqueID())) {
                continue;
            }
            ServerInfoCardView card = new ServerInfoCardView(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels and truncates: density 2.0 gives 16 px, density 1.5 gives 12
            // px.
            int margin = (int) (8 * getResources().getDisplayMetrics().density);
            lp.topMargin = margin;
            lp.bottomMargin = margin;
            card.setLayoutParams(lp);
            // Both actions only show a short toast; neither navigates nor touches the connection.
            card.setActionListener(new ServerInfoCardView.ActionListener() {
                @Override
                public void onViewDashboard(@NonNull ServerConnectionContext ctx) {
                    Toast.makeText(requireContext(),
                            R.string.multi_server_view_dashboard,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onReconnect(@NonNull ServerConnectionContext ctx) {
                    Toast.makeText(requireContext(),
                            R.string.multi_server_card_action_reconnect,
                            Toast.LENGTH_SHORT).show();
                }
            });
            // The card is bound after its layout params and listener are set, then appended below
            // the previous card.
            card.bind(ctx);
            cardsContainer.addView(card);
        }
    }
}
