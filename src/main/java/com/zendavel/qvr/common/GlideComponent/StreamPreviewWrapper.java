/*
 * Describes one stream preview request: the URL, an optional smart-search mapping with a
 * draw-white flag, an optional fixed cache key, and an optional precise-snapshot target with its
 * window. StreamPreviewLoader uses it to pick the models it handles and to build the cache key.
 * StreamPreviewFetcher reads the URL type, the TLS flag and the precise settings from it. equals
 * and hashCode both go through getCacheKey, so URLs that differ only in sid compare equal.
 */
package com.zendavel.qvr.common.GlideComponent;

import java.util.HashMap;
import java.util.Map;

public class StreamPreviewWrapper {
    protected boolean mDrawWhite = false;
    protected String mStrUrl = "";
    /**
     * Empty by default. The third constructor can store null, and callers check for that.
     */
    protected Map<String,Object> mSmartSearchResult = new HashMap<>();

    protected boolean mPreciseSnapshot = false;
    protected long mTargetTimestampMs = 0;
    protected long mPreciseWindowMs = DEFAULT_PRECISE_WINDOW_MS;
    /**
     * When non-empty, used in place of the cache key derived from the URL.
     */
    protected String mFixedCacheKey = null;

    /**
     * Used when no window is given or the given one is not positive.
     */
    public static final long DEFAULT_PRECISE_WINDOW_MS = 30000L;

    public StreamPreviewWrapper(String url) {
        mStrUrl = url;
    }
    public StreamPreviewWrapper(String url, String previewName) {
        mStrUrl = url;
        mFixedCacheKey = previewName;
    }
    public StreamPreviewWrapper(String url, Map<String,Object> mapping, boolean drawWhite) {
        mSmartSearchResult = mapping;
        mStrUrl = url;
        mDrawWhite = drawWhite;
    }

    public String getUrl(){
        return mStrUrl;
    }

    public StreamPreviewWrapper enablePreciseSnapshot(long targetTimestampMs) {
        return enablePreciseSnapshot(targetTimestampMs, DEFAULT_PRECISE_WINDOW_MS);
    }

    /**
     * A target of zero or less turns precise mode off but is still stored. A non-positive window
     * falls back to the default. Returns this so calls can be chained.
     */
    public StreamPreviewWrapper enablePreciseSnapshot(long targetTimestampMs, long windowMs) {
        mPreciseSnapshot = targetTimestampMs > 0;
        mTargetTimestampMs = targetTimestampMs;
        mPreciseWindowMs = windowMs > 0 ? windowMs : DEFAULT_PRECISE_WINDOW_MS;
        return this;
    }

    public boolean isPreciseSnapshot() {
        return mPreciseSnapshot;
    }

    public long getTargetTimestampMs() {
        return mTargetTimestampMs;
    }

    public long getPreciseWindowMs() {
        return mPreciseWindowMs;
    }

    public boolean isDrawWhite(){
        return mDrawWhite;
    }

    public Map<String,Object> getSmartSearchResult(){
        return mSmartSearchResult;
    }

    /**
     * Precise requests append the target, e.g. base + "&precise=1&ts=100000", so each target is
     * cached on its own and never shares an entry with the plain fetch of the same URL.
     */
    public String getCacheKey() {
        String baseKey;
        if (mFixedCacheKey != null && !mFixedCacheKey.isEmpty()) {
            baseKey = mFixedCacheKey;
        } else {
            baseKey = removeQueryParameter(mStrUrl, "sid");
        }
        return mPreciseSnapshot ? baseKey + "&precise=1&ts=" + mTargetTimestampMs : baseKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StreamPreviewWrapper)) return false;
        StreamPreviewWrapper that = (StreamPreviewWrapper) o;
        return mDrawWhite == that.mDrawWhite
                && mPreciseSnapshot == that.mPreciseSnapshot
                && mTargetTimestampMs == that.mTargetTimestampMs
                && mPreciseWindowMs == that.mPreciseWindowMs
                && objectsEqual(getCacheKey(), that.getCacheKey())
                && objectsEqual(mSmartSearchResult, that.mSmartSearchResult);
    }

    @Override
    public int hashCode() {
        int result = getCacheKey() != null ? getCacheKey().hashCode() : 0;
        result = 31 * result + (mDrawWhite ? 1 : 0);
        result = 31 * result + (mPreciseSnapshot ? 1 : 0);
        result = 31 * result + (int)(mTargetTimestampMs ^ (mTargetTimestampMs >>> 32));
        result = 31 * result + (int)(mPreciseWindowMs ^ (mPreciseWindowMs >>> 32));
        result = 31 * result + (mSmartSearchResult != null ? mSmartSearchResult.hashCode() : 0);
        return result;
    }

    private static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public String removeQueryParameter(final String strQuery, String strParaName){
        String strRet = strQuery;
        try {
            String[] strFullList = null;
            strFullList = strQuery.split(String.format("(\\?|&)%s=[^&]*", strParaName), -1);
            if(strFullList.length != 1){
                strRet = strFullList[0]+((strFullList[1].startsWith("&"))?strFullList[1]:"");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return strRet;
    }

    public boolean isSecureConnection(){
        boolean isSecure = false;
        isSecure = mStrUrl.startsWith("https://");
        return isSecure;
    }

    /**
     * Playback URLs are stream URLs that contain qplay.cgi.
     */
    public boolean isPlayback(){
        return isStreamURL() && (mStrUrl.contains("qplay.cgi"));
    }

    public boolean isStreamURL(){
        return mStrUrl != null && (mStrUrl.contains("getstream.cgi") || mStrUrl.contains("qplay.cgi"));
    }
}
