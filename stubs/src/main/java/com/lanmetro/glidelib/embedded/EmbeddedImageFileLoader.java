/*
 * Stand-in for the maker's Glide helper library
 * (com.lanmetro.glidelib.embedded.EmbeddedImageFileLoader): loads the picture embedded in a local
 * media file (a video's or audio file's cover art, else a JPEG's EXIF thumbnail).
 */
package com.lanmetro.glidelib.embedded;

import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EmbeddedImageFileLoader implements ModelLoader<File, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull File model, int width, int height, @NonNull Options options) {
        return new LoadData<>(new ObjectKey("embedded:" + model.getAbsolutePath() + ":" + model.lastModified()),
                new Fetcher(model));
    }

    @Override
    public boolean handles(@NonNull File model) {
        return model.isFile();
    }

    /** Reads the embedded picture of one file. */
    private static class Fetcher implements DataFetcher<InputStream> {
        private final File mFile;

        Fetcher(File file) {
            mFile = file;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            byte[] picture = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mFile.getAbsolutePath());
                picture = retriever.getEmbeddedPicture();
            } catch (RuntimeException ignored) {
                // not a media file: try EXIF below
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing to release
                }
            }
            if (picture == null) {
                try {
                    picture = new ExifInterface(mFile.getAbsolutePath()).getThumbnail();
                } catch (IOException ignored) {
                    // no EXIF
                }
            }
            if (picture == null)
                callback.onLoadFailed(new IOException("no embedded image in " + mFile.getName()));
            else
                callback.onDataReady(new ByteArrayInputStream(picture));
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

    /** Builds EmbeddedImageFileLoaders. */
    public static class Factory implements ModelLoaderFactory<File, InputStream> {
        @NonNull
        @Override
        public ModelLoader<File, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new EmbeddedImageFileLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
