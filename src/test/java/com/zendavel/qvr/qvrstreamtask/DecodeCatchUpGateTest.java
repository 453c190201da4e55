package com.zendavel.qvr.qvrstreamtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The playback decode gate: stale frames are dropped only when decode trails the timeline and
 * frames pile up, decoding restarts at a key frame, and slow motion alone never drops.
 */
public class DecodeCatchUpGateTest {

    @Test
    public void dropsStaleFramesUpToTheNextKeyFrameOnlyWhenDecodeLags() {
        DecodeCatchUpGate gate = new DecodeCatchUpGate();
        assertTrue(gate.accept(true, true, 1_000_000, 50_000, 0));
        // 0.1X slow motion: the timeline moves slower than the clock, but nothing is queued.
        assertTrue(gate.accept(true, false, 1_000_400, 54_000, 1));
        assertFalse(gate.consumeLagReport());

        // 5 s of wall time for 0.5 s of frames while 20 frames wait: decode lags, drop and report.
        assertFalse(gate.accept(true, false, 1_000_500, 55_000, 20));
        assertTrue(gate.consumeLagReport());
        assertFalse(gate.consumeLagReport());
        assertTrue(gate.lagMs() > 3000);
        assertTrue("audio always passes", gate.accept(false, false, 1_000_520, 55_010, 20));
        assertFalse(gate.accept(true, false, 1_000_600, 55_020, 19));

        // The key frame restarts decoding on a fresh anchor.
        assertTrue(gate.accept(true, true, 1_001_000, 55_030, 18));
        assertTrue(gate.accept(true, false, 1_001_100, 55_130, 18));

        gate.reset();
        assertTrue(gate.accept(true, false, 2_000_000, 90_000, 30));
        assertEquals(false, gate.consumeLagReport());
    }
}
