/*
 * Feeds a ViewPager one QVRPagerFragment per QMatrixViewInfo in a list, building each fragment on
 * demand with the shared delegate, its page index, the page count and its view info. Fragments the
 * pager instantiates are tracked by position in a map, and an entry is removed when the pager
 * destroys that page. As a page-change listener, it records the selected position. When there is
 * more than one page, it hides video windows on every tracked fragment while the user drags, then
 * shows them on the selected page once scrolling stops.
 */
package com.zendavel.qvr.uicomponent;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QVRPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected ArrayList<QMatrixViewInfo> mMatrixViewInfoArrayList = new ArrayList<>();
    /**
     * Holds only fragments the pager currently has instantiated, keyed by page position.
     */
    protected Map<Integer, QVRPagerFragment> mQVRPagerFragmentsMap = new HashMap<>();
    /**
     * Stays -1 until a page is selected; an idle scroll state before that passes -1 on, which
     * makes every tracked page visible.
     */
    protected int mSelected = -1;
    protected QVRStation mQVRStation = mQVRServiceManager.getQVRStation();
    QVideoSurfaceView.QSurfaceViewDelegateInterface mDelegate = null;

    public QVRPagerAdapter(FragmentManager instance) {
        super(instance);
    }

    public void setDelegate(QVideoSurfaceView.QSurfaceViewDelegateInterface delegate) {
        mDelegate = delegate;
    }

    /**
     * With notifyDataSetChanged false, the pager only learns of the new page at a later notify
     * call.
     */
    public void addMatrixViewInfo(QMatrixViewInfo mMatrixViewInfo, boolean notifyDataSetChanged) {
        mMatrixViewInfoArrayList.add(mMatrixViewInfo);
        if (notifyDataSetChanged) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int position) {
        QVRPagerFragment qvrPagerFragment = null;
        try {
            // An out-of-range position throws here, is caught, and getItem returns null.
            QMatrixViewInfo mMatrixViewInfo = mMatrixViewInfoArrayList.get(position);
            if (mMatrixViewInfo != null) {
                qvrPagerFragment = new QVRPagerFragment();
                qvrPagerFragment.setDelegate(mDelegate);
                // The total is read when the fragment is created, so fragments built earlier keep
                // the smaller count after later additions.
                qvrPagerFragment.setPage(position, mMatrixViewInfoArrayList.size());
                qvrPagerFragment.setMatrixViewInfo(mMatrixViewInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qvrPagerFragment;
    }

    @Override
    public int getCount() {
        try {
            return mMatrixViewInfoArrayList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        super.destroyItem(container, position, object);
        try {
            // Dropping the entry keeps getQVRPagerFragment and the visibility loop away from
            // destroyed pages.
            mQVRPagerFragmentsMap.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // Super either reuses the fragment already attached for this position or builds one
            // through getItem; a failed cast returns null and nothing is recorded.
            QVRPagerFragment obj = (QVRPagerFragment) super.instantiateItem(container, position);
            mQVRPagerFragmentsMap.put(position, obj);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public QVRPagerFragment getQVRPagerFragment(int key) {
        return mQVRPagerFragmentsMap.get(key);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mSelected = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        if (getCount() > 1) {
            // State 1 is dragging. Settling matches neither branch, so visibility only changes
            // when a drag starts and when the pager goes idle.
            if (1 == state) {
                updateVideoWindowVisible(-1, false);
            } else if (ViewPager.SCROLL_STATE_IDLE == state) {
                updateVideoWindowVisible(mSelected, true);
            }
        }
    }

    // A selected value of -1 applies the visibility to every instantiated page
    protected void updateVideoWindowVisible(int selected, boolean flag) {
        try {
            if (selected == -1) {
                for (Map.Entry<Integer, QVRPagerFragment> sortedRandomPtzUtility : mQVRPagerFragmentsMap.entrySet()) {
                    try {
                        // Each fragment has its own try, so one failing fragment does not stop the
                        // rest from being updated.
                        sortedRandomPtzUtility.getValue().setVideoWindowsVisible(flag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                QVRPagerFragment fragment = getQVRPagerFragment(selected);
                if (fragment != null) {
                    fragment.setVideoWindowsVisible(flag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
