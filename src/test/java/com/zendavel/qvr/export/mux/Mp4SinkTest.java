/*
 * Opens a file in the cache, finds the raw descriptor the process holds for it, and hands that to
 * Mp4Sink, which writes through the native muxer. The first test sets the range and formats,
 * writes timed frames, finishes, and checks counts, codecs, the last timestamp and the first box.
 * The second expects a cut-down keyframe to be refused. Each RandomAccessFile stays open until the
 * sink is done, since the sink writes through its descriptor.
 */
package com.zendavel.qvr.export.mux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendavel.qvr.export.ExportSink;
import com.zendavel.qvr.export.UnsupportedFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** The client MP4 export's sink writing through the native muxer (the media-jni stand-in). */
@RunWith(RobolectricTestRunner.class)
public class Mp4SinkTest {

    private static byte[] bytes(int... v) {
        // Takes ints so values above 0x7f need no casts; the byte cast keeps the low eight bits,
        // so 0xab becomes -85.
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static final byte[] KEY = bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0xab, 0x40,
            0, 0, 0, 1, 0x68, 0xce, 0x38, 0x80, 0, 0, 0, 1, 0x65, 0x88, 0x84, 0x21, 0xa0);
    private static final byte[] P = bytes(0, 0, 0, 1, 0x41, 0x9a, 0x02, 0x10);

    /** The descriptor number the process holds for {@code file} (read from /proc, as the muxer takes a raw fd). */
    private static int fdOf(File file) throws Exception {
        // Each entry in /proc/self/fd is a link named by its descriptor number. It is compared
        // with the file's real path, and entries that can't be read, or that vanish while listing,
        // are skipped.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
                    return Integer.parseInt(fd.getName());
                }
            } catch (Exception ignored) {
            }
        }
        // The file must already be open for a match to exist.
        throw new AssertionError("no descriptor for " + file);
    }

    @Test
    public void writesAnH264Mp4WithAacPassthroughWhoseDurationCanBePatched() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Opened before fdOf, so there is a descriptor for the file to find.
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        ExportSink sink = Mp4Sink.factory().create(fdOf(file));
        long base = 1_700_000_000_000L;
        // The range runs 60,000 ms from base; a frame placed at its end is dropped below.
        sink.setRange(base, base + 60_000);
        sink.setVideoFormat("q264", 320, 240, KEY, 0, KEY.length);
        sink.setAudioFormat("qAAC", 16000, 16, 1);
        // Audio before the first video sample is dropped; then a second of video at 10 fps with AAC.
        sink.writeAudio(bytes(0x21, 0x10, 0x05), 0, 3, base - 100);
        for (int i = 0; i < 10; i++) {
            byte[] frame = i == 0 ? KEY : P;
            // Video lands at base, base + 100 and on through base + 900, with only the first
            // marked as a keyframe.
            sink.writeVideo(frame, 0, frame.length, base + i * 100, i == 0);
            // An ADTS-framed access unit: its 7-byte header is cut off.
            byte[] adts = bytes(0xff, 0xf1, 0x60, 0x40, 0x01, 0x5f, 0xfc, 0x21, 0x10, 0x05);
            // Each audio unit trails its video frame by 10 ms, so the last one is at base + 910,
            // the expected lastTsMs.
            sink.writeAudio(adts, 0, adts.length, base + i * 100 + 10);
        }
        // Past the range end: dropped.
        sink.writeVideo(P, 0, P.length, base + 60_000, false);
        // Neither the early audio nor the frame at base + 60,000 is counted, leaving 10 of each.
        ExportSink.Stats stats = sink.finish();
        out.close();

        assertEquals(10, stats.videoFrames);
        assertEquals(10, stats.audioFrames);
        assertEquals("H.264", stats.videoCodec);
        assertEquals("AAC", stats.audioCodec);
        assertEquals(base + 910, stats.lastTsMs);
        byte[] mp4 = Files.readAllBytes(file.toPath());
        assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
        // The scan covers SCAN_BYTES, or the whole file if it is shorter; a found position means
        // the duration can be written in later.
        assertNotNull(Mp4DurationPatch.find(mp4, Math.min(mp4.length, Mp4DurationPatch.SCAN_BYTES), 1000));
    }

    @Test(expected = UnsupportedFormatException.class)
    public void aKeyframeWithoutPpsIsRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Only the first 10 bytes of KEY go in as the keyframe, and setVideoFormat must throw
            // UnsupportedFormatException. Try-with-resources closes the file either way.
            Mp4Sink.factory().create(fdOf(file)).setVideoFormat("q264", 320, 240, KEY, 0, 10);
        }
    }
}
