/*
 * Glide factory that builds StreamPreviewLoader instances for stream preview wrappers. The factory
 * holds no resources, so teardown has nothing to release.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class StreamPreviewLoaderFactory implements ModelLoaderFactory<StreamPreviewWrapper, Bitmap> {
    @NonNull
    @Override
    public ModelLoader<StreamPreviewWrapper, Bitmap> build(@NonNull MultiModelLoaderFactory unused) {
        // A new loader for each build. Loaders keep no state, so instances are interchangeable.
        return new StreamPreviewLoader();
    }

    @Override
    public void teardown() {
    }
}
