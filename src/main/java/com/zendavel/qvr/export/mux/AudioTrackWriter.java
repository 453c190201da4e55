package com.zendavel.qvr.export.mux;

import android.media.MediaCodec;
import android.util.Log;

import com.zendavel.qvr.export.ExportSink;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns a recording's audio into the AAC track of an MP4.
 *
 * <p>Sound fourccs starting with {@code qAAC}, {@code 0AAC} or {@code AAC} pass straight
 * through; anything else is conformed to PCM and encoded to AAC. When no track can be
 * made, the file is left video-only and {@link #audioOmitted()} reports it.</p>
 */
final class AudioTrackWriter {

    /** The container the audio track is written into. */
    interface Output {
        /** Whether the container will take samples at the moment. */
        boolean acceptsSamples();

        /**
         * Add an AAC track carrying {@code esds}. Returns the track index, or a
         * negative value when the container refuses, which is treated as "no track".
         */
        int addAudioTrack(int sampleRate, int channels, byte[] esds);

        void writeAudioSample(ByteBuffer onePackedAccessUnit,
                              MediaCodec.BufferInfo info) throws IOException;
    }

    private static final String TAG = "AudioTrackWriter";

    /** Frames of silence fed to the encoder per call: one AAC frame. */
    private static final int SILENCE_FRAMES = 1024;

    private final Output mOut;
    private final PtsMapper mPts;
    private final long mBaseMs;
    private final ExportSink.Stats mStats;

    /** Reused for every passthrough sample. */
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    private int mTrack = -1;
    /** The rate the track was declared with: AAC's own when passthrough, the encoder's otherwise. */
    private int mTrackRate;
    /** Set when the file is left without audio. */
    private boolean mOmitted;

    private AudioConformer mConformer;
    private AacEncoder mEncoder;
    private AudioClock mClock;
    /** Set once building an encoder failed, so it is not tried again. */
    private boolean mEncoderRefused;

    private short[] mSilence;
    /** Whether any audio was written or fed to the encoder. */
    private boolean mUsable;

    AudioTrackWriter(Output out, PtsMapper pts, long timelineBaseMs, ExportSink.Stats stats) {
        mOut = out;
        mPts = pts;
        mBaseMs = timelineBaseMs;
        mStats = stats;
    }

    /**
     * Decide the fate of the track from the sound format. Called once, before any
     * sample arrives.
     */
    void setFormat(String soundFourcc, int sampleRate, int bitsPerSample, int channels) {
        // A non-positive rate ends setup here, so no conformer, clock or track exists and every
        // later write returns at once.
        if (sampleRate <= 0) {
            // Without a sample rate there is no audio timeline to build.
            Log.w(TAG, "the GOP header carries no audio sample rate, leaving the file video-only");
            mOmitted = true;
            return;
        }

        // A channel count of 0 or less is treated as mono; for example, 0 becomes 1.
        int channelCount = Math.max(1, channels);
        boolean passthrough = isAac(soundFourcc);

        // The 0 is only a placeholder: the encoded path replaces it with the encoder's rate before
        // the table check below.
        int trackRate = passthrough ? sampleRate : 0;
        if (!passthrough) {
            mEncoder = createEncoder(sampleRate, channelCount);
            if (mEncoder == null) {
                mOmitted = true;
                return;
            }
            // The track declares whatever rate the encoder settled on.
            trackRate = mEncoder.sampleRate();
        }

        // The AudioSpecificConfig can only name the rates of AAC's sampling frequency
        // table; checked before any sample arrives, so the failure costs the audio and
        // never the file.
        if (AnnexB.samplingFrequencyIndex(trackRate) < 0) {
            Log.w(TAG, "AAC cannot describe " + trackRate + " Hz, leaving the file video-only");
            releaseEncoder();
            mOmitted = true;
            return;
        }

        try {
            mTrack = mOut.addAudioTrack(trackRate, channelCount,
                    AnnexB.audioSpecificConfig(trackRate, channelCount));
        } catch (Exception e) {
            Log.w(TAG, "the container refused the audio track: " + e.getMessage());
            // A thrown refusal is handled like a negative index, so both end in a video-only file.
            mTrack = -1;
        }
        if (mTrack < 0) {
            releaseEncoder();
            mOmitted = true;
            return;
        }
        mTrackRate = trackRate;

        // Converted samples arrive at the source rate, so the conformer and the clock run
        // on that rate; passthrough never resamples, so its arriving rate is the track's.
        int arrivingRate = passthrough ? trackRate : sampleRate;
        mConformer = new AudioConformer(new AudioConformer.Spec(arrivingRate, channelCount, passthrough));
        mClock = new AudioClock(arrivingRate);

        mStats.audioCodec = "AAC";
        mStats.audioSampleRate = trackRate;
        mStats.audioChannels = channelCount;
        Log.d(TAG, "audio track: " + soundFourcc + " " + sampleRate + " Hz " + channels
                + "ch " + bitsPerSample + " bit → AAC " + trackRate + " Hz " + channelCount + "ch"
                + (passthrough ? ", passthrough" : ", encoded"));
    }

    boolean hasTrack() {
        return mTrack >= 0;
    }

    /** Whether the file ends up without usable audio. */
    boolean audioOmitted() {
        // Audio also counts as omitted when a track was declared but nothing was ever written or
        // fed to it. Here && binds tighter than ||.
        return mOmitted || mTrack >= 0 && !mUsable;
    }

    /** One audio recording row at {@code ptsMs}. */
    void write(byte[] data, int off, int len, long ptsMs) throws IOException {
        AudioConformer conformer = mConformer;
        AudioClock clock = mClock;
        // Rows arriving before setFormat built a track, or after finish or abort closed the
        // conformer, are ignored.
        if (mTrack < 0 || conformer == null || clock == null || len <= 0) {
            return;
        }
        // Rows before the first video sample starts the container are dropped, not queued. Rows
        // past the timeline end are dropped too.
        if (!mOut.acceptsSamples() || mPts.afterEnd(ptsMs)) {
            return;
        }

        AudioConformer.Verdict verdict = conformer.conform(data, off, len);

        if (verdict == AudioConformer.Verdict.PASSTHROUGH) {
            // The whole array is wrapped. The conformer's offset and length pick out the access
            // unit, and its own timestamp is mapped to microseconds.
            mInfo.set(conformer.off(), conformer.len(), mPts.toUs(mTrack, ptsMs), 0);
            mOut.writeAudioSample(ByteBuffer.wrap(data), mInfo);
            mStats.audioFrames++;
            mStats.bytes += conformer.len();
            mUsable = true;
            return;
        }

        int frames = conformer.frames();
        if (frames <= 0) {
            return;
        }
        AacEncoder encoder = encoder();
        if (encoder == null) {
            return;
        }

        // The plan fills a gap before this row with silence and trims frames that overlap audio
        // already encoded.
        AudioClock.Plan plan = clock.plan(ptsMs, frames);
        if (plan.silenceFrames > 0) {
            feedSilence(encoder, clock, plan.silenceFrames);
        }
        // This can be zero or negative when the whole row overlaps earlier audio; nothing of the
        // row is encoded then.
        int toEncode = frames - plan.dropFrames;

        if (verdict == AudioConformer.Verdict.SILENCE) {
            // A silent row is encoded as AAC silence of the same duration.
            if (toEncode > 0) {
                feedSilence(encoder, clock, toEncode);
            }
            return;
        }

        short[] pcm = conformer.pcm();
        if (pcm == null || toEncode <= 0) {
            return;
        }

        if (plan.dropFrames > 0) {
            int channels = conformer.spec().channels;
            // Moves the kept frames to the front of the buffer. For example, stereo with 100 of
            // 1024 frames dropped copies 2 × 924 = 1848 shorts from index 200 to index 0.
            System.arraycopy(pcm, plan.dropFrames * channels, pcm, 0, channels * toEncode);
        }
        // The timestamp is read before advancing, so it marks the first frame of this chunk.
        encoder.feed(pcm, toEncode, containerUs(clock));
        clock.advance(toEncode);
        mUsable = true;
    }

    void finish() {
        // A declared track that no frame has reached yet gets one AAC frame of silence.
        if (mTrack >= 0 && mStats.audioFrames == 0) {
            // The audio track is never left without samples.
            writeSilentFrame();
        }
        // The field is cleared before finishing, so no later call reaches this encoder.
        AacEncoder encoder = mEncoder;
        mEncoder = null;
        if (encoder != null) {
            encoder.finish();
        }
        closeConformer();
    }

    void abort() {
        releaseEncoder();
        closeConformer();
    }

    // ── converted path ──────────────────────────────────────────────────

    /** Receives each encoded AAC frame and writes it to the container. */
    private void onEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mTrack < 0 || info.size <= 0) {
            return;
        }
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        bi.set(info.offset, info.size, mPts.monotonic(mTrack, info.presentationTimeUs), 0);
        // A failed write drops one AAC frame and nothing else.
        try {
            mOut.writeAudioSample(buffer, bi);
            mStats.audioFrames++;
            mStats.bytes += info.size;
        } catch (Exception e) {
            Log.w(TAG, "dropping an encoded audio frame: " + e.getMessage());
        }
    }

    private AacEncoder encoder() {
        // Once building has failed, null is returned without trying again on every row.
        if (mEncoder != null || mEncoderRefused) {
            return mEncoder;
        }
        AudioConformer conformer = mConformer;
        if (conformer == null) {
            return null;
        }
        AudioConformer.Spec spec = conformer.spec();
        mEncoder = createEncoder(spec.sampleRate, spec.channels);
        // The track rate was fixed when it was declared. An encoder built later at another rate is
        // still used, and the mismatch is only logged.
        if (mEncoder != null && mEncoder.sampleRate() != mTrackRate) {
            Log.w(TAG, "converted audio encoded at " + mEncoder.sampleRate()
                    + " Hz on a " + mTrackRate + " Hz track, so it plays at the wrong speed");
        }
        return mEncoder;
    }

    /** Returns null, and remembers the refusal, when no encoder can be built. */
    private AacEncoder createEncoder(int sampleRate, int channels) {
        try {
            return new AacEncoder(sampleRate, channels, this::onEncoded);
        } catch (IOException e) {
            Log.w(TAG, "no usable AAC encoder: " + e.getMessage());
            // This flag is also what keeps encoder() from retrying after setFormat failed to build
            // one.
            mEncoderRefused = true;
            return null;
        }
    }

    private void feedSilence(AacEncoder encoder, AudioClock clock, int frames) {
        AudioConformer conformer = mConformer;
        int channels = conformer != null ? conformer.spec().channels : 1;
        // Reused across calls and grown when needed.
        if (mSilence == null || mSilence.length < channels * SILENCE_FRAMES) {
            mSilence = new short[channels * SILENCE_FRAMES];
        }
        // Silence is fed in chunks of at most one AAC frame; for example, 2500 frames go as 1024,
        // 1024 and 452.
        for (int remaining = frames; remaining > 0; ) {
            int n = Math.min(remaining, SILENCE_FRAMES);
            encoder.feed(mSilence, n, containerUs(clock));
            clock.advance(n);
            remaining -= n;
        }
    }

    private void writeSilentFrame() {
        AudioClock clock = mClock;
        AacEncoder encoder = encoder();
        if (encoder == null || clock == null) {
            return;
        }
        feedSilence(encoder, clock, SILENCE_FRAMES);
    }

    /** Where the clock's current position sits on the container timeline, in microseconds. */
    private long containerUs(AudioClock clock) {
        // The anchor is measured from the timeline base and clamped at 0. For example, an anchor
        // of 10,250 ms on a 10,000 ms base gives 250,000 µs plus the clock position.
        long anchorUs = clock.isAnchored() ? Math.max(0, (clock.anchorMs() - mBaseMs) * 1000) : 0;
        return anchorUs + clock.positionUs();
    }

    // ── housekeeping ────────────────────────────────────────────────────

    private void releaseEncoder() {
        AacEncoder encoder = mEncoder;
        mEncoder = null;
        if (encoder != null) {
            try {
                // Failures while releasing are ignored, so abort and setup failures always go on
                // to the next cleanup step.
                encoder.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void closeConformer() {
        AudioConformer conformer = mConformer;
        mConformer = null;
        if (conformer != null) {
            conformer.close();
        }
    }

    private static boolean isAac(String soundFourcc) {
        // Null is never AAC. The prefix match ignores case, so "aac" also counts.
        return soundFourcc != null && (prefix(soundFourcc, "qAAC")
                || prefix(soundFourcc, "0AAC") || prefix(soundFourcc, "AAC"));
    }

    private static boolean prefix(String s, String p) {
        return s.length() >= p.length() && s.regionMatches(true, 0, p, 0, p.length());
    }
}
