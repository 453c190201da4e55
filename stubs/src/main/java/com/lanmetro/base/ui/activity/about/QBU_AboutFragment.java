package com.lanmetro.base.ui.activity.about;

import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's UI library class QBU_AboutFragment: the logo, the version line
 * ({@code qbu_IDTV_Version}, filled by the subclass) and one row per item given to
 * {@link #setAboutItemsSupported(int[])}. A row opens what the subclass hands over: software
 * update and tutorial pages, the requirement file from the assets, the disclaimer, the helpdesk
 * ({@link #useCustomerPortal(int)}) and the licence page. Item ids this stand-in does not know
 * get no row.
 */
public abstract class QBU_AboutFragment extends QBU_BaseFragment implements View.OnClickListener {
    public static final int ITEM_SOFTWARE_UPDATE = -1000;
    public static final int ITEM_TUTORIAL = -1013;
    public static final int ITEM_REQUIREMENT = -1014;
    public static final int ITEM_HELPDESK = -1007;
    public static final int ITEM_DISCLAIMER = -1004;
    public static final int ITEM_LICENSE = -1005;

    private LinearLayout mItems = null;
    private int[] mSupportedItems = new int[0];

    protected abstract int getLogoId();

    protected abstract Fragment getSoftwareUpdateFragment();

    protected abstract Fragment getTutorialFragment();

    /** Activity of the software update page, or null to use the fragment. */
    protected abstract Class<?> getSoftwareUpdateClass();

    /** Activity of the tutorial, or null to use the fragment. */
    protected abstract Class<?> getTutorialClass();

    protected abstract String getLinkAppName();

    /** Name of the HTML file in the assets that lists the requirements. */
    protected abstract String getRequirementFileName();

    /** Text added below the disclaimer. */
    protected abstract String getDisclaimerAppendString();

    protected abstract void showLicensePage();

    /** Opens the helpdesk; true when it was handled. */
    protected abstract boolean useCustomerPortal(int position);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_about_fragment;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_about);
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        if (parentView == null) {
            return false;
        }
        ImageView logo = parentView.findViewById(R.id.qbu_ivAboutLogo);
        if (getLogoId() != 0) {
            logo.setImageResource(getLogoId());
        }
        mItems = parentView.findViewById(R.id.qbu_llAboutItems);
        showItems();
        return true;
    }

    /** Sets the rows to show, in this order. */
    protected void setAboutItemsSupported(int[] items) {
        mSupportedItems = items != null ? items.clone() : new int[0];
        showItems();
    }

    private int labelOf(int item) {
        switch (item) {
            case ITEM_SOFTWARE_UPDATE:
                return R.string.qbu_software_update;
            case ITEM_TUTORIAL:
                return R.string.qbu_tutorial;
            case ITEM_REQUIREMENT:
                return R.string.qbu_requirement;
            case ITEM_HELPDESK:
                return R.string.qbu_helpdesk;
            case ITEM_DISCLAIMER:
                return R.string.qbu_disclaimer;
            case ITEM_LICENSE:
                return R.string.qbu_license;
            default:
                return 0;
        }
    }

    private void showItems() {
        if (mItems == null || getContext() == null) {
            return;
        }
        mItems.removeAllViews();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        for (int item : mSupportedItems) {
            int label = labelOf(item);
            if (label == 0) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(label);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(pad, pad, pad, pad);
            row.setTag(item);
            row.setOnClickListener(this);
            mItems.addView(row);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null || !(v.getTag() instanceof Integer)) {
            return;
        }
        int item = (Integer) v.getTag();
        switch (item) {
            case ITEM_SOFTWARE_UPDATE:
                openPage(getSoftwareUpdateClass(), getSoftwareUpdateFragment());
                break;
            case ITEM_TUTORIAL:
                openPage(getTutorialClass(), getTutorialFragment());
                break;
            case ITEM_REQUIREMENT:
                showText(R.string.qbu_requirement, readAsset(getRequirementFileName()));
                break;
            case ITEM_HELPDESK:
                useCustomerPortal(mItems.indexOfChild(v));
                break;
            case ITEM_DISCLAIMER:
                String append = getDisclaimerAppendString();
                showText(R.string.qbu_disclaimer, getString(R.string.qbu_disclaimer_text)
                        + (append != null && !append.isEmpty() ? "<br><br>" + append : ""));
                break;
            case ITEM_LICENSE:
                showLicensePage();
                break;
            default:
                break;
        }
    }

    /** Starts the activity when one is given, else shows the fragment in the host's container. */
    private void openPage(Class<?> activityClass, Fragment fragment) {
        if (activityClass != null) {
            startActivity(new Intent(getActivity(), activityClass));
        } else if (fragment != null && getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).replaceFragmentToMainContainer(fragment, true);
        }
    }

    private String readAsset(String name) {
        if (name == null || getContext() == null) {
            return "";
        }
        try (InputStream in = getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.log(e);
            return getString(R.string.qbu_not_available);
        }
    }

    private void showText(int titleResId, String html) {
        if (getContext() == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(titleResId)
                .setMessage(Html.fromHtml(html))
                .setPositiveButton(R.string.qbu_ok, null)
                .show();
    }
}
