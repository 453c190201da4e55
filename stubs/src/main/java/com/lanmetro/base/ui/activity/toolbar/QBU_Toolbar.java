package com.lanmetro.base.ui.activity.toolbar;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import java.util.List;

/**
 * Stand-in for the maker's UI library class QBU_Toolbar: an activity with a Toolbar as its support
 * action bar and a main container in which fragments are swapped. The layout is
 * {@code qbu_toolbar_activity}; a subclass may put its own content layout below the toolbar
 * ({@link #getIdMainContentLayout()}) and name the view that holds the fragments
 * ({@link #getIdMainContainerView()}). The fragments live in the child fragment manager of
 * {@link #mMainFrameFragment}, a plain frame fragment placed in that view.
 */
public abstract class QBU_Toolbar extends AppCompatActivity {
    private static final String TAG_MAIN_FRAME = "qbu_main_frame";

    protected Toolbar mToolbar = null;
    protected ActionBar mActionBar = null;
    /** The frame fragment whose child fragment manager holds the shown fragments. */
    protected Fragment mMainFrameFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbu_toolbar_activity);
        mToolbar = findViewById(R.id.qbu_toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        if (getIdMainContentLayout() != 0) {
            ViewGroup content = findViewById(R.id.qbu_main_content);
            LayoutInflater.from(this).inflate(getIdMainContentLayout(), content, true);
        }
        mMainFrameFragment = getSupportFragmentManager().findFragmentByTag(TAG_MAIN_FRAME);
        if (!initBaseControl()) {
            return;
        }
        if (!initControl()) {
            return;
        }
        initMainFrameControl(savedInstanceState);
    }

    /** Set-up of the library's own subclasses; runs first, after the layout is set. */
    protected boolean initBaseControl() {
        return true;
    }

    /** Set-up of the views of the subclass; runs after {@link #initBaseControl()}. */
    protected boolean initControl() {
        return true;
    }

    /** Puts the first fragments in the main container; runs last in onCreate. */
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        return true;
    }

    /** Handles the back key before the fragments' back stack; true when it consumed it. */
    protected boolean processBackPressed() {
        return false;
    }

    /** Layout shown below the toolbar, or 0 for the plain container. */
    protected int getIdMainContentLayout() {
        return 0;
    }

    /** Id of the view that holds the fragments. */
    protected int getIdMainContainerView() {
        return R.id.qbu_main_content;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /** Creates the frame fragment in the main container view when it is not there yet. */
    private FragmentManager getMainFrameManager() {
        if (mMainFrameFragment == null) {
            mMainFrameFragment = new MainFrameFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(getIdMainContainerView(), mMainFrameFragment, TAG_MAIN_FRAME)
                    .commitNowAllowingStateLoss();
        }
        return mMainFrameFragment.getChildFragmentManager();
    }

    public void replaceFragmentToMainContainer(Fragment fragment) {
        replaceFragmentToMainContainer(fragment, false);
    }

    /** Shows the fragment in place of the current one; with addToBackStack, back returns to it. */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        showInMainContainer(fragment, addToBackStack, true);
    }

    /** Shows the fragment over the current one, which stays added but hidden. */
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        showInMainContainer(fragment, addToBackStack, false);
    }

    private void showInMainContainer(final Fragment fragment, final boolean addToBackStack, final boolean replace) {
        if (fragment == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> showInMainContainer(fragment, addToBackStack, replace));
            return;
        }
        try {
            FragmentManager fm = getMainFrameManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (replace) {
                ft.replace(R.id.qbu_main_frame, fragment);
            } else {
                Fragment current = getVisibleFragmentFromMainContainer();
                if (current != null) {
                    ft.hide(current);
                }
                ft.add(R.id.qbu_main_frame, fragment);
            }
            if (addToBackStack) {
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            } else {
                ft.commitNowAllowingStateLoss();
            }
            invalidateOptionsMenu();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** The fragment now shown in the main container, or null. */
    public Fragment getVisibleFragmentFromMainContainer() {
        if (mMainFrameFragment == null) {
            return null;
        }
        List<Fragment> list = mMainFrameFragment.getChildFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f != null && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /** Pops the parent's child back stack down to its first entry. */
    public void popAllFragmentsBackStackFromParentFragment(Fragment parent) {
        if (parent == null) {
            return;
        }
        try {
            FragmentManager fm = parent.getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Back goes to the shown fragment first, then pops the main container's back stack, then asks
     * {@link #processBackPressed()}, and finishes the activity when nobody consumed it.
     */
    @Override
    public void onBackPressed() {
        Fragment visible = getVisibleFragmentFromMainContainer();
        if (visible instanceof QBU_BaseFragment && ((QBU_BaseFragment) visible).processBackPressed()) {
            return;
        }
        if (mMainFrameFragment != null) {
            FragmentManager fm = mMainFrameFragment.getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
                return;
            }
        }
        if (processBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(null);
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Shows a cross instead of the arrow as the home button. */
    public void setActionBarDisplayHomeAsCrossEnabled(boolean enabled) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
            mActionBar.setHomeAsUpIndicator(R.drawable.qbu_ic_close);
        }
    }

    public boolean setActionBarTitle(String title) {
        if (mActionBar == null) {
            return false;
        }
        mActionBar.setTitle(title);
        return true;
    }

    public boolean setActionBarTitle(int titleResId) {
        return setActionBarTitle(getString(titleResId));
    }

    public boolean setActionBarSubtitle(String subtitle) {
        if (mActionBar == null) {
            return false;
        }
        mActionBar.setSubtitle(subtitle);
        return true;
    }

    /** Shows the message in a short toast. */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The frame in the main container that holds the shown fragments. */
    public static class MainFrameFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.qbu_main_frame);
            return frame;
        }
    }
}
