/*
 * Turns Firebase data messages into camera event notifications: each message is matched to a
 * stored server by its pair id, posted at once as a text notification with a group summary, and,
 * when the payload names a channel index, re-posted under the same id with a thumbnail. The
 * thumbnail path reuses a live session or acquires one on a single background thread, then hands
 * the session to an image task. That task calls back into notifyFetchFCMImageTask, which in turn
 * calls showNotification. The FCM token is cached in default shared preferences under PREFS_FCM.
 * onNewToken, warmUpToken and blockingToken each fill that cache, and a changed token flags every
 * paired server to re-pair at its next login.
 */
package com.zendavel.qvr.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements the image-task callback so that a fetched bitmap comes back here and replaces the
 * text-only notification that has the same id.
 */
public class QVRProFCMListenerService extends FirebaseMessagingService implements QVRFetchFCMImageTask.QVRFetchFCMImageTaskInterface {
    private static final String TAG = "[QVR Pro][FCM Listener Service] -- ";
    /**
     * Key of the cached token in default shared preferences; an absent key reads back as "", which
     * every caller treats as no token.
     */
    public static final String PREFS_FCM = "fcm_registration_id";

    public static final String PREFS_IDENTIFY_ID = "fcm_identify_id";
    public static final String NOTIFICATION_ACTION_OPEN_CAMERA = "openCamera";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_CAMERA_NAME = "camera_name";
    public static final String NOTIFICATION_CAMERA_INDEX = "camera_index";
    public static final String NOTIFICATION_CAMERA_TIME = "camera_time";

    /**
     * Keys read from the FCM data map; the same keys are reused as extra names in the intent
     * bundle.
     */
    public static final String NOTIFICATION_TAG_TITLE = "title";
    public static final String NOTIFICATION_TAG_MESSAGE = "message";
    public static final String NOTIFICATION_TAG_PAIR_ID = "pair_id";
    public static final String NOTIFICATION_TAG_CHANNEL_IDX_ARRAY = "ch_idx_array";
    public static final String NOTIFICATION_TAG_UID = "uid";

    /**
     * Every notification, summary and channel created here uses this one channel id.
     */
    private static String sNotificationChannelID = "NotificationChannel_Default";
    /**
     * Single thread, so thumbnail session acquisitions run one after another; each can hold the
     * thread for up to 36 s, and later requests queue behind it.
     */
    private static final ExecutorService THUMBNAIL_LOGINS = Executors.newSingleThreadExecutor();
    /**
     * Set lazily in onMessageReceived; if prepareNotification runs first, the null dereference is
     * caught there and nothing is shown.
     */
    private QBW_ServerController serverController = null;

    public static String getChannelID() {
        return sNotificationChannelID;
    }

