package com.zendavel.qvr.export;

import java.util.Arrays;

/**
 * "Has the format changed since the first one was recorded" check: fourcc, width, height
 * and, when both sides have one, the codec-specific data.
 */
public final class FormatChangeDetector {
    private boolean mSeen;
    private String mFourcc;
    private int mWidth;
    private int mHeight;
    /**
     * The array is stored as given, not copied. Changing it afterwards changes later comparisons.
     */
    private byte[] mCsd;

    /** Records the first observed format; later calls are ignored. */
    public void first(String fourcc, int w, int h, byte[] csdConcat) {
        if (mSeen) return;
        mSeen = true;
        mFourcc = fourcc;
        mWidth = w;
        mHeight = h;
        mCsd = csdConcat;
    }

    /**
     * True if this format differs from the first recorded one. The first call records the
     * format and returns false. Codec data is compared only when both sides have some.
     */
    public boolean changed(String fourcc, int w, int h, byte[] csdConcat) {
        if (!mSeen) {
            first(fourcc, w, h, csdConcat);
            return false;
        }
        // fourcc must not be null once a first format is recorded.
        if (fourcc.equals(mFourcc) && w == mWidth && h == mHeight) {
            // Missing or empty codec data on either side counts as unchanged.
            if (csdConcat != null && csdConcat.length != 0
                    && mCsd != null && mCsd.length != 0) {
                return !Arrays.equals(csdConcat, mCsd);
            }
            return false;
        }
        return true;
    }

    /** True once a first format has been recorded. */
    public boolean hasFirst() {
        return mSeen;
    }
}
