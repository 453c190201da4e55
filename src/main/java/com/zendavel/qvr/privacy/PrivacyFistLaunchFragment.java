/*
 * Shows the one-time consent prompt for data collection. init records right away that the prompt
 * was seen and stores status 0 before the user picks anything, so backing out or pressing No
 * Thanks both leave collection off. Only Join stores 1. Learn more opens the consent page in a
 * browser with the current language. Both buttons finish the hosting activity, which then applies
 * the stored status.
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
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public class PrivacyFistLaunchFragment extends QBU_BaseFragment {
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_privacy_first_launch;
    }

    @Override
    protected boolean init(ViewGroup fragmentContentView) {
        try {
            // Both writes happen before any button is wired, so the off state is saved even if the
            // user never answers.
            QCL_PrivacyUtil.setAlreadyCheckPrivacy(getActivity(), 1);
            QCL_PrivacyUtil.setPrivacyEnableStatus(getActivity(),0);
            TextView tv_privacy = fragmentContentView.findViewById(R.id.tv_privacy);
            // The app name fills the format argument in the improves_your_experience string.
            String privacy = String.format(getString(R.string.improves_your_experience),getString(R.string.app_name));
            tv_privacy.setText(String.format(privacy));
            TextView tv_learn_more = fragmentContentView.findViewById(R.id.tv_learn_more);
            tv_learn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String language = QCL_HelperUtil.getLanguageString();
                    // The page is opened with the language code returned by QCL_HelperUtil as its
                    // lang query value.
                    intent.setData(Uri.parse("https://www.vendor.example/consent-to-use-of-data?lang=" + language));
                    startActivity(intent);
                }
            });
            fragmentContentView.findViewById(R.id.btnNoThanks).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining only closes the screen, because init already stored status 0.
                    getActivity().finish();
                }
            });
            fragmentContentView.findViewById(R.id.btnJoin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 1 is written before finish so that the activity's onDestroy reads the
                    // enabled value.
                    QCL_PrivacyUtil.setPrivacyEnableStatus(getActivity(),1);
                    getActivity().finish();
                }
            });
        } catch (Exception ep) {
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
