/*
 * Arranges a grid of cells described by a QMatrixViewInfo, each holding a video view, a mini map
 * view or a web view according to its cell type. LoadMatrixViewInfo clears the old children and
 * adds one child per accepted cell, up to MAX_SUPPORT_CHANNEL, recording in a map which grid cells
 * each child covers. Unless auto-rotation is on, the grid sits in a region fitted to 16:9 units
 * and centered within the padding. getUnitWidth, getUnitHeight and getPosition derive every
 * child's rectangle from that region during onLayout. Children get sequential ids, and the index
 * accessors find them by id, acting only when the child is a QVideoView.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.zendavel.qvr.R;

import java.util.HashMap;
import java.util.Map;

public class QMatrixView extends ViewGroup
{
    /**
     * Maps each child view to its grid cell; onLayout places only the children found here.
     */
    protected Map<View, QMatrixCell> mMatrixCellList = new HashMap<>();
    protected QMatrixViewInfo mMatrixViewInfo = new QMatrixViewInfo();
    protected int mMargin = QMatrixView_Margin_Default;
    public static int QMatrixView_Margin_Default = 10;
    public static int QMatrixView_RESOURCE_ID_START = 1000;
    /**
     * Caps the number of cells in the map. It is checked during loading and again on every direct
     * add.
     */
    public static int MAX_SUPPORT_CHANNEL = 16;

    public QMatrixView(Context context)
    {
        super(context);
    }

    public QMatrixView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public QMatrixView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The cell map and the children of an earlier load are cleared, so the ids of the new cells
     * start again at QMatrixView_RESOURCE_ID_START. Loading stops once MAX_SUPPORT_CHANNEL cells
     * are in the map; null or rejected cells do not count.
     */
    public boolean LoadMatrixViewInfo(QMatrixViewInfo info)
    {

        try
        {
            mMatrixCellList.clear();
            removeAllViews();
            mMatrixViewInfo = info;
            for (int i = 0; i < mMatrixViewInfo.getCellCount(); i++)
            {
                QMatrixCell cell = mMatrixViewInfo.getCell(i);
                if (cell != null)
                {
                    if (mMatrixCellList.size() >= MAX_SUPPORT_CHANNEL)
                        break;
                    addCellToMatrix(cell);
                }
            }


            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    public String getName()
    {
        return mMatrixViewInfo.getName();
    }

    public int getCols()
    {
        return mMatrixViewInfo.getCols();
    }

    public int getRows()
    {
        return mMatrixViewInfo.getRows();
    }

    public int getType()
    {
        return mMatrixViewInfo.nType;
    }

    public String getImageName()
    {
        return mMatrixViewInfo.getImageName();
    }

    public boolean IsAutoRoate()
    {
        return mMatrixViewInfo.IsAutoRoate();
    }

    /**
     * Divides the fitted width from getMatrixViewRect, not the whole padded width, by the column
     * count, or by the row count when the grid is rotated. Example: a fitted width of 992 over 2
     * columns gives 496.
     */
    public float getUnitWidth()
    {
        try
        {
            if (mMatrixViewInfo == null || mMatrixViewInfo.getCellCount() == 0)
            {
                return 0;
            }
            Rect rcMatrixRect = getMatrixViewRect();
            float fwidth = (float)rcMatrixRect.width();
            return fwidth / (IsAutoRoate() && getMeasuredHeight() > getMeasuredWidth() ? getRows() : getCols());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Mirrors getUnitWidth for height, dividing by the column count in the rotated case. Example:
     * a fitted height of 558 over 2 rows gives 279.
     */
    public float getUnitHeight()
    {
        try
        {
            if (mMatrixViewInfo == null || mMatrixViewInfo.getCellCount() == 0)
            {
                return 0;
            }

            Rect rcMatrixRect = getMatrixViewRect();
            float fheight = (float)rcMatrixRect.height();
            return fheight / ((IsAutoRoate() && getMeasuredHeight() > getMeasuredWidth()) ? getCols() : getRows());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }

    public boolean addCellToMatrix(QMatrixCell cell)
    {
        return addCellToMatrix(cell.getType(), cell.getCols(), cell.getColSpan(), cell.getRows(), cell.nRowSpan, cell.getScaleType());
    }

    /**
     * Builds the child view for the cell type. Any type other than video, the mini map or the web
     * browser returns false and adds nothing. The id is taken from the child count before the
     * bounds check, so a rejected cell leaves its id free for the next one.
     */
    public boolean addCellToMatrix(int cellType, int col, int colSpan, int row, int rowSpan, int scaleType)
    {
        if (mMatrixCellList.size() >= MAX_SUPPORT_CHANNEL)
            return false;

        if (QMatrixViewInfo.isVideo(cellType))
        {
            QVideoView videoView = new QVideoView(getContext());
            videoView.setId(QMatrixView_RESOURCE_ID_START + getChildCount());
            // When the info has more than 4 cells, the smaller connecting image is used.
            videoView.setStatus(mMatrixViewInfo.getCellCount() > 4 ? R.mipmap.ic_camera_connecting_s_prefix : R.mipmap.ic_camera_connecting_prefix,
                    getContext().getString(R.string.connecting));

            QVideoSurfaceView videoSurfaceView = videoView.getVideoSurfaceView();
            // -1 keeps the surface view's default scale type, 1 selects fill
            if(videoSurfaceView != null && scaleType != -1)
            {
                videoSurfaceView.setScaleType(scaleType == 1 ? QVideoSurfaceView.ScaleType.fill:
                        QVideoSurfaceView.ScaleType.fitXY);
            }
            return addCellToMatrix(videoView, col, colSpan, row, rowSpan, scaleType);
        }
        else if (cellType == (QMatrixViewInfo.CELL_TYPE_EMAP))
        {
            QEmapMiniView emapView = new QEmapMiniView(getContext());
            emapView.setId(QMatrixView_RESOURCE_ID_START + getChildCount());
            return addCellToMatrix(emapView, col, colSpan, row, rowSpan, scaleType);
        }
        else if (cellType == QMatrixViewInfo.CELL_WEB_BROWSER)
        {
            WebView webView = new WebView(getContext());
            webView.setId(QMatrixView_RESOURCE_ID_START + getChildCount());
            // Web cells run JavaScript and fit the page to the view width. A plain WebViewClient
            // keeps link navigation inside this WebView instead of passing it to another app.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.InterBackgroundColor));
            return addCellToMatrix(webView, col, colSpan, row, rowSpan, scaleType);
        }

        return false;
    }


    /**
     * A cell must start inside the grid and its span must not pass the edge. For example, with 4
     * rows, row 3 with span 1 is accepted and row 3 with span 2 is rejected. The width and height
     * given to addView come from the current units, and onLayout replaces them when it lays the
     * child out.
     */
    protected boolean addCellToMatrix(View cellView, int col, int colSpan, int row, int rowSpan, int scaleType)
    {

        if (col < 0 || col > getCols() - 1 || col + colSpan > getCols())
        {
            return false;
        }
        if (row < 0 || row > getRows() - 1 || row + rowSpan > getRows())
        {
            return false;
        }

        try
        {
            int nwidth = (int) ((float) getUnitWidth() * colSpan);
            int nheight = (int) ((float) getUnitHeight() * rowSpan);

            mMatrixCellList.put(cellView, new QMatrixCell(col, colSpan, row, rowSpan));

            this.addView(cellView, nwidth, nheight);

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }


    public int getCellCount()
    {
        return mMatrixViewInfo.getCellCount();
    }

    /**
     * The margin is applied only when the info holds more than one cell.
     */
    public int getMargin()
    {
        return (getCellCount() > 1 ? mMargin : 0);
    }

    public void setMargin(int margin)
    {
        mMargin = margin;
    }


    public final View getChildView(int index)
    {
        return findViewById(index + QMatrixView_RESOURCE_ID_START);
    }

    /**
     * index counts children in the order they were added. Returns false when no child has that id
     * or when the child is another kind of view.
     */
    public final boolean isVideo(int index)
    {
        View childview = getChildView(index);
        return childview != null && childview instanceof QVideoView;
    }

    public final QVideoSurfaceView getVideoSurfaceView(int index)
    {
        try
        {
            if (isVideo(index))
            {
                return ((QVideoView) findViewById(index + QMatrixView_RESOURCE_ID_START)).getVideoSurfaceView();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    public final QVideoView getVideoView(int index)
    {
        try
        {
            if (isVideo(index))
            {
                return (QVideoView) findViewById(index + QMatrixView_RESOURCE_ID_START);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    public void setVideoTitle(int index, String title)
    {
        try
        {
            if (isVideo(index))
            {
                (((QVideoView) findViewById(index + QMatrixView_RESOURCE_ID_START))).setTitleText(title);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Offsets from the fitted region's corner, so cells sit inside the centered 16:9 area, inset
     * by the margin and clipped to the measured size. Example: region left 4, top 21, units 496 by
     * 279, margin 10. Col 1 row 1 with spans of 1 gives left 510, top 310, right 986, bottom 569.
     */
    protected Rect getPosition(int col, int colSpan, int row, int rowSpan)
    {
        Rect rcPosition = new Rect(0, 0, 0, 0);

        Rect rcMatrixRect = getMatrixViewRect();
        float fpaddinleft = rcMatrixRect.left;
        float fpaddintop = rcMatrixRect.top;

        // In the rotated case the row selects the horizontal unit and the column the vertical one,
        // and the spans swap the same way.
        if (IsAutoRoate() && getMeasuredHeight() > getMeasuredWidth())
        {
            float left = fpaddinleft + (float) (getUnitWidth() * row) + getMargin();
            float top = fpaddintop + (float) (getUnitHeight() * col) + getMargin();


            float right = left + (float) (getUnitWidth() * rowSpan) - getMargin() * 2;

            float bottom = top + (float) (getUnitHeight() * colSpan) - getMargin() * 2;


            rcPosition.left = (int) left;
            rcPosition.top = (int) top;
            rcPosition.right = Math.min((int) right, getMeasuredWidth());
            rcPosition.bottom = Math.min((int) bottom, getMeasuredHeight());
            return rcPosition;
        }

        float left = fpaddinleft + getUnitWidth() * col + getMargin();
        float top = fpaddintop + getUnitHeight() * row + getMargin();

        float right = left + getUnitWidth() * colSpan - getMargin() * 2;

        float bottom = top + getUnitHeight() * rowSpan - getMargin() * 2;

        rcPosition.left = (int) left;
        rcPosition.top = (int) top;
        rcPosition.right = Math.min((int) right, getMeasuredWidth());
        rcPosition.bottom = Math.min((int) bottom, getMeasuredHeight());
        return rcPosition;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (mMatrixViewInfo == null || mMatrixViewInfo.getCellCount() == 0)
        {
            return;
        }


        int childcount = getChildCount();
        float fpaddinleft = getPaddingLeft();
        float fpaddintop = getPaddingTop();

        // Each child is placed separately; an exception for one child is printed and the loop goes
        // on.
        for (int i = 0; i < childcount; i++)
        {
            try
            {
                View childView = getChildAt(i);
                QMatrixCell cell = mMatrixCellList.get(childView);
                // Children without a cell entry are hidden.
                if (cell == null)
                {
                    childView.setVisibility(View.GONE);
                    continue;
                }
                Rect rcPosition = getPosition(cell.getCols(), cell.getColSpan(), cell.getRows(), cell.getRowSpan());
                childView.layout(rcPosition.left, rcPosition.top, rcPosition.right, rcPosition.bottom);

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the area the grid is drawn in. This is the padded content area, unchanged when there
     * are no cells, auto-rotate is on or either side is 0. Otherwise it is the largest grid of
     * whole 16:9 units that fits, centered in the padded area.
     */
    protected Rect getMatrixViewRect()
    {
        int nLeft = getPaddingLeft();
        int nTop = getPaddingTop();
        int nWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int nHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        Rect rcPosition = new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight);
        //Consider 16:9 for support ex:4x4,2x2,1x1
        if(mMatrixViewInfo == null || mMatrixViewInfo.getCellCount() == 0 || mMatrixViewInfo.IsAutoRoate() ||
                nWidth == 0 || nHeight  == 0)
            return rcPosition;

        // Both divisions are between ints, so each ratio is a whole number before it is widened to
        // double. Example: measured 1000 by 600, no padding, 2 by 2 grid: radio1 = 1000/32 = 31,
        // radio2 = 600/18 = 33, and the smaller value, 31, is used.
        double radio1 = nWidth / (mMatrixViewInfo.getCols() * 16);
        double radio2 = nHeight / (mMatrixViewInfo.getRows() * 9);
        double Radio = radio1 < radio2 ? radio1 : radio2;

        // Continuing the example, the width is (2*31)*16 = 992 and left is (1000-992)/2 = 4. The
        // height is (2*31)*9 = 558 and top is (600-558)/2 = 21, so the leftover space is split
        // evenly on both sides.
        nWidth = (int)(mMatrixViewInfo.getCols() * Radio) * 16;
        nLeft = getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - nWidth)/2;
        nHeight = (int)(mMatrixViewInfo.getRows() * Radio) * 9;
        nTop = getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - nHeight)/2;

        rcPosition = new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight);
        return rcPosition;
    }
}
