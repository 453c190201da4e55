package com.zendavel.qvr.serverlogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;
import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.ServerControlManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server list dialog of the main screen: add by host or LAN search, edit, delete, sort and pin. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private MainNavigationDrawerActivity mMain;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        QCL_PrivacyUtil.setAlreadyCheckPrivacy(app, 1);
        QCL_StartupWizardUtil.setActionConfirmed(app, 2);
        // The server store outlives a test; each test starts with none.
        QBW_ServerController store = ServerControlManager.getInstance(app);
        for (QCL_Server s : store.getServerList()) {
            store.deleteServer(s.getUniqueID());
        }
        mMain = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
    }

    private AlertDialog openList() {
        mMain.showServerListDialog();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> names(AlertDialog list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.lv_nas)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((QCL_Server) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Picks the option with this label in the bottom sheet shown last. */
    private static void pickOption(String label) {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (label.equals(options.getAdapter().getItem(i))) {
                shadowOf(options).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** Fills the editor the main screen opened last, presses the button and hands its result back. */
    private EditServerActivity edit(int button, String name, String host, String port) {
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(EditServerActivity.class.getName(), request.intent.getComponent().getClassName());
        EditServerActivity editor = Robolectric.buildActivity(EditServerActivity.class, request.intent).setup().get();
        if (name != null) ((EditText) editor.findViewById(R.id.et_server_name)).setText(name);
        if (host != null) ((EditText) editor.findViewById(R.id.et_server_host)).setText(host);
        if (port != null) ((EditText) editor.findViewById(R.id.et_server_port)).setText(port);
        editor.findViewById(button).performClick();
        ShadowActivity result = shadowOf(editor);
        if (editor.isFinishing()) {
            shadowOf(mMain).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        return editor;
    }

    private void addByHost(AlertDialog list, String name) {
        list.findViewById(R.id.ll_add_nas).performClick();
        pickOption(mMain.getString(R.string.str_by_host));
        edit(R.id.btn_server_save, name, "127.0.0.1", "8080");
    }

    @Test
    public void addByHostShowsTheServerInTheListAlsoAfterARestart() {
        AlertDialog list = openList();
        addByHost(list, "Harbour");
        assertEquals(Arrays.asList("Harbour"), names(list));
        QCL_Server stored = ServerControlManager.getInstance(mMain).getServerList().get(0);
        assertEquals("127.0.0.1", stored.getHost());
        assertEquals("8080", stored.getPort());

        // The app starts again: the new main screen's list reads the server from the store.
        mMain = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        assertEquals(Arrays.asList("Harbour"), names(openList()));
    }

    /** Add by LAN search: the search screen lists the stand-in; picked and saved in the editor, it is listed. */
    @Test
    public void lanSearchAddsTheServerItFinds() throws Exception {
        StandInServer.start(0);
        System.setProperty("qcl.udp.search.hosts", "127.0.0.1");
        System.setProperty("qcl.udp.search.port", String.valueOf(StandInServer.udpPort()));
        try {
            AlertDialog list = openList();
            list.findViewById(R.id.ll_add_nas).performClick();
            pickOption(mMain.getString(R.string.lan_search));
            ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
            SearchNasActivity search = Robolectric.buildActivity(SearchNasActivity.class, request.intent).setup().get();
            ListView found = search.findViewById(R.id.serverListView);
            StandInSession.waitFor(() -> found.getAdapter().getCount() > 0, "the LAN search");
            shadowOf(found).performItemClick(0);
            shadowOf(mMain).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            ShadowLooper.idleMainLooper();
            edit(R.id.btn_server_save, null, null, null);
            assertEquals(Arrays.asList("Harbour-NVR"), names(list));
            assertEquals("127.0.0.1", ServerControlManager.getInstance(mMain).getServerList().get(0).getHost());
        } finally {
            System.clearProperty("qcl.udp.search.hosts");
            System.clearProperty("qcl.udp.search.port");
            StandInServer.stop();
        }
    }

    @Test
    public void editorSavesRenamesAndDeletes() {
        AlertDialog list = openList();
        addByHost(list, "Harbour");
        QCL_Server server = ServerControlManager.getInstance(mMain).getServerList().get(0);

        // A new name alone is no connection change; a new port is.
        mMain.launchActivityForResult(12, EditServerActivity.createIntent(mMain, server, false, 0));
        ShadowActivity renamed = shadowOf(edit(R.id.btn_server_save, "Quay", null, null));
        assertEquals(Activity.RESULT_OK, renamed.getResultCode());
        assertFalse(renamed.getResultIntent().getBooleanExtra("connection_changed", true));
        assertEquals(Arrays.asList("Quay"), names(list));

        server = ServerControlManager.getInstance(mMain).getServer(server.getUniqueID());
        mMain.launchActivityForResult(12, EditServerActivity.createIntent(mMain, server, false, 0));
        assertTrue(shadowOf(edit(R.id.btn_server_save, null, null, "8081")).getResultIntent().getBooleanExtra("connection_changed", false));

        // An empty host is not saved.
        mMain.launchActivityForResult(12, EditServerActivity.createIntent(mMain, server, false, 0));
        assertFalse(edit(R.id.btn_server_save, null, "", null).isFinishing());

        server = ServerControlManager.getInstance(mMain).getServer(server.getUniqueID());
        mMain.launchActivityForResult(12, EditServerActivity.createIntent(mMain, server, false, 0));
        assertEquals(EditServerActivity.RESULT_DELETED, shadowOf(edit(R.id.btn_server_delete, null, null, null)).getResultCode());
        assertNull(ServerControlManager.getInstance(mMain).getServer(server.getUniqueID()));
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void sortAndPinReorderTheList() {
        AlertDialog list = openList();
        for (String name : new String[]{"beta", "Alpha", "gamma"}) {
            addByHost(list, name);
        }
        list.findViewById(R.id.iv_sort_others).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort.getListView()).performItemClick(1);
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), names(list));

        // Pin "Alpha" from its row's more button: pinned rows come first.
        ListView rows = list.findViewById(R.id.lv_nas);
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.im_more).performClick();
        pickOption(mMain.getString(R.string.pin));
        assertEquals(Arrays.asList("Alpha", "gamma", "beta"), names(list));
    }

    @Test
    public void orderRulesKeepPinnedFirstAndSortByNameIgnoringCase() {
        List<QCL_Server> servers = new ArrayList<>();
        for (String name : new String[]{"nas-b", "NAS-A", "", "nas-c"}) {
            QCL_Server s = new QCL_Server();
            s.setName(name);
            s.setUniqueID(name.isEmpty() ? "none" : name);
            servers.add(s);
        }
        List<QCL_Server> lastOpened = new ArrayList<>(servers);
        ServerListOrder.apply(lastOpened, new HashSet<>(), ServerListOrder.SORT_LAST_OPENED);
        assertEquals(servers, lastOpened);

        ServerListOrder.apply(servers, new HashSet<>(Arrays.asList("nas-c")), ServerListOrder.SORT_NAME_ASC);
        assertEquals("nas-c", servers.get(0).getName());
        assertEquals("", servers.get(1).getName());
        assertEquals("NAS-A", servers.get(2).getName());
        assertEquals("nas-b", servers.get(3).getName());
    }
}
