/*
 * Binds the app-wide preferences held by the QVRServiceManager singleton to switches and spinners,
 * and writes each change back at once through saveAppSetting. It also lists the cloud ID accounts
 * stored in the local database and signs them out. init reads the global-page flag, wires the
 * click targets, and fills the four spinners and all switches. It then starts a background avatar
 * download that rebuilds the account rows when it finishes, and builds those rows once straight
 * away. Sign-out runs in stages: signoutQidAccount shows a loading dialog and arms a 20-second
 * timeout, may first log out the active server, and then hands off to startSignoutQidThread. That
 * thread runs the cleanup steps in the background and posts finishSignoutQidAccount back to the UI
 * thread. The timeout and onDestroyView also call finishSignoutQidAccount, and
 * mActiveSignoutFlowId and mActiveSignoutFlowStartMs tag every log line of the latest flow.
 */
package com.zendavel.qvr.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.cloud.QnapCloud;
import com.zendavel.qvr.R;
import com.zendavel.qvr.about.QVRAutoTestActivity;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.privacy.PrivacyActivity;
import com.zendavel.qvr.serverlogin.QidLoginActivity;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;
import com.zendavel.qvr.startupwizard.StartupWizardActivity;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The fragment itself is the item listener for every spinner it fills, and onItemSelected tells
 * them apart by view id.
 */
