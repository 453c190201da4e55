/*
 * Tests two rule tables directly, with no Android runtime and no server. The first covers which
 * result codes SessionAuthTriage counts as auth rejections and how its per-host streak reaches the
 * limit that ends a session. The second covers which Handling PanguCommandErrors gives each error
 * code.
 */
package com.zendavel.qvr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How the service reacts to the server's error codes: auth rejections and Pangu command errors. */
public class ServerErrorRulesTest {

    @Test
    public void thirdAuthRejectionInARowEndsTheSession() {
        assertTrue(SessionAuthTriage.isAuthRejectionCode(-1778384875));
        assertTrue(SessionAuthTriage.isAuthRejectionCode(-1778384872));
        assertTrue(SessionAuthTriage.isAuthRejectionCode(-1778384871));
        // A code close to the rejection codes that is still not treated as one.
        assertFalse(SessionAuthTriage.isAuthRejectionCode(-1778384869));

        SessionAuthTriage triage = new SessionAuthTriage();
        assertFalse(triage.recordRejection("wss://a"));
        assertFalse(triage.recordRejection("wss://a"));
        triage.reset("wss://a");
        // reset clears the host's streak, so counting starts again from one.
        assertFalse("a reset breaks the streak", triage.recordRejection("wss://a"));
        assertFalse(triage.recordRejection("wss://a"));
        assertFalse("hosts count apart", triage.recordRejection("wss://b"));
        // This is host a's third rejection in a row since the reset, so it returns true. The
        // single rejection for host b in between did not break a's streak.
        assertTrue(triage.recordRejection("wss://a"));
        // Reaching the limit restarts the count, so the next rejection counts as the first again.
        assertFalse("the count starts again", triage.recordRejection("wss://a"));
    }

    @Test
    public void licenceAndVerificationErrorsSignOutOthersNotify() {
        assertEquals(PanguCommandErrors.Handling.SIGN_OUT, PanguCommandErrors.handlingOf(-1778384869));
        assertEquals(PanguCommandErrors.Handling.SIGN_OUT, PanguCommandErrors.handlingOf(-1778384706));
        assertEquals(PanguCommandErrors.Handling.IGNORE, PanguCommandErrors.handlingOf(-1778379515));
        assertEquals(PanguCommandErrors.Handling.NOTICE, PanguCommandErrors.handlingOf(-1778383608));
    }
}
