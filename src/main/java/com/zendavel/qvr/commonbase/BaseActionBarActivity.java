/*
 * Base activity for toolbar screens that carry a selected server and follow the app's session
 * state. initMainFrameControl sets up the window and toolbar, reads the server from the intent,
 * and registers with EventBus. When getListenerFlag is nonzero it also registers with the shared
 * QVRServiceManager, and it builds the loading dialog; onDestroy undoes these registrations. On
 * each resume, a subclass that reports checkNetworkAvailable may be closed on a lost session,
 * shown the reconnecting dialog, or have the session checked. A message event with what 1 closes
 * the screen. Helpers cover dialogs, permissions and snackbars.
 */
package com.zendavel.qvr.commonbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.main.SplashActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_RetryTransparentDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_TransparentDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class BaseActionBarActivity extends QBU_Toolbar implements QVRServiceManager.QVRServiceManagerNotifyInterface {
    public static final int WAITING_DIALOG_SHOW = 1;
    public static final int WAITING_DIALOG_DISMISS = 2;
    /**
     * Result code set by LoadingHandlerKeyBackListener when Back closes the screen from a loading
     * or reconnecting dialog.
     */
    public static final short RESULT_FORCE_LOGOUT = -500;
    /**
     * A single service manager shared by every subclass. Each activity adds and removes only its
     * own listener.
     */
    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Static, so one flag serves every subclass instance. initMainFrameControl sets it true and
     * onDestroy sets it false, so it holds whatever the last of those calls left.
     */
    protected static boolean mActiveRunning = false;
    protected ActionBar mActionBar = null;
    /**
     * Both fields receive the same parcelable from the "server" intent extra. getServer returns
     * mSelServer, which stays null when there is no extra or the cast fails.
     */
    protected QCL_Server selServer;
    protected QCL_Server mSelServer = null;
    protected Context mContext = this;
    protected Activity mActivity = this;
    /**
     * Created once in initMainFrameControl and reused by showLoadingDialog. finish sets it to
     * null, after which showLoadingDialog does nothing.
     */
    protected Dialog mLoadingDialog = null;
    /**
     * Built on demand by showReconnectDialog and set to null each time it is hidden.
     */
    protected Dialog mReconnectDialog = null;

    /**
     * onResume runs its session and network checks only when this returns true.
     */
    protected abstract boolean checkNetworkAvailable();

    /**
     * Zero means no listener registration. The value is read again in onDestroy to decide whether
     * to unregister, so it must stay the same for the activity's lifetime.
     */
    protected abstract int getListenerFlag();


    /**
     * Restyles the toolbar for a two-line title before super sets the subtitle, but only for a
     * non-empty subtitle. A null or empty subtitle leaves the current styling unchanged.
     */
    @Override
    public boolean setActionBarSubtitle(String subtitle) {
        if (subtitle != null && !subtitle.isEmpty() && getToolbar() != null) {
            ToolbarSubtitles.fit(getToolbar());
        }

        return super.setActionBarSubtitle(subtitle);
    }

    /**
     * Styles can be reset on rotation or theme changes, so the subtitle fitting is applied again
     * afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ToolbarSubtitles.onConfigurationChanged(getToolbar());
    }

    /**
     * Setup for the shared frame. Order matters: the loading dialog and listener registration need
     * the window and action bar in place, and mActiveRunning is set only once everything else has
     * run.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Clearing the translucent flag and setting a transparent color with LAYOUT_FULLSCREEN
        // lets content draw behind the status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mToolbar.setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A wrong extra type throws ClassCastException, which is only logged. The server
                // fields then keep their previous values.
                selServer = (QCL_Server) intent.getParcelableExtra("server");
                mSelServer = selServer;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }
        getOverflowMenu();
        // Registration is what delivers posted QCL_MessageEvent objects to onEvent. It is paired
        // with unregister in onDestroy.
        EventBus.getDefault().register(this);
        // createTransparentDialog returns null off the UI thread, and showLoadingDialog then has
        // no dialog to act on.
        mLoadingDialog = createTransparentDialog(true, getResources().getString(R.string.loading), new LoadingHandlerKeyBackListener());
        if (getListenerFlag() != 0) {
            mQVRServiceManager.registerListener(this, getListenerFlag());
        }
        mActiveRunning = true;
        return true;
    }

    /**
     * Calls from any thread are reposted to the main thread, because dialogs must be shown and
     * dismissed there.
     */
    protected void showReconnectDialog(boolean bShow) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReconnectDialog(bShow);
                }
            });
            return;
        }


        if (bShow) {
            try {
                if (!isFinishing()) {
                    // A new dialog is built only when none is showing, so repeated calls never
                    // stack reconnecting dialogs.
                    if (mReconnectDialog == null || !mReconnectDialog.isShowing()) {
                        mReconnectDialog = createReconnectingDialog(false, true, getString(R.string.Unable_to_connect_to_the_server), new LoadingHandlerKeyBackListener());
                        if (mReconnectDialog != null) {
                            mReconnectDialog.setCanceledOnTouchOutside(false);
                            mReconnectDialog.show();
                            // The animated progress drawable is loaded with the service manager's
                            // context rather than the activity.
                            GlideApp.with(mQVRServiceManager.getContext()).load(R.drawable.ic_progress).into((ImageView) mReconnectDialog.findViewById(R.id.im_progress));
                        }
                    }
                }

            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else {
            try {
                if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
                    mReconnectDialog.dismiss();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            // Cleared even when dismiss throws, so the next show request builds a fresh dialog.
            mReconnectDialog = null;
        }
    }

    /**
     * The background thread posts a message event with what set to 3. onEvent here acts only on 1,
     * so handling 3 is left to other subscribers. The session checks below run only when the
     * subclass enables them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            new Thread() {
                @Override
                public void run() {
                    QCL_MessageEvent event = new QCL_MessageEvent();
                    event.message = new Message();
                    event.message.what = 3;
                    EventBus.getDefault().post(event);
                }
            }.start();
            if (checkNetworkAvailable()) {

                // With neither the session manager initialised nor a center login, the session
                // counts as expired: a toast is shown and the screen closes.
                if (!QBW_SessionManager.getSingletonObject().isInited() && !CenterSessionStore.isLoggedIn()) {
                    Toast.makeText(getApplicationContext(), R.string.expired, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Without a network and without a center login, the reconnecting dialog is shown.
                // In every other case the service manager re-checks the server session.
                if (QCL_NetworkCheck.isNetworkAvailable(this)==false && !CenterSessionStore.isLoggedIn()) {
                    Log.d("Network", "Network is not Available");
                    showReconnectDialog(true);
                }else{
                    mQVRServiceManager.checkQVRProSession();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Unregisters in reverse of the setup and hides any reconnecting dialog. All of this is inside
     * one try block, so an exception before super.onDestroy means super.onDestroy is not called.
     */
    @Override
    protected void onDestroy() {
        try{
            EventBus.getDefault().unregister(this);
            if( getListenerFlag() != 0 ) {
                mQVRServiceManager.unregisterListener(this);
            }
            mActiveRunning = false;
            showReconnectDialog(false);
            super.onDestroy();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Forces the overflow menu to show even on devices with a hardware menu key.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reads a private static field of ViewConfiguration through reflection. Any failure is
            // swallowed, and the overflow then follows the device's default.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // For a static field, Field.setBoolean ignores the instance argument, so this
                // changes the value for the whole process.
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The toolbar's Up arrow behaves like Back: processBackPressed gets the first chance, and the
     * screen closes only if it returns false. Returning true marks the home item as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (processBackPressed() == false) {
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public QCL_Server getServer() {
        return this.mSelServer;
    }


    /**
     * Hides every item but removes none, so items can be shown again later with setVisible.
     */
    public void hideAllMenuItems(Menu aMenu) {
        if (aMenu != null && aMenu.size() > 0) {
            for (int idx = 0; idx < aMenu.size(); idx++) {
                aMenu.getItem(idx).setVisible(false);
            }
        }
    }


    /**
     * Called when a QCL_MessageEvent is posted; handles session expiry.
     */
    public void onEvent(QCL_MessageEvent event) {
        if(event==null)
            return;
        // Only a what value of 1 has a case. Any other value, including the 3 posted by onResume,
        // does nothing here.
        switch (event.message.what) {
            case 1: {
                // For this case, obj is expected to hold the server whose stored certificate is
                // removed.
                QCL_Server server = (QCL_Server) event.message.obj;
                if (server != null) {
                    CertificateHelper.removeCertification(server.getUniqueID(),mActivity);
                }
                if (mActivity instanceof MainNavigationDrawerActivity) {
                    // The splash screen is started only if it is not already running. SINGLE_TOP
                    // avoids a second copy on top of an existing one.
                    if (!SplashActivity.activityIsRunning()) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClass(mActivity, SplashActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else if (mActivity.getClass().getName().contains("ServerLoginActivity")) {
                    // The login screen is now ServerListDialog, a dialog of the main screen that
                    // reloads its server list itself (updateView); such a screen stays open.
                } else {
                    // Screens other than the main screen and the login screen simply close.
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Defaults to showing the cancel button.
     */
    public void showLoadingDialog(boolean enable ) {
        showLoadingDialog(enable, true);
    }

    public void showLoadingDialog(boolean enable, boolean bEnableBackKey) {
        try{
            if (mLoadingDialog != null) {
                if (enable) {
                    if (!mLoadingDialog.isShowing()){
                        mLoadingDialog.show();
                    }
                } else {
                    if (mLoadingDialog.isShowing())
                        mLoadingDialog.dismiss();
                }

                // Runs on both show and hide. INVISIBLE keeps the button's space in the layout,
                // unlike the GONE used when the dialog is built.
                if (mLoadingDialog.findViewById(R.id.btn_cancel) != null) {
                    mLoadingDialog.findViewById(R.id.btn_cancel).setVisibility(bEnableBackKey?View.VISIBLE:View.INVISIBLE);
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public static boolean activityIsRunning() {
        return mActiveRunning;
    }

    /**
     * Hook for subclasses; it does nothing by default. isGranted is true only when every requested
     * permission is granted.
     */
    protected void afterCheckPermissions(int requestCode, boolean isGranted) {

    }

    /**
     * Requests only the permissions not yet granted. For example, with CAMERA granted and
     * RECORD_AUDIO denied, only RECORD_AUDIO is requested and the result arrives through
     * onRequestPermissionsResult. If all are already granted, the hook runs at once with true.
     */
    protected void checkPermission(final int requestCode, ArrayList<String> permissions) {
        ArrayList<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        if (deniedList.size() != 0) {
            ActivityCompat.requestPermissions(this, deniedList.toArray(new String[0]), requestCode);
        } else {
            afterCheckPermissions(requestCode, deniedList.size() == 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result must be granted. An empty result array counts as denied.
        boolean isGranted = grantResults.length > 0;
        // For example, results {GRANTED, DENIED} give false, and {GRANTED, GRANTED} give true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
        }
        afterCheckPermissions(requestCode, isGranted);
    }

    /**
     * Dismisses the loading dialog before closing so it does not outlive the window. Because it is
     * then set to null, later showLoadingDialog calls are ignored.
     */
    @Override
    public void finish() {
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        }catch (Exception e){e.printStackTrace();}
        super.finish();
    }

    public void showAppSettingsDialog() {
        try {
            String btnText = mActivity.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            // The app's label from its application info is inserted into the message's format
            // string.
            String textContent = String.format(mActivity.getString(R.string.qbu_permission_denied_direct_to_setting_msg), mActivity.getString(mActivity.getApplicationContext().getApplicationInfo().labelRes));
            new AlertDialog.Builder(this, R.style.QVRProAlertDialogStyleV2).
                    setTitle(getString(R.string.qbu_permission_denied_direct_to_setting_title)).setMessage(textContent).
                    setPositiveButton(btnText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Open the specific App Info page:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package" URI with this app's package name opens its own
                                    // App Info page.
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            }).setNegativeButton(getString(R.string.cancel), null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the loading and reconnecting dialogs. Back sets RESULT_FORCE_LOGOUT, closes the
     * activity and dismisses the dialog. It returns false, so the key event is not marked as
     * handled.
     */
    public class LoadingHandlerKeyBackListener implements Dialog.OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setResult(RESULT_FORCE_LOGOUT);
                finish();
                dialog.dismiss();
            }
            return false;
        }
    }

    /**
     * Builds the loading dialog but does not show it. It returns null off the UI thread. If a step
     * throws partway, the exception is logged and the partly built dialog is still returned.
     */
    public Dialog createTransparentDialog(boolean cancelable, String loadingMsg, DialogInterface.OnKeyListener cancelListener) {

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            DebugLog.log("Dialog should run on UI thread");
            return null;
        }

        final QBU_RetryTransparentDialog dialog = new QBU_RetryTransparentDialog(this, R.style.Theme_AppCompat_NoActionBar);
        try {
            dialog.setContentView(R.layout.widge_transparent_dialog);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // When cancelable, Back cancels the dialog and then forwards the same key to
                    // cancelListener.
                    if (cancelable && keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();
                        if (cancelListener != null) {
                            cancelListener.onKey(dialog, keyCode, event);
                        }
                    }
                    return false;
                }
            });

            dialog.setCancelable(cancelable);
            // Touches outside the dialog and on it never dismiss it; only Back or the cancel
            // button close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTouchDismiss(false);
            TextView msgWording = dialog.findViewById(R.id.load_wording);
            // The message is parsed as HTML, so loadingMsg may contain simple markup.
            msgWording.setText(Html.fromHtml(loadingMsg));
            msgWording.setTextColor(Color.WHITE);
            if (dialog.findViewById(R.id.btn_cancel) != null) {
                dialog.findViewById(R.id.btn_cancel).setVisibility(cancelable ? View.VISIBLE : View.GONE);

                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (cancelListener != null) {
                            // The cancel button builds a synthetic Back key-down event, so the
                            // listener handles a click the same way as the Back key.
                            cancelListener.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        }
                    }
                });
            }
            GlideApp.with(mQVRServiceManager.getContext()).load(R.drawable.ic_progress).into((ImageView) dialog.findViewById(R.id.im_progress));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return dialog;
    }

    /**
     * Unlike createTransparentDialog, this shows the dialog itself. The outside-touch setting is
     * applied only after show, and the message keeps the layout's text color.
     */
    public Dialog createReconnectingDialog(boolean outsideCancelable, boolean cancelable, String loadingMsg, DialogInterface.OnKeyListener cancelListener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            DebugLog.log("Dialog should run on UI thread");
            return null;
        }

        final Dialog dialog = new QBU_TransparentDialog(this, R.style.Theme_AppCompat_NoActionBar);
        try {
            dialog.setContentView(R.layout.widge_reconnecting_dialog);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (cancelable && keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();
                        if (cancelListener != null) {
                            cancelListener.onKey(dialog, keyCode, event);
                        }
                    }
                    return false;
                }
            });
            dialog.setCancelable(cancelable);
            TextView msgWording = dialog.findViewById(R.id.load_wording);
            msgWording.setText(Html.fromHtml(loadingMsg));

            if (dialog.findViewById(R.id.btn_cancel) != null) {
                dialog.findViewById(R.id.btn_cancel).setVisibility(cancelable ? View.VISIBLE : View.GONE);
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (cancelListener != null) {
                            cancelListener.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        }
                    }
                });
            }
            GlideApp.with(mQVRServiceManager.getContext()).load(R.drawable.ic_progress).into((ImageView) dialog.findViewById(R.id.im_progress));

            // If an earlier step throws, show and the outside-touch setting are skipped, and the
            // returned dialog is not shown.
            dialog.show();
            ((QBU_TransparentDialog) dialog).setDialogCanceledOnTouchOutside(outsideCancelable);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return dialog;
    }

    /**
     * Shows a long snackbar on the window's root view with a light background and black text,
     * wrapping up to 10 lines. Any failure is only printed.
     */
    protected void showSnackbar(String message) {
        try {
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(Color.parseColor("#F4F4F5"));
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setMaxLines(10);
            snackbar.show();
        }catch (Exception e){e.printStackTrace();}
    }
}
