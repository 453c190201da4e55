/*
 * Turns a BitmapPreviewWrapper into a Bitmap for Glide by drawing a region-of-interest grid onto a
 * copy of the wrapper's thumbnail. Glide calls loadData on a fetcher built around one wrapper.
 * loadData passes the thumbnail, the smart search map and the white-grid flag to the static
 * drawROI. It then reports the drawn bitmap through onDataReady, or a null result through
 * onLoadFailed. drawROI draws only on a mutable copy or on a blank 1280x720 bitmap, so the
 * thumbnail held by the wrapper is never drawn on.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.util.ArrayList;
import java.util.Map;

public class BitmapPreviewFetcher implements DataFetcher<Bitmap> {
    public static final String TAG = "BitmapPreviewFetcher";
    protected  BitmapPreviewWrapper mBitmapPreviewURL;
    protected Bitmap mBitmap = null;

    BitmapPreviewFetcher(BitmapPreviewWrapper model){
        mBitmapPreviewURL = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback){
        try {

            // The outline color is fixed here, while drawROI fixes the translucent fill color on
            // its own, so changing one does not change the other.
            mBitmap = drawROI(mBitmapPreviewURL.getBitmap(),mBitmapPreviewURL.getSmartSearchResult(),mBitmapPreviewURL.isDrawWhite(),"#FFB100");
            if (mBitmap == null) {
                callback.onLoadFailed(new Exception("Preview bitmap could not be drawn"));
                return;
            }
            callback.onDataReady(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public DataSource getDataSource() {
        // LOCAL tells Glide the bitmap was produced on the device rather than fetched remotely.
        return DataSource.LOCAL;
    }


    // Draws the ROI grid and the selected ROI cells of a smart search result onto a copy of the thumbnail.
    public static Bitmap drawROI(Bitmap _videoThumb,Map<String, Object> _smartSearchResult,boolean _drawWhite, String strROIColor){
        // Every failure inside this block is caught and turns into a null return, which loadData
        // reports as a failed load.
        try {
            Bitmap smartSearchBitmap = null;
            if (_videoThumb == null){
                smartSearchBitmap = null;
            }else{
                // The copy must be mutable because a Canvas can only draw onto a mutable bitmap.
                smartSearchBitmap = _videoThumb.copy(Bitmap.Config.ARGB_8888, true);
            }
            if(_smartSearchResult!=null&&_smartSearchResult.containsKey("roi")){
                if(smartSearchBitmap==null){
                    // When there is no thumbnail but an ROI result exists, a blank 1280x720 bitmap
                    // is used so the grid still has a surface.
                    smartSearchBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                }
                Map<String,Object> hashMap = (Map<String, Object>) _smartSearchResult.get("roi");
                int columnNum = ((Number) hashMap.get("column_num")).intValue();
                int rownum = ((Number) hashMap.get("row_num")).intValue();
                // A zero row or column count returns the bitmap unmarked before the divisions
                // below can divide by zero.
                if(columnNum==0||rownum==0){
                    return smartSearchBitmap;
                }
                // Integer division leaves any remainder outside the grid. For example, a 1000 px
                // width with 3 columns gives 333 px cells and an undrawn 1 px strip on the right.
                int columnWidth = smartSearchBitmap.getWidth()/columnNum;
                int columnHeight = smartSearchBitmap.getHeight()/rownum;
                ArrayList<ArrayList<Number>> ROIItems =(ArrayList<ArrayList<Number>>)hashMap.get("items");
                Canvas canvas = new Canvas(smartSearchBitmap);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                if(_drawWhite){
                    paint.setColor(Color.parseColor("#FFFFFF"));
                    for(int x=0;x < columnNum;x++){
                        for(int y=0;y<rownum;y++){
                            Rect rect = new Rect(x*columnWidth,y*columnHeight,x*columnWidth+columnWidth,y*columnHeight+columnHeight);
                            canvas.drawRect(rect,paint);
                        }
                    }
                }

                paint.setColor(Color.parseColor(strROIColor));
                Paint FillPaint = new Paint();
                FillPaint.setColor(Color.parseColor("#33FFB100"));
                FillPaint.setStyle(Paint.Style.FILL);
                for(ArrayList<Number> item:ROIItems){
                    // Each item is read as [column, row]. Item [2, 1] with 80x45 cells gives the
                    // rect (160,45)-(240,90).
                    Rect rect = new Rect(item.get(0).intValue()*columnWidth,item.get(1).intValue()*columnHeight
                            ,item.get(0).intValue()*columnWidth+columnWidth,item.get(1).intValue()*columnHeight+columnHeight);
                    // The translucent fill is drawn only together with the white grid; otherwise
                    // only the outline is drawn.
                    if(_drawWhite){
                        canvas.drawRect(rect,FillPaint);
                    }
                    canvas.drawRect(rect,paint);
                }
            }
            // Without an "roi" entry the copy comes back unmarked, or null if there was no
            // thumbnail.
            return smartSearchBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
