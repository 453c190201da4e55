package com.lanmetro.base.ui.activity.startupwizard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;

import java.util.ArrayList;

/**
 * Stand-in for the maker's UI library class QBU_StartupWizardActivity: asks for the region
 * ({@link #PAGE_REGION}) and the data-collection consent ({@link #PAGE_PRIVACY}), each when the
 * subclass supports it. Extra STARTUP_SPECIAL_PAGE (a list of page ids) limits it to those pages.
 * Done stores the choices; on the first run (STARTUP_IS_INIT) it also records the wizard's pages as
 * confirmed, so it is not asked again.
 */
public abstract class QBU_StartupWizardActivity extends QBU_Toolbar {
    public static final int PAGE_REGION = 1;
    public static final int PAGE_PRIVACY = 2;
    /** Preferences and key the common library's region is read from (QCL_RegionUtil). */
    private static final String REGION_PREFS = "qcl_region";
    private static final String REGION_KEY = "region";

    protected abstract boolean supportPrivacy();

    protected abstract boolean supportRegion();

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_startup_wizard;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        final boolean isInit = getIntent().getBooleanExtra("STARTUP_IS_INIT", false);
        ArrayList<Integer> special = getIntent().getIntegerArrayListExtra("STARTUP_SPECIAL_PAGE");
        boolean showRegion = supportRegion() && (special == null || special.contains(PAGE_REGION));
        boolean showPrivacy = supportPrivacy() && (special == null || special.contains(PAGE_PRIVACY));
        setActionBarTitle(R.string.qbu_startup_wizard);

        final RadioGroup region = findViewById(R.id.qbu_rgRegion);
        final SwitchCompat privacy = findViewById(R.id.qbu_swPrivacy);
        findViewById(R.id.qbu_llRegion).setVisibility(showRegion ? View.VISIBLE : View.GONE);
        privacy.setVisibility(showPrivacy ? View.VISIBLE : View.GONE);
        region.check(QCL_RegionUtil.isInChina(this) ? R.id.qbu_rbRegionChina : R.id.qbu_rbRegionGlobal);
        privacy.setChecked(QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(this));

        findViewById(R.id.qbu_btnWizardDone).setOnClickListener(v -> {
            if (showRegion) {
                getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).edit()
                        .putString(REGION_KEY, region.getCheckedRadioButtonId() == R.id.qbu_rbRegionChina ? "CN" : "GLOBAL")
                        .apply();
            }
            if (showPrivacy) {
                QCL_PrivacyUtil.setPrivacyEnableStatus(this, privacy.isChecked() ? 1 : 0);
            }
            if (isInit) {
                QCL_StartupWizardUtil.setActionConfirmed(this, PAGE_REGION);
                QCL_StartupWizardUtil.setActionConfirmed(this, PAGE_PRIVACY);
            }
            setResult(RESULT_OK);
            finish();
        });
        return true;
    }
}
