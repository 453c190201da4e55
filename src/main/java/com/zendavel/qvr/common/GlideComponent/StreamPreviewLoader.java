/*
 * Glide model loader for stream URL wrappers. It keys each request by the wrapper's cache key and
 * loads it through a new StreamPreviewFetcher.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class StreamPreviewLoader implements ModelLoader<StreamPreviewWrapper, Bitmap> {
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull StreamPreviewWrapper streamPreviewURL, int width, int height, @NonNull Options options) {
        // The requested width and height are not passed on; the fetcher returns the decoded frame
        // as the decoder delivers it.
        return new LoadData<>(new ObjectKey(streamPreviewURL.getCacheKey()), new StreamPreviewFetcher(streamPreviewURL));
    }

    @Override
    public boolean handles(@NonNull StreamPreviewWrapper streamPreviewURL) {
        return streamPreviewURL.isStreamURL();
    }
}
