/*
 * Decodes an e-map image for Glide from a stream that holds a base-64 string wrapped in double
 * quotes. The quotes are stripped and the text decoded to bytes. The bytes become a Bitmap in one
 * of two ways: decoded as a raster image, or parsed as SVG and drawn onto a new bitmap of the
 * requested size. Glide sends a request here only when the FORMAT_QVRPRO_EMAP option names one of
 * the two formats. Unquoted text or any decoding error yields null.
 */
package com.zendavel.qvr.common.GlideComponent.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.caverock.androidsvg.SVG;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class QVRProEmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private static final String TAG     = "QVRProEmapDecoder";

    private final BitmapPool bitmapPool;

    /**
     * Memory-only request option that selects the decoding path. Its default is the empty string,
     * so handles can call compareTo on it even when a request never sets it.
     */
    public static Option<String> FORMAT_QVRPRO_EMAP = Option.memory( "FORMAT_QVRPRO_EMAP", "");
    public static final String FORMAT_QVRPRO_EMAP_IMAGE = "EMAP";
    public static final String FORMAT_QVRPRO_EMAP_SVG_IMAGE = "EMAP_SVG";

    public QVRProEmapDecoder( BitmapPool bitmapPool){
        this.bitmapPool = bitmapPool;
    }

    /**
     * Accepts the stream only when the option equals EMAP or EMAP_SVG exactly. With the default
     * empty option, Glide leaves the stream to other decoders.
     */
    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        return (options.get(FORMAT_QVRPRO_EMAP).compareTo(FORMAT_QVRPRO_EMAP_IMAGE) == 0) || (options.get(FORMAT_QVRPRO_EMAP).compareTo(FORMAT_QVRPRO_EMAP_SVG_IMAGE) == 0);
    }

    /**
     * Reads the whole body as UTF-8 text, strips its surrounding quotes, decodes the base-64, and
     * then builds the bitmap in the format the option selects.
     */
    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        try {
            String sText = "";
            String sTmp;
            BufferedReader r = new BufferedReader(new InputStreamReader(source, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            // readLine drops line terminators, so base-64 that is wrapped over several lines is
            // joined back into one string.
            while ((sTmp = r.readLine()) != null) {
                sb.append(sTmp);
            }

            sText = sb.toString();
            // The map image arrives as a quoted base-64 string
            if (sText.startsWith("\"") && sText.endsWith("\"")){
                byte[] byteDecoded = null;
                try {
                    // The substring drops the first and last characters, which are the quotes. For
                    // example, a 10-character body becomes 8 base-64 characters, which decode to 6
                    // bytes.
                    byteDecoded = Base64.decode(sText.substring(1, sText.length() - 1), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "decodeImage with bad base-64");
                    return null;
                } catch (Exception e) {
                    Log.e(TAG, "byteDecoded with bad map data");
                    return null;
                }
                Bitmap bitmap;
                // handles admits only two values, so any value other than EMAP here means
                // EMAP_SVG.
                if (options.get(FORMAT_QVRPRO_EMAP).compareTo(FORMAT_QVRPRO_EMAP_IMAGE) == 0) {
                    bitmap = BitmapFactory.decodeByteArray(byteDecoded, 0, byteDecoded.length);
                }else{
                    SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(byteDecoded));
                    // The SVG has no pixel size of its own in this path, so it is drawn into a
                    // bitmap of exactly the requested width and height. The RectF stretches it to
                    // fill that bitmap.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                }
                // Wrapping the bitmap with the pool lets Glide return it to the pool when the
                // resource is released.
                return new BitmapResource(bitmap, bitmapPool);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
