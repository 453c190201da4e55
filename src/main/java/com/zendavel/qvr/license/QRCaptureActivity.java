package com.zendavel.qvr.license;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lanmetro.base.ui.widget.qrcodescanner.QBU_ScanCaptureManager;
import com.zendavel.qvr.R;

/**
 * The QR scanner of the licence activation (the capture activity named in the ScanOptions of
 * MainNavigationDrawerActivity). It returns result code 16 with the scanned text as SCAN_RESULT
 * and the QID it was started with as QID.
 */
public class QRCaptureActivity extends AppCompatActivity implements QBU_ScanCaptureManager.ResultListener {

    /** Result code MainNavigationDrawerActivity.onActivityResult reads a licence scan from. */
    public static final int RESULT_SCAN_LICENSE = 16;

    protected QBU_ScanCaptureManager mCaptureManager = null;
    protected DecoratedBarcodeView mBarcodeView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);
        mBarcodeView = findViewById(R.id.qr_barcode_scanner);
        mCaptureManager = new QBU_ScanCaptureManager(this, mBarcodeView);
        mCaptureManager.setResultListener(this);
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        mCaptureManager.decode();
    }

    /** Hands the scanned text and the QID back to the licence activation. */
    @Override
    public void onCaptureResult(BarcodeResult result) {
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", result.getText());
        data.putExtra("QID", getIntent().getStringExtra("QID"));
        setResult(RESULT_SCAN_LICENSE, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCaptureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mCaptureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCaptureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
