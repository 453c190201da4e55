package com.zendavel.qvr.decoder;

import android.graphics.Bitmap;

/**
 * A small ring of reusable ARGB_8888 Bitmaps, each padded by a fixed extra height.
 *
 * acquire() returns the Bitmap of the current write slot, recreating it (and dropping
 * all other slots) when the frame dimensions change. advance() moves to the next slot.
 */
public class DecoderBitmapPool {

    /**
     * Three slots let a frame be written into one Bitmap while up to two earlier frames are still
     * held elsewhere.
     */
    private static final int POOL_SIZE = 3;
    public static final int MAX_DIMENSION = 16384;
    /**
     * Limits the pixel count separately from each side: 7680x4320 (33,177,600 pixels) passes,
     * 16384x16384 is rejected.
     */
    private static final long MAX_PIXELS = 50_000_000L;

    private final Bitmap[] mPool = new Bitmap[POOL_SIZE];
    private int mWriteIndex = 0;
    private final int mExtraHeight;

    public DecoderBitmapPool(int extraHeight) {
        mExtraHeight = extraHeight;
    }

    public static boolean isValidSize(int width, int height) {
        if (width <= 0 || height <= 0) return false;
        if (width > MAX_DIMENSION || height > MAX_DIMENSION) return false;
        // The product is taken in long.
        return (long) width * height <= MAX_PIXELS;
    }

    /**
     * Returns the current write slot, creating or recreating the Bitmap if needed,
     * or null if the padded size is not valid.
     */
    public Bitmap acquire(int width, int height) {
        // The padded height is what gets checked, so a height within the limit can still fail once
        // mExtraHeight is added.
        if (!isValidSize(width, mExtraHeight + height)) return null;

        int totalHeight = height + mExtraHeight;
        Bitmap slot = mPool[mWriteIndex];
        if (slot == null) {
            slot = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
            mPool[mWriteIndex] = slot;
        } else if (slot.getWidth() != width || slot.getHeight() != totalHeight) {
            // On any size change every slot is dropped, so a slot of the old size is never
            // returned. The other slots are rebuilt only when advance reaches them.
            for (int i = 0; i < POOL_SIZE; i++) mPool[i] = null;
            slot = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
            mPool[mWriteIndex] = slot;
        }
        return slot;
    }

    /**
     * True when acquire would create a new Bitmap for the current slot. Check it before acquire,
     * because acquire makes it false.
     */
    public boolean didResize(int width, int height) {
        int totalHeight = height + mExtraHeight;
        Bitmap slot = mPool[mWriteIndex];
        return slot == null || slot.getWidth() != width || slot.getHeight() != totalHeight;
    }

    /**
     * Advances to the next slot for the next frame.
     */
    public void advance() {
        // Cycles 0, 1, 2, 0. Calling acquire twice without advance returns the same Bitmap.
        mWriteIndex = (mWriteIndex + 1) % POOL_SIZE;
    }

    public void release() {
        // This only drops the references, without recycling the Bitmaps; a later acquire creates
        // new ones.
        for (int i = 0; i < POOL_SIZE; i++) mPool[i] = null;
    }
}
