/*
 * An abstract toolbar activity that runs a QR-code login flow. It takes its settings from the
 * launching intent through the subclass's getEncryptedData, then puts a scanner, verification or
 * result fragment into the main container. Subclasses supply the verification callback, and may
 * override the scanner callback, to react to fragment events. The fields isShowLoginConfirm and
 * isSuspendQRCodeScanner are shared state, and resumeScanner clears both; every dialog's default
 * button calls it when the dialog closes. generateLoginEncryptedData packs the server credentials
 * and client fields into JSON and RSA-encrypts them with a given public key.
 */
package com.lanmetro.base.ui.widget.qrcodescanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_RsaEncryptionDecryption;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

@Deprecated
public abstract class QBU_QRCodeActivity extends QBU_Toolbar {
    /**
     * Intent extra keys written by createIntentWithData. Nothing in this class reads them back;
     * getEncryptedData receives the intent that carries them.
     */
    public static final String TAG_SERVER = "server";
    public static final String TAG_FRAG = "frag";
    public static final String TAG_NEED_LOGIN_APP = "need_login_app";
    /**
     * Values for initialFrag. replaceInitialFrag treats any value other than
     * ID_QR_CODE_VERIFICATION, including unknown ones, as the scanner.
     */
    public static final int ID_QR_CODE_SCANNER = 1001;
    public static final int ID_QR_CODE_VERIFICATION = 1002;
    public int initialFrag = ID_QR_CODE_SCANNER;
    public boolean isNeedLoginApp = false;
    public int runCount = 0;
    public boolean isShowLoginConfirm = false;
    /**
     * Created on the first call to nowLoading and reused after that.
     */
    public Handler waitingHandler = null;
    public boolean isSuspendQRCodeScanner = false;
    public QCL_Server qclServer;
    public String sPublicKey = "";
    public String client_id = "";
    public String client_app = "";
    public String client_agent = "";
    public String mailAddress = "";



