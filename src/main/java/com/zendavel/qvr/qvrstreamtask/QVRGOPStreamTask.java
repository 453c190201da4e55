package com.zendavel.qvr.qvrstreamtask;

import android.util.Log;

import com.zendavel.qvr.decoder.GOPParser;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

/**
 * Playback stream of a session opened in GOP mode: after the two text lines the server sends
 * whole GOPs (a 76-byte GOP header, then its frames) as fast as the connection takes them, so
 * this task plays them at the chosen speed itself. Each frame is queued for decode when its time
 * is due at that speed; reverse playback shows each GOP's key frame, as the frames of a GOP only
 * decode forwards. A full queue stops the reading, which holds the server back.
 */
public class QVRGOPStreamTask extends QVRStreamTask {
    public static final String TAG = "QVRGOPStreamTask";

    /** Frames queued for decode at most before reading waits. */
    private static final int MAX_QUEUED_FRAMES = 8;
    /** A frame later than this (ms) restarts the pacing from itself. */
    private static final long PACE_REANCHOR_MS = 2000;

    private volatile int mSpeed = 10;
    private volatile int mDirection = 1;
    private volatile boolean mPaceAnchored = false;
    private long mWallAnchor = 0;
    private long mPtsAnchor = 0;

    public QVRGOPStreamTask(QVRChannelEntry collection, String session, boolean bEnableAudio, QVRStreamTaskDelegate delegate) {
        super(collection, session, bEnableAudio, delegate);
    }

    /**
     * Sets the speed in tenths (10 is 1.0X, 1 to 160) and the direction (1 forward, -1 reverse);
     * pacing restarts from the next frame.
     */
    public void setPlaybackRate(int speed10x, int direction) {
        mSpeed = speed10x > 0 ? speed10x : 10;
        mDirection = direction < 0 ? -1 : 1;
        mPaceAnchored = false;
    }

    @Override
    public void CleanFrameBuffer() {
        super.CleanFrameBuffer();
        mPaceAnchored = false;
    }

    @Override
    protected void parseStream(InputStream stream) throws Exception {
        startDecodeAndRenderThreads();
        if (stream == null)
            return;
        skipStreamPrefix(stream, 2);
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream, 64 * 1024));
        byte[] header = new byte[GOPParser.GOP_HDR_SIZE];
        while (!isCancelled()) {
            try {
                in.readFully(header);
            } catch (EOFException eof) {
                Log.d(TAG, "parseStream: stream closed");
                return;
            }
            int[] gh = GOPParser.parseGOPHeader(header);
            if (gh == null) {
                Log.e(TAG, "GOP header rejected");
                return;
            }
            if (gh[0] == GOPParser.GHS_EOS) {
                notifyPlaybackStreamEnd();
                return;
            }
            int dataLength = gh[3];
            if (dataLength <= 0)
                continue;
            byte[] packet = new byte[GOPParser.GOP_HDR_SIZE + dataLength];
            System.arraycopy(header, 0, packet, 0, GOPParser.GOP_HDR_SIZE);
            in.readFully(packet, GOPParser.GOP_HDR_SIZE, dataLength);
            updateStreamStats(packet.length);
            if (gh[0] == GOPParser.GHS_OPEN_LATER || gh[1] + gh[2] <= 0)
                continue;

            byte[][] frames = GOPParser.parseGOP(packet);
            if (frames == null)
                continue;
            for (byte[] frame : frames) {
                if (isCancelled())
                    return;
                QVRMediaFrameHeader frameHeader = QVRMediaFrameHeader.readFrom(
                        new DataInputStream(new ByteArrayInputStream(frame)));
                if (frameHeader.FrameData == null)
                    continue;
                if (frameHeader.isVideoFrame() && mDirection < 0 && !frameHeader.isKeyFrame())
                    continue;
                if (frameHeader.isVideoFrame()) {
                    waitForQueueRoom();
                    waitUntilDue(frameHeader.llTime);
                }
                enqueueFrame(frameHeader);
            }
        }
    }

    /** Waits while the decode queue holds {@link #MAX_QUEUED_FRAMES} frames or more. */
    private void waitForQueueRoom() throws InterruptedException {
        while (!isCancelled()) {
            synchronized (listFrames) {
                if (listFrames.size() < MAX_QUEUED_FRAMES)
                    return;
            }
            Thread.sleep(5);
        }
    }

    /**
     * Waits until a frame at time pts is due: the distance from the anchor frame's time, divided
     * by the speed, after the anchor's wall time.
     */
    private void waitUntilDue(long pts) throws InterruptedException {
        if (pts <= 0)
            return;
        long now = System.currentTimeMillis();
        if (!mPaceAnchored) {
            mPaceAnchored = true;
            mWallAnchor = now;
            mPtsAnchor = pts;
            return;
        }
        long due = dueTime(mWallAnchor, mPtsAnchor, pts, mSpeed);
        if (now - due > PACE_REANCHOR_MS) {
            mWallAnchor = now;
            mPtsAnchor = pts;
            return;
        }
        while (!isCancelled() && mPaceAnchored && (now = System.currentTimeMillis()) < due) {
            Thread.sleep(Math.min(50, due - now));
        }
    }

    /** Wall time at which a frame at pts is due, playing at speed10x tenths from the anchor. */
    static long dueTime(long wallAnchor, long ptsAnchor, long pts, int speed10x) {
        return wallAnchor + Math.abs(pts - ptsAnchor) * 10 / Math.max(1, speed10x);
    }
}
