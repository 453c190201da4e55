package com.zendavel.qvr.about;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qvr.R;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

/**
 * Two-page tutorial. The action label advances the pages, and the action column is widened so the
 * widest label it may show fits.
 */
public class TutorialFragment extends QBU_TutorialFragment
{
    private TextView actionView = null;
    /**
     * Original {@code weight} of the action column, captured on the first run,
     * so that the column can be reverted to it before each refit.
     */
    private float columnWeight = -1f;
    /** Original {@code weightSum} of the strip, captured while it is still positive. */
    private float weightSum;
    /** Original {@code weight} of the spacer column, captured with {@link #weightSum}. */
    private float spacerWeight;
    /** Cancels a stale post-layout reshape when newer ones are queued. */
    private int fitGeneration;
    /** ViewPager used to move to the next slide when the action label is "Next". */
    private ViewPager pagerRef = null;

    @Override
    protected Class<?> getStartPageClass()
    {
        return MainNavigationDrawerActivity.class;
    }

    @Override
    protected QBU_TutorialFragment.TutorialPageInfo getTutorialPageInfo(int position)
    {
        // Only positions 0 and 1 have pages; any other position gets null.
        switch(position)
        {
            case 0:
                return new QBU_TutorialFragment.TutorialPageInfo(  R.string.tutorial_title_page1,
                                                        R.drawable.introduction_01,
                                                        R.string.tutorial_detail_page1);
            case 1:
                return new QBU_TutorialFragment.TutorialPageInfo(  R.string.tutorial_title_page2,
                                                        R.drawable.introduction_02,
                                                        R.string.tutorial_detail_page2);
        }
        return null;
    }

