/*
 * Stand-in for the maker's Glide helper library
 * (com.lanmetro.glidelib.embedded.EmbeddedImageFileLoader): loads the picture embedded in a local
 * media file (a video's or audio file's cover art, else a JPEG's EXIF thumbnail).
 */
package com.lanmetro.glidelib.embedded;

import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetro.glidelib.LocalBytesFetcher;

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
    private static class Fetcher extends LocalBytesFetcher {
        private final File mFile;

        Fetcher(File file) {
            mFile = file;
        }

        @Override
        protected byte[] read() throws IOException {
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
                throw new IOException("no embedded image in " + mFile.getName());
            return picture;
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
