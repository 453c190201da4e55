package com.zendavel.qvr.export.mux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Rules of the client MP4 export: Annex-B parameter sets, the AAC config, the audio clock's plan. */
public class MuxRulesTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void parameterSetsAreTakenFromAKeyframeWithStartCodes() {
        // H.264: AUD (9), SPS (7) behind a 4-byte start code, PPS (8) behind a 3-byte one, IDR (5).
        byte[] avc = bytes(0, 0, 0, 1, 0x09, 0xf0, 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e,
                0, 0, 1, 0x68, 0xce, 0x38, 0x80, 0, 0, 0, 1, 0x65, 0x88, 0x84);
        List<byte[]> sets = AnnexB.parameterSets(avc, 0, avc.length, false);
        assertEquals(2, sets.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e), sets.get(0));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x68, 0xce, 0x38, 0x80), sets.get(1));
        assertEquals(7, AnnexB.nalType(sets.get(0), false));
        assertEquals(8, AnnexB.nalType(bytes(0x68, 0xce), false));

        // H.265: VPS (32), SPS (33), PPS (34), then an IDR slice (19); the offset skips a leading byte.
        byte[] hevc = bytes(0xaa, 0, 0, 0, 1, 0x40, 0x01, 0x0c, 0, 0, 0, 1, 0x42, 0x01, 0x01,
                0, 0, 0, 1, 0x44, 0x01, 0xc1, 0, 0, 0, 1, 0x26, 0x01, 0xaf);
        sets = AnnexB.parameterSets(hevc, 1, hevc.length - 1, true);
        assertEquals(3, sets.size());
        assertEquals(32, AnnexB.nalType(sets.get(0), true));
        assertEquals(34, AnnexB.nalType(sets.get(2), true));
        assertTrue(AnnexB.parameterSets(bytes(0, 0, 1, 0x65, 0x88), 0, 5, false).isEmpty());
    }

    @Test
    public void aacConfigNamesTheTableRateAndChannels() {
        assertEquals(4, AnnexB.samplingFrequencyIndex(44100));
        assertEquals(11, AnnexB.samplingFrequencyIndex(8000));
        assertEquals(-1, AnnexB.samplingFrequencyIndex(22000));
        // AAC-LC (2), 44.1 kHz (4), stereo: 00010 0100 0010 000.
        assertArrayEquals(bytes(0x12, 0x10), AnnexB.audioSpecificConfig(44100, 2));
        // AAC-LC, 8 kHz (11), mono.
        assertArrayEquals(bytes(0x15, 0x88), AnnexB.audioSpecificConfig(8000, 1));
    }

    @Test
    public void audioClockFillsGapsDropsOverlapsAndIgnoresJitter() {
        AudioClock clock = new AudioClock(8000);
        // The first row anchors the clock at its time.
        AudioClock.Plan plan = clock.plan(10_000, 800);
        assertEquals(0, plan.silenceFrames);
        assertTrue(clock.isAnchored());
        assertEquals(10_000, clock.anchorMs());
        clock.advance(800);
        assertEquals(100_000, clock.positionUs());

        // Next row 5 ms late: jitter, nothing added.
        plan = clock.plan(10_105, 800);
        assertEquals(0, plan.silenceFrames);
        assertEquals(0, plan.dropFrames);
        clock.advance(800);

        // A row 500 ms after the audio so far ends (at 10,200 ms): 4000 frames of silence first.
        plan = clock.plan(10_700, 800);
        assertEquals(4000, plan.silenceFrames);
        clock.advance(4000 + 800);

        // A row starting 50 ms before the encoded audio ends (10,800 ms): its first 400 frames go.
        plan = clock.plan(10_750, 800);
        assertEquals(0, plan.silenceFrames);
        assertEquals(400, plan.dropFrames);
    }
}
