package com.zendavel.qvr.pairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Pairing links given to the main screen, and the link rules. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private static MainNavigationDrawerActivity openMain(String link) {
        return StandInSession.openMain(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void confirmDialog() {
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void survLinkAddsTheServerAndLogsIn() throws Exception {
        int port = StandInServer.start(0);
        MainNavigationDrawerActivity main = openMain("surv://admin:Harbour%231@127.0.0.1:" + port + "?name=Harbour");
        confirmDialog();
        List<QCL_Server> saved = ServerControlManager.getInstance(main).getServerList();
        assertEquals(1, saved.size());
        QCL_Server server = saved.get(0);
        assertEquals("Harbour", server.getName());
        assertEquals("Harbour#1", server.getPassword());
        QVRServiceManager manager = QVRServiceManager.getInstance();
        StandInSession.waitFor(() -> manager.hasLoginSession(server.getUniqueID()) && manager.getChannelCount() > 0, "login");
    }

    @Test
    public void survmsLinkImportsTheServersItDoesNotHold() throws Exception {
        String json = "[{\"host\":\"127.0.0.1\",\"port\":8080,\"name\":\"A\",\"user\":\"admin\",\"pwd\":\"x\"},"
                + "{\"host\":\"127.0.0.1\",\"port\":8443,\"ssl\":true,\"name\":\"B\"},"
                + "{\"host\":\"127.0.0.1\",\"port\":8080,\"name\":\"A again\",\"user\":\"admin\"}]";
        String b64 = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        int before = ServerControlManager.getInstance(RuntimeEnvironment.getApplication()).getServerList().size();
        MainNavigationDrawerActivity main = openMain("survms://?v=1&servers=" + b64);
        confirmDialog();
        List<QCL_Server> saved = ServerControlManager.getInstance(main).getServerList();
        assertEquals(before + 2, saved.size());
        QCL_Server b = saved.stream().filter(s -> "B".equals(s.getName())).findFirst().get();
        assertEquals("1", b.getSSL());
        assertEquals("8443", b.getSystemSSLPort());
    }

    @Test
    public void linkRules() throws Exception {
        PairingServer s = PairingUrlParser.parse(Uri.parse("survs://bob:a:b%40c@[fe80::1]:443")).get(0);
        assertEquals("bob", s.getUsername());
        assertEquals("a:b@c", s.getPassword());
        assertEquals("fe80::1", s.getHost());
        assertTrue(s.isSsl());
        PairingServer noPwd = PairingUrlParser.parse(Uri.parse("surv://bob@nas.local:8080")).get(0);
        assertNull(noPwd.getPassword());
        assertFalse(noPwd.isSsl());
        expectFailure("surv://nas.local", null);
        expectFailure("survms://?v=2&servers=W10", PairingUrlException.REASON_UNSUPPORTED_VERSION);
        expectFailure("survms://?v=1&servers=W10", null); // "[]": an empty bundle
        String pwdWithoutUser = Base64.encodeToString("[{\"host\":\"h\",\"port\":1,\"user\":\"\",\"pwd\":\"x\"}]"
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        PairingServer m = PairingUrlParser.parse(Uri.parse("survms://?v=1&servers=" + pwdWithoutUser)).get(0);
        assertFalse(m.hasCredentials());
        assertNull(m.getPassword());
    }

    @Test
    public void linkWithAUserButNoPasswordSaysNoPasswordIsGiven() {
        openMain("surv://admin@127.0.0.1:8080?name=Harbour");
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("admin"));
        assertFalse(message, message.contains(d.getContext().getString(R.string.pairing_qr_field_password_filled)));
    }

    @Test
    public void plusInALinkPasswordStaysAPlus() throws Exception {
        PairingServer s = PairingUrlParser.parse(Uri.parse("surv://bob:Harbour+1@nas.local:8080")).get(0);
        assertEquals("Harbour+1", s.getPassword());
    }

    private static void expectFailure(String link, String reason) {
        try {
            PairingUrlParser.parse(Uri.parse(link));
            fail("accepted " + link);
        } catch (PairingUrlException e) {
            if (reason != null) assertEquals(reason, e.getReason());
        }
    }
}
