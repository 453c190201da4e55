/*
 * Lets the user pick detection cells on a grid laid over a still image and hands the selection
 * back as JSON. The region map holds a "roi" map with column_num, row_num and an "items" list of
 * [column, row] pairs. The constructor takes the region from the parent activity or starts an
 * empty 10 by 10 grid with the guide overlay shown. onTouch maps taps on the preview to cells and
 * setDetectionRegion toggles them, the select-all button replaces the region with a full grid, and
 * updatePreview redraws after each change. The cancel button serializes the current region into
 * the result intent and closes the activity.
 */
package com.zendavel.qvr.smartsearch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.GlideComponent.BitmapPreviewFetcher;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartSearchDetectionRegionFragment extends QBU_BaseFragment implements View.OnTouchListener {
    protected SmartSearchDetectionRegionActivity mParentActivity;
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected Bitmap mBitmap = null;
    protected ImageView mimPreview = null;
    protected View mRegionGuide = null;
    protected Map<String, Object> mDetectionRegion = null;
    protected boolean mShowRegionGuide = false;

    /**
     * Runs when the activity installs the fragment, so the activity must have parsed its region by
     * then.
     */
    SmartSearchDetectionRegionFragment(SmartSearchDetectionRegionActivity activity) {
        mParentActivity = activity;
        mDetectionRegion = mParentActivity.getDetectionRegion();
        if (mDetectionRegion == null) {
            mDetectionRegion = initDetectionRegion(10, 10, false);
            mShowRegionGuide = true;
        }
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_detect_region;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        try {
            mBitmap = mParentActivity.getBitmap();
            mimPreview = (ImageView) viewGroup.findViewById(R.id.imPreview);
            mRegionGuide = viewGroup.findViewById(R.id.rlSelectGuide);
            viewGroup.findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Builds 100 items, [0,0] through [9,9] column first, and replaces the
                        // whole region, dropping any other keys it held.
                        Map<String, Object> roi = new HashMap<String, Object>();
                        roi.put("column_num", 10);
                        roi.put("row_num", 10);
                        ArrayList items = new ArrayList();
                        for (int column = 0; column < 10; column++) {
                            for (int row = 0; row < 10; row++) {
                                ArrayList item = new ArrayList();
                                item.add(column);
                                item.add(row);
                                items.add(item);
                            }
                        }
                        roi.put("items", items);
                        mDetectionRegion = new HashMap<String, Object>();
                        mDetectionRegion.put("roi", roi);
                        mShowRegionGuide = false;
                        updatePreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            viewGroup.findViewById(R.id.btn_clean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePreview();
                }
            });
            viewGroup.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                        Intent intent = new Intent();
                        intent.putExtra("detection_region_json", gson.toJson(mDetectionRegion));
                        // The edited region goes back in the result extras under
                        // detection_region_json, even though the result code is RESULT_CANCELED.
                        mParentActivity.setResult(Activity.RESULT_CANCELED, intent);
                        mParentActivity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mimPreview.setOnTouchListener(this);
            // Tapping the guide overlay dismisses it, which also restores full opacity on the
            // preview.
            viewGroup.findViewById(R.id.rlSelectGuide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mShowRegionGuide = false;
                        updatePreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Draws the initial region and guide state before any tap.
            updatePreview();
            applySystemBarInsets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        // A configuration change can change the bar and cutout insets, so the padding is computed
        // again.
        applySystemBarInsets();
    }

    /**
     * Reserves the system-bar + display-cutout insets as padding around the
     * detection-region selector container so the panel is not drawn under the status bar.
     */
    protected void applySystemBarInsets() {
        View root = getView();
        if (root == null) {
            return;
        }
        // Posting defers the read until the view has been laid out and root window insets are
        // available; null insets leave the padding unchanged.
        root.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
                    if (insets == null) {
                        return;
                    }
                    Insets bars = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    protected void updatePreview() {
        try {
            mimPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            // Draws the region cells over mBitmap in the fixed color #FFB100. FIT_XY stretches the
            // image over the whole view, so the view size divided by the grid counts in onTouch
            // matches the drawn cells.
            mimPreview.setImageBitmap(BitmapPreviewFetcher.drawROI(mBitmap, mDetectionRegion, true, "#FFB100"));
            mimPreview.invalidate();
            mRegionGuide.setVisibility(mShowRegionGuide ? View.VISIBLE : View.GONE);
            // The preview is dimmed to half opacity while the guide overlay is visible.
            mimPreview.setAlpha(mRegionGuide.getVisibility() == View.VISIBLE ? 0.5f : 1f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * n is stored as column_num and m as row_num. With isFull every pair [i, j] for i < n and j <
     * m is added, so n 2 and m 3 give 6 items; otherwise items starts empty.
     */
    public static Map<String, Object> initDetectionRegion(int n, int m, boolean isFull) {
        Map<String, Object> roi = new HashMap<String, Object>();
        roi.put("column_num", n);
        roi.put("row_num", m);
        ArrayList items = new ArrayList();
        if (isFull) {
            for (int row = 0; row < n; row++) {
                for (int column = 0; column < m; column++) {
                    ArrayList item = new ArrayList();
                    item.add(row);
                    item.add(column);
                    items.add(item);
                }
            }
        }
        roi.put("items", items);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("roi", roi);
        return result;
    }

    /** Toggles the cell at (column, row): removes it if selected, otherwise adds it. */
    protected void setDetectionRegion(int column, int row) {
        try {
            if (mDetectionRegion == null || !mDetectionRegion.containsKey("roi")) return;
            Map<String, Object> roi = (Map<String, Object>) mDetectionRegion.get("roi");
            // Parsing via toString needs integral text such as "10". onTouch rewrites these counts
            // as Integer before calling, because a Gson Double would read "10.0", throw, and end
            // in the catch.
            int n = Integer.parseInt(roi.get("column_num").toString());
            int m = Integer.parseInt(roi.get("row_num").toString());
            // Cells beyond the grid's right or bottom edge are ignored.
            if (column >= n || row >= m) return;
            ArrayList items = (ArrayList) roi.get("items");
            for (Object obj : items) {
                ArrayList item = (ArrayList) obj;
                // Items loaded from JSON hold Doubles and new ones hold Integers, so both are
                // compared through longValue.
                long x = ((Number) item.get(0)).longValue();
                long y = ((Number) item.get(1)).longValue();
                if (x == column && y == row) {
                    // The Object cast selects remove(Object) over remove(int index), and returning
                    // at once stops the for-each from continuing over a modified list.
                    items.remove((Object) item);
                    return;
                }
            }
            // No item matched, so the cell is added as [column, row].
            ArrayList new_item = new ArrayList();
            new_item.add(column);
            new_item.add(row);
            items.add(new_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press toggles a cell, so moves and the lift of the same touch change
        // nothing.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (v != mimPreview) {
            return false;
        }
        try {
            // A null region is replaced with an empty 10 by 10 grid before its counts are read.
            if (mDetectionRegion == null) {
                mDetectionRegion = initDetectionRegion(10, 10, false);
            }
            ((Map<String, Object>) mDetectionRegion.get("roi")).put("column_num", ((Number) ((Map<String, Object>) mDetectionRegion.get("roi")).get("column_num")).intValue());
            ((Map<String, Object>) mDetectionRegion.get("roi")).put("row_num", ((Number) ((Map<String, Object>) mDetectionRegion.get("roi")).get("row_num")).intValue());
            // The two lines above store column_num and row_num as Integer, turning Gson's Doubles
            // such as 10.0 into 10, so these casts and the later parse succeed.
            int n = (Integer) ((Map<String, Object>) mDetectionRegion.get("roi")).get("column_num");
            int m = (Integer) ((Map<String, Object>) mDetectionRegion.get("roi")).get("row_num");
            // Example: a 1000 by 600 view with a 10 by 10 grid gives cells 100 by 60, so a tap at
            // (350, 130) toggles column 3, row 2.
            float unit_w = (float) mimPreview.getWidth() / n;
            float unit_h = (float) mimPreview.getHeight() / m;
            int column = (int)(event.getX() / unit_w);
            int row = (int)(event.getY() / unit_h);
            setDetectionRegion(column, row);

            updatePreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true consumes the down event once the cell has been toggled.
        return true;
    }
}
