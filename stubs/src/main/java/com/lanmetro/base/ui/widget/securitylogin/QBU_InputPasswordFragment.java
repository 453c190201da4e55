package com.lanmetro.base.ui.widget.securitylogin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetro.base.ui.R;

/**
 * Stand-in for the maker's UI library class QBU_InputPasswordFragment: asks for the password of
 * the server handed in the "server" argument, with a keep-logged-in switch; Log in calls
 * {@link #doLogin()}.
 */
public abstract class QBU_InputPasswordFragment extends QBU_ServerLoginFragment {
    /** Logs in with the typed password. */
    protected abstract void doLogin();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_input_password_fragment;
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        if (parentView == null) {
            return false;
        }
        bindServer(parentView);
        if (mServer != null) {
            ((TextView) parentView.findViewById(R.id.qbu_tvUserName)).setText(mServer.getUsername());
        }
        parentView.findViewById(R.id.qbu_btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServer != null) {
                    doLogin();
                }
            }
        });
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_login);
    }
}
