package com.lanmetro.base.ui.widget.qrcodescanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;

/**
 * Stand-in for the maker's UI library class QBU_VerificationFrag: asks for the verification code
 * sent by mail and hands it to the callback.
 */
public class QBU_VerificationFrag extends Fragment {
    /** Whether the app itself has to be verified too (copied from the activity). */
    public boolean isLoginAppNeedVerification = false;
    private FragCallBack mCallBack = null;

    /** Told the code the user entered. */
    public interface FragCallBack {
        void verify(String verificationCode, boolean isLoginAppNeedVerification);
    }

    public void setFragCallBack(FragCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qbu_verification_frag, container, false);
        EditText etCode = view.findViewById(R.id.qbu_etVerificationCode);
        view.findViewById(R.id.qbu_btnVerification).setOnClickListener(v -> {
            if (mCallBack != null) {
                mCallBack.verify(etCode.getText().toString().trim(), isLoginAppNeedVerification);
            }
        });
        return view;
    }
}
