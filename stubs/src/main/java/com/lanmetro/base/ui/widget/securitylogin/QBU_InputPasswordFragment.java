package com.lanmetro.base.ui.widget.securitylogin;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Stand-in for the maker's UI library class QBU_InputPasswordFragment: asks for the password of
 * the server handed in the "server" argument, with a keep-logged-in switch; Log in calls
 * {@link #doLogin()}.
 */
public abstract class QBU_InputPasswordFragment extends QBU_BaseFragment {
    protected Context mContext = null;
    protected QCL_Server mServer = null;
    protected EditText mPasswordEt = null;
    protected CompoundButton mKeepLoggedInSwitch = null;

    /** Logs in with the typed password. */
    protected abstract void doLogin();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_input_password_fragment;
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        if (parentView == null) {
            return false;
        }
        Bundle args = getArguments();
        if (args != null) {
            mServer = args.getParcelable("server");
        }
        TextView tvUser = parentView.findViewById(R.id.qbu_tvUserName);
        mPasswordEt = parentView.findViewById(R.id.qbu_etPassword);
        mKeepLoggedInSwitch = parentView.findViewById(R.id.qbu_swKeepLoggedIn);
        if (mServer != null) {
            tvUser.setText(mServer.getUsername());
            mKeepLoggedInSwitch.setChecked("1".equals(mServer.getDoRememberPassword()));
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
