// Stand-in for the maker's login library (com.lanmetro.base.wrapper): base of the cloud-account (QID) detail page.
package com.lanmetro.base.wrapper.qid;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * Base of the page that shows one cloud account: reads the account from the launching intent
 * (extra "ACCOUNT_INFO", handed over in the arguments under "Intent").
 */
public abstract class QBW_QidDetailFragment extends QBU_BaseFragment {
    public static final String KEY_ACCOUNT_INFO = "ACCOUNT_INFO";
    /** The account the page shows. */
    protected String mQidAccountInfo = "";

    @Override
    protected boolean init(ViewGroup fragmentContentView) {
        Bundle args = getArguments();
        Intent intent = args != null ? args.getParcelable(Intent.class.getSimpleName()) : null;
        if (intent == null && getActivity() != null) {
            intent = getActivity().getIntent();
        }
        String account = intent != null ? intent.getStringExtra(KEY_ACCOUNT_INFO) : null;
        mQidAccountInfo = account != null ? account : "";
        return true;
    }
}
