/*
 * Toolbar activity that hosts a QidDetailFragment. It passes the launching Intent to the fragment
 * as a Parcelable argument under the key "Intent", so the fragment can read the caller's extras,
 * and shows the up arrow.
 */
package com.zendavel.qvr.setting;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class QidDetailActivity extends QBU_Toolbar {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Fragment fragment = new QidDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.class.getSimpleName(), intent);
        fragment.setArguments(bundle);
        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
