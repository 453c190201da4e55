/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.ssl.ServerUrLoader): loads
 * the image a ServerUrlWrapper names over HTTP(S), trusting the server's certificate as the rest
 * of the app does (HttpRequestSSLUtil keyed by the server's unique id).
 */
package com.lanmetro.glidelib.ssl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ServerUrLoader implements ModelLoader<ServerUrlWrapper, InputStream> {
    private final Context mContext;
    private final int mTimeoutMs;

    public ServerUrLoader(Context context, int timeoutSeconds) {
        mContext = context;
        mTimeoutMs = timeoutSeconds * 1000;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ServerUrlWrapper model, int width, int height, @NonNull Options options) {
        return new LoadData<>(model, new Fetcher(model));
    }

    @Override
    public boolean handles(@NonNull ServerUrlWrapper model) {
        String url = model.getUrl();
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Fetches one image. */
    private class Fetcher implements DataFetcher<InputStream> {
        private final ServerUrlWrapper mModel;
        private volatile HttpURLConnection mConnection;
        private volatile boolean mCancelled;

        Fetcher(ServerUrlWrapper model) {
            mModel = model;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mModel.getUrl()).openConnection();
                mConnection = connection;
                if (connection instanceof HttpsURLConnection)
                    new HttpRequestSSLUtil(mContext, mModel.getServerUid()).setConnectionInfo((HttpsURLConnection) connection);
                connection.setConnectTimeout(mTimeoutMs);
                connection.setReadTimeout(mTimeoutMs);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                if (mCancelled)
                    return;
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    callback.onLoadFailed(new HttpException(connection.getResponseMessage(), status));
                    return;
                }
                callback.onDataReady(connection.getInputStream());
            } catch (Exception e) {
                callback.onLoadFailed(e instanceof IOException ? e : new IOException(e));
            }
        }

        @Override
        public void cleanup() {
            HttpURLConnection connection = mConnection;
            if (connection != null)
                connection.disconnect();
            mConnection = null;
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }

    /** Builds ServerUrLoaders with the given connect/read timeout in seconds. */
    public static class Factory implements ModelLoaderFactory<ServerUrlWrapper, InputStream> {
        private final Context mContext;
        private final int mTimeoutSeconds;

        public Factory(Context context, int timeoutSeconds) {
            mContext = context;
            mTimeoutSeconds = timeoutSeconds;
        }

        @NonNull
        @Override
        public ModelLoader<ServerUrlWrapper, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ServerUrLoader(mContext, mTimeoutSeconds);
        }

        @Override
        public void teardown() {
        }
    }
}
