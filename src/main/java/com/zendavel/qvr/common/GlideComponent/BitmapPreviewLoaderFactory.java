/*
 * Supplies BitmapPreviewLoader instances to Glide for BitmapPreviewWrapper-to-Bitmap requests;
 * QGlideModule appends this factory to the registry.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class BitmapPreviewLoaderFactory implements ModelLoaderFactory<BitmapPreviewWrapper, Bitmap> {

    @NonNull
    @Override
    public ModelLoader<BitmapPreviewWrapper, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        // The loader holds no state, so teardown has nothing to release.
        return new BitmapPreviewLoader();
    }

    @Override
    public void teardown() {
        // Do nothing.
    }
}
