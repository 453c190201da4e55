/*
 * Draws a horizontal row of page-indicator dots whose sizes shift around the current page. Sizes,
 * margin and colors come from styled attributes in setup. setNumOfPages builds one Dot per page
 * through initCircles, and onPageChange moves the current page; both paths end in updateDots,
 * which reassigns each Dot's state and invalidates. onMeasure sizes the view from the dot count
 * and active size, and onDraw walks dotsList left to right, picking paint and radius from each
 * Dot's state. Nothing is drawn until a page count of at least one has been set.
 */
package com.zendavel.qvr.uicomponent.InstaDot;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zendavel.qvr.R;

import java.util.ArrayList;
import java.util.List;

public class InstaDotView extends View {

    /**
     * Only the ACTIVE dot uses activePaint; INACTIVE, MEDIUM and SMALL dots all share
     * inactivePaint.
     */
    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator translationAnim;

    /**
     * Diameters in pixels, read in setup; each radius is half the diameter, rounded down by
     * integer division, and each dot advances the x position by its diameter plus dotMargin.
     */
    private int activeDotSize;
    private int inactiveDotSize;
    private int mediumDotSize;
    private int smallDotSize;
    private int dotMargin;

    private int posY = 0;

    /**
     * Index of the highlighted dot, kept within 0..numOfPages-1 by onPageChange and the clamp in
     * initCircles.
     */
    private int currentPage = 0;

    /**
     * Holds one Dot per page once a count of at least one is set; its size drives the width in
     * onMeasure and its states drive drawing.
     */
    private List<Dot> dotsList = new ArrayList<>();

    /**
     * Page count as last passed to setNumOfPages, stored without clamping; values of one or less
     * hide the view.
     */
    private int numOfPages = 0;

    public InstaDotView(Context context) {
        super(context);
        setup(context, null);

    }

    public InstaDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public InstaDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    public InstaDotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    /**
     * Reads colors and sizes from the InstaDotView styleable, falling back to theme colors and dp
     * defaults. The numeric indices are positions within R.styleable.InstaDotView, so they depend
     * on that array's order. Size defaults call getDimension with unit 1, which is
     * TypedValue.COMPLEX_UNIT_DIP, so at density 2.0 the 10 dp active default becomes 20 px.
     */
    private void setup(Context context, AttributeSet attrs) {
        Resources res = getResources();

        // Without attributes, as in the code-only constructor, the styleable defaults below apply.
        {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InstaDotView);

            activePaint.setStyle(Paint.Style.FILL);

            // styleable indices: active color
            activePaint.setColor(a.getColor(0,
                    res.getColor(com.zendavel.qvr.R.color.qbu_ActionBarColor, context.getTheme())));


            inactivePaint.setStyle(Paint.Style.FILL);
            // inactive color
            inactivePaint.setColor(a.getColor(2,
                    res.getColor(com.zendavel.qvr.R.color.ItemBackgroundColor, context.getTheme())));

            // active size
            activeDotSize = a.getDimensionPixelSize(1,
                    (int) getDimension(1, 10));

            // inactive size
            inactiveDotSize = a.getDimensionPixelSize(3,
                    (int) getDimension(1, 8));

            // medium size
            mediumDotSize = a.getDimensionPixelSize(5,
                    (int) getDimension(1, 6));

            // small size
            smallDotSize = a.getDimensionPixelSize(6,
                    (int) getDimension(1, 4));

            // dot margin
            dotMargin = a.getDimensionPixelSize(4,
                    (int) getDimension(1, 12));

            // A TypedArray must be recycled after use and not read afterwards, so every value is
            // read before this call.
            a.recycle();
        }

        // Vertical center of every dot is half the active diameter, so all dots sit inside the
        // activeDotSize pixels that onMeasure asks for as height.
        posY = activeDotSize / 2;


