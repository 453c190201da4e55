/*
 * Develop screen with one button that zips the app's logs and passes the archive to a share
 * chooser. The button's background and click listener depend on whether LogReporter finds a log
 * file; this is checked at init and again on each resume. A click disables the button and builds
 * the zip on a new thread. Back on the UI thread it then shares the uri and re-enables the button.
 * If an exception is thrown, the button is re-enabled and a failure toast is shown.
 */
package com.zendavel.qvr.setting;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.LogReporter;

public class DevelopFragment extends QBU_DevelopFragment {

    QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    private Button mDownloadLogBtn = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_develop_fragment;
    }

    @Override
    protected boolean init(ViewGroup container) {
        // Any exception, such as a missing button view, makes init return false without calling
        // super.init.
        try {
            mDownloadLogBtn = container.findViewById(R.id.IDBTN_DownloadLog);
            mDownloadLogBtn.setOnClickListener(mDownloadLogBtnClickListener);
            // This can replace the listener set on the line above with null when no log file
            // exists yet.
            updateDownloadLogBtnColor();
            return super.init(container);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    protected View.OnClickListener mDownloadLogBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // Disabled before the thread starts, so a second tap while zipping does nothing.
                mDownloadLogBtn.setEnabled(false);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Uri uri = LogReporter.zipLogger(mQVRServiceManager.getContext());
                            // Hops back to the UI thread because sendLogFile shows toasts and
                            // starts an activity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendLogFile(uri);
                                    mDownloadLogBtn.setEnabled(true);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Posts through the button rather than the activity, so this path
                            // still runs when a null getActivity() caused the exception.
                            mDownloadLogBtn.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDownloadLogBtn.setEnabled(true);
                                    Toast.makeText(mDownloadLogBtn.getContext(), R.string.failed_to_generate_log_file, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });
                thread.start();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    protected void sendLogFile(Uri uri){
        // A null uri means zipping produced no file, so a toast is shown instead of a chooser.
        if (uri == null) {
            Toast.makeText(getActivity(), R.string.failed_to_generate_log_file,Toast.LENGTH_SHORT).show();
            return;
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = QCL_Uri.fromUri(uri, requireContext(), sharingIntent);
        sharingIntent.setType("application/zip");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sharingIntent, "Send log file"));
    }

    private void updateDownloadLogBtnColor() {
        if(mDownloadLogBtn != null){
            boolean isExist = LogReporter.isExistLoggerFile(getActivity().getApplicationContext());
            mDownloadLogBtn.setBackgroundResource(isExist ? R.drawable.qbu_button_rectangle_press : R.drawable.qbu_button_rectangle_disable);
            // With no log file the listener is removed, so the button does nothing when tapped.
            mDownloadLogBtn.setOnClickListener(isExist ? mDownloadLogBtnClickListener : null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on return, because log files may have been created while the screen was
        // hidden.
        updateDownloadLogBtnColor();
    }
}