public class SettingsFragment extends QBU_BaseFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Set as the host activity's result when a server deleted during sign-out has the same unique
     * ID as the controller's latest server.
     */
    public static final int RESULT_CODE_LOGOUT = 15;
    /**
     * Passed to the host activity's startActivityForResult, not the fragment's, so the result is
     * delivered to the activity.
     */
    public static final int REQUEST_CODE_QID_LOGIN = 16;
    /**
     * Also passed to the host activity's startActivityForResult when an account row is tapped, so
     * that result reaches the activity too.
     */
    public static final int REQUEST_CODE_QID_LOGOUT = 17;
    /**
     * Offered in seconds, and the spinner position indexes this array. The stored value is in
     * milliseconds, so picking position 1 saves 15 * 1000 = 15000.
     */
    public static final int[] SequenceIntervals = {10, 15, 30, 60};
    /**
     * Spinner positions line up with this array. A 0 entry is shown with the "never" label instead
     * of a minute count.
     */
    public static final int[] AutoLogoutMinutes = {5, 10, 15, 0};
    /**
     * Intent extra read in init. It defaults to true when absent, and false hides the cloud ID
     * account sections.
     */
    public static final String GLOBAL_SETTING_PAGE = "GLOBAL_SETTING_PAGE";
    /**
     * Delay before mSignoutQidTimeoutRunnable closes the loading dialog, without a list refresh,
     * if the sign-out thread has not finished by then.
     */
    private static final long SIGNOUT_QID_DIALOG_TIMEOUT_MS = 20000;

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Makes onItemSelected skip the first alert-spinner callback after the listener is attached.
     * The initial selection therefore neither stores a type nor calls doAlert.
     */
    private boolean mIsAlertSpinnerFirstCall = true;
    protected boolean mIsGlobalSetting = true;

    protected LinearLayout manageQIDUI = null;
    protected View signinQID = null;
    protected TextView mtvRegion = null;


    /**
     * Rows currently added to manageQIDUI. updateQidAccountUI removes them from the layout and
     * clears this list before adding a row for each database record.
     */
    private ArrayList<QID_AccountViewInfo> mQIDAccountListMap = new ArrayList<>();
    private AlertDialog mQidSignoutDialog = null;

    /**
     * Raised only while revertMultiServerSwitch sets the switch back on, so the change listener
     * returns before saving anything.
     */
    private boolean mSuppressMultiServerToggle = false;


    /**
     * Latest sign-out thread, kept so log lines can report its name, liveness and state.
     */
    private Thread mSignoutQidThread = null;

    /**
     * Created on the first sign-out thread run and reused by later sign-outs.
     */
    private VlinkController1_1 mVlinkController = null;

    /**
     * Waiting-dialog handler created in init. signoutQidAccount refuses to start while it is null,
     * and dismissSignoutLoadingDialog sends it a message on every call.
     */
    private Handler mProgressHandler = null;
    /**
     * Bound to the main looper so the sign-out timeout runs on the UI thread whichever thread
     * posted or cancelled it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Identity of the most recent sign-out. A newer sign-out overwrites it, so later dismiss,
     * finish, timeout and onDestroyView log lines carry the newest flow's id.
     */
    private String mActiveSignoutFlowId = "";
    /**
     * elapsedRealtime at the start of that flow. It stays 0 before any sign-out, and
     * logSignoutStep then leaves out the elapsed time.
     */
    private long mActiveSignoutFlowStartMs = 0;
    /**
     * Loading dialog of the running sign-out. dismissSignoutLoadingDialog takes it and sets the
     * field back to null.
     */
    private Dialog mSignoutLoadingDialog = null;

    /**
     * Declaration order is the display-mode spinner order, and each m_mode equals its ordinal. The
     * stored display type is therefore the spinner position.
     */
    public enum videoMode {
        full_mode(0),
        proportion_mode(1),
        original_mode(2);

        private int m_mode;

        videoMode(int mode) {
            this.m_mode = mode;
        }

        /**
         * An overload taking a Context, not an override of Object.toString. It returns the
         * localized label, or an empty string for a mode outside 0 to 2.
         */
        public String toString(Context context) {
            switch (m_mode) {
                case 0:
                    return context.getResources().getString(R.string.dm_fit_window);
                case 1:
                    return context.getResources().getString(R.string.dm_keep_ratio);
                case 2:
                    return context.getResources().getString(R.string.dm_origin_size);
            }
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Refreshes the region label on every return to this screen, for example after the region
        // page opened from region_setting closes.
        super.onResume();
        updateRegionUI();
    }

    @Override
    protected boolean init(final ViewGroup rootView) {
        if (getActivity() != null && getActivity().getIntent() != null) {
            mIsGlobalSetting = getActivity().getIntent().getBooleanExtra(GLOBAL_SETTING_PAGE, true);
        }

        // Shared controller used by the autotest trigger and by every stage of sign-out.
        mServerController = ServerControlManager.getInstance(getActivity());
        mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, new LoadingHandlerKeyBackListener());

        View layoutGeneralSetting = rootView.findViewById(R.id.ll_general_setting);
        layoutGeneralSetting.setVisibility(View.VISIBLE);

        manageQIDUI = rootView.findViewById(R.id.manage_qid);
        manageQIDUI.setVisibility(mIsGlobalSetting ? View.VISIBLE : View.GONE);

        // Qid
        View layoutQid = rootView.findViewById(R.id.ll_qid_setting);
        layoutQid.setVisibility(mIsGlobalSetting ? View.VISIBLE : View.GONE);

        // region
        mtvRegion = rootView.findViewById(R.id.region_text);

        LinearLayout layoutDevelop = rootView.findViewById(R.id.DevelopLayout);
        // The developer section is shown only while debug logging or the log reporter is enabled.
        layoutDevelop.setVisibility((DebugLog.getEnable() || LogReporter.getLogReorterEnabled(getActivity())) ? View.VISIBLE : View.GONE);

        TextView tvDevelo = rootView.findViewById(R.id.tv_DEVELOPER_SECTION);
        // Opens DevelopFragment through whichever of the two known host activity types holds this
        // fragment. Under any other host the tap does nothing.
        tvDevelo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity instanceof SettingsWithCommActivity) {
                    DevelopFragment fragment = new DevelopFragment();
                    ((SettingsWithCommActivity) activity).replaceFragmentToMainContainer(fragment, true);
                } else if (activity instanceof MainNavigationDrawerActivity) {
                    DevelopFragment fragment = new DevelopFragment();
                    ((MainNavigationDrawerActivity) activity).replaceFragmentToMainContainer(fragment, true);
                }
            }
        });


        TextView tvAtuotest = rootView.findViewById(R.id.tv_AUTOTEST_SECTION);

        // Hidden trigger that counts taps for the fragment's lifetime. From the 15th tap it
        // restyles the label, and from the 20th on it opens the autotest screen with the first
        // saved server. An empty server list makes get(0) throw, and the catch only prints it.
        tvAtuotest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mClickCounter++;
                    if (mClickCounter >= 20) {
                        ((TextView) view).setTextColor(getActivity().getColor(R.color.color_setting_text));
                        ArrayList<QCL_Server> serverList = mServerController.getServerList();
                        Intent intentAutoTestPage = new Intent();
                        intentAutoTestPage.setClass(getActivity(), QVRAutoTestActivity.class);
                        intentAutoTestPage.putExtra("key_server", serverList.get(0));
                        startActivity(intentAutoTestPage);
                        return;
                    }
                    if (mClickCounter >= 15) {
                        ((TextView) view).setBackgroundResource(R.drawable.qvr_ripple_with_inter_background_color_selector);
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rootView.findViewById(R.id.region_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                Intent intent = new Intent();
                // Opens the startup wizard in non-initial mode. The list extra names which wizard
                // pages to show.
                intent.putExtra("STARTUP_IS_INIT", false);
                ArrayList<Integer> arrayList = new ArrayList<>();
                arrayList.add(1);
                intent.putExtra("STARTUP_SPECIAL_PAGE", arrayList);
                intent.setClass(getActivity(), StartupWizardActivity.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.rl_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PrivacyActivity.class);
                startActivity(intent);
            }
        });


        LinearLayout demon = rootView.findViewById(R.id.ll_demo_site);
        // The demo-site row is hidden when the service manager has no demo sites.
        demon.setVisibility((mQVRServiceManager.getDemoSiteList().size() == 0) ? View.GONE : View.VISIBLE);

        LinearLayout layoutEvent = rootView.findViewById(R.id.ll_event_list);
        // The event-list row is hidden for app versions of 2.0.0 and above. For example, "2.1.0"
        // compares greater than or equal to 0 and gives GONE, while "1.9.5" gives VISIBLE.
        layoutEvent.setVisibility(CommonFunctions.compareVersion(mQVRServiceManager.getApplicationVersionName(), "2.0.0") >= 0 ? View.GONE : View.VISIBLE);
        initAlertSoundListSpinner();
        initLiveSequenceTimeIntervalListSpinner();
        initAutoLogoutSpinner();
        initVedioDisplayMode();
        initAppThemeSpinner(rootView);

        setSwitch();
        // Avatars already cached are shown by the next call straight away. The background download
        // calls updateQidAccountUI again once it ends.
        getQidIconThread();
        updateQidAccountUI();
        updateRegionUI();

        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.setting);
    }

    /**
     * Each switch is set from the current service-manager value before its listener is attached,
     * so the initial setChecked saves nothing. Every change is then stored with saveAppSetting,
     * except precise snapshot. The precise-snapshot and merge-events switches may be absent; all
     * others are assumed present.
     */
    private void setSwitch() {
        SwitchCompat switchAutoLogin = getActivity().findViewById(R.id.SwitchAutoLogin);
        switchAutoLogin.setChecked(mQVRServiceManager.isEnableAutoLogin());
        switchAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setEnableAutoLogin(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });
        SwitchCompat switchMultiServerMode = getActivity().findViewById(R.id.SwitchMultiServerMode);
        switchMultiServerMode.setChecked(mQVRServiceManager.isMultiServerModeEnabled());
        switchMultiServerMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Set only during revertMultiServerSwitch, so putting the switch back on does not
                // save or re-prompt.
                if (mSuppressMultiServerToggle) {
                    return;
                }

                // Turning the mode on needs no confirmation and is stored at once.
                if (isChecked) {
                    mQVRServiceManager.setMultiServerModeEnabled(true);
                    mQVRServiceManager.saveAppSetting();
                    return;
                }

                // Turning it off with more than one connected server asks first. With one or none,
                // it is turned off directly.
                if (mQVRServiceManager.getConnectedServerCount() > 1) {
                    confirmDisableMultiServerMode(compoundButton);
                    return;
                }

                mQVRServiceManager.setMultiServerModeEnabled(false);
                mQVRServiceManager.saveAppSetting();
            }
        });
        SwitchCompat switchDemon = getActivity().findViewById(R.id.SwitchDemoSite);
        switchDemon.setChecked(mQVRServiceManager.isShowDemoSite());
        switchDemon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setShowDemoSite(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });

        SwitchCompat switchShowStreamDetail = getActivity().findViewById(R.id.SwitchShowStreamDetail);
        switchShowStreamDetail.setChecked(mQVRServiceManager.isShowStreamDetail());
        switchShowStreamDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setShowStreamDetail(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });

        SwitchCompat switchSiwpeChannel = getActivity().findViewById(R.id.SwitchSwipeChannel);
        switchSiwpeChannel.setChecked(mQVRServiceManager.isEnableSwipeChannel());
        switchSiwpeChannel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setEnableSwipeChannel(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });

        SwitchCompat switchHWAcceleration = getActivity().findViewById(R.id.SwitchHWAcceleration);
        switchHWAcceleration.setChecked(mQVRServiceManager.isEnableHWDecode());
        switchHWAcceleration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setEnableHWDecode(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });

        View preciseSnapshotLayout = getActivity().findViewById(R.id.ll_precise_snapshot);
        SwitchCompat switchPreciseSnapshot = getActivity().findViewById(R.id.SwitchPreciseSnapshot);
        // The precise-snapshot row is forced visible whenever the layout contains it.
        if (preciseSnapshotLayout != null) {
            preciseSnapshotLayout.setVisibility(View.VISIBLE);
        }
        if (switchPreciseSnapshot != null) {
            switchPreciseSnapshot.setChecked(mQVRServiceManager.isEnablePreciseSnapshot());
            switchPreciseSnapshot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only the in-memory value changes here; no saveAppSetting call follows in
                    // this listener.
                    mQVRServiceManager.setEnablePreciseSnapshot(isChecked);
                }
            });
        }

        SwitchCompat switchMergeConsecutiveEvents = getActivity().findViewById(R.id.SwitchMergeConsecutiveEvents);
        if (switchMergeConsecutiveEvents != null) {
            switchMergeConsecutiveEvents.setChecked(mQVRServiceManager.isMergeConsecutiveEvents());
            switchMergeConsecutiveEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mQVRServiceManager.setMergeConsecutiveEvents(isChecked);
                    mQVRServiceManager.saveAppSetting();
                }
            });
        }

        SwitchCompat switchShowEventList = getActivity().findViewById(R.id.SwitchShowEventList);
        switchShowEventList.setChecked(mQVRServiceManager.isEnableEventPanel());
        switchShowEventList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setEnableEventPanel(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });

        SwitchCompat switchDevelopMessage = getActivity().findViewById(R.id.sw_develop_message);
        switchDevelopMessage.setChecked(mQVRServiceManager.isShowDeveloperMessages());
        switchDevelopMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setShowDeveloperMessages(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });

        SwitchCompat switchWalkieTalkieMode = getActivity().findViewById(R.id.SwitchWalkieTalkieMode);
        switchWalkieTalkieMode.setChecked(mQVRServiceManager.isEnableWalkieTalkieMode());
        switchWalkieTalkieMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mQVRServiceManager.setEnableWalkieTalkieMode(isChecked);
                mQVRServiceManager.saveAppSetting();
            }
        });
    }

    /**
     * On confirm, turns the mode off, saves, and calls logoutAllExcept with null and an empty
     * completion callback. Cancel, or dismissing the dialog, sets the switch back on through
     * revertMultiServerSwitch.
     */
    private void confirmDisableMultiServerMode(final CompoundButton switchView) {
        // No dialog is shown without a live activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        builder.setTitle(R.string.multi_server_mode_off_dialog_title)
                .setMessage(R.string.multi_server_mode_off_dialog_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mQVRServiceManager.setMultiServerModeEnabled(false);
                        mQVRServiceManager.saveAppSetting();
                        mQVRServiceManager.logoutAllExcept(null, new QVRServiceManager.TaskInterface() {
                            @Override
                            public void notifyTaskComplete(Object object) {
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        revertMultiServerSwitch(switchView);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        revertMultiServerSwitch(switchView);
                    }
                });
        builder.show();
    }

    /**
     * Guard on, setChecked, guard off. setChecked calls the listener synchronously, so the
     * listener sees the flag raised and returns at once.
     */
    private void revertMultiServerSwitch(CompoundButton switchView) {
        if (switchView == null) {
            return;
        }
        mSuppressMultiServerToggle = true;
        switchView.setChecked(true);
        mSuppressMultiServerToggle = false;
    }

    /**
     * Adds up to four items: silence, ring, vibration, and ring plus vibration. The two vibration
     * items are left out on devices without a vibrator, so the stored alert type is treated as a
     * plain position. With no vibrator only two items exist; a stored type of 3 is not below 2, so
     * position 0 is selected.
     */
    private boolean initAlertSoundListSpinner() {
        final Spinner spinnerAlertSound = (Spinner) getActivity().findViewById(R.id.IDSPINNER_ALERT_SOUND);
        if (spinnerAlertSound == null) return false;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.setting_spinner_item);
        for (int i = 0; i <= 3; ++i) {
            switch (i) {
                case 0:
                    adapter.add(getResources().getString(R.string.Silence));
                    break;
                case 1:
                    adapter.add(getResources().getString(R.string.Ring));
                    break;
                case 2:
                    // A break inside this try leaves the switch itself, skipping adapter.add. If
                    // the vibrator lookup throws, the exception is printed and the item is still
                    // added.
                    try {
                        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        if (!v.hasVibrator())
                            break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.add(getResources().getString(R.string.Vibration));
                    break;
                case 3:
                    // Same check for the combined item. Here an exception is ignored silently and
                    // the item is added.
                    try {
                        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        if (!v.hasVibrator())
                            break;
                    } catch (Exception e) {

                    }
                    adapter.add(String.format("%s + %s", getResources().getString(R.string.Ring), getResources().getString(R.string.Vibration)));
                    break;
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAlertSound.setAdapter(adapter);

        // An out-of-range stored type, possible after items were dropped, falls back to the first
        // item.
        if (mQVRServiceManager.getAlertType() < spinnerAlertSound.getAdapter().getCount()) {
            spinnerAlertSound.setSelection(mQVRServiceManager.getAlertType());
        } else {
            spinnerAlertSound.setSelection(0);
        }
        // Re-armed just before the listener is attached, so every rebuild skips its own first
        // callback.
        mIsAlertSpinnerFirstCall = true;
        spinnerAlertSound.setOnItemSelectedListener(this);

        return true;
    }

    /**
     * Fills one label for each videoMode in declaration order. The stored display type is passed
     * to setSelection as a position, with no range check.
     */
    private boolean initVedioDisplayMode() {
        Spinner spinnerDisplayMode = getActivity().findViewById(R.id.IDSPINNER_VIDEO_DISPLAY_MODE);
        if (spinnerDisplayMode == null) return false;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.setting_spinner_item);
        videoMode[] aryVideoModes = videoMode.values();
        for (videoMode vm : aryVideoModes)
            adapter.add(vm.toString(getActivity()));

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDisplayMode.setAdapter(adapter);
        spinnerDisplayMode.setSelection(mQVRServiceManager.getDisplayType());
        spinnerDisplayMode.setOnItemSelectedListener(this);

        return true;

    }

    /**
     * Always hides the app-theme row and returns false. This method gives the theme spinner no
     * adapter and no listener.
     */
    private boolean initAppThemeSpinner(View rootView) {
        if (rootView == null) {
            return false;
        }
        View appThemeLayout = rootView.findViewById(R.id.ll_app_theme);
        if (appThemeLayout == null) {
            return false;
        }
        appThemeLayout.setVisibility(View.GONE);
        return false;
    }

    /**
     * Labels come from the localized seconds format, one per SequenceIntervals entry. The stored
     * interval is in milliseconds and is matched against seconds times 1000: a stored 30000
     * selects position 2. With no match the spinner keeps its default first position.
     */
    private boolean initLiveSequenceTimeIntervalListSpinner() {

        final Spinner spinnerInterval = (Spinner) getActivity().findViewById(R.id.IDSPINNER_INTERVAL);
        if (spinnerInterval == null) return false;

        final String msTimeFormat = getActivity().getString(R.string.seconds);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.setting_spinner_item);
        for (int i = 0; i < SequenceIntervals.length; ++i)
            adapter.add(String.format(Locale.getDefault(), msTimeFormat, SequenceIntervals[i]));

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerInterval.setAdapter(adapter);
        for (int i = 0; i < SequenceIntervals.length; ++i)
            if (mQVRServiceManager.getSequencialTimeInterval() == (SequenceIntervals[i] * 1000)) {
                spinnerInterval.setSelection(i);
                break;
            }
        spinnerInterval.setOnItemSelectedListener(this);
        return true;
    }

    private boolean initAutoLogoutSpinner() {
        Spinner spinnerAutoLogout = getActivity().findViewById(R.id.IDSPINNER_AUTO_LOGOUT);
        if (spinnerAutoLogout == null) {
            return false;
        }

        // The minute count is passed as a String, so this format resource is used with a string
        // argument.
        String strMinunteFormat = getActivity().getString(R.string.num_minutes);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.setting_spinner_item);
        for (int i=0; i< AutoLogoutMinutes.length; ++i) {
            String text = AutoLogoutMinutes[i] > 0 ? String.format(strMinunteFormat, String.valueOf(AutoLogoutMinutes[i])) : getActivity().getString(R.string.auto_logout_never);
            adapter.add(text);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAutoLogout.setAdapter(adapter);

        // Selects the entry equal to the stored minutes. A value not in AutoLogoutMinutes leaves
        // the default first position.
        for (int i=0; i< AutoLogoutMinutes.length; ++i) {
            if (mQVRServiceManager.getAutoLogoutMinutes() == AutoLogoutMinutes[i]) {
                spinnerAutoLogout.setSelection(i);
                break;
            }
        }

        spinnerAutoLogout.setOnItemSelectedListener(this);
        return true;

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        switch (adapterView.getId()) {
            case R.id.IDSPINNER_VIDEO_DISPLAY_MODE:
                // For an ArrayAdapter the item id equals the position, so this is the selected
                // videoMode ordinal.
                long videoModeItemID = getSpinnerSelectedItemIndex(R.id.IDSPINNER_VIDEO_DISPLAY_MODE);
                if (videoModeItemID == Long.MIN_VALUE)
                    break;
                mQVRServiceManager.setDisplayType((int) videoModeItemID);
                break;
            case R.id.IDSPINNER_ALERT_SOUND:
                long alertSoundItemID = getSpinnerSelectedItemIndex(R.id.IDSPINNER_ALERT_SOUND);
                if (alertSoundItemID == Long.MIN_VALUE)
                    break;
                // Skips the callback triggered by the initial selection, so opening the screen
                // neither changes the type nor calls doAlert.
                if (mIsAlertSpinnerFirstCall == true) {
                    mIsAlertSpinnerFirstCall = false;
                    break;
                }

                mQVRServiceManager.setAlertType((int) alertSoundItemID);
                mQVRServiceManager.doAlert();
                break;

            case R.id.IDSPINNER_INTERVAL:
                long intervalItemID = getSpinnerSelectedItemIndex(R.id.IDSPINNER_INTERVAL);
                if (intervalItemID == Long.MIN_VALUE)
                    break;
                // pos indexes seconds, stored as milliseconds: pos 3 gives 60 * 1000 = 60000.
                mQVRServiceManager.setSequencialTimeInterval(SequenceIntervals[pos] * 1000);
                break;
            case R.id.IDSPINNER_AUTO_LOGOUT:
                long autoLogoutItemId = getSpinnerSelectedItemIndex(R.id.IDSPINNER_AUTO_LOGOUT);
                if (autoLogoutItemId == Long.MIN_VALUE)
                    break;
                // pos 3 stores 0, the entry labelled "never".
                mQVRServiceManager.setAutoLogoutMinutes(AutoLogoutMinutes[pos]);
                break;
            // Skips one callback while the suppress flag is set, ignores positions outside
            // AppThemeMode, and ignores a pick equal to the current mode. Any other pick is stored
            // and the activity is recreated to apply it.
            case R.id.IDSPINNER_APP_THEME:
                if (mAppThemeSpinnerSuppressInitialCallback) {
                    mAppThemeSpinnerSuppressInitialCallback = false;
                    break;
                }
                AppThemeMode[] appThemeModes = AppThemeMode.values();
                if (pos < 0 || pos >= appThemeModes.length) {
                    break;
                }
                AppThemeMode selectedMode = appThemeModes[pos];
                if (selectedMode == AppThemeController.getMode(getActivity().getApplicationContext())) {
                    break;
                }
                AppThemeController.setMode(getActivity().getApplicationContext(), selectedMode);
                AppThemeController.recreate(getActivity());
                break;
        }
        mQVRServiceManager.saveAppSetting();
    }

    /**
     * Returns Long.MIN_VALUE for a zero id or a missing view. That equals
     * AdapterView.INVALID_ROW_ID, which getSelectedItemId also returns when nothing is selected,
     * so callers test one sentinel for all three cases.
     */
    private long getSpinnerSelectedItemIndex(int nSpinnerViewID) {
        if (nSpinnerViewID == 0)
            return Long.MIN_VALUE;

        Spinner spinnerDisplayMode = getActivity().findViewById(nSpinnerViewID);
        if (spinnerDisplayMode == null)
            return Long.MIN_VALUE;

        return spinnerDisplayMode.getSelectedItemId();
    }


    /**
     * Queries the account table on the calling thread. When rows exist, ownership of the cursor
     * and database manager passes to a background thread, which downloads each missing avatar and
     * then closes both. With zero rows they are closed here, no thread starts, and no refresh
     * message is sent.
     */
    public void getQidIconThread() {
        try {
            final QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(getActivity(), "qvr_db", null, 4);
            final Cursor cursor = qidInfoDatabaseManager.query();
            if (cursor == null) {
                qidInfoDatabaseManager.close();
                return;
            }
            cursor.moveToFirst();
            final int count = cursor.getCount();
            if (count > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (count > 0) {
                                do {
                                    // Stops the whole walk once the activity is finishing or the
                                    // network is gone. The remaining avatars are left for a later
                                    // run.
                                    if (getActivity().isFinishing() || !QCL_NetworkCheck.networkIsAvailable(getActivity()))
                                        break;
                                    String qid = cursor.getString(cursor.getColumnIndex("qid"));
                                    String avatarUrl = QCL_CloudUtil.getQIDAvatarLink(getActivity(), qid);
                                    QCL_File file = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
                                    // Downloads only when the local icon file is missing, so
                                    // cached avatars are never fetched again.
                                    if (file != null && !file.exists())
                                        QCL_HelperUtil.getFileFromServer(getContext(), file, avatarUrl, false);
                                } while (cursor.moveToNext() && !cursor.isAfterLast());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                            qidInfoDatabaseManager.close();
                        }
                        // Sent after the finally block, so the account list is rebuilt even after
                        // an exception or an early stop.
                        updateQIDUIHandler.sendEmptyMessage(0);
                    }
                }).start();
            } else {
                cursor.close();
                qidInfoDatabaseManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    public Handler updateQIDUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateQidAccountUI();
        }
    };

    /**
     * Rebuilds the account section. It removes the old rows, adds one row per database record,
     * then re-appends the single reused sign-in row so it stays last. All of this is skipped while
     * manageQIDUI is null, and any exception aborts the rest of the rebuild.
     */
    public void updateQidAccountUI() {
        if (manageQIDUI != null) {
            try {
                if (signinQID == null) {
                    // Inflated once and reused. Its click starts QID login through the activity,
                    // so the login result goes to the activity.
                    signinQID = View.inflate(getActivity(), R.layout.qbu_custom_setting_signin_qid_item, null);
                    ((TextView) signinQID.findViewById(R.id.qid_signin)).setTextColor(getResources().getColor(R.color.color_setting_text));
                    signinQID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), QidLoginActivity.class);
                            getActivity().startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
                        }
                    });
                }
                // A view can have only one parent, so the sign-in row is detached before it is
                // added again.
                if (signinQID.getParent() instanceof ViewGroup)
                    ((ViewGroup) signinQID.getParent()).removeView(signinQID);
                if (mQIDAccountListMap == null)
                    mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();

                QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(getActivity(), "qvr_db", null, 4);
                Cursor cursor = qidInfoDatabaseManager.query();
                if (cursor != null) {
                    cursor.moveToFirst();
                    int count = cursor.getCount();
                    // Old rows are removed only once the new query returns a cursor. A null cursor
                    // leaves the previous rows in place.
                    if (mQIDAccountListMap != null && mQIDAccountListMap.size() > 0) {
                        for (int i = 0; i < mQIDAccountListMap.size(); i++) {
                            View accountView = mQIDAccountListMap.get(i).getAccountView();
                            if (accountView != null && manageQIDUI != null) {
                                manageQIDUI.removeView(accountView);
                            }
                        }
                        mQIDAccountListMap.clear();
                    }
                    if (count > 0) {
                        do {
                            String qid = cursor.getString(cursor.getColumnIndex("qid"));
                            View acoountView = View.inflate(getActivity(), R.layout.qbu_custom_setting_qid_account_item, null);
                            QID_AccountViewInfo qidInfo = new QID_AccountViewInfo(qid, acoountView);
                            mQIDAccountListMap.add(qidInfo);
                            TextView userName = ((TextView) acoountView.findViewById(R.id.qid_account_info));
                            String nickInfo = QCL_CloudUtil.getNickInfo(getActivity(), qid);
                            // Accounts without a nickname are labelled with their qid.
                            if (nickInfo == null || nickInfo.isEmpty())
                                nickInfo = qid;
                            if (userName != null) {
                                userName.setText(nickInfo);
                                userName.setTextColor(getResources().getColor(R.color.color_setting_text));
                            }
                            StringBuffer stringBuffer = new StringBuffer(nickInfo);
                            TextView shortNickName = acoountView.findViewById(R.id.short_nickname);
                            if (shortNickName != null) {
                                // The first character of the label is shown as an initial. An
                                // empty label would make charAt(0) throw, and the outer catch then
                                // stops the rebuild.
                                shortNickName.setText(String.valueOf(stringBuffer.charAt(0)));
                                shortNickName.setTextColor(getResources().getColor(R.color.color_setting_text));
                            }
                            ImageView imgSettingAvator = ((ImageView) acoountView.findViewById(R.id.accout_img));
                            ImageView imgBackgroundIcon = ((ImageView) acoountView.findViewById(R.id.accout_img_transparent));
                            if (imgSettingAvator != null) {
                                imgBackgroundIcon.setImageResource(R.drawable.qbu_ic_icon_bg_b);
                                File fileImage = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
                                // With a cached avatar, the initial is hidden and the background
                                // overlay shown. Without one, the overlay is hidden and the
                                // initial stays visible.
                                if (fileImage != null && fileImage.exists()) {
                                    imgSettingAvator.setImageBitmap(BitmapFactory.decodeFile(fileImage.getAbsolutePath()));
                                    if (shortNickName != null)
                                        shortNickName.setVisibility(View.GONE);
                                    if (imgBackgroundIcon != null) {
                                        imgBackgroundIcon.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (imgBackgroundIcon != null) {
                                        imgBackgroundIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                            LinearLayout qidAccountArea = acoountView.findViewById(R.id.qid_account_area);
                            if (qidAccountArea != null) {
                                // The qid is stored as the tag so qidDetailClickListener can tell
                                // which account was tapped.
                                qidAccountArea.setTag(qid);
                                qidAccountArea.setOnClickListener(qidDetailClickListener);
                            }
                            manageQIDUI.addView(acoountView);
                            // The loop ends either here or when moveToNext returns false at the
                            // last row.
                            if (cursor.isAfterLast()) {
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                qidInfoDatabaseManager.close();
                // Appended after all account rows, so the sign-in entry stays at the bottom.
                if (manageQIDUI != null)
                    manageQIDUI.addView(signinQID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Taps on the hidden autotest label. It is never reset here, so every tap from the 20th onward
     * opens the screen.
     */
    protected int mClickCounter=0;
    protected QBW_ServerController mServerController=null;
    /**
     * Reads the qid from the tapped row's tag and opens the detail screen through the activity
     * with REQUEST_CODE_QID_LOGOUT. A null view sends an empty account name.
     */
    private View.OnClickListener qidDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String accountName = v != null ? (String) v.getTag() : "";

            Intent qidDetailIntent = new Intent();
            qidDetailIntent.putExtra("ACCOUNT_INFO", accountName);
            qidDetailIntent.setClass(getActivity(), QidDetailActivity.class);
            getActivity().startActivityForResult(qidDetailIntent, REQUEST_CODE_QID_LOGOUT);
        }
    };

    /**
     * Does nothing for an empty qid, without a network (it shows a toast), or without the progress
     * handler. Otherwise it starts a flow with id qid + "-" + wall-clock millis, such as
     * "abc-<millis>", timed from elapsedRealtime so durations do not follow clock changes.
     */
    protected void signoutQidAccount(final String qid, final boolean isKeepDevice) {
        if (qid == null || qid.equals("")) {
            DebugLog.log("signoutQidAccount: skip because qid is empty");
            return;
        }

        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
            DebugLog.log("signoutQidAccount: skip because network is unavailable, qid=" + qid);
            Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }

        if (mProgressHandler == null) {
            DebugLog.log("signoutQidAccount: skip because progress handler is null, qid=" + qid);
            return;
        }

        final String signoutFlowId = qid + "-" + System.currentTimeMillis();
        final long signoutFlowStartMs = SystemClock.elapsedRealtime();
        mActiveSignoutFlowId = signoutFlowId;
        mActiveSignoutFlowStartMs = signoutFlowStartMs;

        // The previous flow's timer and dialog are cleared first, so an older timeout cannot close
        // this flow's dialog.
        mMainHandler.removeCallbacks(mSignoutQidTimeoutRunnable);
        dismissSignoutLoadingDialog();
        if (getActivity() != null && !getActivity().isFinishing()) {
            mSignoutLoadingDialog = QBU_DialogManagerV2.showTransparentDialog(getActivity(), false, true, "", new LoadingHandlerKeyBackListener());
            logSignoutStep(signoutFlowId, signoutFlowStartMs, "dialog:show",
                    "dialog=" + (mSignoutLoadingDialog != null ? Integer.toHexString(System.identityHashCode(mSignoutLoadingDialog)) : "null")
                            + ", isShowing=" + (mSignoutLoadingDialog != null && mSignoutLoadingDialog.isShowing()));
        }
        // If the thread has not finished within 20000 ms, the timeout closes the dialog without
        // refreshing the list.
        mMainHandler.postDelayed(mSignoutQidTimeoutRunnable, SIGNOUT_QID_DIALOG_TIMEOUT_MS);

        QCL_Server activeServer = null;
        try {
            if (mQVRServiceManager != null) {
                activeServer = mQVRServiceManager.getServer();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // The active server is logged out only when it is signed in with this same qid.
        final boolean needLogoutActiveServer = activeServer != null
                && activeServer.getQid() != null
                && qid.equals(activeServer.getQid());
        logSignoutStep(signoutFlowId, signoutFlowStartMs, "request",
                "isKeepDevice=" + isKeepDevice
                        + ", activeServerId=" + (activeServer != null ? activeServer.getUniqueID() : "null")
                        + ", activeServerQid=" + (activeServer != null ? activeServer.getQid() : "null")
                        + ", needLogoutActiveServer=" + needLogoutActiveServer);

        if (needLogoutActiveServer) {
            try {
                logSignoutStep(signoutFlowId, signoutFlowStartMs, "activeServerLogout:start");
                // The cleanup thread starts from the logout completion callback. If Logout throws,
                // the thread is started anyway, so cleanup never depends on logout succeeding.
                mQVRServiceManager.Logout(new QVRServiceManager.TaskInterface() {
                    @Override
                    public void notifyTaskComplete(Object object) {
                        logSignoutStep(signoutFlowId, signoutFlowStartMs, "activeServerLogout:end");
                        startSignoutQidThread(qid, isKeepDevice, signoutFlowId, signoutFlowStartMs);
                    }
                });
            } catch (Exception e) {
                logSignoutStep(signoutFlowId, signoutFlowStartMs, "activeServerLogout:exception",
                        "type=" + e.getClass().getSimpleName());
                DebugLog.log(e);
                startSignoutQidThread(qid, isKeepDevice, signoutFlowId, signoutFlowStartMs);
            }
        } else {
            logSignoutStep(signoutFlowId, signoutFlowStartMs, "activeServerLogout:skip");
            startSignoutQidThread(qid, isKeepDevice, signoutFlowId, signoutFlowStartMs);
        }
    }

    /**
     * Runs the cleanup off the UI thread. The first phase (server list, delete or clear servers,
     * cloud sign-out, link-info clearing) shares one try, so a failure skips the rest of that
     * phase only. Each later step has its own try, so one failing step does not stop the next. The
     * thread ends by posting finishSignoutQidAccount(true) to the UI thread.
     */
    private void startSignoutQidThread(final String qid, final boolean isKeepDevice,
                                       final String flowId, final long flowStartMs) {
        mSignoutQidThread = new Thread() {
            @Override
            public void run() {
                super.run();
                logSignoutStep(flowId, flowStartMs, "thread:run");
                final FragmentActivity context = getActivity();
                // With the fragment detached there is no context for the steps. The flow is closed
                // at once without a refresh, and nothing is cleaned up.
                if (context == null) {
                    logSignoutStep(flowId, flowStartMs, "thread:abort", "reason=fragmentDetached");
                    finishSignoutQidAccount(false);
                    return;
                }
                try {
                    if (mVlinkController == null) {
                        mVlinkController = new VlinkController1_1(context);
                    }
                    long stepStartMs = SystemClock.elapsedRealtime();
                    logSignoutStep(flowId, flowStartMs, "getServerList:start", "includeShared=true");
                    // Fetched before the delete or clear step, so the list still holds the servers
                    // that step changes when their cloud link info is cleared below.
                    ArrayList<QCL_Server> list = mServerController.getServerList(qid, true);
                    logSignoutStep(flowId, flowStartMs, "getServerList:end",
                            "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs)
                                    + ", serverCount=" + (list != null ? list.size() : -1));
                    // Without keepDevice, the servers signed in with this qid are deleted. With
                    // it, they keep their profiles and only lose their qid info.
                    if (!isKeepDevice) {
                        stepStartMs = SystemClock.elapsedRealtime();
                        logSignoutStep(flowId, flowStartMs, "deleteCloudDeviceBelongType:start");
                        deleteCloudDeviceBelongType(qid);
                        logSignoutStep(flowId, flowStartMs, "deleteCloudDeviceBelongType:end",
                                "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                    } else {
                        stepStartMs = SystemClock.elapsedRealtime();
                        logSignoutStep(flowId, flowStartMs, "clearCloudDeviceBelongType:start");
                        clearCloudDeviceBelongType(qid);
                        logSignoutStep(flowId, flowStartMs, "clearCloudDeviceBelongType:end",
                                "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                    }

                    if (!TextUtils.isEmpty(qid)) {
                        QCL_CloudInfo qidSync = new QCL_CloudInfo("", qid, "");
                        stepStartMs = SystemClock.elapsedRealtime();
                        logSignoutStep(flowId, flowStartMs, "signOutQid:start");
                        mVlinkController.signOutQid(qidSync, false);
                        logSignoutStep(flowId, flowStartMs, "signOutQid:end",
                                "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                        stepStartMs = SystemClock.elapsedRealtime();
                        logSignoutStep(flowId, flowStartMs, "clearServerCloudLinkInfoByQid:start");
                        QBW_CloudLinkInfoManager.getInstance().clearServerCloudLinkInfoByQid(list);
                        logSignoutStep(flowId, flowStartMs, "clearServerCloudLinkInfoByQid:end",
                                "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                    }
                } catch (Exception e) {
                    logSignoutStep(flowId, flowStartMs, "pipeline:firstPhase:exception",
                            "type=" + e.getClass().getSimpleName());
                    DebugLog.log(e);
                }

                try {
                    final long stepStartMs = SystemClock.elapsedRealtime();
                    logSignoutStep(flowId, flowStartMs, "removeCredential:start");
                    // Removes this qid's stored credential through the cloud credential model.
                    QnapCloud.Companion.getCredentialModel(context).removeCredential(qid);
                    logSignoutStep(flowId, flowStartMs, "removeCredential:end",
                            "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                } catch (Exception e) {
                    logSignoutStep(flowId, flowStartMs, "removeCredential:exception",
                            "type=" + e.getClass().getSimpleName());
                    DebugLog.log(e);
                }

                try {
                    final long stepStartMs = SystemClock.elapsedRealtime();
                    logSignoutStep(flowId, flowStartMs, "clearLocalBiometricPayload:start");
                    // Wipes the biometric key and secure preferences file, whichever qid is
                    // signing out.
                    clearLocalBiometricPayload(context);
                    logSignoutStep(flowId, flowStartMs, "clearLocalBiometricPayload:end",
                            "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                } catch (Exception e) {
                    logSignoutStep(flowId, flowStartMs, "clearLocalBiometricPayload:exception",
                            "type=" + e.getClass().getSimpleName());
                    DebugLog.log(e);
                }

                try {
                    final long stepStartMs = SystemClock.elapsedRealtime();
                    logSignoutStep(flowId, flowStartMs, "deleteCloudDeviceListFromDB:start");
                    QCL_CloudUtil.deleteCloudDeviceListFromDB(context, qid);
                    logSignoutStep(flowId, flowStartMs, "deleteCloudDeviceListFromDB:end",
                            "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                } catch (Exception e) {
                    logSignoutStep(flowId, flowStartMs, "deleteCloudDeviceListFromDB:exception",
                            "type=" + e.getClass().getSimpleName());
                    DebugLog.log(e);
                }

                try {
                    final long stepStartMs = SystemClock.elapsedRealtime();
                    logSignoutStep(flowId, flowStartMs, "deleteQidInfoFromDB:start");
                    // Removing the qid row is what makes the account disappear when
                    // updateQidAccountUI runs on finish.
                    QCL_CloudUtil.deleteQidInfoFromDB(context, qid);
                    logSignoutStep(flowId, flowStartMs, "deleteQidInfoFromDB:end",
                            "stepElapsedMs=" + (SystemClock.elapsedRealtime() - stepStartMs));
                } catch (Exception e) {
                    logSignoutStep(flowId, flowStartMs, "deleteQidInfoFromDB:exception",
                            "type=" + e.getClass().getSimpleName());
                    DebugLog.log(e);
                }

                logSignoutStep(flowId, flowStartMs, "finish:postToUi");
                // If the timeout already fired, this second finish cancels nothing, finds no
                // dialog, and still refreshes the list when the fragment is active.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishSignoutQidAccount(true);
                    }
                });
            }
        };
        // The flow id goes into the thread name so log lines and thread dumps can be matched.
        mSignoutQidThread.setName("QidSignout-" + flowId);
        mSignoutQidThread.start();
        logSignoutStep(flowId, flowStartMs, "thread:start", "thread=" + getSignoutThreadSummary());
    }

    private void logSignoutStep(String flowId, long flowStartMs, String step) {
        logSignoutStep(flowId, flowStartMs, step, null);
    }

    /**
     * Builds "signoutQidAccount[<flow>] <step>, elapsedMs=<n>, <extra>". An empty flow id prints
     * as "unknown", a start time of 0 or less leaves out elapsedMs, and an empty extra is omitted.
     * A flow started at 1000 and logged at 3500 shows elapsedMs=2500.
     */
    private void logSignoutStep(String flowId, long flowStartMs, String step, String extra) {
        StringBuilder logBuilder = new StringBuilder("signoutQidAccount[")
                .append(TextUtils.isEmpty(flowId) ? "unknown" : flowId)
                .append("] ").append(step);
        if (flowStartMs > 0) {
            logBuilder.append(", elapsedMs=").append(SystemClock.elapsedRealtime() - flowStartMs);
        }
        if (!TextUtils.isEmpty(extra)) {
            logBuilder.append(", ").append(extra);
        }
        DebugLog.log(logBuilder.toString());
    }

    private String getSignoutThreadSummary() {
        if (mSignoutQidThread == null) {
            return "null";
        }
        return "name=" + mSignoutQidThread.getName()
                + ", alive=" + mSignoutQidThread.isAlive()
                + ", state=" + mSignoutQidThread.getState();
    }

    /**
     * The field is cleared before dismissing, so repeated calls from finish, timeout and a new
     * sign-out dismiss a dialog at most once. isShowing and dismiss are each wrapped so a dialog
     * whose window is gone cannot throw out of here. The progress handler receives message 2 on
     * every call.
     */
    private void dismissSignoutLoadingDialog() {
        Dialog dialog = mSignoutLoadingDialog;
        mSignoutLoadingDialog = null;
        if (dialog != null) {
            boolean wasShowing = false;
            try {
                wasShowing = dialog.isShowing();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            logSignoutStep(mActiveSignoutFlowId, mActiveSignoutFlowStartMs, "dialog:dismiss",
                    "wasShowing=" + wasShowing
                            + ", dialog=" + Integer.toHexString(System.identityHashCode(dialog)));
            if (wasShowing) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
        if (mProgressHandler != null) {
            mProgressHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Always cancels the timeout and closes the dialog. The account list is rebuilt only when
     * refreshUi is true and the fragment is still added to a live, non-finishing activity.
     */
    private void finishSignoutQidAccount(boolean refreshUi) {
        final boolean hasActivity = getActivity() != null;
        final boolean activityFinishing = hasActivity && getActivity().isFinishing();
        logSignoutStep(mActiveSignoutFlowId, mActiveSignoutFlowStartMs, "finish",
                "shouldRefreshUi=" + refreshUi
                        + ", isAdded=" + isAdded()
                        + ", hasActivity=" + hasActivity
                        + ", activityFinishing=" + activityFinishing
                        + ", thread=" + getSignoutThreadSummary());
        mMainHandler.removeCallbacks(mSignoutQidTimeoutRunnable);
        dismissSignoutLoadingDialog();
        if (!refreshUi) {
            return;
        }
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            DebugLog.log("finishSignoutQidAccount: skip UI refresh because fragment is not active");
            return;
        }
        try {
            updateQidAccountUI();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Alias of the Android keystore entry deleted on sign-out.
     */
    private static final String KEYSTORE_ALIAS = "QnapCloudBiometricKey";
    /**
     * Name of the shared-preferences file deleted on sign-out.
     */
    private static final String PREFS_SECURE = "biometric_prefs_secure";

    /**
     * Deletes the keystore entry and the preferences file in separate tries, so a keystore failure
     * still lets the file be removed. For AndroidKeyStore, load(null) must come before
     * containsAlias and deleteEntry.
     */
    private void clearLocalBiometricPayload(Context context) {
        if (context == null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
                keyStore.deleteEntry(KEYSTORE_ALIAS);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        try {
            context.deleteSharedPreferences(PREFS_SECURE);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Ends any pending flow without a refresh. A thread still running later posts
        // finish(true), which then skips the refresh because the fragment is no longer added.
        logSignoutStep(mActiveSignoutFlowId, mActiveSignoutFlowStartMs, "onDestroyView",
                "thread=" + getSignoutThreadSummary());
        mMainHandler.removeCallbacks(mSignoutQidTimeoutRunnable);
        finishSignoutQidAccount(false);
        super.onDestroyView();
    }

    /**
     * Armed by signoutQidAccount and cancelled by finish, a new sign-out or onDestroyView. When it
     * fires it only closes the dialog; the background thread keeps running.
     */
    private final Runnable mSignoutQidTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            logSignoutStep(mActiveSignoutFlowId, mActiveSignoutFlowStartMs, "timeout",
                    "thread=" + getSignoutThreadSummary());
            finishSignoutQidAccount(false);
        }
    };

    /**
     * Collects the unique IDs of this qid's servers and marks the activity result
     * RESULT_CODE_LOGOUT if one is the latest server. It then deletes the servers by qid. Any
     * exception is printed and swallowed, so the sign-out thread continues.
     */
    private void deleteCloudDeviceBelongType(String qid) {
        try {
            ArrayList<QCL_Server> list = mServerController.getServerList(qid);

            Activity activity = getActivity();
            // The application context is captured before deletion for the per-server settings
            // cleanup below, and is null when the fragment has no activity.
            Context appContext = activity != null ? activity.getApplicationContext() : null;
            Set<String> downMappedServerIds = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                QCL_Server server = list.get(i);
                if (server != null) {
                    downMappedServerIds.add(server.getUniqueID());
                    if(mServerController.getLatestServerUniqueID()!=null){
                        if(mServerController.getLatestServerUniqueID().compareTo(server.getUniqueID())==0){
                            if(getActivity()!=null){
                                getActivity().setResult(RESULT_CODE_LOGOUT);
                            }

                        }
                    }
                }
            }
            mServerController.deleteServerByQid(qid);

            if (appContext != null) {
                for (String serverId : downMappedServerIds) {
                    // Only IDs that the controller no longer returns get their settings removed.
                    // If server "s1" is still found after deleteServerByQid,
                    // onServerProfileDeleted is not called for it.
                    if (serverId != null && !serverId.isEmpty() && mServerController.getServer(serverId) == null) {
                        QVRAppSettings.onServerProfileDeleted(appContext, serverId);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each server but resets its qid info and writes it back without changing the server
     * order. It has no try, so an exception reaches the first-phase catch in the sign-out thread.
     */
    private void clearCloudDeviceBelongType(String qid) {
        ArrayList<QCL_Server> list = mServerController.getServerList(qid);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).resetQIDInfo();
            mServerController.updateServerNoChangeOrderToDB(list.get(i).getUniqueID(), list.get(i));
        }
    }

    /**
     * On the back key it forwards to the activity's onBackPressed and dismisses the dialog. It
     * returns false, leaving the event unconsumed, and does not check the key action, so it runs
     * for every back event delivered.
     */
    public class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
                dialog.dismiss();
            }
            return false;
        }
    }

    private void updateRegionUI() {
        try {
            if (mtvRegion != null) {
                // China shows the China region label; every other region shows the global label. A
                // failure only prints the exception.
                mtvRegion.setText(QCL_RegionUtil.isInChina(getActivity()) ? R.string.qbu_region_china : R.string.qbu_region_global);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs a qid with the row view built for it, so the next rebuild can remove exactly the rows
     * it added.
     */
    public class QID_AccountViewInfo {
        private String accountId;
        private View accountView;

        public QID_AccountViewInfo(String accountId, View accountView) {
            this.accountId = accountId;
            this.accountView = accountView;
        }


        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public View getAccountView() {
            return accountView;
        }

        public void setAccountView(View accountView) {
            this.accountView = accountView;
        }
    }

    /**
     * Starts false. When true, the next theme-spinner callback is skipped and the flag is cleared.
     */
    private boolean mAppThemeSpinnerSuppressInitialCallback = false;

    @Override
    protected void deinit() {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        // Content layout inflated by the base fragment; init looks up the rows inside it.
        return R.layout.layout_settings_fragment;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        // Returns false, so this fragment does not handle back presses itself.
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public String getActionBarSubtitleString() {
        // Returns null, so this screen gets no action-bar subtitle.
        return null;
    }

}
