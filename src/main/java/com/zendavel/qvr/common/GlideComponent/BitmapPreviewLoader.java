/*
 * Glide model loader that answers each BitmapPreviewWrapper with a LoadData. The LoadData is keyed
 * by the wrapper's cache key and served by a new BitmapPreviewFetcher.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class BitmapPreviewLoader implements ModelLoader<BitmapPreviewWrapper, Bitmap> {

    public BitmapPreviewLoader() {

    }

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull BitmapPreviewWrapper model, int width, int height, @NonNull Options options) {
        // The key comes only from the wrapper's bitmap, so two wrappers of the same bitmap share
        // cache entries whatever their ROI map or flag.
        return new LoadData<>(new ObjectKey(model.getCacheKey()), new BitmapPreviewFetcher(model));
    }

    @Override
    public boolean handles(@NonNull BitmapPreviewWrapper model) {
        // Every wrapper is accepted.
        return true;
    }
}
