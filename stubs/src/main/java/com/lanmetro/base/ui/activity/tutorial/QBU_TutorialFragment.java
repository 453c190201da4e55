package com.lanmetro.base.ui.activity.tutorial;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's UI library class QBU_TutorialFragment: pages
 * {@link #getTutorialPageInfo(int)} (0, 1, ... until null) in a ViewPager with a dot per page.
 * On the last page the Start label shows; tapping it on a first run ends first-run mode and opens
 * {@link #getStartPageClass()}, otherwise it goes back.
 */
public abstract class QBU_TutorialFragment extends QBU_BaseFragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final int MAX_PAGES = 50;

    private final List<TutorialPageInfo> mPages = new ArrayList<>();
    private ViewPager mPager = null;
    private TextView mTvStart = null;
    private LinearLayout mDots = null;

    /** Title, picture and text of one page. */
    public static class TutorialPageInfo {
        public int mTitleResId;
        public int mImageResId;
        public int mDetailResId;

        public TutorialPageInfo(int titleResId, int imageResId, int detailResId) {
            mTitleResId = titleResId;
            mImageResId = imageResId;
            mDetailResId = detailResId;
        }
    }

    /** The activity opened by Start on a first run. */
    protected abstract Class<?> getStartPageClass();

    /** The page at position, or null after the last one. */
    protected abstract TutorialPageInfo getTutorialPageInfo(int position);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_tutorial_fragment;
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        if (parentView == null) {
            return false;
        }
        mPages.clear();
        for (int i = 0; i < MAX_PAGES; i++) {
            TutorialPageInfo info = getTutorialPageInfo(i);
            if (info == null) {
                break;
            }
            mPages.add(info);
        }
        mPager = parentView.findViewById(R.id.qbu_pagerTutorial);
        mTvStart = parentView.findViewById(R.id.qbu_tvStart);
        mDots = parentView.findViewById(R.id.qbu_llDots);
        mTvStart.setText(R.string.qbu_start);
        mTvStart.setOnClickListener(this);
        mDots.removeAllViews();
        for (int i = 0; i < mPages.size(); i++) {
            ImageView dot = new ImageView(parentView.getContext());
            dot.setImageResource(R.drawable.qbu_tutorial_dot);
            int pad = (int) (4 * getResources().getDisplayMetrics().density);
            dot.setPadding(pad, pad, pad, pad);
            mDots.addView(dot);
        }
        mPager.setAdapter(new TutorialPagerAdapter());
        mPager.addOnPageChangeListener(this);
        showPageState(mPager.getCurrentItem());
        return true;
    }

    /** Marks the page's dot and shows Start only on the last page. */
    private void showPageState(int position) {
        for (int i = 0; i < mDots.getChildCount(); i++) {
            mDots.getChildAt(i).setSelected(i == position);
        }
        boolean last = position >= mPages.size() - 1;
        if (last) {
            mTvStart.setText(R.string.qbu_start);
        }
        mTvStart.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == null || v.getId() != R.id.qbu_tvStart || getActivity() == null) {
            return;
        }
        if (QBU_Tutorial.isFirstTimeRunMode(getActivity())) {
            QBU_Tutorial.setFirstTimeRunMode(getActivity(), false);
            Intent intent = new Intent(getActivity(), getStartPageClass());
            startActivity(intent);
            getActivity().finish();
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showPageState(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** One view per page: title, picture, text. */
    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TutorialPageInfo info = mPages.get(position);
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_tutorial_page, container, false);
            ((TextView) page.findViewById(R.id.qbu_tvTutorialTitle)).setText(info.mTitleResId);
            ((ImageView) page.findViewById(R.id.qbu_ivTutorialImage)).setImageResource(info.mImageResId);
            ((TextView) page.findViewById(R.id.qbu_tvTutorialDetail)).setText(info.mDetailResId);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
