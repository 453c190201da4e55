/*
 * Overrides two switches of the base startup wizard, turning privacy support off and region
 * support on.
 */
package com.zendavel.qvr.startupwizard;

import com.lanmetro.base.ui.activity.startupwizard.QBU_StartupWizardActivity;

public class StartupWizardActivity extends QBU_StartupWizardActivity {
    @Override
    protected boolean supportPrivacy() {
        return false;
    }

    @Override
    protected boolean supportRegion() {
        return true;
    }
}
