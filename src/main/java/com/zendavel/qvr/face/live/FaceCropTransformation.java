package com.zendavel.qvr.face.live;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.security.MessageDigest;

/**
 * Glide transform that crops a photo around a face bbox. The bbox is normalized
 * top-left (minX,minY)-(maxX,maxY). The crop grows the bbox 1.2× on its long
 * side and 1.5× on its short side, capped so it does not spill past the image
 * edge, and is then clipped to the image bounds.
 *
 * <p>Implements equals/hashCode/disk key so Glide caches the transformed bitmap
 * per face. {@link #applyTo} downsamples and overrides the source decode to a
 * size derived from the view width and the crop, capped at {@link #MAX_DECODE_PX}.
 */
public final class FaceCropTransformation extends BitmapTransformation {

    private static final String ID = "com.zendavel.qvr.face.live.FaceCropTransformation";
    /** Hard ceiling on the decode dimension, to bound decode memory. */
    private static final int MAX_DECODE_PX = 1080;

    private final float mMinX, mMinY, mMaxX, mMaxY;

    public FaceCropTransformation(float minX, float minY, float maxX, float maxY) {
        // Bounds are clamped before storing. So equals, hashCode and the disk key see the clamped
        // values, and inputs that differ only outside 0–1 share a cache entry.
        mMinX = clamp01(minX);
        mMinY = clamp01(minY);
        mMaxX = clamp01(maxX);
        mMaxY = clamp01(maxY);
    }

    /**
     * Apply {@code t} to {@code builder} with a view-sized decode downsample/override
     * (see {@link #decodePx}). A null transformation returns {@code builder} untouched.
     */
    public static <T> RequestBuilder<T> applyTo(RequestBuilder<T> builder, FaceCropTransformation t, ImageView view) {
        if (t == null) return builder;
        int ov = t.decodePx(fixedWidthPx(view));
        // With AT_LEAST, the decoded bitmap is at least ov on its limiting side, so the cropped
        // part still roughly fills the view.
        return builder.downsample(DownsampleStrategy.AT_LEAST).override(ov, ov).transform(t);
    }

    /**
     * The square decode dimension for a crop viewed at {@code viewPx} (view width):
     * the view width divided by the crop's smaller normalized side, capped at
     * {@link #MAX_DECODE_PX}. A non-positive view or a degenerate bbox falls back
     * to the cap.
     */
    public int decodePx(int viewPx) {
        float cropW = mMaxX - mMinX, cropH = mMaxY - mMinY, crop = Math.min(cropW, cropH);
        if (crop <= 0 || viewPx <= 0) return MAX_DECODE_PX;
        // Example: a 200 px view and a crop side of 0.25 give 800. A crop side of 0.1 would give
        // 2000, which is capped to 1080.
        return (int) Math.min((float) MAX_DECODE_PX, Math.ceil(viewPx / crop));
    }

    /** ImageView's fixed layout width in px, else its current width (0 if not laid out). */
    private static int fixedWidthPx(ImageView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only an explicit width counts. MATCH_PARENT and WRAP_CONTENT are negative and fall
        // through to the measured width.
        if (lp != null && lp.width > 0) return lp.width;
        return view.getWidth();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outW, int outH) {
        int W = toTransform.getWidth(), H = toTransform.getHeight();
        // A degenerate bbox or an empty source returns the source unchanged. outW and outH are
        // never used, so the crop is not scaled.
        if (W <= 0 || H <= 0 || mMaxX <= mMinX || mMaxY <= mMinY) return toTransform;
        float fw = mMaxX - mMinX, fh = mMaxY - mMinY;
        // The long side of the bbox grows 1.2×, the short side 1.5×.
        float fx = (fw > fh) ? 1.2f : 1.5f;
        float fy = (fw > fh) ? 1.5f : 1.2f;
        // Cap the growth by the room on the side of the image the bbox centre lies in.
        float s = (fw * 0.5f + mMinX > 0.5f) ? Math.min(fx, (1.0f - mMinX) / fw) : Math.min(fx, (mMinX + fw) / fw);
        float t = (fh * 0.5f + mMinY > 0.5f) ? Math.min(fy, (1.0f - mMinY) / fh) : Math.min(fy, (mMinY + fh) / fh);
        float growW = (s - 1.0f) * fw, growH = (t - 1.0f) * fh;
        // The growth is split evenly, so the crop stays centred on the bbox.
        int x = Math.round((mMinX - growW * 0.5f) * W), y = Math.round((mMinY - 0.5f * growH) * H);
        int w = Math.round((fw + growW) * W), h = Math.round((fh + growH) * H);
        // Rounding and growth can still overshoot the image. The crop is shifted and shrunk to fit
        // inside W×H.
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        if (x + w > W) w = W - x;
        if (y + h > H) h = H - y;
        if (w <= 0 || h <= 0) return toTransform;
        return Bitmap.createBitmap(toTransform, x, y, w, h);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof FaceCropTransformation)) return false;
        FaceCropTransformation other = (FaceCropTransformation) o;
        // Float.compare agrees with floatToIntBits in hashCode, so equal instances always hash
        // alike.
        return Float.compare(other.mMinX, mMinX) == 0 && Float.compare(other.mMinY, mMinY) == 0
                && Float.compare(other.mMaxX, mMaxX) == 0 && Float.compare(other.mMaxY, mMaxY) == 0;
    }

    @Override public int hashCode() {
        int r = ID.hashCode();
        r = 31 * r + Float.floatToIntBits(mMinX);
        r = 31 * r + Float.floatToIntBits(mMinY);
        r = 31 * r + Float.floatToIntBits(mMaxX);
        r = 31 * r + Float.floatToIntBits(mMaxY);
        return r;
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest) {
        // ID keeps these disk-cache entries apart from other transformations. The four bounds make
        // the key unique per face box.
        messageDigest.update(ID.getBytes(CHARSET));
        messageDigest.update(Float.toString(mMinX).getBytes(CHARSET));
        messageDigest.update(Float.toString(mMinY).getBytes(CHARSET));
        messageDigest.update(Float.toString(mMaxX).getBytes(CHARSET));
        messageDigest.update(Float.toString(mMaxY).getBytes(CHARSET));
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }
}
