/*
 * Drives the face profile screens against a StandInSession login: the list and a detail page,
 * creating a profile with a photo and then deleting it, and filling every photo slot. openEditor
 * logs in and waits until the new profile's default group has loaded. capturedPhoto writes a JPEG
 * to the cache, and the tests hand it in through onActivityResult with request code 10. Each
 * screen is built with Robolectric and then polled with waitFor on its views or fields.
 */
package com.zendavel.qvr.faceprofile;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Face profiles against the stand-in NVR: list, detail, create with a photo (its created time), delete. */
@RunWith(RobolectricTestRunner.class)
public class FaceProfileTest {

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    /**
     * Lays the list out at 1080×1920 so child views exist, then reads tv_name from each child.
     * Only laid-out rows are returned, not every adapter item.
     */
    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    @Test
    public void listShowsProfilesAndDetailTheChosenOne() throws Exception {
        StandInSession.login();
        FaceProfileActivity list = Robolectric.buildActivity(FaceProfileActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.profile_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 2, "the profile list");
        assertEquals(List.of("Anna de Vries", "Rob Jansen"), names(rows));
        // The title reports the count that the list holds.
        assertEquals("2 profiles", ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());

        // The click records an intent to open the detail page; the test then builds the detail
        // activity from that intent.
        list.mFaceProfileFragment.OnItemClick("P2");
        Intent open = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        FaceProfileDetailActivity detail = Robolectric.buildActivity(FaceProfileDetailActivity.class, open).setup().resume().get();
        TextView group = detail.findViewById(R.id.tv_group);
        // The group text filling in is the sign that the detail page has loaded.
        waitFor(() -> "Visitors".equals(group.getText().toString()), "the profile detail");
        assertEquals("Rob Jansen", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void createWithPhotoThenDelete() throws Exception {
        FaceProfileEditActivity edit = openEditor();

        // a photo taken by the capture screen (request 10) is uploaded and becomes the primary face
        File photo = capturedPhoto();
        edit.mFaceProfileEditFragment.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("imagePath", photo.getPath()));
        // Waits until the faces the form would save mention "up", which happens once the uploaded
        // photo's face has been added.
        waitFor(() -> edit.mFaceProfileEditFragment.prepareFaceProfileData().get("faces").toString().contains("up"), "the uploaded face");

        ((EditText) edit.findViewById(R.id.tv_name)).setText("Cor Visser");
        ((EditText) edit.findViewById(R.id.tv_id)).setText("cor_1");
        // Taken just before the save, so the created time can be checked to within 60 s.
        long savedAt = System.currentTimeMillis();
        edit.findViewById(R.id.btn_save).performClick();
        // The editor finishes itself once the save has succeeded.
        waitFor(edit::isFinishing, "the saved profile");

        // A fresh list screen loads from the server, so it includes the new profile.
        FaceProfileActivity list = Robolectric.buildActivity(FaceProfileActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.profile_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 3, "the new profile in the list");
        assertTrue(names(rows).contains("Cor Visser"));

        // its detail shows the time it was created, in the server's time zone
        list.mFaceProfileFragment.OnItemClick(newProfileId(list));
        Intent open = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        FaceProfileDetailActivity detail = Robolectric.buildActivity(FaceProfileDetailActivity.class, open).setup().resume().get();
        TextView created = detail.findViewById(R.id.tv_time);
        waitFor(() -> created.getText().length() > 0, "the created time");
        // The detail page shows the time in the server's time zone. Parsing with that same zone
        // gives an instant comparable to System.currentTimeMillis; the device zone would shift it
        // by the difference between the two zones.
        SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        shown.setTimeZone(QVRServiceManager.getInstance().getTimeZone());
        long createdAt = shown.parse(created.getText().toString()).getTime();
        assertTrue(created.getText() + " is not the time of the save", Math.abs(createdAt - savedAt) < 60000);

        // the row menu's third item deletes after a confirmation
        list.mFaceProfileFragment.OnItemMoreClick(newProfileId(list));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is the menu's third item; no row view is needed to fire the click.
        menu.getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same list screen refreshes after the delete and drops back to two rows.
        waitFor(() -> rows.getAdapter().getItemCount() == 2, "the list without the deleted profile");
        assertTrue(!names(rows).contains("Cor Visser"));
    }

    @Test
    public void ninthFaceFillsTheSlotsAndEndsAdding() throws Exception {
        FaceProfileEditActivity edit = openEditor();
        File photo = capturedPhoto();
        // Each capture is awaited until mFaces holds i faces, so nine uploads complete one after
        // another.
        for (int i = 1; i <= 9; i++) {
            int faces = i;
            edit.mFaceProfileEditFragment.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("imagePath", photo.getPath()));
            waitFor(() -> edit.mFaceProfileEditFragment.mFaces.size() == faces, "face " + i);
        }
        // the primary photo and the eight slots show all nine; no add button is left
        assertEquals(8, ((GridLayout) edit.findViewById(R.id.grid_face)).getChildCount());
    }

    /** Logs in and opens a new profile's editor once its default group shows. */
    private static FaceProfileEditActivity openEditor() throws Exception {
        StandInSession.login();
        FaceProfileEditActivity edit = Robolectric.buildActivity(FaceProfileEditActivity.class).setup().get();
        TextView group = edit.findViewById(R.id.tv_group);
        waitFor(() -> group.getText().length() > 0, "the default group");
        return edit;
    }

    /** A photo as the capture screen leaves it in the cache. */
    private static File capturedPhoto() throws Exception {
        // The same file name is used on every call, so each call overwrites the last photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** The id of the profile "Cor Visser" from the list the screen holds. */
    @SuppressWarnings("unchecked")
    private static String newProfileId(FaceProfileActivity list) {
        // Looks through the "profiles" list the screen loaded; if the name is missing, it throws
        // AssertionError.
        for (Map<String, Object> p : (List<Map<String, Object>>) list.mFaceProfileFragment.mProfileList.get("profiles")) {
            if ("Cor Visser".equals(p.get("name"))) return (String) p.get("profile_id");
        }
        throw new AssertionError("no new profile");
    }
}
