package com.zendavel.qvr.export.mux;

/**
 * ITU-T G.711 expansion to PCM16, through precomputed tables for both laws.
 *
 * <p>A-law inverts by XOR {@code 0x55}; μ-law inverts by bitwise NOT.</p>
 */
public final class G711 {

    private static final int SIGN_BIT = 0x80;
    private static final int QUANT_MASK = 0x0f;
    private static final int SEG_SHIFT = 4;
    private static final int SEG_MASK = 0x70;
    private static final int BIAS = 0x84;

    private static final short[] MU_LAW = new short[256];
    private static final short[] A_LAW = new short[256];
    static {
        for (int i = 0; i < 256; i++) {
            // Both tables are filled once when the class loads; every decode after that is a
            // lookup.
            MU_LAW[i] = expandMuLaw(i);
            A_LAW[i] = expandALaw(i);
        }
    }

    private G711() {
    }

    /**
     * Expand {@code len} bytes of {@code data} at {@code off}.
     *
     * @return the number of samples written; bounded by {@code len} and by the output's
     * length, so a short output drops the tail rather than writing past it.
     */
    public static int decode(byte[] data, int off, int len, short[] out, boolean aLaw) {
        short[] table = aLaw ? A_LAW : MU_LAW;
        int n = Math.min(len, out.length);
        for (int i = 0; i < n; i++) {
            // The byte is masked to 0–255 before the lookup, so negative Java bytes index
            // correctly.
            out[i] = table[data[off + i] & 0xff];
        }
        return n;
    }

    public static short muLaw(int b) {
        return MU_LAW[b & 0xff];
    }

    public static short aLaw(int b) {
        return A_LAW[b & 0xff];
    }

    /**
     * A-law: the byte is XORed with {@code 0x55}; segments above the first start at
     * {@code 0x108} and are shifted by the segment number less one.
     */
    private static short expandALaw(int input) {
        int inv = (input ^ 0x55) & 0xff;
        int mant = (inv & QUANT_MASK) << 4;
        int segment = (inv & SEG_MASK) >> SEG_SHIFT;
        if (segment == 0) {
            mant += 8;
        } else if (segment == 1) {
            mant += 264; // 0x108
        } else {
            mant += 264;
            mant <<= segment - 1;
        }
        // A clear sign bit after the XOR gives a negative sample. For example, byte 0xD5 XORs to
        // 0x80, which is segment 0 with mantissa 0, so the result is +8.
        return (short) ((inv & SIGN_BIT) == 0 ? -mant : mant);
    }

    /** μ-law: the byte is inverted, biased and shifted by its segment. */
    private static short expandMuLaw(int input) {
        // Only the low 8 bits of the inverted int are read by the masks below.
        input = ~input;
        int mant = ((input & QUANT_MASK) << 3) + BIAS;
        mant <<= (input & SEG_MASK) >> SEG_SHIFT;
        // For example, 0xFF inverts to 0, so mant is 132 and the sample is 0. Byte 0x00 inverts to
        // mantissa 15 in segment 7: (120 + 132) << 7 = 32256, and the sign gives 132 − 32256 =
        // −32124.
        return (short) ((input & SIGN_BIT) != 0 ? BIAS - mant : mant - BIAS);
    }
}
