/*
 * Feeds a RecyclerView with one row per storage space, reading a list of per-space maps stored
 * under "space_list" in the info map that the dashboard fragment supplies when the adapter is
 * built. onBindViewHolder hands each row's map and position to a SpaceTextViewHolder, which turns
 * the map's values into a name, a status text and colour, and a truncated usage percentage.
 * Tapping a row sends that same map back to the adapter's openSpaceInfoDialog, which shows usage,
 * total size and threshold in an alert dialog. Missing keys and wrongly typed values fall back to
 * defaults, and exceptions are printed rather than thrown.
 */
package com.zendavel.qvr.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qdk.util.HelpUtil;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageSpaceRecyclerViewAdapter extends RecyclerView.Adapter<StorageSpaceRecyclerViewAdapter.SpaceTextViewHolder> {
    protected Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final DashboardFragment mParent;
    /**
     * The initial empty HashMap is replaced in the constructor, so rows and counts come from
     * whatever map getStorageSpaceInfo returned at construction time.
     */
    private Map<String, Object> mStorageSpaceInfo = new HashMap<>();

    public StorageSpaceRecyclerViewAdapter(Context ctx, final DashboardFragment dashboardFragment) {
        mContext = ctx;
        mParent = dashboardFragment;
        // The inflater comes from the fragment's activity rather than ctx, while the dialog later
        // inflates through mContext.
        mLayoutInflater = LayoutInflater.from(mParent.getActivity());
        mStorageSpaceInfo = mParent.getStorageSpaceInfo();
    }


    @Override
    public SpaceTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The v2 row layout is used when HelpUtil.compareAPPversion("2.2.0", app version) returns
        // zero or more; otherwise the original layout is kept.
        int itemLayoutId = R.layout.layout_item_storage_space_view;
        if (HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0) {
            itemLayoutId = R.layout.layout_item_storage_space_view_v2;
        }
        return new SpaceTextViewHolder(mLayoutInflater.inflate(itemLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(SpaceTextViewHolder holder, int position) {
        try {
            // A row binds only when "space_list" exists and the position lies inside it; otherwise
            // the holder keeps what it showed before. A value that is not an ArrayList fails the
            // cast and is caught.
            if (mStorageSpaceInfo.containsKey("space_list")) {
                ArrayList<Map<String, Object>> storageList = (ArrayList<Map<String, Object>>)mStorageSpaceInfo.get("space_list");
                if (position < storageList.size()) {
                    // The holder's click listener calls back into this adapter, so the reference
                    // is set on every bind, before any click can use it.
                    holder.setAdapter(this);
                    holder.setSpaceInfo(position, storageList.get(position));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        try {
            // The count is the list size; a missing key gives 0, and a null or wrongly typed value
            // throws, is caught, and also gives 0.
            if (mStorageSpaceInfo.containsKey("space_list")) {
                ArrayList<Map<String, Object>> storageList = (ArrayList<Map<String, Object>>)mStorageSpaceInfo.get("space_list");
                return storageList.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Takes gigabytes and switches to terabytes only above 1024, so 1024 stays "1024.00 GB" while
     * 2048 becomes "2.00 TB"; Locale.US keeps the decimal separator a period.
     */
    protected String convertSpaceSizeToStringRepresentation(float giga_bytes) {
        String unit = "GB";
        if (giga_bytes > 1024) {
            giga_bytes = (giga_bytes / 1024);
            unit = "TB";
        }
        return String.format(Locale.US,"%.2f %s", giga_bytes, unit);
    }

    protected void openSpaceInfoDialog(Map<String, Object> spaceInfo) {
        try {
            // Each size is read only when it is an Integer, so a Long or String value counts as 0.
            // Sizes are treated as megabytes and divided by 1024 before formatting.
            int useSpaceMegaBytes = 0;
            if (spaceInfo.containsKey("use_space") && (spaceInfo.get("use_space") instanceof Integer)) {
                useSpaceMegaBytes = (Integer) spaceInfo.get("use_space");
            }

            int totalSpaceMegaBytes = 0;
            if (spaceInfo.containsKey("total_space") && (spaceInfo.get("total_space") instanceof Integer)) {
                totalSpaceMegaBytes = (Integer) spaceInfo.get("total_space");
            }

            float usageRatio = 0;
            // The percentage stays 0 when the total is 0, avoiding a division by zero. Example:
            // use_space 5000 and total_space 10240 give 48.83 %, with 4.88 GB used and 10.00 GB
            // total, while the row itself shows the truncated 48.
            if (totalSpaceMegaBytes > 0) {
                usageRatio = (useSpaceMegaBytes * 100f) / (float)totalSpaceMegaBytes;
            }

            int spaceUsageThreshold = 0;
            if (spaceInfo.containsKey("space_limit") && (spaceInfo.get("space_limit") instanceof Integer)) {
                spaceUsageThreshold = (Integer)spaceInfo.get("space_limit");
            }
            String dialogTitle = mContext.getString(R.string.Space_Usage_Threshold);
            // The message is HTML with labels in #999999 and values in #DEDEDE, joined by double
            // line breaks; "%%" prints a literal percent sign, and the threshold appears as a
            // whole number.
            String message = String.format("<font color='#999999'>%s</font> <font color='#DEDEDE'>%.2f %% (%s)</font>",
                    mContext.getString(R.string.space_usage), usageRatio, convertSpaceSizeToStringRepresentation(useSpaceMegaBytes/1024f));
            message += "<br><br>";
            message += String.format("<font color='#999999'>%s</font> <font color='#DEDEDE'>%s</font>",
                    mContext.getString(R.string.Total_size), convertSpaceSizeToStringRepresentation(totalSpaceMegaBytes/1024f));
            message += "<br><br>";
            message += String.format("<font color='#999999'>%s</font> <font color='#DEDEDE'>%d%%</font>",
                    mContext.getString(R.string.overview_threshold), spaceUsageThreshold);
            if (mContext != null) {
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated with no parent, so its root layout params are not
                // applied; only its content TextView receives the rendered HTML.
                final View textEntryView = inflater.inflate(R.layout.widget_space_info_layout, null, false);
                final TextView tvContent = textEntryView.findViewById(R.id.content);
                tvContent.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                AlertDialog.Builder adb = CommonFunctions.createAlertDialogV2(mContext);
                adb.setTitle(dialogTitle);
                adb.setView(textEntryView);
                adb.setCancelable(true);
                adb.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The OK button and a touch outside both close the dialog, and setCancelable also
                // lets the back key dismiss it.
                final AlertDialog dialog = adb.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the four row views once and reads every displayed value from the map set by
     * setSpaceInfo; the position is kept only for the fallback name.
     */
    public static class SpaceTextViewHolder extends RecyclerView.ViewHolder {
        /**
         * String and colour lookups go through the service manager's context rather than the
         * adapter's context.
         */
        protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
        private StorageSpaceRecyclerViewAdapter mAdapter = null;
        private Map<String, Object> mSpaceInfo = new HashMap<>();
        private TextView mtvName = null;
        private TextView mtvStatus = null;
        private ProgressBar mPbSpace = null;
        private TextView mtvSpace = null;
        private int mPosition = -1;

        SpaceTextViewHolder(View v) {
            super(v);
            mtvName = v.findViewById(R.id.tv_space_name);
            mtvStatus = v.findViewById(R.id.tv_space_status);
            mPbSpace = v.findViewById(R.id.pb_space);
            mtvSpace = v.findViewById(R.id.tv_space_progress);
            // The click opens the dialog for whichever map is bound at click time, so rebinding
            // the holder to another position changes what the dialog shows.
            v.setLongClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v){
                    mAdapter.openSpaceInfoDialog(mSpaceInfo);
                }
            });
        }

        public void setAdapter(StorageSpaceRecyclerViewAdapter adapter) {
            mAdapter = adapter;
        }

        public void setSpaceInfo(int position, Map<String, Object> spaceInfo) {
            mPosition = position;
            mSpaceInfo = spaceInfo;
            // A null map is stored but leaves all four views showing their previous content.
            if (mSpaceInfo != null) {
                mtvName.setText(getSpaceName());
                mtvStatus.setText(Html.fromHtml(getSpaceStatus(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                mtvStatus.setTextColor(getSpaceStatusColor());
                // The progress bar and percentage text are checked for null because findViewById
                // returns null when the inflated layout lacks that id.
                if (mPbSpace != null) {
                    mPbSpace.setProgress(getSpaceUsage());
                }
                if (mtvSpace != null) {
                    mtvSpace.setText(String.format(Locale.US, "%d %%", getSpaceUsage()));
                }
            }
        }

        /**
         * Returns an empty string if the lookup throws, for example when the context is null or
         * the id is not found.
         */
        protected String getString(int resId) {
            try {
                return mQVRServiceManager.getContext().getString(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Returns 0, which is fully transparent as an ARGB colour, if the lookup throws.
         */
        protected int getColor(int resId) {
            try {
                return mQVRServiceManager.getContext().getResources().getColor(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Only an Integer under "progress" is returned; anything else gives 0. It fills the
         * placeholder in the status 3 and 4 texts.
         */
        public Integer getSpaceProgress() {
            try {
                if (mSpaceInfo.containsKey("progress") && (mSpaceInfo.get("progress") instanceof Integer)) {
                    return (Integer)mSpaceInfo.get("progress");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Each size is converted to fractional GB before the ratio is taken, and the percentage
         * is then truncated. Example: 5000 MB of 10240 MB gives 48.
         */
        public Integer getSpaceUsage() {
            try {
                float useSpaceGigaBytes = 0;
                if (mSpaceInfo.containsKey("use_space") && (mSpaceInfo.get("use_space") instanceof Integer)) {
                    useSpaceGigaBytes = (Integer) mSpaceInfo.get("use_space") / 1024f;
                }

                float totalSpaceGigaBytes = 0;
                if (mSpaceInfo.containsKey("total_space") && (mSpaceInfo.get("total_space") instanceof Integer)) {
                    totalSpaceGigaBytes = (Integer)mSpaceInfo.get("total_space") / 1024f;
                }
                // A zero or missing total returns 0 rather than dividing by zero; a used size
                // above the total gives a value over 100.
                if (totalSpaceGigaBytes > 0) {
                    return (int)(useSpaceGigaBytes * 100 / totalSpaceGigaBytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        public String getSpaceName() {
            try {
                // A present key returns its value as is, even null; a non-String value fails the
                // cast and falls through to the fallback, which numbers from 1, so position 0
                // gives "Space1".
                if (mSpaceInfo.containsKey("space_name")) {
                    return (String)mSpaceInfo.get("space_name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return String.format(Locale.US, "Space%d", mPosition+1);
        }

        public String getSpaceStatus() {
            // Error text is the default: a missing key, a null or a non-Integer value leaves the
            // code at -1, and any code outside 0 to 10 matches no case, so all of these show the
            // error text.
            String status = getString(R.string.error);
            int statusCode = -1;
            try {
                if (mSpaceInfo.containsKey("space_status")) {
                    statusCode = (Integer)mSpaceInfo.get("space_status");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (statusCode) {
                case 0: status = getString(R.string.normal); break;
                case 1: status = getString(R.string.space_status_1); break;
                case 2: status = getString(R.string.space_status_2); break;
                // Codes 3 and 4 insert getSpaceProgress() into their resource string, so a missing
                // progress entry shows 0.
                case 3: status = String.format(getString(R.string.space_status_3), getSpaceProgress()); break;
                case 4: status = String.format(getString(R.string.space_status_4), getSpaceProgress()); break;
                case 5: status = getString(R.string.space_status_5); break;
                case 6: status = getString(R.string.error); break;
                case 7: status = getString(R.string.space_status_7); break;
                case 8: status = getString(R.string.warning); break;
                case 9: status = getString(R.string.space_status_9); break;
                case 10: status = getString(R.string.space_status_10); break;
                default: break;
            }
            return status;
        }

        /**
         * Only codes 8 and 10 get the warning colour and 6 and 7 the error colour; every other
         * code, a missing key or a failed cast stays white.
         */
        public int getSpaceStatusColor() {
            int color = Color.WHITE;
            try {
                int statusCode = -1;
                if (mSpaceInfo.containsKey("space_status")) {
                    statusCode = (Integer)mSpaceInfo.get("space_status");
                }
                switch (statusCode) {
                    case 8: color = getColor(R.color.color_nas_info_text_warning); break;
                    case 10: color = getColor(R.color.color_nas_info_text_warning); break;
                    case 6: color = getColor(R.color.color_nas_info_text_error); break;
                    case 7: color = getColor(R.color.color_nas_info_text_error); break;
                    default: break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return color;
        }
    }
}
