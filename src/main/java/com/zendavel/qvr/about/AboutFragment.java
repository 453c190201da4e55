/*
 * Supplies the about screen's app-specific pieces to its base class: the logo, the tutorial and
 * software-update fragments, the requirement file name, the license page and the list of about
 * item codes. init shows the installed package's version name and code on the version label and
 * stores the same string in mAppVersion. useCustomerPortal later hands that string to the customer
 * portal, along with NAS details when the host activity implements QBU_INASDetailInfo. The version
 * is therefore only sent if init got far enough to read it.
 */
package com.zendavel.qvr.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.helpdesk.QHL_CustomerPortal;
import com.zendavel.qvr.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.debugtools.DebugLog;

public class AboutFragment extends QBU_AboutFragment
{
    /**
     * Stays empty if init has not run, or if it failed before the version was read.
     */
    protected String mAppVersion    = "";

    @Override
    protected int getLogoId()
    {
        return R.drawable.ic_about_qvr_pro_client;
    }

    @Override
    protected Fragment getSoftwareUpdateFragment()
    {
        return new SoftwareUpdateFragment();
    }

    @Override
    protected Fragment getTutorialFragment()
    {
        return new TutorialFragment();
    }

    @Override
    protected Class<?> getSoftwareUpdateClass()
    {
        return null;
    }

    @Override
    protected Class<?> getTutorialClass() { return null; }

    @Override
    protected String getLinkAppName()
    {
        return null;
    }

    @Override
    protected String getRequirementFileName()
    {
        return "requirement.html";
    }

    @Override
    protected String getDisclaimerAppendString()
    {
        return "";
    }

    @Override
    protected void showLicensePage()
    {
        Intent intent = new Intent();
        // Activities above an existing LicenseDeclareActivity in the task are closed rather than
        // stacking a second copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getContext(), LicenseDeclareActivity.class);

        startActivity(intent);
    }

    @Override
    protected boolean init(ViewGroup viewGroup)
    {
        super.init(viewGroup);

        try
        {
            // Any failure here, such as a detached fragment or a missing version view, jumps to
            // the catch and leaves the version label, mAppVersion and the item list unset.
            PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView tvVersion = viewGroup.findViewById(R.id.qbu_IDTV_Version);
            tvVersion.setOnClickListener(this);
            // For versionName 2.1 and versionCode 15, the label ends in 2.1.15, after the version
            // and colon strings.
            tvVersion.setText(getString(R.string.qbu_version) + getString(R.string.qbu_colon) + pkgInfo.versionName+ "." +pkgInfo.versionCode);

            mAppVersion = pkgInfo.versionName+ "." +pkgInfo.versionCode;

            int arrItems[] = {-1000,
                                    -1013,
                                    -1014,
                                    -1007,
                                    -1003,
                                    -1004,
                                    -1010,
                                    -1011,
                                    -1012,
                                    -1005,
                                    -1006};

            // Debug mode with a debug config also shows one extra item.
            if(DebugLog.isEnableDebugMode(getActivity(), false) && QnapDeviceIcon.getDebugConfig() != null)
            {
                // Holds the same eleven codes in the same order, with -1009 appended as a twelfth.
                arrItems = new int[]{-1000,
                                        -1013,
                                        -1014,
                                        -1007,
                                        -1003,
                                        -1004,
                                        -1010,
                                        -1011,
                                        -1012,
                                        -1005,
                                        -1006,
                                        -1009};
            }

            setAboutItemsSupported(arrItems);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returns true even when the block above threw and was only logged.
        return true;
    }

    @Override
    protected boolean useCustomerPortal(int position)
    {
        QHL_CustomerPortal cp = new QHL_CustomerPortal(position);
        // NAS fields are filled only when the host is, for example, AboutQVRWithCommActivity,
        // whose getters return empty strings for missing intent extras.
        if(getActivity() instanceof QBU_INASDetailInfo)
        {
            QBU_INASDetailInfo inas = (QBU_INASDetailInfo)getActivity();
            cp.setFirmware(inas.getFirmwareVersion());
            cp.setNasModel(inas.getNASModel());
            cp.setNasDisplay(inas.getNASDisplay());
            cp.setStationName(inas.getStationName());
            cp.setStationVersion(inas.getStationVersion());
        }
        // Carries the version set by init, or an empty string if init never reached that
        // assignment.
        cp.setAppVersion(mAppVersion);
        cp.start(getContext());
        return true;
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
    }
}
