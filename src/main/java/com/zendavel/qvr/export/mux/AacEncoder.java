package com.zendavel.qvr.export.mux;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM to AAC-LC with the platform's {@code audio/mp4a-latm} encoder and hands
 * each encoded frame to a callback, stamped with the time of the PCM it came from.
 *
 * <p>Rates outside AAC's table are resampled to the nearest table rate.</p>
 */
final class AacEncoder {

    /** Receives each encoded AAC access unit. */
    interface Callback {
        void onEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info);
    }

    private static final String TAG = "AacEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final long TIMEOUT_US = 10_000;
    private static final int FRAME = 1024;
    private static final int[] RATES = {48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

    private final MediaCodec mCodec;
    private final Callback mCallback;
    private final int mInRate;
    private final int mRate;
    private final int mChannels;
    private final PtsFifo mPts = new PtsFifo();
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private short[] mResampled;
    private long mQueued;
    private boolean mReleased;

    AacEncoder(int sampleRate, int channels, Callback callback) throws IOException {
        mInRate = sampleRate;
        mRate = tableRate(sampleRate);
        mChannels = Math.max(1, channels);
        mCallback = callback;
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(MIME);
        } catch (IllegalArgumentException e) {
            throw new IOException("no AAC encoder", e);
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, mRate, mChannels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000 * mChannels);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            throw new IOException("the AAC encoder refused " + mRate + " Hz " + mChannels + "ch", e);
        }
        mCodec = codec;
    }

    /** The rate the encoder produces, which the track must declare. */
    int sampleRate() {
        return mRate;
    }

    /** Encodes {@code frames} interleaved frames of {@code pcm}, the first at {@code ptsUs}. */
    void feed(short[] pcm, int frames, long ptsUs) {
        if (mReleased || frames <= 0) {
            return;
        }
        short[] src = pcm;
        int count = frames;
        if (mInRate != mRate) {
            int need = PcmResampler.outFrames(frames, mInRate, mRate) * mChannels;
            if (mResampled == null || mResampled.length < need) {
                mResampled = new short[need];
            }
            count = PcmResampler.convert(pcm, frames, mInRate, mChannels, mRate, mChannels, mResampled);
            src = mResampled;
        }
        int done = 0;
        while (done < count) {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer in = mCodec.getInputBuffer(index);
            in.clear();
            // No input crosses an AAC frame (1024 frames) boundary, and one timestamp is pushed
            // per frame start, so outputs pair up with the pushed timestamps.
            int n = Math.min(Math.min(count - done, FRAME - (int) (mQueued % FRAME)),
                    in.remaining() / (2 * mChannels));
            for (int i = done * mChannels; i < (done + n) * mChannels; i++) {
                in.put((byte) src[i]);
                in.put((byte) (src[i] >> 8));
            }
            long pts = ptsUs + (long) done * 1_000_000L / mRate;
            if (mQueued % FRAME == 0) {
                mPts.push(pts);
            }
            mCodec.queueInputBuffer(index, 0, n * 2 * mChannels, pts, 0);
            mQueued += n;
            done += n;
            drain(false);
        }
    }

    /** Ends the stream, writes the frames still inside the encoder, and releases it. */
    void finish() {
        if (mReleased) {
            return;
        }
        try {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US * 10);
            if (index >= 0) {
                mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "finishing the AAC stream failed: " + e.getMessage());
        }
        release();
    }

    void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        try {
            mCodec.stop();
        } catch (RuntimeException ignored) {
        }
        mCodec.release();
    }

    private void drain(boolean untilEnd) {
        int idle = 0;
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd || ++idle > 100) {
                    return;
                }
                continue;
            }
            if (index < 0) {
                // Format or buffer changes carry nothing to write.
                continue;
            }
            boolean end = (mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // The codec config is the AudioSpecificConfig, which the track already carries.
            if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
                ByteBuffer out = mCodec.getOutputBuffer(index);
                mInfo.presentationTimeUs = mPts.pop();
                mCallback.onEncoded(out, mInfo);
            }
            mCodec.releaseOutputBuffer(index, false);
            if (end) {
                return;
            }
        }
    }

    /** {@code hz} when AAC's table has it, else the nearest rate the encoder takes. */
    private static int tableRate(int hz) {
        if (AnnexB.samplingFrequencyIndex(hz) >= 0) {
            return hz;
        }
        int best = RATES[0];
        for (int r : RATES) {
            if (Math.abs(r - hz) < Math.abs(best - hz)) {
                best = r;
            }
        }
        return best;
    }
}
