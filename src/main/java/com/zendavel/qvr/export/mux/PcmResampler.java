package com.zendavel.qvr.export.mux;

/**
 * Sample-rate interpolating resampler with channel mixup/mixdown, 16-bit PCM, no allocations.
 *
 * <p>Uses linear interpolation between neighbouring source frames.
 *
 * <p>The resampler is stateless across calls (no phase carry).
 */
public final class PcmResampler {

    private PcmResampler() {
    }

    /**
     * @param inRate  source sample rate in Hz.
     * @param outRate target sample rate in Hz.
     * @return number of output frames the converter would write for the given input frame
     *     count, or 0 for non-positive arguments.
     */
    public static int outFrames(int inFrames, int inRate, int outRate) {
        if (inFrames <= 0 || inRate <= 0 || outRate <= 0) {
            return 0;
        }
        if (inRate == outRate) {
            return inFrames;
        }
        // Widened to long so inFrames * outRate cannot overflow int. For example, 1024 frames from
        // 48000 to 44100 Hz gives 1024 * 44100 / 48000 = 940, truncated.
        return (int) ((long) inFrames * outRate / inRate);
    }

    /**
     * Resamples {@code in} into {@code out}. The call stops writing when the output buffer
     * runs out.
     *
     * @param in          interleaved 16-bit source.
     * @param inFrames    number of frames in {@code in}.
     * @param inRate      source sample rate.
     * @param inChannels  source channel count.
     * @param outRate     target sample rate.
     * @param outChannels target channel count.
     * @param out         interleaved destination buffer, ideally at least
     *                    {@link #outFrames(int, int, int)} * outChannels shorts.
     * @return actual number of frames written.
     */
    public static int convert(short[] in, int inFrames, int inRate, int inChannels, int outRate,
                              int outChannels, short[] out) {
        if (in == null || out == null || inFrames <= 0 || inRate <= 0 || outRate <= 0
                || inChannels <= 0 || outChannels <= 0) {
            return 0;
        }
        // Limited by both the computed count and what fits in out, so a short out yields fewer
        // frames rather than an exception.
        int capacityFrames = Math.min(outFrames(inFrames, inRate, outRate),
                out.length / outChannels);
        if (capacityFrames <= 0) {
            return 0;
        }

        // Fast pass-through: same rate, same channel count.
        if (inRate == outRate && inChannels == outChannels) {
            // capacityFrames never exceeds inFrames here, so in needs only inFrames * inChannels
            // shorts.
            System.arraycopy(in, 0, out, 0, capacityFrames * outChannels);
            return capacityFrames;
        }

        for (int frame = 0; frame < capacityFrames; frame++) {
            // Map the output frame back to a fractional source frame position. The integer
            // part picks the two source neighbors; the fractional part is the lerp weight.
            long numer = (long) frame * inRate;
            // For example, from 48000 to 44100 Hz, output frame 1 has numer 48000, srcIdx 1 and
            // frac (48000 - 44100) / 44100 ≈ 0.088.
            int srcIdx = (int) (numer / outRate);
            if (srcIdx > inFrames - 1) {
                srcIdx = inFrames - 1;
            }
            int next = srcIdx + 1;
            // The last source frame has no right neighbour, so it is held rather than read past
            // the end.
            if (next >= inFrames) {
                next = srcIdx;
            }
            float frac = inRate == outRate ? 0f
                    : (float) (numer - (long) srcIdx * outRate) / (float) outRate;

            int inBase = srcIdx * inChannels;
            int nextBase = next * inChannels;
            int outBase = frame * outChannels;

            if (outChannels == inChannels) {
                for (int ch = 0; ch < outChannels; ch++) {
                    out[outBase + ch] = interpolate(in[inBase + ch], in[nextBase + ch], frac);
                }
            } else if (outChannels == 1) {
                // Mono downmix: average the (lerp'd) source channels.
                int sum = 0;
                for (int ch = 0; ch < inChannels; ch++) {
                    sum += interpolate(in[inBase + ch], in[nextBase + ch], frac);
                }
                // sum is an int, so adding several 16-bit channels cannot wrap before the
                // division.
                out[outBase] = clamp(sum / inChannels);
            } else {
                // Copy the source channels to the leading outputs and pad any extra output
                // channels with the last source channel.
                for (int ch = 0; ch < outChannels; ch++) {
                    // This branch also handles fewer output channels than 1 source channel would
                    // suggest: only the first outChannels source channels are used. Mono to stereo
                    // duplicates the single channel.
                    int srcCh = ch < inChannels ? ch : inChannels - 1;
                    out[outBase + ch] = interpolate(in[inBase + srcCh], in[nextBase + srcCh], frac);
                }
            }
        }
        return capacityFrames;
    }

    /**
     * A frac of 0 returns a unchanged. This also covers the equal-rate case, where frac is fixed
     * at 0.
     */
    private static short interpolate(short a, short b, float frac) {
        if (frac <= 0f) {
            return a;
        }
        int lerp = Math.round(a + (b - a) * frac);
        return clamp(lerp);
    }

    private static short clamp(int v) {
        if (v > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (v < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) v;
    }
}
