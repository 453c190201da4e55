package com.lanmetro.base.ui.activity.license;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Stand-in for the maker's UI library class QBU_LicenseMain: lists the open-source licences of the
 * app's components ({@link #getAPPLicenseList()}) and of the common modules
 * ({@link #getCommonModuleList()}), by their licence numbers.
 */
public abstract class QBU_LicenseMain extends QBU_Toolbar {

    /** Licence numbers of the app's components. */
    protected abstract int[] getAPPLicenseList();

    /** Licence numbers of the common modules. */
    protected abstract int[] getCommonModuleList();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(R.string.qbu_license);
        setActionBarDisplayHomeAsUpEnabled(true);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        addSection(list, R.string.qbu_license_app, getAPPLicenseList());
        addSection(list, R.string.qbu_license_common, getCommonModuleList());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        ((ViewGroup) findViewById(R.id.qbu_main_content)).addView(scroll);
        return true;
    }

    private void addSection(LinearLayout list, int titleResId, int[] licenses) {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        TextView title = new TextView(this);
        title.setText(titleResId);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(pad, pad, pad, pad / 2);
        list.addView(title);
        if (licenses == null) {
            return;
        }
        for (int license : licenses) {
            TextView row = new TextView(this);
            row.setText(getString(R.string.qbu_license_item, license));
            row.setPadding(pad, pad / 2, pad, pad / 2);
            list.addView(row);
        }
    }
}
