/*
 * Arranges ImageView children on a grid of columns and rows described by a QMatrixViewInfo, with
 * each child spanning one or more grid units. LoadMatrixViewInfo replaces the grid info and
 * rebuilds the children. Each child is recorded in a map from the view to its cell, and onLayout
 * reads that map to place it. Unit sizes are the measured size minus padding, divided by the
 * column or row count, and getPosition turns a cell into a rectangle inset by the margin. When the
 * info asks for auto-rotation and the view is taller than wide, columns and rows swap, so the grid
 * is laid out transposed.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class QMatrixImageView extends ViewGroup
{
    /**
     * Maps each child view to the cell it occupies. onLayout reads it, and any child missing from
     * it is hidden.
     */
    protected Map<View, QMatrixCell> mMatrixCellList = new HashMap<>();
    /**
     * Starts as an empty info so the getters work before any load. LoadMatrixViewInfo replaces it
     * as a whole.
     */
    protected QMatrixViewInfo mMatrixViewInfo = new QMatrixViewInfo();
    protected int mMargin = QMatrixView_Margin_Default;
    public static int QMatrixView_Margin_Default = 10;
    /**
     * A child's id is this value plus the child count when it was created, so the n-th added child
     * has id START + n and getChildView(n) finds it.
     */
    public static int QMatrixView_RESOURCE_ID_START = 1000;

    public QMatrixImageView(Context context)
    {
        super(context);
    }

    public QMatrixImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public QMatrixImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Clears the children and map entries of an earlier load, then adds a child for every
     * non-null cell. Returns false if anything throws, and cells added before that stay attached.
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
     * Gives the width of one grid unit from the measured width minus horizontal padding. For
     * example, 400 wide with no padding and 2 columns gives 200. With auto-rotate on and a view
     * 400 wide by 600 tall, the width is divided by the row count instead.
     */
    public float getUnitWidth()
    {
        try
        {
            if (mMatrixViewInfo == null || mMatrixViewInfo.getCellCount() == 0)
            {
                return 0;
            }
            float fpaddinleft = (float) getPaddingLeft();
            float fwidth = (float) getMeasuredWidth() - fpaddinleft - (float) getPaddingRight();
            return fwidth / (IsAutoRoate() && getMeasuredHeight() > getMeasuredWidth() ? getRows() : getCols());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Mirrors getUnitWidth for height. In the rotated case it divides by the column count, so rows
     * run across and columns run down.
     */
    public float getUnitHeight()
    {
        try
        {
            if (mMatrixViewInfo == null || mMatrixViewInfo.getCellCount() == 0)
            {
                return 0;
            }
            float fpaddintop = (float) getPaddingTop();
            float fheight = (float) getMeasuredHeight() - fpaddintop - (float) getPaddingBottom();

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
        return addCellToMatrix(cell.getCols(), cell.getColSpan(), cell.getRows(), cell.nRowSpan);
    }

    /**
     * The id is chosen before the bounds check. If the cell is rejected the view is never added,
     * so the next cell reuses the same id and the indices stay dense.
     */
    public boolean addCellToMatrix(int col, int colSpan, int row, int rowSpan)
    {

        ImageView imgView = new ImageView(getContext());

        imgView.setId(QMatrixView_RESOURCE_ID_START+getChildCount());


        return addCellToMatrix(imgView, col, colSpan, row, rowSpan);
    }


    /**
     * Rejects any cell whose start lies outside the grid or whose span runs past its edge. For
     * example, with 3 columns, col 1 with colSpan 2 is accepted, but col 2 with colSpan 2 reaches
     * 4 > 3 and is rejected. The size passed to addView is only a first value from the current
     * measured size; onLayout places the child using getPosition.
     */
    protected boolean addCellToMatrix(View cellView, int col, int colSpan, int row, int rowSpan)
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
     * The margin applies only when the info has more than one cell, so a single cell fills its
     * area edge to edge. getCellCount counts all of the info's cells, including null ones skipped
     * at load.
     */
    public int getMargin()
    {
        return (getCellCount() > 1 ? mMargin : 0);
    }

    public void setMargin(int margin)
    {
        mMargin = margin;
    }


    /**
     * index is the order in which children were added, not the cell's position in the info,
     * because skipped or rejected cells get no id.
     */
    public final View getChildView(int index)
    {
        return findViewById(index + QMatrixView_RESOURCE_ID_START);
    }
    /**
     * If the child with the matching id is not an ImageView, the cast throws; this is caught and
     * null is returned.
     */
    public final ImageView getImageView(int index){
        try
        {
            return (ImageView)findViewById(index + QMatrixView_RESOURCE_ID_START);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Places a cell inside its grid units, inset by the margin on each side, and clips right and
     * bottom to the measured size. Example: measured 400 by 300, no padding, 2 by 2 grid, margin
     * 10. Units are 200 by 150, and col 1 row 0 with spans of 1 gives left 210, top 10, right 390,
     * bottom 140.
     */
    protected Rect getPosition(int col, int colSpan, int row, int rowSpan)
    {
        Rect rcPosition = new Rect(0, 0, 0, 0);

        float fpaddinleft = (float) getPaddingLeft();
        float fpaddintop = (float) getPaddingTop();


        // In the rotated case the row picks the horizontal unit and the column picks the vertical
        // one, and the spans swap the same way.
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


    /**
     * Each child is placed on its own; an exception for one child is printed and the loop moves on
     * to the next.
     */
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

        for (int i = 0; i < childcount; i++)
        {
            try
            {
                View childView = getChildAt(i);
                QMatrixCell cell = mMatrixCellList.get(childView);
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

}
