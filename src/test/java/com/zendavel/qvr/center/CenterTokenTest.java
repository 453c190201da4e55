package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import standin.server.StandInServer;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Center token rules: password and refresh grants, validation, revocation, the reply's defaults. */
@RunWith(RobolectricTestRunner.class)
public class CenterTokenTest {

    @After
    public void tearDown() {
        CenterSessionStore.clear();
        StandInServer.stop();
    }

    /** True once the app's log holds a line with the text. */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("DebugLog").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static QCL_Server center(int port) {
        QCL_Server s = new QCL_Server();
        s.setHost("127.0.0.1");
        s.setPort(String.valueOf(port));
        s.setUserInputInternalPort(String.valueOf(port));
        s.setSSL("0");
        return s;
    }

    @Test
    public void upkeepRefreshesOnlyWithinFourMinutesOfExpiry() throws Exception {
        QCL_Server s = center(StandInServer.startCenter(0));
        CenterTokenResponse t = CenterAuthApi.login(s, "admin", "Harbour#1");
        long now = System.currentTimeMillis() / 1000;
        // The expiry is replaced with now+300, which is five minutes and so outside the
        // four-minute window. Upkeep only validates, so the token must stay the same.
        CenterSessionStore.set(new CenterSession(s,
                new CenterTokenResponse(t.accessToken, t.refreshToken, t.tokenType, now + 300), "admin"));
        waitFor(() -> logged("validate_token ping ok"), "the check after login");
        assertEquals(t.accessToken, CenterSessionStore.get().getAccessToken());

        // now+200 leaves 200 seconds, which is under 240, so upkeep has to refresh ahead of
        // expiry.
        CenterSessionStore.set(new CenterSession(s,
                new CenterTokenResponse(t.accessToken, t.refreshToken, t.tokenType, now + 200), "admin"));
        waitFor(() -> !t.accessToken.equals(CenterSessionStore.get().getAccessToken()), "the refresh ahead of expiry");
        CenterSession refreshed = CenterSessionStore.get();
        assertEquals(Boolean.TRUE, CenterAuthApi.validateTokenDetailed(s, refreshed.getAccessToken()));
        // The new expiry comes from the server's reply, which puts it past now+3000 rather than
        // near the 200 seconds set above.
        assertTrue(refreshed.token.expiresAtSec > now + 3000);
    }

    @Test
    public void upkeepLogsOutAfterThreeFailedRecoveries() throws Exception {
        QCL_Server s = center(StandInServer.startCenter(0));
        s.setUsername("admin");
        s.setPassword("wrong");
        long now = System.currentTimeMillis() / 1000;
        // The hour-long expiry keeps expiry out of the picture: the first failure comes from the
        // check made when the session is set.
        CenterSessionStore.set(new CenterSession(s, new CenterTokenResponse("gone", "gone", "QNAP_JWS", now + 3600), "admin"));
        waitFor(() -> logged("refresh failure 1/3"), "the first failed recovery");
        // Each rejection starts one more recovery, and the counter in the log moves from 1/3 to
        // 2/3.
        CenterSessionStore.onTokenRejected();
        waitFor(() -> logged("refresh failure 2/3"), "the second failed recovery");
        // After two failures the session is kept and the expired flag stays unset.
        assertTrue(CenterSessionStore.isLoggedIn());
        assertFalse(CenterSessionStore.consumeSessionExpiredFlag());
        CenterSessionStore.onTokenRejected();
        waitFor(() -> !CenterSessionStore.isLoggedIn(), "the logout after the third");
        // The flag is set by the third failure's logout and is cleared when read, so the second
        // read returns false.
        assertTrue(CenterSessionStore.consumeSessionExpiredFlag());
        assertFalse(CenterSessionStore.consumeSessionExpiredFlag());
    }

    @Test
    public void grantsValidateRefreshAndRevoke() throws Exception {
        QCL_Server s = center(StandInServer.startCenter(0));
        try {
            CenterAuthApi.login(s, "admin", "wrong");
            fail("a wrong password got a token");
        } catch (Exception expected) {
            // refused
        }
        CenterTokenResponse t = CenterAuthApi.login(s, "admin", "Harbour#1");
        // The expiry is more than 240 seconds ahead, which is outside the refresh window tested
        // above.
        assertTrue(t.expiresAtSec > System.currentTimeMillis() / 1000 + 240);
        assertEquals(Boolean.TRUE, CenterAuthApi.validateTokenDetailed(s, t.accessToken));

        CenterTokenResponse r = CenterAuthApi.refresh(s, t.refreshToken);
        assertNotEquals(t.accessToken, r.accessToken);
        assertEquals(Boolean.TRUE, CenterAuthApi.validateTokenDetailed(s, r.accessToken));
        try {
            // A refresh token works only once, so reusing the first one must throw.
            CenterAuthApi.refresh(s, t.refreshToken);
            fail("a used refresh token was taken again");
        } catch (Exception expected) {
            // single use
        }
        CenterAuthApi.invalidateToken(s, r.accessToken);
        // A revoked token validates as FALSE, not null.
        assertEquals(Boolean.FALSE, CenterAuthApi.validateTokenDetailed(s, r.accessToken));
        // Validation is three-valued: a 500 reply classifies as null, meaning neither valid nor
        // invalid.
        assertNull(CenterAuthApi.classifyValidateResponse(500));
    }

    @Test
    public void tokenReplyDefaults() {
        Map<String, Object> reply = new HashMap<>();
        reply.put("access_token", "abc");
        // An expires_at of "0" makes the parser fall back to about an hour from now, checked here
        // within 5 seconds.
        reply.put("expires_at", "0");
        long now = System.currentTimeMillis() / 1000;
        // The reply has no refresh_token or token_type, so the passed-in "kept" and the default
        // token type fill them.
        CenterTokenResponse t = CenterAuthApi.parseTokenResponse(reply, "kept");
        assertEquals("kept", t.refreshToken);
        assertEquals("QNAP_JWS", t.tokenType);
        assertTrue(Math.abs(t.expiresAtSec - (now + 3600)) <= 5);
        // An access token of only whitespace counts as missing and raises IllegalStateException.
        reply.put("access_token", " ");
        try {
            CenterAuthApi.parseTokenResponse(reply, null);
            fail("a reply without access token was taken");
        } catch (IllegalStateException expected) {
            // refused
        }
        // With a null server, validateToken answers false.
        assertFalse(CenterAuthApi.validateToken(null, "x"));
    }
}
