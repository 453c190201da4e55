/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.svg): hands the SVG text
 * of an IconData to Glide as a stream (also for DeviceIconModelLoaderFactory).
 */
package com.lanmetro.glidelib.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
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
import java.util.function.Function;

public class IconDataModelLoaderFactory implements ModelLoaderFactory<IconData, InputStream> {

    @NonNull
    @Override
    public ModelLoader<IconData, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return svgLoader(icon -> icon);
    }

    /**
     * A loader that streams the SVG text of the icon iconOf gives for a model; a model that is a
     * Glide key is its own cache key.
     */
    static <M> ModelLoader<M, InputStream> svgLoader(Function<M, IconData> iconOf) {
        return new ModelLoader<M, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull M model, int width, int height, @NonNull Options options) {
                return new LoadData<>(model instanceof Key ? (Key) model : new ObjectKey(model),
                        new SvgFetcher(iconOf.apply(model)));
            }

            @Override
            public boolean handles(@NonNull M model) {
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
