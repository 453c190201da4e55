package com.lanmetro.base.ui.widget.securitylogin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the maker's UI library class QBU_SecurityLoginFragment: the page of a two-step
 * (security) login for the server in the "server" argument, by the verification type in
 * "LastVerifyType" (1 authenticator code, 2/16 QR code, 4/32 approval code, 64/128 mailed code,
 * 160 security question, 240 password only). It shows what the type needs, the remaining time
 * and a Verify button ({@link #getLoginStatus()}); "another way" calls
 * {@link #gotoAnotherWayFragment()} when "EnabledVerifyList" offers more than one type. The
 * subclass talks to the server.
 */
public abstract class QBU_SecurityLoginFragment extends QBU_ServerLoginFragment {
    protected int mLastVerifyType = 0;
    protected ArrayList<Integer> mEnabledVerifyList = new ArrayList<>();
    protected boolean mEnabledPasswordLess = false;
    protected QCL_IPInfoItem mSecurityLoginItem = null;

    private TextView mTvTitle;
    private TextView mTvTime;
    private TextView mTvApproveCode;
    private TextView mTvQuestion;
    private ImageView mIvQrCode;
    private EditText mEtCode;
    private Button mBtnVerify;
    private View mProgress;
    private Handler mProgressDialogHandler = null;

    /** Starts the login of mLastVerifyType on the server and shows what it returns. */
    public abstract void startSecurityLogin();

    /** Stops the login on the server and the timers. */
    public abstract void cancelSecurityLogin();

    /** Sends the entered code (or polls the server) for the verification result. */
    public abstract void getLoginStatus();

    /** Starts the countdown of the remaining time. */
    protected abstract void startCountDownTimer();

    /** Opens the page to choose another verification type. */
    protected abstract void gotoAnotherWayFragment();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_security_login_fragment;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_two_step_verification);
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        if (parentView == null) {
            return false;
        }
        Bundle args = bindServer(parentView);
        if (args != null) {
            mLastVerifyType = args.getInt("LastVerifyType", mLastVerifyType);
            ArrayList<Integer> list = args.getIntegerArrayList("EnabledVerifyList");
            if (list != null) {
                mEnabledVerifyList = list;
            }
            mEnabledPasswordLess = args.getBoolean("EnabledPasswordLess", false);
        }
        mTvTitle = parentView.findViewById(R.id.qbu_tvVerifyTitle);
        mTvTime = parentView.findViewById(R.id.qbu_tvRemainTime);
        mTvApproveCode = parentView.findViewById(R.id.qbu_tvApproveCode);
        mTvQuestion = parentView.findViewById(R.id.qbu_tvSecurityQuestion);
        mIvQrCode = parentView.findViewById(R.id.qbu_ivQrCode);
        mEtCode = parentView.findViewById(R.id.qbu_etVerifyCode);
        mBtnVerify = parentView.findViewById(R.id.qbu_btnVerify);
        mProgress = parentView.findViewById(R.id.qbu_pbSecurityLogin);
        View another = parentView.findViewById(R.id.qbu_btnAnotherWay);

        boolean polling = isNeedCheckLoginStatusType(mLastVerifyType);
        boolean qrCode = mLastVerifyType == 2 || mLastVerifyType == 16;
        boolean approve = mLastVerifyType == 4 || mLastVerifyType == 32;
        boolean password = mLastVerifyType == 240;
        mTvTitle.setText(titleOf(mLastVerifyType));
        mIvQrCode.setVisibility(qrCode ? View.VISIBLE : View.GONE);
        mTvApproveCode.setVisibility(approve ? View.VISIBLE : View.GONE);
        mTvQuestion.setVisibility(mLastVerifyType == 160 ? View.VISIBLE : View.GONE);
        mEtCode.setVisibility(polling || password ? View.GONE : View.VISIBLE);
        mPasswordEt.setVisibility(password ? View.VISIBLE : View.GONE);
        mTvTime.setVisibility(password ? View.GONE : View.VISIBLE);
        mBtnVerify.setVisibility(polling ? View.GONE : View.VISIBLE);
        mBtnVerify.setOnClickListener(v -> getLoginStatus());
        another.setVisibility(mEnabledVerifyList.size() > 1 ? View.VISIBLE : View.GONE);
        another.setOnClickListener(v -> gotoAnotherWayFragment());
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            startSecurityLogin();
        } else {
            startCountDownTimer();
        }
    }

    @Override
    public void onDestroy() {
        cancelSecurityLogin();
        super.onDestroy();
    }

    private int titleOf(int type) {
        switch (type) {
            case 2:
            case 16:
                return R.string.qbu_verify_by_qr_code;
            case 4:
            case 32:
                return R.string.qbu_verify_by_approval;
            case 64:
            case 128:
                return R.string.qbu_verify_by_sent_code;
            case 160:
                return R.string.qbu_verify_by_question;
            case 240:
                return R.string.qbu_password;
            default:
                return R.string.qbu_security_code;
        }
    }

    /** True for the types whose result the server is polled for (QR code, approval). */
    protected boolean isNeedCheckLoginStatusType(int verifyType) {
        return verifyType == 2 || verifyType == 4 || verifyType == 16 || verifyType == 32;
    }

    /** Remembers the type used last. */
    protected void setLastVerifyType(int verifyType) {
        mLastVerifyType = verifyType;
    }

    /** The code or answer the user typed. */
    protected String getInputCode() {
        return mEtCode != null && mEtCode.getText() != null ? mEtCode.getText().toString().trim() : "";
    }

    /** Shows or hides the spinner of the page. */
    protected void showProgressInPage(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows or hides the waiting dialog over the page. */
    protected void showProgressDialog(boolean show) {
        if (getActivity() == null) {
            return;
        }
        if (mProgressDialogHandler == null) {
            mProgressDialogHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, null);
        }
        mProgressDialogHandler.sendEmptyMessage(show ? QBU_DialogManagerV2.WAITING_DIALOG_SHOW : QBU_DialogManagerV2.WAITING_DIALOG_HIDE);
    }

    /** Locks the inputs while a request runs. */
    protected void updateUI(boolean loading, boolean expiring) {
        if (mEtCode != null) {
            mEtCode.setEnabled(!loading);
        }
        if (mPasswordEt != null) {
            mPasswordEt.setEnabled(!loading);
        }
    }

    /** Enables Verify when no request runs; marks the time red when little is left. */
    protected void updateActionUI(boolean loading, boolean expiring) {
        if (mBtnVerify != null) {
            mBtnVerify.setEnabled(!loading);
        }
        if (mTvTime != null && expiring) {
            mTvTime.setTextColor(getResources().getColor(R.color.qbu_dark_red, null));
        }
    }

    /** Shows the QR code picture the server sent. */
    protected void updateQrCode(byte[] qrCode) {
        if (mIvQrCode != null && qrCode != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(qrCode, 0, qrCode.length);
            mIvQrCode.setImageBitmap(bitmap);
        }
    }

    /** Shows the code to approve on the phone. */
    protected void updateApproveCode(String code) {
        if (mTvApproveCode != null) {
            mTvApproveCode.setText(code);
        }
    }

    /** Shows the security question. */
    protected void updateQuestion(String question) {
        if (mTvQuestion != null) {
            mTvQuestion.setText(question);
        }
    }

    /** Shows the remaining time as m:ss. */
    protected void updateTime(int remainSeconds) {
        if (mTvTime != null) {
            int s = Math.max(remainSeconds, 0);
            mTvTime.setText(String.format(Locale.US, "%d:%02d", s / 60, s % 60));
        }
    }

    /** The code or answer was wrong. */
    protected void verifyFail() {
        showMessage(R.string.qbu_verify_failed);
    }

    /** The login was denied on the phone. */
    protected void showVerifyDenied() {
        showMessage(R.string.qbu_verify_denied);
    }

    /** Too many wrong answers. */
    protected void showTryLimitFailed() {
        showMessage(R.string.qbu_verify_try_limit);
    }

    private void showMessage(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
        }
    }
}
