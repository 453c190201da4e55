/*
 * Builds one GOP packet by hand: a header, then a video frame and an audio frame. It checks that
 * GOPParser reads the header fields and splits the body into whole frames, and that a header
 * carrying only the end-of-stream status is recognised.
 */
package com.zendavel.qvr.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GOPParser loads media-jni inside the Robolectric sandbox and splits a GOP packet, laid out as
 * the playback stream sends it, into frames the export reads back with QVRMediaFrameHeader.
 */
@RunWith(RobolectricTestRunner.class)
public class GOPParserTest {

    /**
     * Writes a frame header little-endian: four-character code, flags, width, height, a
     * millisecond time, 24 zero bytes, a zero int and the payload length. The payload follows, and
     * the array holds header and payload together.
     */
    private static byte[] frame(String fcc, int flags, int width, int height, long timeMs, byte[] payload) {
        return ByteBuffer.allocate(QVRMediaFrameHeader.HEADER_SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(fcc.getBytes()).putInt(flags).putInt(width).putInt(height).putLong(timeMs)
                .put(new byte[24]).putInt(0).putInt(payload.length).put(payload).array();
    }

    @Test
    public void parsesHeaderAndFramesOfAGop() throws Exception {
        byte[] video = frame("q264", 1, 640, 360, 1_700_000_000_000L, new byte[]{0, 0, 0, 1, 0x65, 7});
        byte[] audio = frame("qAAC", 0, 0, 0, 1_700_000_000_020L, new byte[]{1, 2, 3});
        ByteBuffer packet = ByteBuffer.allocate(GOPParser.GOP_HDR_SIZE + video.length + audio.length + 16)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The header fields go in order, little-endian. The body length lands at offset 68 and the
        // status GHS_DEFAULT at offset 72, with the frames right after.
        packet.putInt(0).putInt(1).putInt(1).put("q264".getBytes()).putInt(640).putInt(360)
                .putLong(1_700_000_000_000L).putLong(1_700_000_000_020L).putInt(25).putInt(0)
                .put("qAAC".getBytes()).putInt(16000).putInt(16).putInt(1).putInt(0)
                .putInt(video.length + audio.length).putInt(GOPParser.GHS_DEFAULT)
                .put(video).put(audio);
        // The 16 trailing bytes stay zero, so the parser has to stop at the header's body length
        // rather than at the array's end.
        byte[] bytes = packet.array(); // longer than the packet, as the export's reused buffer

        int[] header = GOPParser.parseGOPHeader(bytes);
        // The status comes first, then the two ints written at offsets 4 and 8, then the body
        // length.
        assertArrayEquals(new int[]{GOPParser.GHS_DEFAULT, 1, 1, video.length + audio.length}, header);

        byte[][] frames = GOPParser.parseGOP(bytes);
        assertEquals(2, frames.length);
        QVRMediaFrameHeader first = new QVRMediaFrameHeader();
        first.parseRawHeader(new DataInputStream(new ByteArrayInputStream(frames[0])));
        assertEquals(640, first.dwWidth);
        assertEquals(1_700_000_000_000L, first.llTime);
        // Each returned frame keeps its header, so the second frame equals the audio array byte
        // for byte.
        assertArrayEquals(audio, frames[1]);

        byte[] end = new byte[GOPParser.GOP_HDR_SIZE];
        // In little-endian order the status int at offset 72 starts with its low byte, so setting
        // that byte alone makes the status GHS_EOS; the rest of this header is zeros.
        end[72] = GOPParser.GHS_EOS;
        assertEquals(GOPParser.GHS_EOS, GOPParser.parseGOPHeader(end)[0]);
    }
}
