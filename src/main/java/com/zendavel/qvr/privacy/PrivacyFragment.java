/*
 * Lets the user change the data-collection consent after the first launch. It shows the same
 * explanation text and learn-more link as the first-launch fragment, plus a switch that starts
 * from the stored privacy flag. Each toggle writes the new status at once, and PrivacyActivity
 * applies the stored value to the service manager when it is destroyed.
 */
package com.zendavel.qvr.privacy;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public class PrivacyFragment extends QBU_BaseFragment {
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_privacy;
    }

    @Override
    protected boolean init(ViewGroup fragmentContentView) {
        try{
            TextView tv_privacy = fragmentContentView.findViewById(R.id.tv_privacy);
            // The app name fills the format argument in the shared improves_your_experience
            // string, the same way the first-launch fragment builds its text.
            String privacy = String.format(getString(R.string.improves_your_experience),getString(R.string.app_name));
            tv_privacy.setText(String.format(privacy));
            TextView tv_learn_more = fragmentContentView.findViewById(R.id.tv_learn_more);
            tv_learn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String language = QCL_HelperUtil.getLanguageString();
                    // The link is built the same way as in the first-launch fragment, with the
                    // current language code appended as the lang value.
                    intent.setData(Uri.parse("https://www.vendor.example/consent-to-use-of-data?lang="+language));
                    startActivity(intent);
                }
            });
            final SwitchCompat SwitchEnable = (SwitchCompat) fragmentContentView.findViewById(R.id.SwitchEnable);
            // The initial state is set before the listener is attached, so showing the screen
            // writes nothing back.
            SwitchEnable.setChecked(QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(getActivity()));
            SwitchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    {
                        // Checked maps to 1 and unchecked to 0. These are the same values Join and
                        // the first-launch default use, and PrivacyActivity reads them back on
                        // destroy.
                        if(isChecked)
                            QCL_PrivacyUtil.setPrivacyEnableStatus(getActivity(),1);
                        else
                            QCL_PrivacyUtil.setPrivacyEnableStatus(getActivity(),0);
                    }
                }

            });
        }
        catch (Exception ep){
            // Any failure finding or wiring the views is printed and swallowed. init still returns
            // true, so a missing view leaves a partly set-up screen instead of an error.
            ep.printStackTrace();
        }
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_user_experience_programs);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }
    @Override
    protected void doConfigurationChanged(Configuration configuration){

    }
}
