/*
 * Stand-in for the recorder's exported recording file: a small valid MP4 (ISO base media) with
 * one video track holding a single JPEG picture (MPEG-4 object type 0x6C) for the whole range.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Writes a one-picture MP4 file. */
class Mp4 {

    /** An MP4 of durationMs showing the JPEG picture. */
    static byte[] of(byte[] jpeg, long durationMs) {
        int w = 640, h = 360;
        int d = (int) durationMs;
        byte[] ftyp = box("ftyp", cat("isom".getBytes(StandardCharsets.US_ASCII), i32(512),
                "isommp41".getBytes(StandardCharsets.US_ASCII)));
        byte[] mdat = box("mdat", jpeg);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = full("mvhd", 0, cat(i32(0), i32(0), i32(1000), i32(d), i32(0x10000), i16(0x100), new byte[10],
                ints(matrix), new byte[24], i32(2)));
        byte[] tkhd = full("tkhd", 3, cat(i32(0), i32(0), i32(1), i32(0), i32(d), new byte[8], i16(0), i16(0), i16(0),
                i16(0), ints(matrix), i32(w << 16), i32(h << 16)));
        byte[] mdhd = full("mdhd", 0, cat(i32(0), i32(0), i32(1000), i32(d), i16(0x55c4), i16(0)));
        byte[] hdlr = full("hdlr", 0, cat(i32(0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[12],
                "VideoHandler\0".getBytes(StandardCharsets.US_ASCII)));
        byte[] vmhd = full("vmhd", 1, new byte[8]);
        byte[] dinf = box("dinf", full("dref", 0, cat(i32(1), full("url ", 1, new byte[0]))));
        byte[] esds = full("esds", 0, cat(
                new byte[]{3, 21, 0, 1, 0},
                new byte[]{4, 13, 0x6C, 0x11, 0, 0, 0}, i32(0), i32(0),
                new byte[]{6, 1, 2}));
        byte[] mp4v = box("mp4v", cat(new byte[6], i16(1), new byte[16], i16(w), i16(h), i32(0x480000), i32(0x480000),
                i32(0), i16(1), new byte[32], i16(0x18), i16(-1), esds));
        int chunkOffset = ftyp.length + 8;
        byte[] stbl = box("stbl", cat(full("stsd", 0, cat(i32(1), mp4v)),
                full("stts", 0, cat(i32(1), i32(1), i32(d))),
                full("stsc", 0, cat(i32(1), i32(1), i32(1), i32(1))),
                full("stsz", 0, cat(i32(0), i32(1), i32(jpeg.length))),
                full("stco", 0, cat(i32(1), i32(chunkOffset)))));
        byte[] mdia = box("mdia", cat(mdhd, hdlr, box("minf", cat(vmhd, dinf, stbl))));
        byte[] moov = box("moov", cat(mvhd, box("trak", cat(tkhd, mdia))));
        return cat(ftyp, mdat, moov);
    }

    static byte[] box(String type, byte[] body) {
        return cat(i32(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    static byte[] full(String type, int flags, byte[] body) {
        return box(type, cat(i32(flags & 0xFFFFFF), body));
    }

    static byte[] i32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    static byte[] i16(int v) {
        return ByteBuffer.allocate(2).putShort((short) v).array();
    }

    static byte[] ints(int[] v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
