/*
 * Follows push from pairing to a tapped notification. The test stores an FCM token, logs in and
 * pairs the server, then hands a RemoteMessage to QVRProFCMListenerService. It checks that the
 * notification's tap opens the matching camera on the main screen. Finally it shows that a new
 * token flags the server for re-pairing and that DoPanguConnect clears the flag.
 */
package com.zendavel.qvr.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pairing for push after login, a pushed event's notification and its tap, re-pairing on a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    @Test
    public void pushedEventPostsANotificationWhoseTapOpensTheCamera() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The token is saved before login, so it is already in prefs when pairing runs.
        QVRProFCMListenerService.saveTokenToPrefs(app, "device-token-1");
        QVRServiceManager sm = StandInSession.login();
        // The login's camera-list cache is written to the same server record after a fresh read;
        // pairing waits for it so that write cannot put back a record without the pair id.
        StandInSession.waitFor(() -> ServerControlManager.getInstance(app).getServerList().get(0)
                .getMetaData("prefs_cache") != null, "camera-list cache");
        QCL_Server server = ServerControlManager.getInstance(app).getServerList().get(0);
        // A one-element array lets the callback lambda set the flag.
        boolean[] paired = new boolean[1];
        sm.updatePairStatusFromServer(server, true, task -> paired[0] = true);
        StandInSession.waitFor(() -> paired[0], "pairing");
        String pairId = ServerControlManager.getInstance(app).getServerList().get(0).getPairID();
        assertFalse(pairId.isEmpty());

        QVRProFCMListenerService service = Robolectric.buildService(QVRProFCMListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("qvr@fcm")
                .addData("pair_id", pairId.toUpperCase())
                .addData("ch_idx_array", "[1]")
                .addData("title", "Motion")
                .addData("message", "Motion on the gate")
                .addData("time", String.valueOf(System.currentTimeMillis() / 1000))
                .build());
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the event and its group summary; then the thumbnail replaces the event's text-only one
        StandInSession.waitFor(() -> nm.getAllNotifications().stream()
                .anyMatch(n -> n.getLargeIcon() != null), "thumbnail");
        // Only the event notification with its thumbnail has a large icon; the group summary and
        // the text-only version do not.
        Notification event = nm.getAllNotifications().stream().filter(n -> n.getLargeIcon() != null).findFirst().get();
        assertEquals("Motion", event.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent returns the Intent wrapped in the PendingIntent that a tap would fire.
        Intent tap = shadowOf(event.contentIntent).getSavedIntent();
        assertEquals("openCamera", tap.getAction());
        // First-run, privacy and startup-wizard steps are marked done, so the main screen is not
        // held at them and goes on to handle the tap.
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        QCL_PrivacyUtil.setAlreadyCheckPrivacy(app, 1);
        QCL_StartupWizardUtil.setActionConfirmed(app, 2);
        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class, tap).setup().get();
        // The message's ch_idx_array of [1] refers to the channel at index 1, so that channel's
        // GUID is the one expected.
        String guid = sm.getChannelList(server.getUniqueID()).get(1).getGUID();
        Intent[] opened = new Intent[1];
        // Polls for started activities, skips any without CHANNEL_GUID, and keeps the first one
        // that has it.
        StandInSession.waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getStringExtra("CHANNEL_GUID") != null) opened[0] = next;
            return opened[0] != null;
        }, "camera opened");
        assertEquals(guid, opened[0].getStringExtra("CHANNEL_GUID"));

        // a new FCM token marks the paired server for re-pairing, which its next connection does
        service.onNewToken("device-token-2");
        String id = server.getUniqueID();
        // The flag is set on the stored server record, which is looked up by its unique id.
        assertTrue(ServerControlManager.getInstance(app).getServer(id).isNeedToUpdatePairAtNextLogin());
        sm.DoPanguConnect();
        StandInSession.waitFor(() -> !ServerControlManager.getInstance(app).getServer(id).isNeedToUpdatePairAtNextLogin(), "re-pairing");
    }
}
