/*
 * Re-encodes a recording's video to H.264 on its way into an MP4. setVideoFormat must run before
 * any frame: it starts an encoder with an input surface and a decoder that renders onto that
 * surface, so writeVideo only queues compressed frames into the decoder and then pulls whatever
 * both codecs have ready. The encoder's first output format change adds the video track and starts
 * the muxer, and encoder output that arrives before that is released unwritten. finish pushes
 * end-of-stream through the decoder, then the encoder, releases both and lets the base class
 * complete the file, while abort only releases.
 */
package com.zendavel.qvr.export.mux;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.zendavel.qvr.export.UnsupportedFormatException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MP4 sink that re-encodes the video: the platform decoder renders each frame onto
 * the input surface of an H.264 encoder, whose output goes into an MP4 through
 * {@link NativeMp4Muxer}. Audio, timestamps, finishing and aborting are {@link Mp4Sink}'s.
 */
public final class TranscodeSink extends Mp4Sink {

    private static final String TAG = "TranscodeSink";
    private static final long TIMEOUT_US = 10_000;
    /** Key of the decoder's input timeline in the PTS mapper (tracks use 0 and up). */
    private static final int DECODER_KEY = -1;

    private final int mWidth;
    private final int mHeight;
    private final int mBitrate;
    /**
     * Shared by both drain loops; each dequeue overwrites it, so its fields are read before the
     * next dequeue call.
     */
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    private MediaCodec mDecoder;
    private MediaCodec mEncoder;
    private Surface mSurface;

    /**
     * @param fd      the output file descriptor
     * @param width   the output width
     * @param height  the output height
     * @param bitrate the source bitrate in bps, 0 when unknown; the target follows {@link TranscodeBitrate}
     */
    public TranscodeSink(int fd, int width, int height, long bitrate) throws IOException {
        super(fd);
        mWidth = width;
        mHeight = height;
        mBitrate = TranscodeBitrate.choose(width, height, bitrate);
        mStats.transcoded = true;
    }

    @Override
    public void setVideoFormat(String fourcc, int w, int h, byte[] csd, int off, int len)
            throws UnsupportedFormatException {
        // w and h are the source size and only shape the decoder's format; the encoder always uses
        // the size given to the constructor.
        String mime = decoderMime(fourcc);
        if (mime == null || w <= 0 || h <= 0) {
            throw new UnsupportedFormatException("cannot decode video " + fourcc + " " + w + "x" + h);
        }
        try {
            // The encoder is built first because the decoder needs the encoder's input surface as
            // its output.
            MediaFormat out = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
            out.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            out.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            // These ask for a keyframe about once a second at a nominal 30 fps; the written
            // timestamps come from the PTS mapper, not from this rate.
            out.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            out.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(out, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec only allows createInputSurface between configure and start.
            mSurface = mEncoder.createInputSurface();
            mEncoder.start();

            mDecoder = MediaCodec.createDecoderByType(mime);
            MediaFormat in = MediaFormat.createVideoFormat(mime, w, h);
            byte[] sets = parameterSetBytes(fourcc, csd, off, len);
            if (sets != null) in.setByteBuffer("csd-0", ByteBuffer.wrap(sets));
            mDecoder.configure(in, mSurface, null, 0);
            mDecoder.start();
        } catch (IOException | RuntimeException e) {
            // Setup can fail halfway, for example with the encoder running and no decoder, so
            // whatever exists is released before reporting the format as unsupported.
            releaseCodecs();
            throw new UnsupportedFormatException("cannot transcode " + fourcc + ": " + e.getMessage());
        }
        mStats.videoCodec = "H.264";
    }

    @Override
    public void writeVideo(byte[] data, int off, int length, long ptsMs, boolean keyFrame)
            throws IOException {
        MediaCodec decoder = mDecoder;
        if (decoder == null || length <= 0 || mPts.afterEnd(ptsMs)) return;
        try {
            int index;
            // No decoder input slot is free, so both codecs are drained to let the decoder consume
            // input; this waits without a limit until a slot opens.
            while ((index = decoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drainDecoder(false);
                drainEncoder(false);
            }
            ByteBuffer in = decoder.getInputBuffer(index);
            in.clear();
            in.put(data, off, Math.min(length, in.remaining()));
            // The queued size is the number of bytes put, and the timestamp goes on the decoder's
            // own timeline; encoder output is mapped again per track in drainEncoder.
            decoder.queueInputBuffer(index, 0, in.position(), mPts.toUs(DECODER_KEY, ptsMs),
                    keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            drainDecoder(false);
            drainEncoder(false);
        } catch (IllegalStateException e) {
            throw new IOException("transcoding failed", e);
        }
        mStats.videoFrames++;
        noteTimestamp(ptsMs);
    }

    /** Flushes the codecs and releases them, then finishes the MP4 as {@link Mp4Sink} does. */
    @Override
    public Stats finish() throws IOException {
        // Order matters: the decoder's end-of-stream is drained first so its last frames reach the
        // surface, and only then does the encoder get its end signal; signalling the encoder
        // earlier would drop those frames.
        try {
            if (mDecoder != null) {
                int index = mDecoder.dequeueInputBuffer(TIMEOUT_US * 10);
                if (index >= 0) {
                    mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drainDecoder(true);
                mEncoder.signalEndOfInputStream();
                drainEncoder(true);
            }
        } catch (IllegalStateException e) {
            // drainEncoder carries a muxer write failure as an IllegalStateException around an
            // IOException; it is unwrapped here so callers see the IOException, while other codec
            // errors are only logged and the file is still finished.
            if (e.getCause() instanceof IOException) {
                releaseCodecs();
                throw (IOException) e.getCause();
            }
            Log.w(TAG, "flushing the codecs failed: " + e.getMessage());
        }
        releaseCodecs();
        return super.finish();
    }

    @Override
    public void abort() {
        releaseCodecs();
        super.abort();
    }

    // ── internals ───────────────────────────────────────────────────────

    /** Renders decoded frames onto the encoder's surface. */
    private void drainDecoder(boolean untilEnd) {
        int idle = 0;
        while (true) {
            int index = mDecoder.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            // The idle count is never reset, so when draining to the end the loop gives up at the
            // 101st empty 10 ms poll of this call, about one second in total.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd || ++idle > 100) return;
                continue;
            }
            if (index < 0) continue;
            boolean end = (mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Passing true renders the frame onto the encoder's surface; the empty end-of-stream
            // buffer is just released.
            mDecoder.releaseOutputBuffer(index, mInfo.size > 0);
            if (end) return;
        }
    }

    /** Writes encoded frames into the MP4; the track is added when the encoder names its format. */
    private void drainEncoder(boolean untilEnd) throws IllegalStateException {
        int idle = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd || ++idle > 100) return;
                continue;
            }
            // The encoder's output format carries the H.264 parameter sets, which the track needs
            // before any sample is written.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer(mEncoder.getOutputFormat());
                continue;
            }
            if (index < 0) continue;
            boolean end = (mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0 && mStarted) {
                try {
                    MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                    bi.set(mInfo.offset, mInfo.size, mPts.monotonic(mVideoTrack, mInfo.presentationTimeUs),
                            mInfo.flags);
                    mMuxer.writeSample(mVideoTrack, mEncoder.getOutputBuffer(index), bi);
                    mStats.bytes += mInfo.size;
                } catch (IOException e) {
                    // Wrapped so the loop's callers see a single exception type; finish unwraps it
                    // back to the IOException.
                    throw new IllegalStateException("writing an encoded video frame failed", e);
                }
            }
            mEncoder.releaseOutputBuffer(index, false);
            if (end) return;
        }
    }

