package com.zendavel.qvr.serverlogin;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.zendavel.qvr.R;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

/**
 * Login screen for one server profile; the server and an optional assigned qid come from the
 * launching intent in initControl.
 */
public class QidLoginActivity extends QBW_QidLogin {
    private QCL_Server mTargetServer = null;
    private String mAssignedQid = "";

    /**
     * Turn on passkey ({@code WebAuthn}) support in the login {@link android.webkit.WebView} each
     * time a fragment's view is created, so every (re)created fragment view gets it. The callback
     * is registered before {@code super.onCreate} so it also covers fragments created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment,
                                                      View view, Bundle savedInstanceState) {
                        // Registered with recursive set to true, so views of nested child
                        // fragments are checked too; views without the browser are skipped inside.
                        enableWebAuthenticationSupport(view);
                    }
                }, true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Enable {@code WEB_AUTHENTICATION} on the login {@link WebView} (id {@code mybrowser}) found in
     * the given view hierarchy. A no-op when the view has no such WebView, or when the feature is
     * not supported on this device.
     */
    private static void enableWebAuthenticationSupport(View root) {
        WebView webView = root.findViewById(R.id.mybrowser);
        if (webView == null) {
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            DebugLog.log("QidLoginActivity - WebView WebAuthn not supported on this device, skip");
            return;
        }
        WebSettingsCompat.setWebAuthenticationSupport(webView.getSettings(),
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        DebugLog.log("QidLoginActivity - WebView WebAuthn (passkey) support enabled");
    }

    @Override
    protected boolean initControl() {
        super.initControl();
        // The translucent flag is cleared first because setStatusBarColor has no effect while
        // FLAG_TRANSLUCENT_STATUS is set; layout fullscreen then lets content draw under the
        // transparent bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Null when the launcher passed no targetServer, and getTargetServer then returns null.
        mTargetServer = getIntent().getParcelableExtra("targetServer");
        if (getIntent().getExtras() != null) {
            // getString returns null for a missing key, replacing the empty default; with no
            // extras at all the field stays empty.
            mAssignedQid = getIntent().getExtras().getString("assignedQid");
        }
        return true;
    }

    @Override
    protected QCL_Server getTargetServer() {
        return mTargetServer;
    }

    @Override
    protected String getAssignedQid() {
        return mAssignedQid;
    }

    @Override
    protected void beforeActivityFinished() {
        super.beforeActivityFinished();
        // Also runs from onPause; a repeated expand adds no rows unless new packages were
        // detected.
        QidProfileExpander.expand(this);
    }

    /**
     * Also expand the QID profile rows whenever this screen loses focus, not only when it finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        QidProfileExpander.expand(this);
    }
}
