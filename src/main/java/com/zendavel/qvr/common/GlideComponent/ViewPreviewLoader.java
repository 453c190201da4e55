/*
 * Glide model loader for matrix view descriptions. It keys each request and passes it to a
 * ViewPreviewFetcher with the requested size.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

public class ViewPreviewLoader implements ModelLoader<QMatrixViewInfo, Bitmap> {
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull QMatrixViewInfo viewInfo, int width, int height, @NonNull Options options) {
        // The key joins the view's toString with a static discriminator, so changing the
        // discriminator invalidates every cached view preview.
        return new LoadData<>(
                new ObjectKey(viewInfo.toString() + "|" + QMatrixViewInfo.previewCacheDiscriminator()),
                new ViewPreviewFetcher(viewInfo, width, height));
    }

    @Override
    public boolean handles(@NonNull QMatrixViewInfo viewInfo) {
        return viewInfo != null;
    }
}
