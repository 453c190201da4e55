/*
 * Posts one local notification per smart-search task when an update reports that task finished,
 * and cancels those notifications per server. onIvaUpdate pulls task_id and status from the update
 * map, checks shouldNotify and records the task in the shared sNotified map under one lock. It
 * then calls post, which builds the notification from the cached task item. The notification id
 * and the tap intent's request code are both taskId.hashCode(), so clearForServer, which drains
 * the recorded tasks through takeTasksFor, cancels the same ids that were posted.
 */
package com.zendavel.qvr.smartsearch;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zendavel.qvr.R;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Posts a local notification when a smart-search task reaches status "done". The result
 * is looked up from the cached task item (QVRServiceManager) to decide whether results
 * exist, and which live playback target the tap opens.
 */
public final class SmartSearchCompletionNotifier {
    /**
     * Compared case-insensitively in shouldNotify, so "DONE" or "Done" also counts.
     */
    private static final String STATUS_DONE = "done";

    /**
     * Maps each notified task id to the server cguid it came from, or "" when none was given.
     * Check-and-record and bulk removal both lock on this map so each stays atomic.
     */
    private static final Map<String, String> sNotified =
        Collections.synchronizedMap(new HashMap<String, String>());

    private SmartSearchCompletionNotifier() {}

    /**
     * Pure gate: a task should notify only when it has an id, its status is "done", and it
     * was not already notified in this app session.
     */
    static boolean shouldNotify(String taskId, String status, Set<String> alreadyNotified) {
        // Example: taskId "t1" with status "Done" and a set without "t1" returns true; once "t1"
        // is recorded, a repeated update returns false.
        if (taskId == null || taskId.isEmpty()) {
            return false;
        }
        if (status == null || !STATUS_DONE.equalsIgnoreCase(status)) {
            return false;
        }
        return !alreadyNotified.contains(taskId);
    }

    public static void clearForServer(Context context, String cguid) {
        if (context == null) {
            return;
        }
        try {
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // takeTasksFor is evaluated before the manager check, so the recorded ids are dropped
            // even when no NotificationManager is available.
            for (String taskId : takeTasksFor(cguid)) {
                if (notificationManager != null) {
                    notificationManager.cancel(taskId.hashCode());
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Removes and returns the notified task ids for one server. Passing a null cguid
     * clears all of them.
     */
    static List<String> takeTasksFor(String cguid) {
        List<String> removedTaskIds = new ArrayList<>();
        // Iterating a synchronizedMap view needs a manual lock on the map itself, and
        // iterator.remove deletes entries without a ConcurrentModificationException. Tasks
        // recorded with a null cguid were stored as "", so passing "" removes those.
        synchronized (sNotified) {
            Iterator<Map.Entry<String, String>> iterator = sNotified.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (cguid == null || cguid.equals(entry.getValue())) {
                    removedTaskIds.add(entry.getKey());
                    iterator.remove();
                }
            }
            return removedTaskIds;
        }
    }

    /** Test-only hook to seed notifier state. */
    static void recordForTest(String taskId, String cguid) {
        sNotified.put(taskId, cguid);
    }

    public static void onIvaUpdate(Context context, String cguid, Map<String, Object> update) {
        if (context == null || update == null) {
            return;
        }
        try {
            // stringValue turns a missing or non-String value into "", which shouldNotify then
            // rejects for task_id.
            String taskId = stringValue(update.get("task_id"));
            String status = stringValue(update.get("status"));
            // Holding the lock across the check and the put means two concurrent updates for one
            // task post at most one notification. The task stays recorded even if post later
            // returns early, so it is not notified again.
            synchronized (sNotified) {
                if (!shouldNotify(taskId, status, sNotified.keySet())) {
                    return;
                }
                sNotified.put(taskId, cguid != null ? cguid : "");
            }

            // Posting runs outside the lock, so the lookups in post do not block other updates.
            post(context, cguid, taskId);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private static String stringValue(Object value) {
        return value instanceof String ? (String) value : "";
    }

    private static void post(Context context, String cguid, String taskId) {
        // Returns without posting when there is no service manager or no cached item for this
        // server and task.
        QVRServiceManager serviceManager = QVRServiceManager.getInstance();
        if (serviceManager == null) {
            return;
        }
        Map<String, Object> item = serviceManager.getSmartSearchItem(cguid, taskId);
        if (item == null || item.isEmpty()) {
            return;
        }

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        QVRProFCMListenerService.initChannel(notificationManager, context);

        String taskName = QVRServiceManager.getSmartSearchItemType(item);
        if (TextUtils.isEmpty(taskName)) {
            taskName = context.getString(R.string.smart_search);
        }
        // Example title: item type "Person" on channel "Lobby" gives "Person - Lobby". With no
        // displayable channel name the title is the type alone, and an empty type falls back to
        // the smart_search string.
        String channelName = channelName(serviceManager, cguid, item);
        String title = !TextUtils.isEmpty(channelName)
            ? String.format("%s - %s", taskName, channelName)
            : taskName;

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, QVRProFCMListenerService.getChannelID())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.has_been_completed))
                .setAutoCancel(true);

        PendingIntent resultIntent = resultIntent(context, item, taskId);
        if (resultIntent != null) {
            builder.setContentIntent(resultIntent);
        }
        // Reusing taskId.hashCode() as the id lets clearForServer cancel this notification, and
        // makes a repeat for the same id replace the notification rather than stack.
        notificationManager.notify(taskId.hashCode(), builder.build());
    }

    private static String channelName(QVRServiceManager serviceManager, String cguid, Map<String, Object> item) {
        String cgid = stringValue(item.get("channel_id"));
        if (cgid.isEmpty()) {
            return "";
        }

        // Without a cguid the channel is looked up by its channel id alone.
        QVRChannelEntry channel = cguid != null
            ? serviceManager.getChannel(cguid, cgid)
            : serviceManager.getChannel(cgid);
        return displayableChannelName(channel);
    }

    static String displayableChannelName(QVRChannelEntry channel) {
        if (channel == null) {
            return "";
        }
        // Channels failing isLiveAuthentication yield "", so the title leaves the channel name
        // out.
        if (!channel.isLiveAuthentication()) {
            return "";
        }
        return channel.getChannelName() != null ? channel.getChannelName() : "";
    }

    private static PendingIntent resultIntent(Context context, Map<String, Object> item, String taskId) {
        Object rawResultNum = item.get("result_num");
        // Only an Integer above zero counts; a missing, zero or non-Integer result_num leaves the
        // notification with no tap action.
        boolean hasResult = rawResultNum instanceof Integer && ((Integer) rawResultNum) > 0;
        if (!hasResult) {
            return null;
        }

        String cgid = stringValue(item.get("channel_id"));
        if (cgid.isEmpty()) {
            return null;
        }

        Object rawLongStartTime = item.get("start_time");
        // start_time must be a Long; any other type also means no tap action.
        if (!(rawLongStartTime instanceof Long)) {
            return null;
        }
        long longStartTime = (Long) rawLongStartTime;

        Intent intent = new Intent(context, LivePlaybackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CHANNEL_GUID", cgid);
        intent.putExtra("PLAYBACK_START_TIME", longStartTime);
        intent.putExtra("SMART_SEARCH_ITEM", taskId);
        // The request code gives each task its own pending intent, and FLAG_UPDATE_CURRENT
        // refreshes the extras when the same task posts again. FLAG_IMMUTABLE keeps the intent's
        // contents from being changed by whoever sends it.
        return PendingIntent.getActivity(context, taskId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
