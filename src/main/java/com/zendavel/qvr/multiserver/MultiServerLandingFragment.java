/*
 * Both buttons route through openManageNas, which replaces the multi-server container with
 * ManageNasFragment on the back stack. If the transaction cannot be committed, it falls back to a
 * toast.
 */
package com.zendavel.qvr.multiserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavel.qvr.R;

/**
 * Empty-state landing page for multi-server mode. Both CTAs simply navigate
 * into {@link ManageNasFragment}.
 */
public class MultiServerLandingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_server_landing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One listener instance serves both buttons, so they always behave the same.
        View.OnClickListener goManage = v -> openManageNas();
        view.findViewById(R.id.btn_manage_nas).setOnClickListener(goManage);
        view.findViewById(R.id.btn_login_cta).setOnClickListener(goManage);
    }

    /**
     * Adding to the back stack lets Back return to this landing page.
     */
    private void openManageNas() {
        // commit throws IllegalStateException once the activity has saved its state; the catch
        // then shows a toast with the manage_nas_title string instead of navigating.
        try {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.multi_server_container, new ManageNasFragment())
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalStateException e) {
            // FragmentManager state already saved; show a toast instead.
            Toast.makeText(requireContext(), R.string.manage_nas_title,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
