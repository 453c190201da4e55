/*
 * Shows a small preview of one emap. The map image fills the view, and the map's name is drawn
 * centered over it, between a map icon on the left and an arrow on the right. setEmapInfo stores
 * the map and asks QVRServiceManager for its image URI, with this view as the callback;
 * notifyGetEmapImageUri then loads the image through Glide. Touches feed a GestureDetector, and
 * only a single tap is acted on, forwarded to the delegate together with the caller-supplied
 * mParam.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.GlideOptions;
import com.zendavel.qvr.common.GlideComponent.decoder.QVRProEmapDecoder;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qvrasynctask.GetEmapImageUriTask;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.File;

public class QEmapMiniView extends AppCompatImageView implements
        GetEmapImageUriTask.GetEmapImageUriTaskInterface, GestureDetector.OnGestureListener {

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager
            .getInstance();
    protected EmapInfo mEmapInfo;
    protected TextPaint mTextPaint = new TextPaint();
    protected Bitmap mBitmapMapIcon;
    protected Bitmap mBitmapNextIcon;

    protected GestureDetector mGestureDetector;

    public QEmapMiniView(Context context) {
        super(context);

        init(context);
    }

    protected void init(Context context) {


        // The icons are decoded once here and reused by every onDraw; their widths also shrink the
        // space left for the name.
        mBitmapMapIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_tab_bar_emap_dark_prefix);
        mBitmapNextIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_dashboard_arrow_dark_prefix);

        this.setBackgroundColor(Color.parseColor("#2C2C2E"));
        mTextPaint.setColor(Color.parseColor("#dddddd"));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);

        mTextPaint.setTextSize(getDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13));
        mTextPaint.setLinearText(true);

        mGestureDetector = new GestureDetector( getContext(), this, null, true /* ignoreMultitouch */);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view, so the detector sees the up event that triggers onSingleTapUp even
        // though onDown returns false.
        super.onTouchEvent(event);

        mGestureDetector.onTouchEvent(event);

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            if (mEmapInfo != null) {
                float sidePadding = getDimension(TypedValue.COMPLEX_UNIT_DIP, 5);

                // This is the text width left after both icons and four paddings; for example, a
                // 300px view with 48px icons and 10px padding leaves 300-96-40=164px.
                int maxWidth = (int) (canvas.getWidth() -
                        mBitmapMapIcon.getWidth() -
                        mBitmapNextIcon.getWidth() -
                        sidePadding*4);

                // Wraps the name into at most two lines and ellipsizes the end of the last one.
                StaticLayout textLayout = StaticLayout.Builder.obtain(mEmapInfo.getName(), 0,
                        mEmapInfo.getName().length(),
                        mTextPaint,
                        maxWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setIncludePad(false)
                        .setMaxLines(2)
                        .build();

                // Centers horizontally by the first line's width only and vertically by the whole
                // layout height; save/restore keeps the translation from shifting the icon draws
                // below.
                int moveX = (canvas.getWidth() - (int) textLayout.getLineWidth(0)) / 2;
                int moveY = (canvas.getHeight() - (int) textLayout.getHeight()) / 2;

                canvas.save();
                canvas.translate(moveX, moveY);
                textLayout.draw(canvas);
                canvas.restore();

                // Both icons are centered vertically, and the arrow's right edge sits sidePadding
                // in from the view's right edge.
                canvas.drawBitmap(mBitmapMapIcon, sidePadding, (canvas.getHeight() - mBitmapMapIcon.getHeight()) / 2,  null);
                canvas.drawBitmap(mBitmapNextIcon, canvas.getWidth() - mBitmapNextIcon.getWidth() - sidePadding, (canvas.getHeight() - mBitmapNextIcon.getHeight()) / 2,  null);
            }
        } catch ( Exception e ) {

        }
    }

    public void setEmapInfo(EmapInfo emapInfo) {
        mEmapInfo = emapInfo;

        try {
            // The service manager answers later through notifyGetEmapImageUri. A null emapInfo
            // throws here and is only printed, while mEmapInfo has already been set to null.
            mQVRServiceManager.getEmapImageUri(emapInfo.getGUID(), emapInfo.getHash(), this);
        }  catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyGetEmapImageUri(String guid,String imageUri) {

        try {
            Object targetSrc;

            if (imageUri != null && imageUri.startsWith("file://")) {
                Uri uri = Uri.parse(imageUri);
                File file = new File(uri.getPath());
                targetSrc = file;
            } else {
                targetSrc = mQVRServiceManager.getServerUrlWrapper(imageUri);
            }

            // The signature comes from the current mEmapInfo hash, so Glide reuses a cached image
            // only while that hash stays the same; the decoder option picks the SVG or raster emap
            // format from isSVG.
            GlideApp.with(this)
                    .asBitmap()
                    .load(targetSrc)
                    .signature(new ObjectKey(mEmapInfo.getHash()))
                    .apply(GlideOptions.option(QVRProEmapDecoder.FORMAT_QVRPRO_EMAP, mEmapInfo.isSVG() ? "EMAP_SVG" : "EMAP"))
                    .into(this);

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Converts a value in the given TypedValue unit to pixels using the display metrics; for
     * example, 13 dip at density 3 gives 39px. Points use xdpi/72, millimetres use xdpi/25.4, and
     * an unlisted unit yields 0.
     */
    public float getDimension(int unit, float value) {
        Resources r = this.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                return value;
            case TypedValue.COMPLEX_UNIT_DIP:
                return value * metrics.density;
            case TypedValue.COMPLEX_UNIT_SP:
                return value * metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                return value * metrics.xdpi * (1.0f / 72);
            case TypedValue.COMPLEX_UNIT_IN:
                return value * metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                return value * metrics.xdpi * (1.0f / 25.4f);
        }
        return 0;
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> QVRrequest) {
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // With no delegate set, the tap is still consumed but does nothing.
        if (mDelegate != null)
            mDelegate.OnEmapMiniViewSingleTapUp(QEmapMiniView.this, mEmapInfo, mParam);

        return true;
    }

    /**
     * Receives this view, its current emap and mParam on each single tap.
     */
    public interface QEmapMiniViewDelegateInterface {
        void OnEmapMiniViewSingleTapUp(QEmapMiniView qEmapMiniView, EmapInfo mEmapInfo, Object mParam);
    }

    protected QEmapMiniViewDelegateInterface mDelegate = null;
    /**
     * Opaque value set by the caller and handed back unchanged in the tap callback.
     */
    protected Object mParam = null;

    public QEmapMiniViewDelegateInterface getDelegate() {
        return mDelegate;
    }

    public void setDelegate(QEmapMiniViewDelegateInterface delegate) {
        mDelegate = delegate;
    }

    public Object getParam() {
        return mParam;
    }

    public void setParam(Object param) {
        this.mParam = param;
    }
}
