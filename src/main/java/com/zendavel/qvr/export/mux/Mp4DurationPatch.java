package com.zendavel.qvr.export.mux;

/**
 * Finds where the {@code mvhd} duration of an MP4 sits and what to write there, as
 * pure arithmetic over the file's leading bytes.
 */
public final class Mp4DurationPatch {

    /** How many leading bytes of the file are scanned. */
    public static final int SCAN_BYTES = 64 * 1024;

    private Mp4DurationPatch() {}

    /**
     * Where to write the duration, if there is anywhere to write it.
     *
     * @return a patch, or {@code null} when the duration is not positive, no
     *     {@code moov}/{@code mvhd} is found within {@code count} bytes, or the value
     *     does not fit.
     */
    public static Patch find(byte[] data, int count, long durationMs) {
        if (durationMs <= 0) return null;

        long moovFound = findBox(data, count, 0, count, "moov");
        if (moovFound < 0) return null;
        int moov = (int) moovFound;
        // The search for mvhd is limited to the end of moov or of the scanned bytes, whichever
        // comes first.
        int moovEnd = (int) Math.min(count, moovFound + boxSize(data, moov));

        long mvhdFound = findBox(data, count, moov + 8, moovEnd, "mvhd");
        if (mvhdFound < 0) return null;
        int mvhd = (int) mvhdFound;
        // The version byte at mvhd + 8 must lie within the scanned bytes.
        if (mvhd + 12 > count) return null;

        int version = data[mvhd + 8] & 0xff;
        if (version == 1) {
            // header(8) + version+flags(4) + creation(8) + modification(8) + timescale(4) + duration(8)
            if (mvhd + 8 + 4 + 16 + 4 + 8 > count) return null;
            // In version 1 the timescale sits at mvhd + 28 and the 8-byte duration follows at mvhd
            // + 32.
            int timescaleAt = mvhd + 8 + 4 + 16;
            long timescale = readU32(data, timescaleAt);
            if (timescale <= 0) return null;
            // For example, 90,500 ms at a timescale of 1000 gives 90,500 units.
            long units = durationMs * timescale / 1000;
            if (units <= 0) return null;
            byte[] v = new byte[8];
            // The value is written big-endian, as MP4 stores it.
            for (int i = 0; i < 8; i++) v[i] = (byte) (units >>> (8 * (7 - i)));
            return new Patch(timescaleAt + 4, v);
        }

        // header(8) + version+flags(4) + creation(4) + modification(4) + timescale(4) + duration(4)
        if (mvhd + 8 + 4 + 8 + 4 + 4 > count) return null;
        // In version 0 the timescale sits at mvhd + 20 and the 4-byte duration follows at mvhd +
        // 24.
        int timescaleAt = mvhd + 8 + 4 + 8;
        long timescale = readU32(data, timescaleAt);
        if (timescale <= 0) return null;
        long units = durationMs * timescale / 1000;
        // A 32-bit duration can overflow. For example, 50,000,000 ms at a timescale of 90,000
        // gives 4,500,000,000 units, which is above 0xffffffff, so no patch is made.
        if (units <= 0 || units > 0xffffffffL) return null;
        byte[] v = new byte[4];
        for (int i = 0; i < 4; i++) v[i] = (byte) (units >>> (8 * (3 - i)));
        return new Patch(timescaleAt + 4, v);
    }

    /** Offset of the first box of {@code type} between {@code from} and {@code end}, or -1. */
    private static long findBox(byte[] d, int count, int from, int end, String type) {
        int p = from;
        while (p + 8 <= Math.min(end, count)) {
            long size = boxSize(d, p);
            // Sizes below 8 stop the walk. These include 0 (box runs to end of file) and the
            // 64-bit marker 1, which boxSize turns into −1.
            if (size < 8) return -1;
            if (matches(d, p + 4, type)) return p;
            if (p + size > Math.min(end, count)) return -1;
            p = (int) (p + size);
        }
        return -1;
    }

    private static long boxSize(byte[] d, int p) {
        long size = readU32(d, p);
        return size == 1 ? -1 : size; // 64-bit box sizes are not handled
    }

    private static boolean matches(byte[] d, int p, String type) {
        if (p + 4 > d.length) return false;
        for (int i = 0; i < 4; i++) {
            if ((d[p + i] & 0xff) != type.charAt(i)) return false;
        }
        return true;
    }

    private static long readU32(byte[] d, int p) {
        return ((long) (d[p] & 0xff) << 24) | ((d[p + 1] & 0xff) << 16)
                | ((d[p + 2] & 0xff) << 8) | (d[p + 3] & 0xff);
    }

    public static final class Patch {
        public final long offset;
        public final byte[] value;

        Patch(long offset, byte[] value) {
            this.offset = offset;
            this.value = value;
        }
    }
}
