package com.zendavel.qvr.camera;

import com.zendavel.qvr.log.StandInSession;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.ThumbnailFileCache;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.map.MapFragment;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The camera page after logging in from the main screen to the stand-in NVR. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

    @After
    public void tearDown() throws Exception {
        logout();
    }

    /** Logs the service out and stops the stand-in NVR. */
    public static void logout() throws Exception {
        boolean[] done = new boolean[1];
        QVRServiceManager.getInstance().Logout(result -> done[0] = true);
        await(() -> done[0], "logout");
        StandInServer.stop();
    }

    /**
     * Runs the main looper until the condition holds (20 s at most), 50 ms of looper time a step (the
     * dashboard's refresh needs its clock to move that fast).
     */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the main screen and logs in as admin to a new stand-in NVR, opening the given function. */
    public static MainNavigationDrawerActivity loginFromMain(int function) throws Exception {
        int port = StandInServer.start(0);
        MainNavigationDrawerActivity main = StandInSession.openMain(null);
        QCL_Server s = StandInSession.savedServer(main, "Harbour", port, "admin", "Harbour#1", true);
        QVRServiceManager sm = QVRServiceManager.getInstance();
        main.Login(s, function);
        await(() -> sm.isConnected() && sm.getChannelCount() > 0, "login");
        return main;
    }

    /** The fragment of the given class that the main screen shows. */
    public static <T extends Fragment> T shown(MainNavigationDrawerActivity main, Class<T> cls) throws InterruptedException {
        await(() -> find(main, cls) != null && find(main, cls).getView() != null, cls.getSimpleName());
        return find(main, cls);
    }

    private static <T extends Fragment> T find(MainNavigationDrawerActivity main, Class<T> cls) {
        return find(main.getSupportFragmentManager().getFragments(), cls);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) return cls.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Lays a view out so its rows exist. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** Picks an entry of the single-choice dialog showing now. */
    public static void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (QVRChannelEntry c : ((CameraRecyclerViewAdapter) list.getAdapter()).getChannelList()) out.add(c.getChannelName());
        return out;
    }

    @Test
    public void channelsListSortFilterPinThumbnailsShortcutAndOpen() throws Exception {
        MainNavigationDrawerActivity main = loginFromMain(0);
        View root = shown(main, CameraFragment.class).getView();
        RecyclerView first = root.findViewById(R.id.channel_list);
        await(() -> first.getAdapter() != null && first.getAdapter().getItemCount() == 7, "seven channels");
        assertEquals(String.format(main.getString(R.string.NumberChannels), 7),
                ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());

        // Sort by name Z-A; the sort is kept with the server, so the page built anew when coming back
        // from the map page lists Z-A too.
        root.findViewById(R.id.btn_sort).performClick();
        choose(2);
        assertEquals("Warehouse 360", names(first).get(0));
        root.findViewById(R.id.IDBTN_Map).performClick();
        shown(main, MapFragment.class).getView().findViewById(R.id.IDBTN_Camera).performClick();
        CameraFragment page = shown(main, CameraFragment.class);
        RecyclerView list = page.getView().findViewById(R.id.channel_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7, "the page built anew");
        assertEquals("Warehouse 360", names(list).get(0));

        // The name filter.
        page.onQueryTextChange("o");
        await(() -> list.getAdapter().getItemCount() == 5, "the name filter");
        page.onQueryTextChange("");
        await(() -> list.getAdapter().getItemCount() == 7, "the cleared filter");

        // Pin the last camera: it moves to the top.
        page.onChannelMoreBtnClicked(((CameraRecyclerViewAdapter) list.getAdapter()).getChannelList().get(6).getGUID());
        choose(1);
        assertEquals("Back Yard", names(list).get(0));

        // The rows load a live frame from the stand-in's stream and keep it as the thumbnail.
        layout(list);
        String gate = "3F2A0001-0C1E-4A5B-9D01-000000000001";
        File thumb = ThumbnailFileCache.getThumbnailFile(main,
                ((CameraRecyclerViewAdapter) list.getAdapter()).thumbnailServerIdFor(gate), gate);
        await(() -> thumb.length() > 0, "the thumbnail");

        // The row menu's first entry pins a home-screen shortcut to the camera.
        page.onChannelMoreBtnClicked(gate);
        choose(0);
        ShortcutInfo shortcut = main.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Main Gate", shortcut.getShortLabel().toString());
        // Tapped on the home screen, the shortcut comes back to the main screen and opens the camera.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, shortcut.getIntent()));
        ShadowLooper.idleMainLooper();
        assertEquals(gate, shadowOf(main).getNextStartedActivity().getStringExtra("CHANNEL_GUID"));

        // A tap opens the single view of that camera.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LivePlaybackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3F2A0006-0C1E-4A5B-9D01-000000000006", next.getStringExtra("CHANNEL_GUID"));
        assertEquals(7, next.getStringArrayListExtra("CHANNEL_ORDER").size());
    }

    @Test
    public void aBarButtonTapOpensThePageOnceAndACancelledTouchNone() throws Exception {
        MainNavigationDrawerActivity main = loginFromMain(0);
        CameraFragment page = shown(main, CameraFragment.class);
        View map = page.getView().findViewById(R.id.IDBTN_Map);
        FragmentManager pages = page.getParentFragmentManager();
        int entries = pages.getBackStackEntryCount();
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(entries, pages.getBackStackEntryCount());
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shown(main, MapFragment.class);
        assertEquals(entries + 1, pages.getBackStackEntryCount());
    }
}
