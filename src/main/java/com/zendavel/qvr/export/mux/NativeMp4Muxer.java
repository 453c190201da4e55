package com.zendavel.qvr.export.mux;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Java wrapper over a native MP4 muxer. It takes encoded samples from MediaCodec output
 * buffers or byte arrays.
 *
 * <p>Usage: register tracks, then {@link #start()}, feed samples in and finally
 * {@link #stop()}. {@link #release()} frees the native muxer without finishing the file.
 */
public final class NativeMp4Muxer {

    private static final String TAG = "NativeMp4Muxer";

    // Codec ids the Java side passes the native muxer.
    private static final int CODEC_H264   = 1;
    private static final int CODEC_HEVC   = 2;
    private static final int CODEC_MPEG4  = 3;   // video/mp4v-es (MPEG-4 Part 2)
    private static final int CODEC_AAC    = 4;

    static {
        // Loaded when the class initializes. If the library is missing, the first use of the class
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("media-jni");
    }

    private int mHandle;
    private boolean mStarted;

    // Scratch array used to copy sample data out of a buffer that has no backing array.
    // Grown when too small and reused otherwise.
    private byte[] mScratch;

    /**
     * @param outputFd the file descriptor the native muxer writes to.
     * @throws IOException if the native muxer cannot open the output.
     */
    public NativeMp4Muxer(int outputFd) throws IOException {
        // nativeOpen reports failure as 0 or less, so a constructed muxer always holds a positive
        // handle.
        mHandle = nativeOpen(outputFd);
        if (mHandle <= 0) {
            throw new IOException("the native muxer could not open the output (" + mHandle + ')');
        }
    }

    /**
     * Adds the video track. Call before {@link #start()}.
     *
     * @param csd the codec-specific data passed to the native muxer.
     * @return the track index, or a negative value when the call was rejected.
     */
    public int addVideoTrack(String mime, int width, int height, byte[] csd) {
        int codec = codecFor(mime);
        // An unknown MIME type maps to 0 and is rejected here with -1, before any native call.
        if (codec == 0) {
            Log.w(TAG, "no native codec id for " + mime);
            return -1;
        }
        // check only logs a negative result. The caller still gets the raw value and must test it.
        return check("video track " + mime + ' ' + width + 'x' + height,
                nativeAddVideoTrack(handle(), codec, width, height, csd));
    }

    /**
     * Adds the AAC audio track. Call before {@link #start()}.
     *
     * @return the track index, or a negative value when the call was rejected.
     */
    public int addAudioTrack(int sampleRate, int channels, byte[] esds) {
        return check("audio track AAC " + sampleRate + " Hz " + channels + "ch",
                nativeAddAudioTrack(handle(), CODEC_AAC, sampleRate, channels, esds));
    }

    /**
     * Writes the file header. Every track must be added before this call.
     */
    public void start() throws IOException {
        int ret = nativeWriteHeader(handle());
        if (ret < 0) {
            throw new IOException("the native muxer could not write the header (" + ret + ')');
        }
        // Set only after the header is written, so a failed start leaves isStarted false.
        mStarted = true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Writes one encoded sample from a MediaCodec output buffer.
     *
     * <p>The PTS is taken from {@code info.presentationTimeUs}. When the buffer has no backing
     * array, the bytes are copied into {@link #mScratch} first.</p>
     *
     * @throws IOException if the muxer rejects the sample.
     */
    public void writeSample(int trackIndex, ByteBuffer out, MediaCodec.BufferInfo info)
            throws IOException {
        // Buffers with no payload, such as an empty end-of-stream buffer, are skipped without a
        // native call.
        if (info.size <= 0) {
            return;
        }
        byte[] src;
        int off;
        // A heap buffer is passed by its backing array and offset, without a copy.
        if (out.hasArray()) {
            src = out.array();
            off = out.arrayOffset() + info.offset;
        } else {
            // mScratch is reused, so these bytes are valid only until the next writeSample on this
            // muxer.
            src = scratch(info.size);
            int pos = out.position();
            int limit = out.limit();
            try {
                // Restore the caller's position and limit afterwards.
                out.position(info.offset);
                out.limit(info.offset + info.size);
                out.get(src, 0, info.size);
            } finally {
                out.limit(limit);
                out.position(pos);
            }
            off = 0;
        }
        // Only BUFFER_FLAG_KEY_FRAME marks the sample as a key frame. Other flags are not passed
        // on.
        writeSample(trackIndex, src, off, info.size, info.presentationTimeUs,
                (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }

    /**
     * Writes one encoded sample from a byte array.
     *
     * @throws IOException if the muxer rejects the sample.
     */
    public void writeSample(int trackIndex, byte[] data, int offset, int size, long ptsUs, boolean keyFrame)
            throws IOException {
        int ret = nativeWritePacket(handle(), trackIndex, data, offset, size, ptsUs, keyFrame);
        if (ret < 0) {
            throw new IOException("the native muxer refused a " + size + " byte sample on track " + trackIndex + " (" + ret + ')');
        }
    }

    /**
     * Finalizes the file and releases the native muxer. The muxer cannot be reused afterwards.
     */
    public void stop() throws IOException {
        // The handle is cleared before the native calls. A later stop or release then never
        // finishes or releases the same native muxer twice, even when nativeFinish fails.
        int handle = mHandle;
        mHandle = 0;
        mStarted = false;
        if (handle <= 0) {
            throw new IOException("the native muxer is already closed");
        }
        int ret = nativeFinish(handle);
        // Release before reporting: the native storage must not leak on a failed finish.
        nativeRelease(handle);
        if (ret < 0) {
            throw new IOException("the native muxer could not finalize the file (" + ret + ')');
        }
    }

    /**
     * Releases the native storage. Safe to call more than once and after {@link #stop()}.
     */
    public void release() {
        int handle = mHandle;
        mHandle = 0;
        mStarted = false;
        // Drops the copy buffer so its memory can be reclaimed.
        mScratch = null;
        if (handle > 0) {
            try {
                nativeRelease(handle);
            } catch (Throwable t) {
                // Failures are only logged, so release never throws from the native call.
                Log.w(TAG, "releasing the native muxer failed: " + t.getMessage());
            }
        }
    }

    /**
     * After stop or release this returns 0, and the native calls receive 0 as the handle.
     */
    private int handle() {
        return mHandle;
    }

    private static int check(String what, int ret) {
        if (ret < 0) {
            Log.w(TAG, "the native muxer refused the " + what + " (" + ret + ')');
        }
        return ret;
    }

    private byte[] scratch(int capacity) {
        byte[] scratch = mScratch;
        // Grown to the exact size needed. A smaller later sample reuses the larger array.
        if (scratch == null || scratch.length < capacity) {
            scratch = new byte[capacity];
            mScratch = scratch;
        }
        return scratch;
    }

    private static int codecFor(String mime) {
        // mime must not be null, because a switch on a null String throws NullPointerException.
        switch (mime) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                return CODEC_H264;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                return CODEC_HEVC;
            case MediaFormat.MIMETYPE_VIDEO_MPEG4:
                return CODEC_MPEG4;
            default:
                return 0;
        }
    }

    // Handles are plain ints; <= 0 from nativeOpen means failure, < 0 elsewhere means the
    // native muxer rejected the call.
    private static native int nativeOpen(int fd);

    private static native int nativeAddVideoTrack(int handle, int codec, int width, int height, byte[] csd);

    private static native int nativeAddAudioTrack(int handle, int codec, int sampleRate, int channels, byte[] esds);

    private static native int nativeWriteHeader(int handle);

    private static native int nativeWritePacket(int handle, int track, byte[] data, int off, int len, long ptsUs, boolean key);

    private static native int nativeFinish(int handle);

    private static native int nativeRelease(int handle);
}
