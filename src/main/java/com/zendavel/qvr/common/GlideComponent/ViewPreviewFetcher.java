/*
 * Renders a preview bitmap of a matrix view description at Glide's requested size, synchronously
 * inside loadData through QMatrixViewInfo.getPreviewImage. Nothing is held open, so cleanup and
 * cancel have no work.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

public class ViewPreviewFetcher implements DataFetcher<Bitmap> {
    protected QMatrixViewInfo mViewInfo;
    protected int mWidth = 0;
    protected int mHeight = 0;

    ViewPreviewFetcher(QMatrixViewInfo viewInfo, int width, int height) {
        mViewInfo = viewInfo;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        // Glide can pass a non-positive sentinel size such as SIZE_ORIGINAL. Such requests fail at
        // once without rendering.
        if (mWidth <= 0 || mHeight <= 0) {
            callback.onLoadFailed(new IllegalArgumentException(
                    "view preview needs a positive size, got " + mWidth + "x" + mHeight));
            return;
        }
        Bitmap bitmap = QMatrixViewInfo.getPreviewImage(mViewInfo, mWidth, mHeight);
        // A null render result is reported as a failure. Each path calls the callback exactly
        // once.
        if (bitmap == null) {
            callback.onLoadFailed(new IllegalStateException("view preview render failed"));
        } else {
            callback.onDataReady(bitmap);
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
