package com.lanmetro.base.ui.widget.qrcodescanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;

/**
 * Stand-in for the maker's UI library class QBU_QRCodeResultFrag: shows whether the QR code
 * sign-in worked ({@link #RESULT_SUCCESS}) or not; Done closes the activity.
 */
public class QBU_QRCodeResultFrag extends Fragment {
    public static final int RESULT_SUCCESS = 1;
    /** Outcome to show; set before the fragment is shown. */
    public int result = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qbu_qrcode_result_frag, container, false);
        ((TextView) view.findViewById(R.id.qbu_tvQrCodeResult)).setText(
                result == RESULT_SUCCESS ? R.string.qbu_qr_code_login_success : R.string.qbu_qr_code_login_failed);
        view.findViewById(R.id.qbu_btnQrCodeDone).setOnClickListener(v -> requireActivity().finish());
        return view;
    }
}