    @Override
    protected boolean init(ViewGroup parentView)
    {
        boolean bInit = super.init(parentView);
        // Everything below needs the base views, so it is skipped when base init fails or there is
        // no parent view.
        if(bInit && parentView != null)
        {
            actionView = parentView.findViewById(R.id.qbu_tvStart);
            pagerRef = parentView.findViewById(R.id.qbu_pagerTutorial);
            applyPillStyle(actionView);
            if (actionView != null)
            {
                actionView.setOnClickListener(this);
            }
            applyNextLabelIfNeeded();
            LinearLayout strip = actionBar();
            if (strip != null)
            {
                // Refit whenever the strip's width changes.
                strip.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                    // ol < orr excludes the first layout, whose old bounds are empty. Only a width
                    // change triggers a refit, posted so it runs after the current pass.
                    if (orr > ol && (r - l) != (orr - ol))
                    {
                        v.post(this::fitActionColumn);
                    }
                });
            }
            fitActionColumn();
        }
        return bInit;
    }

    private void fitActionColumn()
    {
        LinearLayout actionBar = actionBar();

        // Posted refits can run after the fragment is detached, when getString would fail.
        if (actionBar == null || !isAdded())
        {
            return;
        }

        View spacerColumn = actionBar.getChildAt(0);
        View dotsColumn = actionBar.getChildAt(1);
        View actionColumn = actionBar.getChildAt(2);
        // -1 marks "not yet captured", so the original action weight is read once. weightSum and
        // spacerWeight are re-read only while weightSum is positive, because widenActionColumn
        // sets it to 0 and the spacer weight to 0.
        if (columnWeight < 0f)
        {
            columnWeight = weightOf(actionColumn);
        }
        if (actionBar.getWeightSum() > 0f)
        {
            weightSum = actionBar.getWeightSum();
            spacerWeight = weightOf(spacerColumn);
        }

        // Width the column needs to show the widest label it may carry.
        actionView.setSingleLine(true);
        actionView.setEllipsize(TextUtils.TruncateAt.END);
        float labelWidth = actionView.getPaint().measureText(getString(R.string.tutorial_next));
        // In first-time-run mode the label may also read Start, so the wider of the two labels
        // counts.
        if (QBU_Tutorial.isFirstTimeRunMode(getActivity()))
        {
            labelWidth = Math.max(labelWidth, actionView.getPaint().measureText(getString(R.string.qbu_start)));
        }
        // Example: a 57.3 px label rounds up to 58. Adding text padding of 42 + 42 and column
        // padding of 8 + 8 gives need = 158.
        int need = (int) Math.ceil(labelWidth)
                + actionView.getCompoundPaddingLeft() + actionView.getCompoundPaddingRight()
                + actionColumn.getPaddingLeft() + actionColumn.getPaddingRight();

        boolean landscape = QCL_ScreenUtil.isLandscapeMode(getActivity());

        // 1) Revert the spacer and action columns to their original weights.
        setColumnWidth(actionColumn, 0, columnWeight);
        setColumnWidth(spacerColumn, 0, spacerWeight);
        actionBar.setWeightSum(weightSum);

        // 2) After this pass lays out, widen the action column if the label
        //    does not fit. Only the latest call's generation applies.
        int generation = ++fitGeneration;
        actionBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
            {
                // Removed on its first callback so that listeners do not pile up across refits.
                v.removeOnLayoutChangeListener(this);
                // Defer past this layout pass.
                v.post(() -> {
                    if (generation == fitGeneration)
                    {
                        widenActionColumn(actionBar, spacerColumn, dotsColumn, actionColumn, need, landscape);
                    }
                });
            }
        });
        actionBar.requestLayout();
    }

    /** Returns the action-icon bar (spacer, dot column, action column), else null. */
    private LinearLayout actionBar()
    {
        // Returns null unless actionView's parent is the third of exactly three LinearLayout
        // children, all with LinearLayout params. The index lookups and the cast in weightOf rely
        // on this.
        if (actionView == null || !(actionView.getParent() instanceof View))
        {
            return null;
        }
        View actionColumn = (View) actionView.getParent();
        if (!(actionColumn.getParent() instanceof LinearLayout))
        {
            return null;
        }
        LinearLayout reel = (LinearLayout) actionColumn.getParent();
        if (reel.getChildCount() != 3 || reel.getChildAt(2) != actionColumn)
        {
            return null;
        }
        for (int i = 0; i < 3; ++i)
        {
            if (!(reel.getChildAt(i).getLayoutParams() instanceof LinearLayout.LayoutParams))
            {
                return null;
            }
        }
        return reel;
    }

    private static float weightOf(View v)
    {
        return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight;
    }

    /**
     * Pins the action column to a fixed pixel width once the strip has laid out,
     * if its current width is less than {@code need}.
     */
    private static void widenActionColumn(LinearLayout reel, View spacerColumn, View dotsColumn,
                                          View actionColumn, int need, boolean landscape)
    {
        // Already wide enough: nothing to do.
        if (actionColumn.getWidth() >= need)
        {
            return;
        }
        // Landscape allows the whole free width; portrait at most half of it.
        int freeInRow = reel.getWidth() - reel.getPaddingLeft() - reel.getPaddingRight()
                - minWidth(dotsColumn);
        // Example: an 1080 px strip with no padding and a 120 px dot column leaves 960 px.
        // Portrait caps the column at 480 px, landscape at 960 px.
        int maxColumn = landscape ? freeInRow : freeInRow / 2;
        int colW = Math.min(need, maxColumn);
        // This also stops when the cap is below the current width, so the column is never narrowed
        // here.
        if (colW <= actionColumn.getWidth())
        {
            return; // no wider width available; leave the layout untouched
        }
        // Fixed width for the action column, with weights turned off.
        setColumnWidth(actionColumn, colW, 0);
        if (!landscape)
        {
            // Portrait: give the spacer the same fixed width.
            setColumnWidth(spacerColumn, colW, 0);
        }
        // With weightSum 0, LinearLayout sums the child weights itself, so leftover width goes to
        // whichever column still has a weight.
        reel.setWeightSum(0f);
    }

    /** Summed natural width (padding + icon intrinsic width) of a column subtree. */
    private static int minWidth(View v)
    {
        // Counts only padding and ImageView intrinsic widths of direct children; a text child adds
        // only its padding.
        int w = v.getPaddingLeft() + v.getPaddingRight();
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i)
            {
                View c = g.getChildAt(i);
                w += c.getPaddingLeft() + c.getPaddingRight();
                if (c instanceof ImageView && ((ImageView) c).getDrawable() != null)
                {
                    w += ((ImageView) c).getDrawable().getIntrinsicWidth();
                }
            }
        }
        return w;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {
        super.doConfigurationChanged(newConfig);
        // Landscape and portrait use different caps, so the column is refit on every configuration
        // change.
        fitActionColumn();
    }

    /** Sets an exact px width + weight on a LinearLayout child. */
    private static void setColumnWidth(View v, int widthPx, float weight)
    {
        if (!(v.getLayoutParams() instanceof LinearLayout.LayoutParams))
        {
            return;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.width = widthPx;
        lp.weight = weight;
        v.setLayoutParams(lp);
    }

    private void applyPillStyle(TextView tv)
    {
        if (tv != null && getActivity() != null)
        {
            tv.setBackgroundResource(R.drawable.tutorial_action_pill);
            tv.setTextColor(0xFFFFFFFF);
            final float density = getResources().getDisplayMetrics().density;
            // 16dp horizontal and 8dp vertical padding inside the pill.
            final int hPadPx = (int) (16 * density);
            final int vPadPx = (int) (8 * density);
            tv.setPadding(hPadPx, vPadPx, hPadPx, vPadPx);
        }
    }

    @Override
    public void onPageSelected(int i)
    {
        super.onPageSelected(i);
        applyNextLabelIfNeeded();
    }

    @Override
    public void onClick(View v)
    {
        // Before the last page a tap on the action only advances the pager and skips the base
        // handling.
        if (v != null && v.getId() == R.id.qbu_tvStart && pagerRef != null
                && pagerRef.getAdapter() != null)
        {
            int last = pagerRef.getAdapter().getCount() - 1;
            int current = pagerRef.getCurrentItem();
            if (current < last)
            {
                pagerRef.setCurrentItem(current + 1, true);
                return; // not the last page: just advance
            }
        }
        super.onClick(v);
        if (v != null && v.getId() == R.id.qbu_tvStart)
        {
            // After the base start action runs once, further taps on the view are ignored.
            v.setClickable(false);
        }
        else
        {
            applyNextLabelIfNeeded();
        }
    }

    /**
     * Shows "Next" when the visible page is not the last; on the last page hides
     * the action unless in first-time-run mode.
     */
    private void applyNextLabelIfNeeded()
    {
        if (actionView == null || pagerRef == null || pagerRef.getAdapter() == null)
        {
            return;
        }
        int lastIndex = pagerRef.getAdapter().getCount() - 1;
        // In first-time-run mode the last page leaves the text and visibility as they were.
        if (pagerRef.getCurrentItem() < lastIndex)
        {
            actionView.setText(R.string.tutorial_next);
            actionView.setVisibility(View.VISIBLE);
        }
        else if (getActivity() != null && !QBU_Tutorial.isFirstTimeRunMode(getActivity()))
        {
            actionView.setVisibility(View.GONE);
        }
        setTintedActionArrow(actionView);
    }

    /**
     * Sets the right-side arrow drawable, tinted white.
     */
    private void setTintedActionArrow(TextView tv)
    {
        if (tv == null || getActivity() == null)
        {
            return;
        }
        Drawable arrow = ContextCompat.getDrawable(getActivity(), R.drawable.qbu_btn_start);
        if (arrow != null)
        {
            // mutate keeps the white tint from changing other users of the same drawable.
            // setCompoundDrawables needs bounds already set, hence setBounds.
            arrow = arrow.mutate();
            arrow.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
            tv.setCompoundDrawables(null, null, arrow, null);
        }
    }
}