    /**
     * Called before every post, so the channel exists before notify on any path. With a null
     * manager or context it does nothing.
     */
    public static void initChannel(NotificationManager notificationManager, Context context) {
        if (notificationManager != null && context != null) {
            NotificationChannel mChannel = new NotificationChannel(sNotificationChannelID, context.getString(R.string.push_notification), NotificationManager.IMPORTANCE_HIGH);

            DebugLog.log(TAG + " initChannel");
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // When the user has turned notifications off, the whole message is dropped without looking
        // up any server.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (serverController == null) {
                serverController = ServerControlManager.getInstance(this);
            }

            DebugLog.log(TAG + "Thread: " + Thread.currentThread().getId() + " From: " + remoteMessage);

            // Only the data payload produces a notification; a notification payload is just
            // logged.
            if (remoteMessage.getData().size() > 0) {
                DebugLog.log(TAG + " Message data payload: " + remoteMessage.getData());
                try {
                    prepareNotification(remoteMessage.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (remoteMessage.getNotification() != null) {
                DebugLog.log(TAG + "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }
    }


    /**
     * Drops the message when no stored server matches pair_id; otherwise posts the text
     * notification first and only then starts the thumbnail fetch.
     */
    public void prepareNotification(Map<String, String> data) {
        try {
            QCL_Server server = PushTarget.findServerByPairId(data.get(NOTIFICATION_TAG_PAIR_ID), serverController.getServerList());
            if (server != null) {
                // Writes into the caller's map so that both the intent extras and the later
                // thumbnail re-post carry the server's unique id.
                data.put("Server_ID", server.getUniqueID());

                int index = PushTarget.parseChannelIndex(data.get(NOTIFICATION_TAG_CHANNEL_IDX_ARRAY));
                // Passing -1 makes showNotification create a new id; that id is kept so the
                // thumbnail update replaces this same notification.
                int notificationId = showNotification(server.getName(), -1, null, data);
                // A negative parsed channel index means there is no camera to take a thumbnail
                // from, so the text notification stays as it is.
                if (index >= 0) {
                    fetchThumbnail(server, notificationId, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int showNotification(String server, int notificationId, Bitmap bitmap, Map<String, String> data) {
        // -1 means the first (text-only) notification; otherwise it is the thumbnail update of an existing one
        boolean firstShow = notificationId == -1;
        if (firstShow) {
            // The id is the low 32 bits of the current milliseconds, so two messages in the same
            // millisecond share an id and the second replaces the first.
            notificationId = (int) System.currentTimeMillis();
        }

        int index = PushTarget.parseChannelIndex(data.get(NOTIFICATION_TAG_CHANNEL_IDX_ARRAY));

        int iconId = R.drawable.ic_notification;

        Intent intent = new Intent(this, MainNavigationDrawerActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an already running main activity receives the tap through
        // onNewIntent instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(NOTIFICATION_ACTION_OPEN_CAMERA);

        // A failure while building extras is only logged; the intent is still used, and it may
        // then carry none of these extras.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Shortcut", NOTIFICATION_ACTION_OPEN_CAMERA);
            bundle.putInt(NOTIFICATION_ID, notificationId);
            bundle.putString(NOTIFICATION_TAG_PAIR_ID, data.get(NOTIFICATION_TAG_PAIR_ID));
            bundle.putString(NOTIFICATION_TAG_UID, data.get(NOTIFICATION_TAG_UID));
            bundle.putString(NOTIFICATION_TAG_TITLE, data.get(NOTIFICATION_TAG_TITLE));
            bundle.putString(NOTIFICATION_TAG_MESSAGE, data.get(NOTIFICATION_TAG_MESSAGE));

            // Only -1 leaves the camera index extra out, so the receiver must check whether the
            // extra is present.
            if (index != -1) {
                bundle.putInt(NOTIFICATION_CAMERA_INDEX, index);
                DebugLog.log(TAG + "NOTIFICATION_CAMERA_INDEX:" + index);
            }

            if (data.get("Server_ID") != null) {
                bundle.putString("Server_ID", data.get("Server_ID"));
            }

            // The event time is taken from the payload's "time" value and stored as milliseconds.
            bundle.putLong(NOTIFICATION_CAMERA_TIME, PushTarget.parseEventTimeMs(data.get("time")));


            intent.putExtras(bundle);

        } catch (Exception ex) {
            DebugLog.log(TAG + ex.toString());
        }

        // A fresh request code on each call keeps this PendingIntent apart from earlier ones; with
        // FLAG_UPDATE_CURRENT, a colliding code would overwrite that intent's extras.
        int requestID = (int) System.currentTimeMillis() + 10;

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent resultIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Style style;

        // The first post has no bitmap and gets expandable text; the update gets the fetched
        // picture as its expanded view.
        if (bitmap == null) {
            style = new NotificationCompat.BigTextStyle();
        } else {
            style = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap);
        }
        initChannel(notificationManager, this);

        Notification notification;

        // Events from the same server and channel share one group, so the system stacks them under
        // a single summary.
        String groupId = PushTarget.notificationGroupId(data.get(NOTIFICATION_TAG_PAIR_ID), index);

        // The first post plays the default sound. The thumbnail update is silent and adds the
        // bitmap as its large icon, so reposting under the same id does not alert twice.
        if (firstShow) {
            notification = new NotificationCompat.Builder(this, sNotificationChannelID)
                    .setSmallIcon(iconId)
                    .setContentTitle(data.get(NOTIFICATION_TAG_TITLE) == null ? server : data.get(NOTIFICATION_TAG_TITLE))
                    .setContentText(data.get(NOTIFICATION_TAG_MESSAGE))
                    .setColor(ContextCompat.getColor(this, R.color.colorQVRProV2Primary))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(style)
                    .setContentIntent(resultIntent)
                    .setGroup(groupId)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, sNotificationChannelID)
                    .setSmallIcon(iconId)
                    .setContentTitle(data.get(NOTIFICATION_TAG_TITLE) == null ? server : data.get(NOTIFICATION_TAG_TITLE))
                    .setContentText(data.get(NOTIFICATION_TAG_MESSAGE))
                    .setColor(ContextCompat.getColor(this, R.color.colorQVRProV2Primary))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(style)
                    .setLargeIcon(bitmap)
                    .setContentIntent(resultIntent)
                    .setGroup(groupId)
                    .setSilent(true)
                    .build();
        }
        notification.contentIntent = resultIntent;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Posting under the same id as the first show replaces the text-only notification in
        // place.
        notificationManager.notify(notificationId, notification);

        // instantiate summary notification
        String name = data.get(QVRProFCMListenerService.NOTIFICATION_CAMERA_NAME);

        // The summary label falls back to the channel string plus index + 1; for example, index 2
        // shows the number 3. With no index it falls back to the server name.
        if (name == null) {
            if (index >= 0) {
                name = String.format("%s %d", getString(R.string.Channel), index + 1);
            } else {
                name = server;
            }
        }

        // The summary is rebuilt and reposted, silently, for every event and every thumbnail
        // update, so it always shows the latest title and message.
        Notification summaryNotification =
                new NotificationCompat.Builder(this, sNotificationChannelID)
                        .setContentTitle(data.get(NOTIFICATION_TAG_TITLE))
                        .setContentText(data.get(NOTIFICATION_TAG_MESSAGE))
                        .setSmallIcon(iconId)
                        .setStyle(new NotificationCompat.InboxStyle()
                                .setBigContentTitle(getString(R.string.notification))
                                .setSummaryText(name))

                        //specify which group this notification belongs to
                        .setGroup(groupId)
                        // set this notification as the summary for the group
                        .setGroupSummary(true)
                        .setSilent(true)
                        .build();

        // The summary's id is derived from the group id, so each group has one summary, and each
        // new event replaces it.
        int notificationHash = groupId.hashCode();
        notificationManager.notify(notificationHash, summaryNotification);
        // The caller keeps this id to direct the thumbnail update at the same notification.
        return notificationId;
    }

    /**
     * Called when the FCM registration token is issued or updated. The token is saved, and if it changed,
     * every paired server is flagged to update its pairing at the next login.
     *
     * @param s String
     */
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);

        // The old token is read before the new one is saved, so the comparison below still sees
        // the previous value.
        String old = getTokenFromPrefs(this);
        saveTokenToPrefs(this, s);

        // The log shows only what the sanitizer reveals about the token, never the raw token.
        DebugLog.log(TAG + "FCM token " + (old.isEmpty() ? "issued" : "rotated") + ", "
                + SensitiveUrlSanitizer.describeSecret(s));

        // a changed token invalidates the one registered on each paired server — mark them
        // so each server learns the new token on its next login.
        if (s != null && !s.equals(old)) {
            try {
                QBW_ServerController controller = ServerControlManager.getInstance(this);
                // Each paired server is flagged and saved through the controller. An exception
                // part way through skips the remaining servers, and it is only logged.
                for (QCL_Server server : PushTarget.pairedServers(controller.getServerList())) {
                    server.setNeedToUpdatePairAtNextLogin(true);
                    controller.updateServerPairInfo(server.getUniqueID(), server);
                    DebugLog.log(TAG + "re-registration pending for " + server.getUniqueID());
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Requests the FCM token asynchronously and saves it when no token is stored yet;
     * does nothing if a token is already saved.
     */
    public static void warmUpToken(@Nullable Context context) {
        try {
            // A cached token, or a missing context, ends the call before any Firebase request is
            // made.
            if (context == null || !getTokenFromPrefs(context).isEmpty()) {
                return;
            }
            // The application context is captured because the listener runs later and must not
            // hold on to an activity.
            Context app = context.getApplicationContext();
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }
                // On success the token is cached; on failure only a warning is logged, and the
                // cache stays empty for a later attempt.
                saveTokenToPrefs(app, task.getResult());
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Returns the saved FCM token; if none is saved, waits up to {@code timeoutMs} for getToken() and saves
     * the result. Returns "" if no token is available. Must not be called on the UI thread.
     */
    @NonNull
    public static String blockingToken(@Nullable Context context, long timeoutMs) {
        if (context == null) {
            return "";
        }
        // A cached token is returned without touching Firebase, so the timeout applies only when
        // the cache is empty.
        String cached = getTokenFromPrefs(context);
        if (!cached.isEmpty()) {
            return cached;
        }
        try {
            // Tasks.await throws on the main thread and on timeout; both cases land in the catch
            // below, and the call then returns "".
            String fetched = Tasks.await(FirebaseMessaging.getInstance().getToken(), timeoutMs, TimeUnit.MILLISECONDS);
            if (fetched != null && !fetched.isEmpty()) {
                saveTokenToPrefs(context, fetched);
                return fetched;
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "blockingToken: no FCM token within " + timeoutMs + "ms");
        }
        return "";
    }

    public static void saveTokenToPrefs(Context context, String token) {
        try {
            // apply() writes to disk in the background, but a read through the same preferences in
            // this process sees the new value at once.
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferences.putString(QVRProFCMListenerService.PREFS_FCM, token);
            preferences.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" both when no token is stored and when reading fails, so callers test only for an
     * empty result.
     */
    public static String getTokenFromPrefs(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getString(PREFS_FCM, "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    protected void doFetchImageTask(int notificationId, QCL_Session session, Map<String, String> data) {
        try {
            // Runs the fetch on the shared task executor with this service as listener; a
            // successful bitmap returns through notifyFetchFCMImageTask.
            new QVRFetchFCMImageTask(this, session.getServer().getName(), notificationId, data, session, this)
                    .executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the event thumbnail with a session for the paired server: a live session is reused, otherwise
     * a session is acquired on a background thread, waiting a bounded time for the result.
     */
    protected void fetchThumbnail(QCL_Server server, int notificationId, Map<String, String> data) {
        try {
            QVRServiceManager manager = QVRServiceManager.getInstance();

            // A live session is used straight away on the calling thread, without a login and
            // without the queued executor.
            QCL_Session live = manager.getLiveSession(server.getUniqueID());
            if (live != null) {
                doFetchImageTask(notificationId, live, data);
                return;
            }

            THUMBNAIL_LOGINS.execute(() -> {
                final CountDownLatch latch = new CountDownLatch(1);
                try {
                    // The callback may receive something that is not a session; then no thumbnail
                    // is fetched, but the latch is still released in finally.
                    manager.acquireSession(server, result -> {
                        try {
                            if (result instanceof QCL_Session) {
                                doFetchImageTask(notificationId, (QCL_Session) result, data);
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                    // Waits at most 36 s for the callback. If the callback never arrives, the
                    // thread moves on to the next queued request and the notification stays
                    // text-only.
                    latch.await(36000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the executor thread can see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyFetchFCMImageTask(String server, int notificationId, Bitmap bitmap, Map<String, String> data) {
        // A failed fetch returns a null bitmap; the text notification is then left unchanged, with
        // no silent repost.
        if (bitmap != null) {
            showNotification(server, notificationId, bitmap, data);
        }
    }
}
