package com.zendavel.qvr.export.mux;

/**
 * Turns one recording audio row into what the AAC track takes: an AAC access unit passed
 * through (its ADTS header cut off), or interleaved 16-bit PCM for the encoder.
 *
 * <p>Rows that are not AAC are the recorders' G.711 audio. A row made only of G.711's zero
 * codes is reported as {@link Verdict#SILENCE}; the law (A or μ) is taken from the zero codes
 * seen, A-law until a μ-law one shows.</p>
 */
final class AudioConformer {

    /** What {@link #conform} made of a row. */
    enum Verdict {
        /** An AAC access unit at {@link #off()}/{@link #len()} of the row. */
        PASSTHROUGH,
        /** {@link #frames()} frames of silence. */
        SILENCE,
        /** {@link #frames()} frames of PCM in {@link #pcm()}. */
        PCM
    }

    /** The format of the arriving audio. */
    static final class Spec {
        final int sampleRate;
        final int channels;
        final boolean passthrough;

        Spec(int sampleRate, int channels, boolean passthrough) {
            this.sampleRate = sampleRate;
            this.channels = Math.max(1, channels);
            this.passthrough = passthrough;
        }
    }

    private final Spec mSpec;
    private short[] mPcm;
    private int mOff;
    private int mLen;
    private int mFrames;
    private boolean mMuLaw;
    private boolean mClosed;

    AudioConformer(Spec spec) {
        mSpec = spec;
    }

    Spec spec() {
        return mSpec;
    }

    /** Looks at {@code len} bytes of {@code data} at {@code off}. */
    Verdict conform(byte[] data, int off, int len) {
        mOff = off;
        mLen = len;
        mFrames = 0;
        if (mSpec.passthrough) {
            // An ADTS header (sync word 0xFFF) is 7 bytes, 9 with its CRC.
            if (len > 7 && (data[off] & 0xff) == 0xff && (data[off + 1] & 0xf0) == 0xf0) {
                int header = (data[off + 1] & 0x01) == 0 ? 9 : 7;
                mOff = off + header;
                mLen = Math.max(0, len - header);
            }
            return Verdict.PASSTHROUGH;
        }
        mFrames = len / mSpec.channels;
        if (isSilent(data, off, len)) {
            return Verdict.SILENCE;
        }
        if (mPcm == null || mPcm.length < len) {
            mPcm = new short[len];
        }
        G711.decode(data, off, len, mPcm, !mMuLaw);
        return Verdict.PCM;
    }

    /** Offset of the access unit a passthrough row holds. */
    int off() {
        return mOff;
    }

    /** Length of the access unit a passthrough row holds. */
    int len() {
        return mLen;
    }

    /** Frames the last converted row holds. */
    int frames() {
        return mFrames;
    }

    /** The last converted row's PCM, interleaved; null once closed. */
    short[] pcm() {
        return mClosed ? null : mPcm;
    }

    void close() {
        mClosed = true;
        mPcm = null;
    }

    /** Whether every byte is a G.711 zero code; notes the law the codes show. */
    private boolean isSilent(byte[] d, int off, int len) {
        boolean aLaw = false;
        boolean muLaw = false;
        for (int i = off; i < off + len; i++) {
            int b = d[i] & 0xff;
            if (b == 0xd5 || b == 0x55) {
                aLaw = true;
            } else if (b == 0xff || b == 0x7f) {
                muLaw = true;
            } else {
                return false;
            }
        }
        if (muLaw && !aLaw) {
            mMuLaw = true;
        } else if (aLaw && !muLaw) {
            mMuLaw = false;
        }
        return len > 0;
    }
}
