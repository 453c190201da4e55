/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib), which is not available:
 * a Glide model for an image on a server, tagged with the server's unique id so that the disk cache
 * can group (and drop) the entries of one server.
 */
package com.lanmetro.glidelib.ssl;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ServerUrlWrapper implements Key {

    private final String mServerUid;
    private final String mUrl;
    private final String mCacheKey;
    private final Object mExtra;

    /**
     * @param serverUid the unique id of the server the image is on ("" when unknown)
     * @param url       the image's URL
     * @param cacheKey  the key the image is cached under (the URL when null)
     * @param extra     extra data for the loader, may be null
     */
    public ServerUrlWrapper(String serverUid, String url, String cacheKey, Object extra) {
        mServerUid = serverUid == null ? "" : serverUid;
        mUrl = url;
        mCacheKey = cacheKey != null ? cacheKey : url;
        mExtra = extra;
    }

    public String getServerUid() {
        return mServerUid;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCacheKey() {
        return mCacheKey;
    }

    public Object getExtra() {
        return mExtra;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((mServerUid + "|" + mCacheKey).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerUrlWrapper)) return false;
        ServerUrlWrapper other = (ServerUrlWrapper) o;
        return mServerUid.equals(other.mServerUid) && String.valueOf(mCacheKey).equals(String.valueOf(other.mCacheKey));
    }

    @Override
    public int hashCode() {
        return 31 * mServerUid.hashCode() + String.valueOf(mCacheKey).hashCode();
    }

    @Override
    public String toString() {
        return "ServerUrlWrapper{" + mServerUid + ", " + mUrl + "}";
    }
}