    private void startMuxer(MediaFormat format) {
        // Later format changes are ignored once the muxer has started.
        if (mStarted) return;
        // For H.264, csd-0 holds the SPS and csd-1 the PPS; a 12-byte csd-0 and a 4-byte csd-1
        // give one 16-byte array, SPS first.
        byte[] csd = concat(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
        mVideoTrack = mMuxer.addVideoTrack(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight, csd);
        if (mVideoTrack < 0) {
            throw new IllegalStateException("muxer rejected the encoded video (" + mVideoTrack + ")");
        }
        try {
            mMuxer.start();
            mStarted = true;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void releaseCodecs() {
        for (MediaCodec codec : new MediaCodec[]{mDecoder, mEncoder}) {
            if (codec == null) continue;
            try {
                // stop can throw for a codec that never started, as after a failed configure; it
                // is ignored so release still runs.
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            codec.release();
        }
        // Nulling the fields makes a second call, such as abort after finish, do nothing.
        mDecoder = null;
        mEncoder = null;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    private static byte[] concat(ByteBuffer a, ByteBuffer b) {
        int la = a == null ? 0 : a.remaining();
        int lb = b == null ? 0 : b.remaining();
        if (la + lb == 0) return null;
        byte[] out = new byte[la + lb];
        // duplicate() reads the bytes without moving the format buffers' positions.
        if (a != null) a.duplicate().get(out, 0, la);
        if (b != null) b.duplicate().get(out, la, lb);
        return out;
    }

    /** The decoder MIME type for a recording's video fourcc, or null. */
    private static String decoderMime(String fourcc) {
        if (fourcc == null) return null;
        String f = fourcc.toUpperCase(java.util.Locale.ROOT);
        // Matching is by substring on the upper-cased fourcc, so "h264" becomes "H264", contains
        // "264" and maps to AVC.
        if (f.contains("264") || f.contains("64+")) return MediaFormat.MIMETYPE_VIDEO_AVC;
        if (f.contains("265") || f.contains("65+")) return MediaFormat.MIMETYPE_VIDEO_HEVC;
        if (f.contains("MP4")) return MediaFormat.MIMETYPE_VIDEO_MPEG4;
        if (f.contains("JPG") || f.contains("JPEG")) return "video/mjpeg";
        return null;
    }
}
