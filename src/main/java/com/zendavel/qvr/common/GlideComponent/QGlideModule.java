/*
 * Configures Glide for the whole app: a source executor with 10 threads, a 300 MB internal disk
 * cache and error-only logging. It also registers the loaders, decoders and transcoders for the
 * app's models. The preview wrappers and QMatrixViewInfo map to Bitmap through their factories.
 * Icon and file models map to InputStream, which the SVG and eMap decoders then read. Manifest
 * parsing is off, so Glide takes its configuration from annotated modules only.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;
import com.zendavel.deviceicon.imp.IconData;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.common.GlideComponent.decoder.QVRProEmapDecoder;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.glidelib.embedded.EmbeddedImageFileLoader;
import com.lanmetro.glidelib.ssl.ServerUrLoader;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;
import com.lanmetro.glidelib.svg.DeviceIconModelLoaderFactory;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;
import com.lanmetro.glidelib.svg.IconDataModelLoaderFactory;
import com.lanmetro.glidelib.svg.SvgBitmapDrawableTranscoder;
import com.lanmetro.glidelib.svg.SvgDecoder;

import java.io.File;
import java.io.InputStream;

@GlideModule
public class QGlideModule extends AppGlideModule {
    /**
     * The product 300*1024*1024 is 314,572,800, which fits in int before widening to long.
     */
    private static final long DISK_CACHE_SIZE_BYTES = 300*1024*1024;
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Ten source threads allow up to ten fetches, such as server or preview loads, to run at
        // once.
        builder.setSourceExecutor( GlideExecutor.newSourceBuilder()
            .setThreadCount( 10 )
            .build());
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE_BYTES));
        builder.setLogLevel(Log.ERROR);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend places this loader ahead of any other for ServerUrlWrapper. Its 10 is passed to
        // the factory without further meaning shown here.
        registry.prepend(ServerUrlWrapper.class, InputStream.class, new ServerUrLoader.Factory(QVRApplication.getQVRApplicationContext(),10));

        // append places each entry after Glide's defaults for the same types. For InputStream to
        // Bitmap, the built-in decoders are consulted before QVRProEmapDecoder.
        registry.register(SVG.class, BitmapDrawable.class,new SvgBitmapDrawableTranscoder())
                .append(StreamPreviewWrapper.class, Bitmap.class, new StreamPreviewLoaderFactory())
                .append(BitmapPreviewWrapper.class, Bitmap.class, new BitmapPreviewLoaderFactory())
                .append(QMatrixViewInfo.class, Bitmap.class, new ViewPreviewLoaderFactory())
                .append(InputStream.class, Bitmap.class, new QVRProEmapDecoder(glide.getBitmapPool()))
                .append(InputStream.class, SVG.class, new SvgDecoder())
                .append(IconData.class, InputStream.class, new IconDataModelLoaderFactory())
                .append(DeviceIconModelNameWrapper.class, InputStream.class, new DeviceIconModelLoaderFactory())
                .append(File.class, InputStream.class, new EmbeddedImageFileLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning the manifest for older module declarations.
        return false;
    }
}
