package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Stand-in for the maker's UI library class QBU_BaseFragment: inflates
 * {@link #getIdFragmentContentLayout()}, hands the view (also one a subclass builds in its own
 * onCreateView) to {@link #init(ViewGroup)} once it is created and
 * {@link #deinit()}, routes the options menu to the do* hooks, and shows
 * {@link #getActionBarTitleString()} / {@link #getActionBarSubtitleString()} in the host's
 * toolbar when it resumes.
 */
public abstract class QBU_BaseFragment extends Fragment {

    /** Layout of the fragment's content. */
    protected abstract int getIdFragmentContentLayout();

    /** Sets up the inflated content; false when it could not. */
    protected boolean init(ViewGroup fragmentContentView) {
        return true;
    }

    /** Releases what {@link #init(ViewGroup)} set up; called when the view goes. */
    protected void deinit() {
    }

    /** Title for the host's toolbar, or null to leave it. */
    public String getActionBarTitleString() {
        return null;
    }

    /** Subtitle for the host's toolbar (with a title), or null for none. */
    public String getActionBarSubtitleString() {
        return null;
    }

    /** Handles the back key; true when consumed. */
    public boolean processBackPressed() {
        return false;
    }

    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    protected void doPrepareOptionsMenu(Menu menu) {
    }

    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasFragmentOptionsMenu());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of 0 or less means the fragment has no view.
        if (getIdFragmentContentLayout() <= 0) {
            return null;
        }
        return inflater.inflate(getIdFragmentContentLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view instanceof ViewGroup ? (ViewGroup) view : null);
    }

    @Override
    public void onDestroyView() {
        deinit();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBarTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshActionBarTitle();
        }
    }

    /** Shows this fragment's title and subtitle in the host's toolbar. */
    protected void refreshActionBarTitle() {
        String title = getActionBarTitleString();
        if (title != null && getActivity() instanceof QBU_Toolbar) {
            QBU_Toolbar toolbar = (QBU_Toolbar) getActivity();
            toolbar.setActionBarTitle(title);
            toolbar.setActionBarSubtitle(getActionBarSubtitleString());
        }
    }

    /** Sets the host's home button to an arrow (or hides it). */
    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).setActionBarDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        doCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        doPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return doOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }
}
