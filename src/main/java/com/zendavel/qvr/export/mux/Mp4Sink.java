/*
 * Passes H.264, H.265 or MPEG-4 video samples straight to a native MP4 muxer, and hands audio to
 * an AudioTrackWriter that calls back into this class through the Output interface to add its
 * track and write samples. setRange should come before setAudioFormat, because the audio writer
 * keeps the PtsMapper and base time that are current when it is built. Tracks must be added before
 * the first writeVideo call, which starts the muxer. Until then, acceptsSamples reports false and
 * audio is dropped. finish or abort releases the muxer exactly once, guarded by mReleased.
 */
package com.zendavel.qvr.export.mux;

import android.media.MediaCodec;
import android.util.Log;

import com.zendavel.qvr.export.ExportSink;
import com.zendavel.qvr.export.ExportSinkFactory;
import com.zendavel.qvr.export.UnsupportedFormatException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An {@link ExportSink} writing an MP4: H.264, H.265 or MPEG-4 video passed through,
 * with audio handled by {@link AudioTrackWriter} and timestamps mapped by
 * {@link PtsMapper}.
 */
public class Mp4Sink implements ExportSink, AudioTrackWriter.Output {

    private static final String TAG = "Mp4Sink";

    private static final String MIME_AVC = "video/avc";
    private static final String MIME_HEVC = "video/hevc";
    private static final String MIME_MP4V = "video/mp4v-es";

    protected final NativeMp4Muxer mMuxer;
    protected final ExportSink.Stats mStats = new ExportSink.Stats();

    private long mBaseMs;
    /**
     * A placeholder mapper at zero until setRange replaces it; an AudioTrackWriter built earlier
     * keeps this instance.
     */
    protected PtsMapper mPts = new PtsMapper(0, 0);
    private AudioTrackWriter mAudio;

    /**
     * Track indices stay -1 until the muxer hands one out; a negative value means no track.
     */
    protected int mVideoTrack = -1;
    private int mAudioTrack = -1;
    protected boolean mStarted;
    private boolean mFinished;
    private boolean mReleased;

    /**
     * Stays -1 until the first noted timestamp, so only that first one is copied into the stats.
     */
    private long mFirstTsMs = -1;

    public Mp4Sink(int fd) throws IOException {
        mMuxer = new NativeMp4Muxer(fd);
    }

    /** A factory making MP4 sinks, and transcode sinks on request. */
    public static ExportSinkFactory factory() {
        return new ExportSinkFactory() {
            @Override
            public ExportSink create(int fd) throws IOException {
                return new Mp4Sink(fd);
            }

            @Override
            public ExportSink createTranscode(int fd, int width, int height,
                                              long bitrate) throws IOException {
                return new TranscodeSink(fd, width, height, bitrate);
            }
        };
    }

    /** Whether video of this fourcc can be written to the MP4 without decoding. */
    public static boolean isPassthroughVideo(String fourcc) {
        return videoMime(fourcc) != null;
    }

    /**
     * The H.264/H.265 parameter sets in {@code data}, concatenated, or {@code null}
     * for other codecs or when there are none.
     */
    public static byte[] parameterSetBytes(String fourcc, byte[] data, int off, int len) {
        // An unknown fourcc yields a null mime and MPEG-4 yields MIME_MP4V; both fall through the
        // check below and return null.
        String mime = videoMime(fourcc);
        if (!MIME_AVC.equals(mime) && !MIME_HEVC.equals(mime)) return null;
        List<byte[]> sets = AnnexB.parameterSets(data, off, len, MIME_HEVC.equals(mime));
        return sets.isEmpty() ? null : concat(sets);
    }

    @Override
    public void setRange(long baseMs, long timelineEndMs) {
        mBaseMs = baseMs;
        mPts = new PtsMapper(baseMs, timelineEndMs);
    }

