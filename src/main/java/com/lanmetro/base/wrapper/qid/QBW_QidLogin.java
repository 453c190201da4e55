/*
 * Carries login options from the launching intent into the login screen: initControl copies the
 * intent extras into protected fields, getQidLoginFragment passes the URL site and biometric flag
 * on to a new fragment, and the public callback methods expose the target server, assigned id,
 * tutorial flag and finish hook to other code. initControl must run before getQidLoginFragment, or
 * the fragment gets the defaults of an empty site and no forced biometric prompt.
 */
package com.lanmetro.base.wrapper.qid;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.qid.QBU_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class QBW_QidLogin extends QBU_QidLogin {
     public static final String DEBUG_TAG = "[QBW]---";
     public static final String KEY_QID_ACCOUNT = "QID Account";
     public static final String KEY_QID_FORCE_BIOMETRIC_AUTH = "forceBiometricAuth";
     public static final String KEY_QID_WEBVIEW_LOGIN_URL_SITE = "qidLoginUrlSite";
     public static final String KEY_QID_WEBVIEW_SHOW_MYQNAPCLOUD_TUTORIAL = "showMyQnapcloudTutorial";
     public static final String KEY_QID_WEBVIEW_ASSIGNED_QID = "assignedQid";
     public static final String KEY_QID_WEBVIEW_TARGET_SERVER = "targetServer";
     public static final int RESULT_CODE_TARGET_SERVER_MATCH = 10;
     public static final int RESULT_CODE_TARGET_SERVER_NOT_MATCH = 11;
     public static final String RESULT_DATA_MATCH_SERVER = "Result_data_match_server";
     /**
      * Stays null when the intent has no extras or no parcelable under the target-server key.
      */
     protected QCL_Server mTargetServer = null;
     protected String mAssignedQid = "";
     protected boolean mForceBiometricAuth = false;
     protected String mQidLoginUrlSite = "";
     protected String mQidAccount = "";
     
     protected boolean mShowMyQnapcloudTutorial = false;

     protected QCL_Server getTargetServer() {
          return this.mTargetServer;
     }

     protected String getAssignedQid() {
          return this.mAssignedQid;
     }

     protected String getQidLoginUrlSite() {
          return this.mQidLoginUrlSite;
     }

     protected boolean initControl() {
          super.initControl();
          // Both the intent and its extras bundle are checked, so a launch without extras keeps
          // every field at its declared default.
          if (this.getIntent() != null && this.getIntent().getExtras() != null) {
               this.mTargetServer = (QCL_Server) this.getIntent().getParcelableExtra("targetServer");
               // Unlike the other string reads this one has no default, so a missing extra sets
               // the field to null rather than the empty string.
               this.mAssignedQid = this.getIntent().getExtras().getString("assignedQid");
               this.mQidLoginUrlSite = this.getIntent().getExtras().getString("qidLoginUrlSite", "");
               this.mForceBiometricAuth = this.getIntent().getExtras().getBoolean("forceBiometricAuth", false);
               this.mQidAccount = this.getIntent().getExtras().getString("QID Account", "");
               this.mShowMyQnapcloudTutorial = this.getIntent().getExtras().getBoolean("showMyQnapcloudTutorial", false);
          }

          return true;
     }

     protected Fragment getQidLoginFragment() {
          Bundle bundle = new Bundle();
          // The fragment receives the site under this key, which differs from the key the intent
          // uses for the same value.
          bundle.putString("QID_Login_Url_Site", this.mQidLoginUrlSite);
          bundle.putBoolean("forceBiometricAuth", this.mForceBiometricAuth);
          Fragment qidLoginFragment = new QBW_QidLoginFragmentKt();
          qidLoginFragment.setArguments(bundle);
          return qidLoginFragment;
     }

     protected void beforeActivityFinished() {
          DebugLog.log("[QBW]---QBW_QidLogin beforeActivityFinished()");
     }

     public boolean isShowMyQnapcloudTutorial() {
          return this.mShowMyQnapcloudTutorial;
     }

     public QCL_Server getTargetServerCallback() {
          return this.getTargetServer();
     }

     public String getAssignedQidCallback() {
          return this.getAssignedQid();
     }

     /**
      * Public entry point that runs the overridable finish hook, which here only logs.
      */
     public void beforeActivityFinishedCallBack() {
          this.beforeActivityFinished();
     }
}
