package com.lanmetro.base.ui.activity.userfeedback;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for the maker's UI library class QBU_FeedbackEditFragment: the user writes feedback,
 * and Send hands it, with the app, device and server details (from a host that is a
 * {@link QBU_INASDetailInfo}), to a mail app chosen by the user.
 */
public class QBU_FeedbackEditFragment extends QBU_BaseFragment {
    private boolean mIsGoToFeedback = false;
    private boolean mIsFromHelpFeedback = false;
    private boolean mChooserStarted = false;
    private EditText mEtFeedback = null;

    /** Whether the page was opened to go straight on to the feedback mail. */
    public void setIsGoToFeedback(boolean goToFeedback) {
        mIsGoToFeedback = goToFeedback;
    }

    /** Whether the page was opened from the help page. */
    public void setIsFromHelpFeedback(boolean fromHelpFeedback) {
        mIsFromHelpFeedback = fromHelpFeedback;
    }

    /** True once the mail app chooser was started. */
    public boolean isChooserStarted() {
        return mChooserStarted;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_feedback_edit_fragment;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_feedback);
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        if (parentView == null) {
            return false;
        }
        mEtFeedback = parentView.findViewById(R.id.qbu_etFeedback);
        parentView.findViewById(R.id.qbu_btnSendFeedback).setOnClickListener(v -> sendFeedback());
        if (mIsGoToFeedback) {
            sendFeedback();
        }
        return true;
    }

    /** Starts the chooser for a mail with the text and the details. */
    private void sendFeedback() {
        if (getActivity() == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        if (mEtFeedback != null && mEtFeedback.getText() != null) {
            body.append(mEtFeedback.getText().toString()).append("\n\n");
        }
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            body.append("App: ").append(info.versionName).append('\n');
        } catch (Exception e) {
            DebugLog.log(e);
        }
        body.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        if (getActivity() instanceof QBU_INASDetailInfo) {
            QBU_INASDetailInfo nas = (QBU_INASDetailInfo) getActivity();
            body.append("NAS: ").append(nas.getNASDisplay()).append(" (").append(nas.getNASModel()).append(")\n")
                    .append("Firmware: ").append(nas.getFirmwareVersion()).append('\n')
                    .append("Station: ").append(nas.getStationName()).append(' ').append(nas.getStationVersion()).append('\n');
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qbu_feedback));
        mail.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            startActivity(Intent.createChooser(mail, getString(R.string.qbu_feedback)));
            mChooserStarted = true;
        } catch (Exception e) {
            DebugLog.log(e);
            Toast.makeText(getActivity(), R.string.qbu_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
