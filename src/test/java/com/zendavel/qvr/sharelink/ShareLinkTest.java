/*
 * Checks share links in two ways. The first test runs ShareLinkActivity on a session
 * StandInSession opens. It walks one camera's HTTP link from unshared to shared, then shared
 * through a chooser, then unshared again, reading the state from the HTTP button's text colour.
 * The second calls ShareLinkFragment.getShareMessage directly on hand-built link-status maps.
 * Dialog clicks always go to the latest Robolectric dialog, so each step first waits until the
 * dialog it needs is the one showing.
 */
package com.zendavel.qvr.sharelink;

import static com.zendavel.qvr.log.StandInSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/** Share links against the stand-in NVR, and how the shared link text is built. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    @After
    public void tearDown() throws Exception {
        // Only the first test logs in; logout also runs after the text test, which needs no
        // session.
        StandInSession.logout();
    }

    /** Text colour of the row's HTTP button (white = shared). */
    private static int httpColor(RecyclerView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.tv_http)).getCurrentTextColor();
    }

    private static Dialog clickInLatestDialog(int id) {
        // Always the most recently shown dialog, so callers must wait until the dialog they want
        // is on top.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return dialog;
    }

    @Test
    public void enableEditShareAndDisableAnHttpLink() throws Exception {
        StandInSession.login();
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.channel_list);
        // The adapter fills in after the channel query returns; seven rows match the server's
        // channel count.
        StandInSession.waitFor(() -> list.getAdapter().getItemCount() == 7, "the shared channel list");
        // Grey text means Main Gate starts unshared.
        assertEquals(0xFFB5B5B5, httpColor(list, 0));

        // HTTP button, Edit: share on with stream 2 and a validation code, Save
        row(list, 0).findViewById(R.id.tv_http).performClick();
        clickInLatestDialog(R.id.action_edit);
        // Waits until the latest dialog is the edit dialog, recognised by its switchShare view.
        StandInSession.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.switchShare) != null, "the edit dialog");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Switch) edit.findViewById(R.id.switchShare)).setChecked(true);
        ((Switch) edit.findViewById(R.id.UseValidationCode)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editValidationCode)).setText("Ab12cd34");
        edit.findViewById(R.id.btnSave).performClick();
        // The button text turns white once the saved share shows in the list.
        StandInSession.waitFor(() -> httpColor(list, 0) == 0xFFFFFFFF, "Main Gate shared over HTTP");

        // Share: the dialog shows the code and sends the link to a chooser
        row(list, 0).findViewById(R.id.tv_http).performClick();
        clickInLatestDialog(R.id.action_share);
        // The share dialog is recognised by its DomainSpinner, and its validation code must match
        // the one saved above.
        StandInSession.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.DomainSpinner) != null, "the share dialog");
        assertEquals("Ab12cd34", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvValidationCode)).getText().toString());
        clickInLatestDialog(R.id.btnShare);
        // btnShare starts a chooser, and the link text sits in the EXTRA_TEXT of the intent the
        // chooser wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link carries the port the server was started on and the share path.
        assertTrue(text, text.contains("http://127.0.0.1:" + StandInSession.sPort + "/share/"));

        // Stop sharing
        row(list, 0).findViewById(R.id.tv_http).performClick();
        clickInLatestDialog(R.id.action_stop);
        // The text goes back to grey once stopping takes effect.
        StandInSession.waitFor(() -> httpColor(list, 0) == 0xFFB5B5B5, "Main Gate no longer shared");
    }

    /**
     * Builds the status map that getShareMessage reads: protocol and path, plus network_domains
     * holding an HTTP port of 8080, an HTTPS port of 8443, a host name, an external IP and a list
     * of local IPs.
     */
    private static Map<String, Object> linkStatus(String protocol) {
        Map<String, Object> domains = new HashMap<>();
        domains.put("port", 8080);
        domains.put("sslPort", 8443);
        domains.put("mycloudnas_hn", "nvr.example");
        domains.put("external_ip", "203.0.113.5");
        // A mutable list holding one address and one empty entry; the assertions only look for the
        // non-empty address.
        domains.put("local_ip_list", new ArrayList<>(List.of("192.168.1.10", "")));
        Map<String, Object> status = new HashMap<>();
        status.put("protocol", protocol);
        status.put("path", "/share/abc");
        status.put("network_domains", domains);
        return status;
    }

    @Test
    public void linkTextUsesSchemePortAndDomainsAsChosen() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With the flag true, the link uses https and sslPort even though the protocol is http.
        // Only the chosen host appears; the external IP does not.
        String one = ShareLinkFragment.getShareMessage(ctx, linkStatus("http"), "nvr.example", true);
        assertTrue(one, one.contains("https://nvr.example:8443/share/abc"));
        assertFalse(one, one.contains("203.0.113.5"));

        // Choosing the all-links string lists every domain over http on port 8080 in a fixed
        // order: host name, then external IP, then the local-network heading with the local
        // address after it.
        String all = ShareLinkFragment.getShareMessage(ctx, linkStatus("http"), ctx.getString(R.string.str_all_available_link), false);
        int local = all.indexOf(ctx.getString(R.string.share_link_in_local));
        assertTrue(all.indexOf("http://nvr.example:8080/share/abc") < all.indexOf("http://203.0.113.5:8080/share/abc"));
        assertTrue(all.indexOf("http://203.0.113.5:8080/share/abc") < local);
        assertTrue(all.indexOf("http://192.168.1.10:8080/share/abc") > local);

        String rtsp = ShareLinkFragment.getShareMessage(ctx, linkStatus("rtsp"), "203.0.113.5", false);
        // An rtsp protocol keeps its own scheme together with the plain port 8080.
        assertTrue(rtsp, rtsp.contains("rtsp://203.0.113.5:8080/share/abc"));

        Map<String, Object> noDomains = linkStatus("http");
        noDomains.remove("network_domains");
        // Without network_domains there is no sslPort, so the chosen host is paired with port 443.
        assertTrue(ShareLinkFragment.getShareMessage(ctx, noDomains, "nas.local", true).contains("https://nas.local:443/share/abc"));
    }
}
