/*
 * Bundles a thumbnail, a smart search result map and a white-grid flag into one Glide model.
 * BitmapPreviewLoader takes its cache key from this model, and BitmapPreviewFetcher reads the rest
 * through the getters.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapPreviewWrapper {
    protected Bitmap mBitmap = null;
    /**
     * The constructor replaces this empty map with its argument, which may be null; drawROI treats
     * null as "no ROI".
     */
    protected Map<String, Object> mSmartSearchResult = new HashMap<>();
    protected boolean mDrawWhite = false;

    public BitmapPreviewWrapper(Bitmap _bitmap,Map<String, Object> _smartSearchResult,boolean _drawWhite) {
        mSmartSearchResult = _smartSearchResult;
        mBitmap = _bitmap;
        mDrawWhite = _drawWhite;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }
    public Map<String, Object> getSmartSearchResult(){
        return mSmartSearchResult;
    }
    public boolean isDrawWhite(){
        return mDrawWhite;
    }

    public String getCacheKey()
    {
        try
        {
            // The key depends only on the Bitmap's toString, not on the result map or flag.
            return mBitmap.toString();
        }
        catch (Exception e)
        {
            // A null bitmap makes toString throw; the exception is caught here, so every wrapper
            // without a bitmap gets the same fallback key below.
            e.printStackTrace();
        }
        return "";
    }
}
