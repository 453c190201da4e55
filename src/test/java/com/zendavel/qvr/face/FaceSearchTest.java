package com.zendavel.qvr.face;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Face search against the stand-in NVR: by name and by photo through the picker, profile key and unregistered queries in their time range, the result list. */
@RunWith(RobolectricTestRunner.class)
public class FaceSearchTest {

    @After
    public void tearDown() throws Exception {
        // Ends the login each test makes, so the next test starts with its own.
        StandInSession.logout();
    }

    private static FaceSearchActivity open(Intent extras) {
        // The given extras are copied onto an intent for the activity, and setup brings it to the
        // resumed state.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceSearchActivity.class).putExtras(extras);
        return Robolectric.buildActivity(FaceSearchActivity.class, intent).setup().get();
    }

    /** The result list's profile names (or unregistered labels), once it shows. */
    private static List<String> results(Activity activity) throws Exception {
        // The list view exists only once the search has answered, so its presence is the signal to
        // read.
        waitFor(() -> activity.findViewById(R.id.face_list_list) != null, "the face search results");
        RecyclerView list = activity.findViewById(R.id.face_list_list);
        // Robolectric gives views no size, so the list is measured and laid out by hand; 8000 px
        // of height leaves room for the rows these tests expect.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        List<String> out = new ArrayList<>();
        // Only attached children are read, so the names come out in display order, as the laid-out
        // rows show them.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tvProfileName)).getText().toString());
        }
        return out;
    }

    @Test
    public void profileKeyAndUnregisteredSearchesKeepToTheirTimeRange() throws Exception {
        StandInSession.login();
        Intent key = new Intent().putExtra(FaceSearchActivity.EXTRA_QUICK_PROFILE_KEY, "P2")
                .putExtra(FaceSearchActivity.EXTRA_QUICK_TIME_RANGE_MS, 86400_000L);
        // P2 over 86,400,000 ms, one day, yields a single profile row.
        assertEquals(List.of("Rob Jansen"), results(open(key)));

        Intent lastDay = new Intent().putExtra(FaceSearchActivity.EXTRA_QUICK_STRANGER_NUM, "7")
                .putExtra(FaceSearchActivity.EXTRA_QUICK_TIME_RANGE_MS, 86400_000L);
        // Unregistered face 7 over the last day gives one row.
        assertEquals(1, results(open(lastDay)).size());
        // the unregistered face was seen four hours ago: not within the last hour
        Intent lastHour = new Intent().putExtra(FaceSearchActivity.EXTRA_QUICK_STRANGER_NUM, "7")
                .putExtra(FaceSearchActivity.EXTRA_QUICK_TIME_RANGE_MS, 3600_000L);
        // 3,600,000 ms is one hour, and the same query finds nothing in it.
        assertEquals(0, results(open(lastHour)).size());
    }

    @Test
    public void resultsTurnOrderAndRowsOpenPlayback() throws Exception {
        StandInSession.login();
        FaceSearchActivity activity = open(new Intent());
        // Without extras the search runs only on this click, with the screen's default query.
        activity.findViewById(R.id.tv_search).performClick();
        // Anna de Vries is seen twice; the title counts all four rows as events.
        assertEquals(List.of("Anna de Vries", "Rob Jansen", "Unregistered #7", "Anna de Vries"), results(activity));
        assertEquals("4 events", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.face_list_list);
        list.getChildAt(0).performClick();
        Intent playback = shadowOf(activity).getNextStartedActivity();
        // 13 * 60,000 is 780,000 ms, so the playback start must fall within the last 13 minutes.
        assertTrue(playback.getLongExtra("PLAYBACK_START_TIME", 0) > System.currentTimeMillis() - 13 * 60_000L);

        // After the sort button, the first two rows must be Anna de Vries then Unregistered #7.
        activity.findViewById(R.id.btn_sort).performClick();
        waitFor(() -> {
            // results throws checked exceptions the condition can't pass on, so a failure counts
            // as not yet. It runs twice per check, laying out the list each time.
            try {
                return results(activity).get(0).equals("Anna de Vries") && results(activity).get(1).equals("Unregistered #7");
            } catch (Exception e) {
                return false;
            }
        }, "the oldest sighting first");
    }

    @Test
    public void typedNameOffersTheMatchingNameAndListsItsSightings() throws Exception {
        StandInSession.login();
        FaceSearchActivity activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.edit_query)).setText("vries");
        activity.findViewById(R.id.tv_search).performClick();
        // The typed name leads to a picker of matching names rather than straight to results.
        AlertDialog picker = picker("the name picker");
        ListView names = picker.getListView();
        // Only one profile name matches the lowercase "vries".
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Anna de Vries", names.getAdapter().getItem(0).toString());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the one entry searches for that profile, found twice.
        assertEquals(List.of("Anna de Vries", "Anna de Vries"), results(activity));
    }

    @Test
    public void userWhoMayWatchNoCameraGetsNoFaces() throws Exception {
        QVRServiceManager sm = StandInSession.login();
        FaceSearchActivity activity = open(new Intent());
        // The content server id keys the channel lists FaceChannelScope holds.
        String server = sm.getContentServerID();
        // Waits for the cameras first, so the loop below has channels to change.
        waitFor(() -> !FaceChannelScope.channelsOf(server).isEmpty(), "the cameras");
        // the rights the server gives a user who may watch none of its cameras
        for (QVRChannelEntry channel : FaceChannelScope.channelsOf(server)) {
            // Each channel's rights are replaced by one that denies video.
            channel.setAccessPrototype(Map.of("video", false));
        }
        activity.findViewById(R.id.tv_search).performClick();
        // Instead of results, a dialog's message says no camera is available.
        TextView message = picker("the search withheld").findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_cameras_available), message.getText().toString());
    }

    /** The picker showing now (waits for it). */
    private static AlertDialog picker(String what) throws Exception {
        // Polls until the latest dialog is an AlertDialog that is showing; the cast below relies
        // on it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), what);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void photoOffersTheMatchedProfile() throws Exception {
        StandInSession.login();
        // Camera permission is granted up front, so taking a photo goes straight to the capture
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        FaceSearchActivity activity = open(new Intent());
        activity.findViewById(R.id.rl_query_type).performClick();
        AlertDialog types = picker("the query types");
        // Position 3 picks the fourth query type; the photo steps that follow depend on this
        // choice.
        types.getListView().performItemClick(null, 3, 3);
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog's buttons answer through the main looper
        activity.findViewById(R.id.im_query).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_select_take_photo).performClick();
        // The capture request is read from the shadow, not sent to a camera app.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // The result brings back a 120 by 160 bitmap under the extra "data", as a capture returns
        // its thumbnail.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        activity.findViewById(R.id.tv_search).performClick();
        // Searching with the photo shows a picker of matched profiles, with exactly one entry.
        ListView names = picker("the matched profiles").getListView();
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Anna de Vries", names.getAdapter().getItem(0).toString());
    }
}
