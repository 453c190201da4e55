package com.lanmetro.base.ui.widget.securitylogin;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Stand-in for the maker's UI library: what its password page (QBU_InputPasswordFragment) and
 * security-login page (QBU_SecurityLoginFragment) share, the server of the "server" argument with
 * the password field and keep-logged-in switch of its login.
 */
public abstract class QBU_ServerLoginFragment extends QBU_BaseFragment {
    protected Context mContext = null;
    protected QCL_Server mServer = null;
    protected EditText mPasswordEt = null;
    protected CompoundButton mKeepLoggedInSwitch = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Reads the server of the "server" argument and finds the password field and the
     * keep-logged-in switch (on when the server keeps its password); returns the arguments.
     */
    protected Bundle bindServer(ViewGroup parentView) {
        Bundle args = getArguments();
        if (args != null) {
            mServer = args.getParcelable("server");
        }
        mPasswordEt = parentView.findViewById(R.id.qbu_etPassword);
        mKeepLoggedInSwitch = parentView.findViewById(R.id.qbu_swKeepLoggedIn);
        if (mServer != null) {
            mKeepLoggedInSwitch.setChecked("1".equals(mServer.getDoRememberPassword()));
        }
        return args;
    }
}