        // numOfPages is still zero here, so no dots are built yet; they appear after
        // setNumOfPages.
        initCircles();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reserves one slot of active diameter plus margin per dot, plus one extra slot, because
        // drawCircles places the first center a full slot in from the left. Example: 20 px active,
        // 24 px margin and 5 dots give 44 * 6 = 264 px.
        int desiredWidth = ((activeDotSize + dotMargin) * (dotsList.size() + 1));
        int desiredHeight = activeDotSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCircles(canvas);
    }

    private void initCircles() {

        int numOfPages = getNumOfPages();
        // A count below one leaves dotsList as it was.
        if (numOfPages >= 1) {
            dotsList = new ArrayList<>(numOfPages);

            for (int i = 0; i < numOfPages; i++) {
                Dot dot = new Dot();

                // The first dot starts ACTIVE, but updateDots below reassigns every state anyway.
                if (i == 0)
                    dot.setState(Dot.State.ACTIVE);
                else
                    dot.setState(Dot.State.INACTIVE);


                dotsList.add(dot);
            }

            // Rebuilding keeps the current page, limited to the new count, and restores dot sizes.
            if (currentPage >= numOfPages)
                currentPage = numOfPages - 1;
            updateDots();
        }
    }

    private void drawCircles(Canvas canvas){
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // cx is the running center: each dot first advances it by its own diameter plus dotMargin
        // and is then drawn there, so a dot's position depends on the states of all earlier dots.
        // Example with 20 px active, 16 px inactive and 24 px margin: states ACTIVE, INACTIVE give
        // centers 44 and 84.
        int cx = 0;

        for (int pos = 0; pos < dotsList.size(); pos ++) {
            Dot c = dotsList.get(pos);

            int dotPaddingStart = 0;

            int radius;

            Paint paint = inactivePaint;
            switch (c.getState()) {
                case ACTIVE:
                    paint = activePaint;
                    radius = getActiveDotRadius();

                    dotPaddingStart = getActiveDotStartX();

                    cx += dotPaddingStart;

                    break;

                case INACTIVE:
                    paint = inactivePaint;
                    radius = getInactiveDotRadius();
                    dotPaddingStart = getInactiveDotStartX();
                    cx += dotPaddingStart;
                    break;
                case SMALL:
                    paint = inactivePaint;
                    radius = getSmallDotRadius();
                    dotPaddingStart = getSmallDotStartX();
                    cx += dotPaddingStart;
                    break;
                case MEDIUM:
                    paint = inactivePaint;
                    radius = getMediumDotRadius();
                    dotPaddingStart = getMediumDotStartX();
                    cx += dotPaddingStart;
                    break;
                default:
                    cx = 0;
                    radius = 0;
                    break;
            }


            canvas.drawCircle(cx,
                    posY, radius, paint);

        }

    }

    public void setNumOfPages(int numOfPages) {

        // One page or none hides the indicator; GONE also takes the view out of layout.
        setVisibility(numOfPages <= 1 ? GONE : VISIBLE);

        this.numOfPages = numOfPages;
        recreate();
    }

    public int getNumOfPages() {
        return numOfPages;
    }

    /**
     * Width depends on the dot count, so a new layout is requested as well as a redraw.
     */
    private void recreate() {
        initCircles();
        requestLayout();
        invalidate();
    }

    public int getActiveDotStartX() {
        return activeDotSize + dotMargin;
    }

    private int getInactiveDotStartX() {
        return inactiveDotSize + dotMargin;
    }

    private int getMediumDotStartX() {
        return mediumDotSize + dotMargin;
    }

    private int getSmallDotStartX() {
        return smallDotSize + dotMargin;
    }

    private int getActiveDotRadius() {
        return activeDotSize / 2;
    }

    private int getInactiveDotRadius() {
        return inactiveDotSize / 2;
    }

    private int getMediumDotRadius() {
        return mediumDotSize / 2;
    }

    private int getSmallDotRadius() {
        return smallDotSize / 2;
    }

    public void onPageChange(int position) {
        // Positions outside 0..numOfPages-1 are ignored, which also covers calls made before any
        // page count is set.
        if (position >= 0 && !(position > getNumOfPages() - 1)) {
            currentPage = position;
            updateDots();
        }
    }


    /**
     * Assigns states by distance from currentPage: the current dot is ACTIVE and its direct
     * neighbors INACTIVE; among the rest, the first and last are SMALL, the second and
     * second-to-last MEDIUM, all others INACTIVE. Neighbor checks come first, so an edge dot next
     * to the current page stays INACTIVE. Example with 6 pages and currentPage 3: SMALL, MEDIUM,
     * INACTIVE, ACTIVE, INACTIVE, SMALL.
     */
    private void updateDots() {
        // Needs a non-empty dotsList with currentPage in range; initCircles and onPageChange each
        // ensure this before calling.
        Dot current = dotsList.get(currentPage);

        current.setState(Dot.State.ACTIVE);

        for (int i = 0; i < dotsList.size(); i++) {

            if (i == currentPage) {
                dotsList.get(i).setState(Dot.State.ACTIVE);

            } else if (i == currentPage - 1 || i == currentPage + 1) {
                dotsList.get(i).setState(Dot.State.INACTIVE);

            } else {
                if (i == 0 || i == (numOfPages - 1)){
                    dotsList.get(i).setState(Dot.State.SMALL);
                }else if (i == 1 || i == (numOfPages - 2)){
                    dotsList.get(i).setState(Dot.State.MEDIUM);
                } else {
                    dotsList.get(i).setState(Dot.State.INACTIVE);
                }

            }
        }

        invalidate();
    }

    /**
     * Converts a value in the given TypedValue unit to pixels from the display metrics; points are
     * 1/72 inch and millimeters 1/25.4 inch, both scaled by xdpi. Any other unit returns 0.
     * Example: (COMPLEX_UNIT_DIP, 10) at density 2.0 gives 20.
     */
    public float getDimension(int unit, float value) {
        Resources mResources = getResources();

        DisplayMetrics metrics = mResources.getDisplayMetrics();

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

}
