/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.svg): hands the SVG text
 * of an IconData to Glide as a stream.
 */
package com.lanmetro.glidelib.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.deviceicon.imp.IconData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IconDataModelLoaderFactory implements ModelLoaderFactory<IconData, InputStream> {

    @NonNull
    @Override
    public ModelLoader<IconData, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<IconData, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull IconData model, int width, int height, @NonNull Options options) {
                return new LoadData<>(new ObjectKey(model), new SvgFetcher(model));
            }

            @Override
            public boolean handles(@NonNull IconData model) {
                return true;
            }
        };
    }

    @Override
    public void teardown() {
    }

    /** Streams the SVG text of an icon. */
    static class SvgFetcher implements DataFetcher<InputStream> {
        private final IconData mIcon;

        SvgFetcher(IconData icon) {
            mIcon = icon;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            if (mIcon == null || mIcon.getSvg() == null || mIcon.getSvg().isEmpty()) {
                callback.onLoadFailed(new IOException("no icon"));
                return;
            }
            callback.onDataReady(new ByteArrayInputStream(mIcon.getSvg().getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
