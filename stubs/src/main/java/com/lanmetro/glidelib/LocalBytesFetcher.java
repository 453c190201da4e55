/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib): what its local loaders
 * (embedded pictures, SVG icons) share, a fetcher that hands bytes read on the device to Glide as a
 * stream.
 */
package com.lanmetro.glidelib;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Hands the bytes {@link #read()} gives to Glide as a stream; fails with read's exception. */
public abstract class LocalBytesFetcher implements DataFetcher<InputStream> {

    /** The bytes to load; throws when there are none. */
    protected abstract byte[] read() throws IOException;

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        byte[] bytes;
        try {
            bytes = read();
        } catch (IOException e) {
            callback.onLoadFailed(e);
            return;
        }
        callback.onDataReady(new ByteArrayInputStream(bytes));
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