    @Override
    public void setVideoFormat(String videoFourcc, int width, int height,
                               byte[] data, int off, int len) throws UnsupportedFormatException {
        String mime = videoMime(videoFourcc);
        if (mime == null) {
            throw new UnsupportedFormatException("video fourcc not supported: " + videoFourcc);
        }

        byte[] csd = null;
        // H.265 only needs a non-empty set list, while H.264 is also checked for its SPS and PPS.
        if (MIME_AVC.equals(mime) || MIME_HEVC.equals(mime)) {
            boolean hevc = MIME_HEVC.equals(mime);
            List<byte[]> sets = AnnexB.parameterSets(data, off, len, hevc);
            if (sets.isEmpty()) {
                throw new UnsupportedFormatException("no parameter sets in keyframe");
            }
            // H.264 needs both an SPS (type 7) and a PPS (type 8).
            if (!hevc && (firstOfType(sets, 7, hevc) == null || firstOfType(sets, 8, hevc) == null)) {
                throw new UnsupportedFormatException("keyframe is missing SPS or PPS");
            }
            // The codec-specific data is every parameter set found, joined in the order AnnexB
            // returned them.
            csd = concat(sets);
        } else if (MIME_MP4V.equals(mime)) {
            // Everything before the first VOP is the VOL header used as extradata.
            int vol = vopStart(data, off, off + len);
            if (vol > off) {
                csd = new byte[vol - off];
                System.arraycopy(data, off, csd, 0, csd.length);
            } else {
                Log.w(TAG, "MPEG-4 keyframe carries no VOL header before the first VOP, writing no extradata");
            }
        }

        // A negative index from the muxer is reported in the exception text so the code can be
        // seen.
        mVideoTrack = mMuxer.addVideoTrack(mime, width, height, csd);
        if (mVideoTrack < 0) {
            throw new UnsupportedFormatException("muxer rejected " + mime + " (" + mVideoTrack + ")");
        }
        mStats.videoCodec = displayName(mime);
    }

    @Override
    public void setAudioFormat(String soundFourcc, int sampleRate, int bitsPerSample, int channels) {
        // Each call builds a fresh writer that captures the current mPts and mBaseMs, so setRange
        // must already have run.
        mAudio = new AudioTrackWriter(this, mPts, mBaseMs, mStats);
        mAudio.setFormat(soundFourcc, sampleRate, bitsPerSample, channels);
    }

    @Override
    public void writeVideo(byte[] data, int off, int length, long ptsMs, boolean keyFrame)
            throws IOException {
        // Samples are skipped silently with no video track, with an empty payload, or past the
        // timeline end that mPts reports.
        if (mVideoTrack < 0 || length <= 0 || mPts.afterEnd(ptsMs)) return;
        if (!mStarted) {
            // The muxer starts on the first video sample; the track set is final from here.
            mMuxer.start();
            mStarted = true;
        }
        mMuxer.writeSample(mVideoTrack, data, off, length, mPts.toUs(mVideoTrack, ptsMs), keyFrame);
        mStats.videoFrames++;
        mStats.bytes += length;
        noteTimestamp(ptsMs);
    }

    @Override
    public void writeAudio(byte[] data, int off, int length, long ptsMs) throws IOException {
        AudioTrackWriter audio = mAudio;
        if (audio == null) return;
        // The timestamp is noted before the writer runs, so a row it later drops for its own
        // reasons still widens the stats range.
        if (audio.hasTrack() && mStarted && !mPts.afterEnd(ptsMs)) noteTimestamp(ptsMs);
        audio.write(data, off, length, ptsMs);
    }

    @Override
    public long bytesWritten() {
        return mStats.bytes;
    }

    @Override
    public Stats finish() throws IOException {
        // A repeated call after a successful stop returns the same stats object without touching
        // the muxer.
        if (mFinished) return mStats;
        // abort releases the audio writer and the muxer before the exception is thrown.
        if (!mStarted) {
            // Without a video sample there is no file.
            abort();
            throw new IOException("no video frames were written");
        }

        AudioTrackWriter audio = mAudio;
        if (audio != null) {
            audio.finish();
            // This is also true when a track was added but no sample was ever written or encoded.
            mStats.audioOmitted = audio.audioOmitted();
            if (mStats.audioOmitted) {
                // These describe what the file has.
                mStats.audioCodec = null;
                mStats.audioSampleRate = 0;
                mStats.audioChannels = 0;
            }
        }

        // The finally block releases the muxer whether stop succeeds or throws; mFinished is set
        // only on success.
        try {
            mMuxer.stop();
            mFinished = true;
            return mStats;
        } catch (Exception e) {
            throw new IOException("cannot finalize the MP4", e);
        } finally {
            releaseMuxer();
        }
    }