    /**
     * If the dialog manager returns no handler, the call does nothing, and the next call tries to
     * create the handler again. Failures are logged rather than thrown, so callers never see an
     * error from here.
     */
    public void nowLoading(boolean flag) {
        DebugLog.log("nowLoading on call");
        try {
            if (waitingHandler == null)
                waitingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(this, "", false, null);
            if (waitingHandler != null) {
                try {
                    // 1 shows the waiting dialog, 2 hides it
                    if (flag)
                        waitingHandler.sendEmptyMessage(1);
                    else
                        waitingHandler.sendEmptyMessage(2);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Same as the three-argument form with isNeedLoginApp set to false.
     */
    public static Intent createIntentWithData(QCL_Server qclServer, int initialFrag) {
        return createIntentWithData(qclServer, initialFrag, false);
    }

    /**
     * The intent has no target component, so the caller must set the activity class before
     * starting it.
     */
    public static Intent createIntentWithData(QCL_Server qclServer, int initialFrag, boolean isNeedLoginApp) {
        Intent intent = new Intent();
        intent.putExtra(TAG_SERVER, qclServer);
        intent.putExtra(TAG_FRAG, initialFrag);
        intent.putExtra(TAG_NEED_LOGIN_APP, isNeedLoginApp);
        return intent;
    }

    public interface QBU_QRCodeScannerFragCallBack {
        void decode(String data);

        boolean isSuspendScanner();

        void callback(int value);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        getEncryptedData(getIntent());
        replaceInitialFrag();
        setActionBarDisplayHomeAsCrossEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {

        return false;
    }

    protected abstract void getEncryptedData(Intent intent);

    /**
     * For example, 1002 opens verification, while 1001 or 0 both open the scanner.
     */
    public void replaceInitialFrag() {
        if (initialFrag != ID_QR_CODE_VERIFICATION)
            replaceQrCodeLoginFrag();
        else
            replaceVerificationFrag();
    }

    public void replaceQrCodeLoginFrag() {
        // Posting to runOnUiThread lets this be called from a background thread. On the UI thread
        // the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QBU_QRCodeScannerFrag frag = new QBU_QRCodeScannerFrag();
                frag.setFragCallBack(getQRCodeCallback());
                replaceFragmentToMainContainer(frag);
            }
        });
    }

    public void replaceVerificationFrag() {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              QBU_VerificationFrag frag = new QBU_VerificationFrag();
                              // Copied when the runnable runs, so a change made to isNeedLoginApp
                              // before then is picked up.
                              frag.isLoginAppNeedVerification = isNeedLoginApp;
                              frag.setFragCallBack(getVerificationCallback());
                              replaceFragmentToMainContainer(frag, true);
                          }
                      }
        );
    }

    public void replaceResultFrag(final int result) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              QBU_QRCodeResultFrag frag = new QBU_QRCodeResultFrag();
                              frag.result = result;
                              replaceFragmentToMainContainer(frag, true);
                          }
                      }
        );
    }

    protected abstract void onVerifyFinish();

    /**
     * Needs qclServer to be set. A null server or any encryption failure is caught and yields "",
     * so callers must treat an empty string as failure.
     */
    public String generateLoginEncryptedData(String publicKey) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("USER", qclServer.getUsername());
            jsonObject.put("PWD", qclServer.getPassword());
            // Math.random()*99 is rounded to a long from 0 to 99 inclusive, so the payload differs
            // between calls; for example, 0.5 gives 49.5, which rounds to 50.
            jsonObject.put("RANDOM_NUM", Math.round(Math.random() * 99));
            jsonObject.put("CLIENT_ID", client_id);
            jsonObject.put("CLIENT_APP", client_app);
            jsonObject.put("CLIENT_AGENT", client_agent);
            DebugLog.log("generateLoginEncryptedData jsonObject created");

            String en_data = QCL_RsaEncryptionDecryption.encryptByPublicKey(jsonObject.toString(), publicKey);
            DebugLog.log("generateLoginEncryptedData en_data = " + en_data);
            return en_data;
        } catch (Exception e) {
            DebugLog.log(e);
            return "";
        }
    }

    protected abstract QBU_VerificationFrag.FragCallBack getVerificationCallback();

    /**
     * Uses the generic connection-failed text with the default button behaviour.
     */
    public void showConfirmDialog(boolean finishIt) {
        showConfirmDialog(getResources().getString(R.string.connection_failed), null, finishIt);
    }

    public void showWithoutEmailConfirmDialog(boolean finishIt) {
        showConfirmDialog(
                getResources().getString(R.string.qbu_qr_code_verification_v_code_email_address_has_been_deleted)
                , null
                , finishIt);
    }

    /**
     * The app name fills the placeholder in the mismatch message.
     */
    public void showDifferentUserDialog(boolean finishIt) {
        showConfirmDialog(
                String.format(getResources().getString(R.string.qbu_qr_code_login_username_not_match), getResources().getString(R.string.app_name))
                , null
                , finishIt);
    }

    /**
     * Builds its own dialog from a custom layout instead of using showConfirmDialog. It hides the
     * loading dialog first and posts to the UI thread to create and show the dialog.
     */
    public void showUserNotEnableQRCodeDialog(boolean finishIt) {
        nowLoading(false);
        runOnUiThread(() -> {
            try {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dView = li.inflate(R.layout.qbu_user_not_enable_qrcode_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so only the OK button closes it and runs the resume and finish
                // steps.
                builder.setCancelable(false);
                builder.setView(dView);
                builder.setPositiveButton(getResources().getString(R.string.qbu_ok), (dialog, which) -> {
                    resumeScanner();
                    if (finishIt)
                        finish();
                    dialog.dismiss();
                });
                AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        });
    }

    public void showNasNotMatchDialog(boolean finishIt) {
        showConfirmDialog(
                String.format(getResources().getString(R.string.qbu_qr_code_login_web_nas_and_app_nas_not_match), getResources().getString(R.string.app_name))
                , null
                , finishIt);
    }

    public void showNoAccessPermissionDialog(boolean finishIt) {
        showConfirmDialog(
                getResources().getString(R.string.qbu_qr_code_verification_failed_no_access_permission)
                , null
                , finishIt);
    }


    /**
     * This overload and the next one both end in the four-argument form, with an empty title and
     * the default listener.
     */
    public void showConfirmDialog(final String msg, boolean finishIt) {
        showConfirmDialog(msg, null, finishIt);
    }

    public void showConfirmDialog(final String msg, DialogInterface.OnClickListener listener, boolean finishIt) {
        showConfirmDialog("", msg, listener, finishIt);
    }

    public void showConfirmDialog(String title, final String msg, DialogInterface.OnClickListener listener, boolean finishIt) {
        // A caller-supplied listener replaces this default entirely. That listener must then
        // resume the scanner and finish the activity itself if needed.
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resumeScanner();
                    if (finishIt)
                        finish();
                    dialog.dismiss();
                }
            };
        }

        // The loading dialog is hidden before the alert is shown.
        nowLoading(false);
        QBU_DialogManagerV2.showAlertDialog3(this, title, msg, 0, false, listener, null, null, true, false);
    }


    /**
     * The OK button runs only the caller's listener, while Cancel resumes the scanner. It does not
     * post to the UI thread, so it must be called from there.
     */
    public synchronized void showLoginNasConfirm(DialogInterface.OnClickListener listener) {
        String msg = getResources().getString(R.string.qbu_qr_code_login_web_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setMessage(msg)
                .setPositiveButton(R.string.qbu_ok, listener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resumeScanner();
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The default callback ignores decoded data and events and never suspends the scanner.
     * Subclasses override it to act on scans.
     */
    public QBU_QRCodeScannerFragCallBack getQRCodeCallback() {
        return new QBU_QRCodeScannerFragCallBack() {
            @Override
            public void decode(String data) {
            }

            @Override
            public boolean isSuspendScanner() {
                return false;
            }

            @Override
            public void callback(int value) {
            }
        };
    }

    /**
     * Always clears both flags. The scanner restart happens only when the visible fragment is the
     * scanner; it is restarted by calling its onResume directly. Any other fragment is left alone.
     */
    public void resumeScanner() {
        try {
            isShowLoginConfirm = false;
            isSuspendQRCodeScanner = false;
            if (getVisibleFragmentFromMainContainer() instanceof QBU_QRCodeScannerFrag) {
                ((QBU_QRCodeScannerFrag) getVisibleFragmentFromMainContainer()).onResume();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }


}
