package com.lanmetro.base.ui.widget.qrcodescanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lanmetro.base.ui.R;

/**
 * Stand-in for the maker's UI library class QBU_QRCodeScannerFrag: the camera scanner page of
 * {@link QBU_QRCodeActivity}; each decoded QR code goes to the callback unless it suspends the
 * scanner.
 */
public class QBU_QRCodeScannerFrag extends Fragment {
    private QBU_QRCodeActivity.QBU_QRCodeScannerFragCallBack mCallBack = null;
    private DecoratedBarcodeView mBarcodeView = null;
    private QBU_ScanCaptureManager mCapture = null;

    public void setFragCallBack(QBU_QRCodeActivity.QBU_QRCodeScannerFragCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qbu_qrcode_scanner_frag, container, false);
        mBarcodeView = view.findViewById(R.id.qbu_barcodeScanner);
        mCapture = new QBU_ScanCaptureManager(requireActivity(), mBarcodeView);
        mCapture.setResultListener(result -> {
            if (mCallBack != null && !mCallBack.isSuspendScanner()) {
                mCallBack.decode(result.getText());
            }
            if (mCallBack == null || !mCallBack.isSuspendScanner()) {
                mCapture.decode();
            }
        });
        mCapture.decode();
        return view;
    }

    /** Restarts the camera and decoding (also called by the activity to resume scanning). */
    @Override
    public void onResume() {
        super.onResume();
        if (mCapture != null) {
            mCapture.onResume();
            mCapture.decode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCapture != null) {
            mCapture.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCapture != null) {
            mCapture.onDestroy();
        }
    }
}
