package com.zendavel.qvr.multiserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Which saved server the cold start makes active, and which it restores behind it. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartRulesTest {

    @Test
    public void activePickAndBackgroundQueue() {
        List<String> saved = Arrays.asList("A", "B", "C", "D");
        Set<String> withCreds = new HashSet<>(Arrays.asList("A", "B", "C"));
        // the pin wins when it has credentials, then the last login if still saved, then the first
        assertEquals("C", MultiServerColdStartScanner.pickActive(saved, "B", "C", withCreds::contains));
        assertEquals("B", MultiServerColdStartScanner.pickActive(saved, "B", "D", withCreds::contains));
        assertEquals("A", MultiServerColdStartScanner.pickActive(saved, "Z", null, withCreds::contains));
        assertNull(MultiServerColdStartScanner.pickActive(saved, "B", null, id -> false));

        // the servers connected at the last exit, minus the active one and the excluded (a Center)
        Set<String> connected = new HashSet<>(Arrays.asList("D", "C", "B"));
        assertEquals(Arrays.asList("B"),
                MultiServerColdStartScanner.queueBehind(saved, connected, "C", "D"::equals));
    }
}
