/*
 * Glide factory that produces ViewPreviewLoader instances for matrix view descriptions. The loader
 * keeps no state and the factory holds no resources, so teardown is empty.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

public class ViewPreviewLoaderFactory implements ModelLoaderFactory<QMatrixViewInfo, Bitmap> {
    @NonNull
    @Override
    public ModelLoader<QMatrixViewInfo, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ViewPreviewLoader();
    }

    @Override
    public void teardown() {
    }
}
