/*
 * Stand-in for the maker's Glide helper library
 * (com.lanmetro.glidelib.svg.SvgBitmapDrawableTranscoder): renders a decoded SVG into a bitmap of
 * the document's size (96 x 96 when it has none).
 */
package com.lanmetro.glidelib.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

public class SvgBitmapDrawableTranscoder implements ResourceTranscoder<SVG, BitmapDrawable> {
    private static final int DEFAULT_SIZE = 96;

    @Nullable
    @Override
    public Resource<BitmapDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
        SVG svg = toTranscode.get();
        float w = svg.getDocumentWidth();
        float h = svg.getDocumentHeight();
        int width = w > 0 ? Math.round(w) : DEFAULT_SIZE;
        int height = h > 0 ? Math.round(h) : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap));
        return new SimpleResource<>(new BitmapDrawable(Resources.getSystem(), bitmap));
    }
}
