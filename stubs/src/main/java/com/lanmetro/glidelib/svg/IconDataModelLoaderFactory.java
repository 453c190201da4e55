/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.svg): hands the SVG text
 * of an IconData to Glide as a stream.
 */
package com.lanmetro.glidelib.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetro.glidelib.LocalBytesFetcher;
import com.zendavel.deviceicon.imp.IconData;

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
    static class SvgFetcher extends LocalBytesFetcher {
        private final IconData mIcon;

        SvgFetcher(IconData icon) {
            mIcon = icon;
        }

        @Override
        protected byte[] read() throws IOException {
            if (mIcon == null || mIcon.getSvg() == null || mIcon.getSvg().isEmpty())
                throw new IOException("no icon");
            return mIcon.getSvg().getBytes(StandardCharsets.UTF_8);
        }
    }
}