    @Override
    public void abort() {
        AudioTrackWriter audio = mAudio;
        if (audio != null) {
            audio.abort();
            // Clearing the writer makes any later writeAudio a no-op.
            mAudio = null;
        }
        releaseMuxer();
    }

    // ── AudioTrackWriter.Output ───────────────────────────────────────

    @Override
    public int addAudioTrack(int sampleRate, int channels, byte[] esds) {
        // The index is kept so writeAudioSample can target it; a negative value makes the writer
        // treat the track as absent.
        mAudioTrack = mMuxer.addAudioTrack(sampleRate, channels, esds);
        return mAudioTrack;
    }

    @Override
    public boolean acceptsSamples() {
        // Audio arriving before the first video sample is refused here and dropped by the writer.
        return mStarted;
    }

    @Override
    public void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
        // This guards the direct callback path from the encoder, which does not check
        // acceptsSamples.
        if (mAudioTrack < 0 || !mStarted) return;
        mMuxer.writeSample(mAudioTrack, data, info);
    }

    // ── internals ───────────────────────────────────────────────────────

    protected void noteTimestamp(long tsMs) {
        // lastTsMs only grows, so a timestamp that arrives out of order never pulls the end of the
        // range back.
        if (mFirstTsMs < 0) {
            mFirstTsMs = tsMs;
            mStats.firstTsMs = tsMs;
        }
        if (tsMs > mStats.lastTsMs) mStats.lastTsMs = tsMs;
    }

    private void releaseMuxer() {
        // The flag lets finish and abort both call this without releasing the native muxer twice.
        if (mReleased) return;
        mReleased = true;
        mMuxer.release();
    }

    /** The video fourcc → the MIME type the muxer wants, or {@code null}. */
    private static String videoMime(String fourcc) {
        // Each fourcc is matched case-insensitively as a prefix, so for example "Q264x" maps to
        // H.264.
        if (matches(fourcc, "q264") || matches(fourcc, "w264")
                || matches(fourcc, "264+") || matches(fourcc, "w64+")) {
            return MIME_AVC;
        }
        if (matches(fourcc, "q265") || matches(fourcc, "w265")
                || matches(fourcc, "265+") || matches(fourcc, "w65+")) {
            return MIME_HEVC;
        }
        if (matches(fourcc, "qMP4") || matches(fourcc, "wMP4")) {
            return MIME_MP4V;
        }
        // Anything else is refused.
        return null;
    }

    /**
     * A null or shorter fourcc never matches.
     */
    private static boolean matches(String codec, String literal) {
        return codec != null && codec.length() >= literal.length()
                && codec.regionMatches(true, 0, literal, 0, literal.length());
    }

    private static String displayName(String mime) {
        switch (mime) {
            case MIME_AVC:
                return "H.264";
            case MIME_HEVC:
                return "H.265";
            case MIME_MP4V:
                return "MPEG-4";
            default:
                return mime;
        }
    }

    /**
     * AnnexB.nalType reads the type byte according to the codec, and the first set of the wanted
     * type is returned.
     */
    private static byte[] firstOfType(List<byte[]> sets, int type, boolean hevc) {
        for (byte[] nal : sets) {
            if (AnnexB.nalType(nal, hevc) == type) return nal;
        }
        return null;
    }

    /**
     * Bytes are copied in list order with nothing inserted between entries.
     */
    private static byte[] concat(List<byte[]> nals) {
        int len = 0;
        for (byte[] n : nals) len += n.length;
        byte[] csd = new byte[len];
        int pos = 0;
        for (byte[] n : nals) {
            System.arraycopy(n, 0, csd, pos, n.length);
            pos += n.length;
        }
        return csd;
    }

    /** Offset of the first VOP start code ({@code 00 00 01 B6}), or {@code off} if none. */
    private static int vopStart(byte[] d, int off, int end) {
        // The i + 3 < end bound keeps the four-byte read inside the range.
        for (int i = off; i + 3 < end; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0xff) == 0xB6) {
                return i;
            }
        }
        return off;
    }
}
