package com.zendavel.qvr.export.mux;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Annex-B byte streams (NAL units behind {@code 00 00 01} start codes) and builds the
 * AAC AudioSpecificConfig the MP4 audio track carries.
 */
final class AnnexB {

    /** AAC's sampling frequency table; the index is what the AudioSpecificConfig names. */
    private static final int[] AAC_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** AAC Low Complexity, the object type the encoder and the recorders produce. */
    private static final int AAC_LC = 2;

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private AnnexB() {
    }

    /**
     * The parameter sets (H.264 SPS/PPS, H.265 VPS/SPS/PPS) among the NAL units of
     * {@code data[off, off + len)}, each with a four-byte start code in front, in stream order.
     */
    static List<byte[]> parameterSets(byte[] data, int off, int len, boolean hevc) {
        List<byte[]> sets = new ArrayList<>();
        if (data == null || len <= 0) {
            return sets;
        }
        int end = Math.min(data.length, off + len);
        int nal = nextNal(data, off, end);
        while (nal >= 0 && nal < end) {
            int next = nextStartCode(data, nal, end);
            int nalEnd = next < 0 ? end : next;
            // Zero bytes before the next start code belong to it (a four-byte start code or trailing zeros).
            while (nalEnd > nal && data[nalEnd - 1] == 0) {
                nalEnd--;
            }
            if (nalEnd > nal && isParameterSet(typeAt(data, nal, hevc), hevc)) {
                byte[] set = new byte[START_CODE.length + nalEnd - nal];
                System.arraycopy(START_CODE, 0, set, 0, START_CODE.length);
                System.arraycopy(data, nal, set, START_CODE.length, nalEnd - nal);
                sets.add(set);
            }
            nal = next < 0 ? -1 : nextNal(data, next, end);
        }
        return sets;
    }

    /** The NAL unit type of {@code nal}, which may start with a start code; -1 when empty. */
    static int nalType(byte[] nal, boolean hevc) {
        int p = nal == null ? -1 : nextNal(nal, 0, nal.length);
        if (p < 0) {
            // No start code: the unit starts at its header byte.
            p = 0;
        }
        if (nal == null || p >= nal.length) {
            return -1;
        }
        return typeAt(nal, p, hevc);
    }

    /** The index of {@code hz} in AAC's sampling frequency table, or -1 when it has none. */
    static int samplingFrequencyIndex(int hz) {
        for (int i = 0; i < AAC_RATES.length; i++) {
            if (AAC_RATES[i] == hz) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The two-byte AudioSpecificConfig of AAC-LC at {@code hz} with {@code channels}:
     * 5 bits object type, 4 bits frequency index, 4 bits channel configuration, 3 bits zero.
     */
    static byte[] audioSpecificConfig(int hz, int channels) {
        int index = samplingFrequencyIndex(hz);
        if (index < 0) {
            throw new IllegalArgumentException("AAC has no sampling frequency index for " + hz + " Hz");
        }
        int config = (AAC_LC << 11) | (index << 7) | ((channels & 0x0f) << 3);
        return new byte[]{(byte) (config >> 8), (byte) config};
    }

    private static int typeAt(byte[] d, int p, boolean hevc) {
        return hevc ? (d[p] >> 1) & 0x3f : d[p] & 0x1f;
    }

    private static boolean isParameterSet(int type, boolean hevc) {
        // H.265: 32 VPS, 33 SPS, 34 PPS; H.264: 7 SPS, 8 PPS.
        return hevc ? type >= 32 && type <= 34 : type == 7 || type == 8;
    }

    /** Offset of the first byte after the next start code at or after {@code from}, or -1. */
    private static int nextNal(byte[] d, int from, int end) {
        int sc = nextStartCode(d, from, end);
        return sc < 0 ? -1 : sc + 3;
    }

    /** Offset of the next {@code 00 00 01} at or after {@code from}, or -1. */
    private static int nextStartCode(byte[] d, int from, int end) {
        for (int i = from; i + 2 < end; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                return i;
            }
        }
        return -1;
    }
}
