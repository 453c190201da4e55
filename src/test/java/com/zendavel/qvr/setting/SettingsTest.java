/*
 * Drives the settings screens under Robolectric, with each activity built through setup so it is
 * resumed before any clicks. The menu page's setting and about rows must start their activities.
 * Changes on the global settings page must be stored where QVRServiceManager.loadAppSetting reads
 * them back. Enabling biometric sign-in on the account detail page must end with the failure
 * toast.
 */
package com.zendavel.qvr.setting;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailFragment;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;
import com.zendavel.cloud.QnapCloud;
import com.zendavel.qvr.R;
import com.zendavel.qvr.about.AboutQVRWithCommActivity;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The menu page's setting and about rows, and the settings page saving what the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void menuRowsOpenSettingsAndAbout() {
        Context app = RuntimeEnvironment.getApplication();
        // The three first-run flags are set before the main activity is built; any activities it
        // still starts are drained below.
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        QCL_PrivacyUtil.setAlreadyCheckPrivacy(app, 1);
        QCL_StartupWizardUtil.setActionConfirmed(app, 2);
        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        // Drains every activity started during setup, so the next getNextStartedActivity returns
        // the one the row click starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // Switches to the child page that holds the rows clicked next. Idling lets the fragment
        // change finish before the views are looked up.
        main.switchChildFragmentByFunctionId(4);
        ShadowLooper.idleMainLooper();

        // Each click is checked at once, since getNextStartedActivity hands out one intent per
        // call.
        main.findViewById(R.id.ll_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsWithCommActivity.class.getName(), settings.getComponent().getClassName());
        main.findViewById(R.id.ll_about).performClick();
        assertEquals(AboutQVRWithCommActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesAndSpinnersAreSavedAndReadBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsWithCommActivity.class)
                .putExtra(SettingsFragment.GLOBAL_SETTING_PAGE, true);
        SettingsWithCommActivity settings = Robolectric.buildActivity(SettingsWithCommActivity.class, intent).setup().get();
        QVRServiceManager manager = QVRServiceManager.getInstance();
        // Reads the current value first, so the test works whichever way the switch starts.
        boolean autoLogin = manager.isEnableAutoLogin();
        SwitchCompat autoLoginSwitch = settings.findViewById(R.id.SwitchAutoLogin);
        assertEquals(autoLogin, autoLoginSwitch.isChecked());
        // One click flips the switch, and the stored value must become the opposite of the one
        // read above.
        autoLoginSwitch.performClick();

        Spinner autoLogout = settings.findViewById(R.id.IDSPINNER_AUTO_LOGOUT);
        autoLogout.setSelection(1);
        // Idling lets the spinner's selection listener run before the settings are read back.
        ShadowLooper.idleMainLooper();

        // Reloading from storage shows that both changes were saved, not just held by the page.
        manager.loadAppSetting();
        assertNotEquals(autoLogin, manager.isEnableAutoLogin());
        assertEquals(SettingsFragment.AutoLogoutMinutes[1], manager.getAutoLogoutMinutes());
    }

    /** Turning on biometric sign-in while the cloud refuses it tells the user so. */
    @Test
    public void biometricSignInRefusedByCloudShowsFailure() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String qid = "harbour@example.com";
        // Stores refresh and access tokens for the QID so the detail page opens on an account with
        // a credential.
        QnapCloud.Companion.getCredentialModel(app).setCloudCredential(qid, "refresh-1", "access-1");
        Intent intent = new Intent(app, QidDetailActivity.class).putExtra(QBW_QidDetailFragment.KEY_ACCOUNT_INFO, qid);
        QidDetailActivity detail = Robolectric.buildActivity(QidDetailActivity.class, intent).setup().get();
        QidDetailFragment page = (QidDetailFragment) detail.getVisibleFragmentFromMainContainer();
        // Called directly rather than through the switch. The outcome arrives later, so the loop
        // below polls for the toast.
        page.processBiometricAuthentication(qid);
        String failure = app.getString(R.string.fail_to_enable_biometric_auth);
        // Up to 100 rounds of 50 ms, about 5 s, idling the looper so a toast posted from the reply
        // can appear.
        for (int i = 0; i < 100 && !failure.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
    }
}
