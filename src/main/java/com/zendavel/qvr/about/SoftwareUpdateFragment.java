/*
 * Fills every hook of the base software-update fragment with an empty or negative result: empty
 * version, name and subtitle strings, no options menu, and false from init, item selection and
 * back handling. It holds no state and builds no view of its own.
 */
package com.zendavel.qvr.about;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateFragment;

public class SoftwareUpdateFragment extends QBW_SoftwareUpdateFragment
{
    @Override
    protected String getNewVersion()
    {
        return "";
    }

    @Override
    protected String getApplicationName()
    {
        return "";
    }

    @Override
    protected boolean init(ViewGroup parentView)
    {
        // Reports failure without touching parentView.
        return false;
    }

    @Override
    protected void deinit()
    {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return false;
    }

    @Override
    public String getActionBarSubtitleString()
    {
        return "";
    }

    @Override
    public boolean processBackPressed()
    {
        return false;
    }
}
