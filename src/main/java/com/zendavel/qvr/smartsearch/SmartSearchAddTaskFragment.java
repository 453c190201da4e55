/*
 * Builds and submits a smart-search task for one camera from an Android fragment. init picks the
 * channel and loads a default grid region for every channel, then wires each settings row to a
 * dialog. The dialogs write the chosen detection type, times, sensitivity and skip frames into
 * fields. Taps on the preview and the select-all, clear and full-view controls edit the
 * per-channel grid in mMapDetectionRegion, and updatePreview redraws it and gates the search
 * button on it. createTask turns the fields into JSON for the service manager, and
 * notifyTaskComplete returns the new task id to the calling activity or re-enables the search
 * button.
 */
package com.zendavel.qvr.smartsearch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.BitmapPreviewFetcher;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.CreateSmartSearchResultTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.zendavel.qvr.uicomponent.DateTimePickerDialog;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own request callback, so createTask passes itself to the service manager and
 * the outcome arrives in notifyTaskComplete. It is also the touch listener that init attaches to
 * the preview image.
 */
public class SmartSearchAddTaskFragment extends QBU_BaseFragment implements QVRRequestCallback, QVRServiceManager.QVRServiceManagerNotifyInterface, View.OnTouchListener
{
    /**
     * Filled only when the detection-type dialog is confirmed with vehicle detection chosen. Each
     * key is a vehicle name from mMapVehicleType and each value is a map with "enabled", plus a
     * "color" list for car when car is selected. createTask sends it under "vehicle", and the
     * dialog reads it back to restore its toggles.
     */
    protected Map<String, Object> mVehicleSelected = new HashMap<String, Object>();
    /**
     * Maps each option view in the detection-type dialog to its search-type key. The keys double
     * as top-level keys of the task JSON: createTask writes one object per entry and enables only
     * the one equal to mSearchType. HashMap iteration order is unspecified, so no code may rely on
     * the order of these entries.
     */
    public static final Map<Integer, String> mMapDetectionType = new HashMap<Integer, String>()
    {
        {
            put(R.id.ll_Motion, "foreground_detection");
            put(R.id.ll_missing_detection, "missing_detection");
            put(R.id.ll_foreign_detection, "foreign_detection");
            put(R.id.ll_tampering_detection, "tampering_detection");
            put(R.id.ll_human_detection, "smart_human_detection");
            put(R.id.ll_vehicle_detection, "vehicle_detection");
        }
    };
    /**
     * Maps the vehicle toggle views in the type dialog to the vehicle names used as keys of
     * mVehicleSelected.
     */
    public static final Map<Integer, String> mMapVehicleType = new HashMap<Integer, String>()
    {
        {
            put(R.id.ll_car_detection, "car");
            put(R.id.ll_truck_detection, "truck");
            put(R.id.ll_bus_detection, "bus");
            put(R.id.ll_motorcycle_detection, "motorcycle");
            put(R.id.ll_bicycle_detection, "bicycle");
        }
    };
    /**
     * Maps a vehicle name to its display string resource.
     */
    public static final Map<String, Integer> mMapVehicleTypeText = new HashMap<String, Integer>()
    {
        {
            put("car", R.string.car);
            put("truck", R.string.truck);
            put("bus", R.string.bus);
            put("motorcycle", R.string.motorcycle);
            put("bicycle", R.string.bicycle);
        }
    };
    /**
     * Maps the same option view ids as mMapDetectionType to the label shown in the main screen's
     * detection-type row.
     */
    public static final Map<Integer, Integer> mMapDetectionTypeNames = new HashMap<Integer, Integer>()
    {
        {
            put(R.id.ll_Motion, R.string.motion_search);
            put(R.id.ll_missing_detection, R.string.missing_detection);
            put(R.id.ll_foreign_detection, R.string.foreign_detection);
            put(R.id.ll_tampering_detection, R.string.tampering_detection);
            put(R.id.ll_human_detection, R.string.human_detection);
            put(R.id.ll_vehicle_detection, R.string.vehicle_search);
        }
    };
    /**
     * Added to a color key when showColorPickerDialog builds its buttons, so COLOR_BLUE (6) yields
     * 2006.
     */
    public static final int COLOR_RESOURCE_ID_START = 2000;
    /**
     * Color keys from 0 to 10 index the four color maps below. Key 0 means no color filter: it has
     * no hex value, and a vehicle search that picks it sends an empty color list.
     */
    public static final int COLOR_ALL_COLOR = 0;
    public static final int COLOR_RED = 1;
    public static final int COLOR_ORANGE = 2;
    public static final int COLOR_YELLOW = 3;
    public static final int COLOR_GREEN = 4;
    public static final int COLOR_CYAN = 5;
    public static final int COLOR_BLUE = 6;
    public static final int COLOR_PURPLE = 7;
    public static final int COLOR_BLACK = 8;
    public static final int COLOR_GRAY = 9;
    public static final int COLOR_WHITE = 10;

    /**
     * Maps a color key to the string resource shown beside the swatch.
     */
    public static final Map<Integer, Integer> mMapColorText = new HashMap<Integer, Integer>()
    {
        {
            put(COLOR_ALL_COLOR, R.string.all_color);
            put(COLOR_RED, R.string.red);
            put(COLOR_ORANGE, R.string.orange);
            put(COLOR_YELLOW, R.string.yellow);
            put(COLOR_GREEN, R.string.green);
            put(COLOR_CYAN, R.string.cyan);
            put(COLOR_BLUE, R.string.blue);
            put(COLOR_PURPLE, R.string.purple);
            put(COLOR_BLACK, R.string.black);
            put(COLOR_GRAY, R.string.gray);
            put(COLOR_WHITE, R.string.white);
        }
    };
    /**
     * Hex strings sent in the task JSON. There is no entry for COLOR_ALL_COLOR, so callers must
     * exclude that key before looking one up, as the vehicle branch of the type dialog does.
     */
    public static final Map<Integer, String> mMapColorValue = new HashMap<Integer, String>()
    {
        {
            put(COLOR_RED, "#FF0000");
            put(COLOR_ORANGE, "#FFA500");
            put(COLOR_YELLOW, "#FFFF00");
            put(COLOR_GREEN, "#00FF00");
            put(COLOR_CYAN, "#00FFFF");
            put(COLOR_BLUE, "#0000FF");
            put(COLOR_PURPLE, "#AA00FF");
            put(COLOR_BLACK, "#000000");
            put(COLOR_GRAY, "#808080");
            put(COLOR_WHITE, "#FFFFFF");
        }
    };
    /**
     * Swatch drawables for all eleven keys, including all-color. showColorPickerDialog builds one
     * button per entry, skipping all-color when asked to.
     */
    public static final Map<Integer, Integer> mMapColor = new HashMap<Integer, Integer>()
    {
        {
            put(COLOR_ALL_COLOR, R.drawable.color_all);
            put(COLOR_RED, R.drawable.color_red);
            put(COLOR_ORANGE, R.drawable.color_orange);
            put(COLOR_YELLOW, R.drawable.color_yellow);
            put(COLOR_GREEN, R.drawable.color_green);
            put(COLOR_CYAN, R.drawable.color_cyan);
            put(COLOR_BLUE, R.drawable.color_blue);
            put(COLOR_PURPLE, R.drawable.color_purple);
            put(COLOR_BLACK, R.drawable.color_black);
            put(COLOR_GRAY, R.drawable.color_gray);
            put(COLOR_WHITE, R.drawable.color_white);
        }
    };
    /**
     * The selected camera, whose GUID keys every lookup in mMapDetectionRegion. Set in init and
     * replaced by the camera dialog.
     */
    protected QVRChannelEntry mChannel;
    /**
     * One service-manager instance is used for channel data, snapshots, formatting and task
     * creation.
     */
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Start of the search window. The end calendar is read only when mSelectDuration is 0, meaning
     * the user picked an explicit end time.
     */
    protected Calendar mDataPickerTime = Calendar.getInstance();
    protected Calendar mEndDataPickerTime = Calendar.getInstance();
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000). It sets the end picker's initial
     * value to start plus this span, and is reset to one hour whenever an end-time pick is
     * rejected or cancelled.
     */
    protected long mDurationTime = 60 * 60 * 1000;
    /**
     * Shared by the detection-type dialog and both date pickers: each dismisses whatever is stored
     * here before storing its own, so at most one of them stays open.
     */
    protected AlertDialog mPopMenuDialog = null;
    protected ViewGroup mContainerView;
    /**
     * Row index in the duration dialog and in mListDurations. Row 0 means an explicit end time and
     * row 1 means one hour, which is the default.
     */
    protected int mSelectDuration = 1;
    /**
     * Replaced in init with the service manager's time-zone-aware formatter of the same pattern,
     * which is used to display the start time.
     */
    protected SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    protected TextView mtvDuration;
    protected TextView mtvFrom;
    /**
     * Holds a sensitivity value, not a list index. The dialog converts the chosen row with
     * getSmartSearchSensitivityByIndex, and createTask sends this value as is.
     */
    protected int mSensitivity = 5;
    /**
     * Row index in the skip-frames list, with 0 shown as "none". createTask converts it to the
     * wire value through SmartSearchTaskFields.
     */
    protected int mSkipFrames = 0;
    /**
     * One of the mMapDetectionType values. It defaults to motion search, matching the label set in
     * init.
     */
    protected String mSearchType = "foreground_detection";
    /**
     * Per channel GUID, a map whose "roi" entry holds column_num, row_num and items, a list of
     * [column, row] cells. A missing entry or an empty items list counts as no region, which
     * disables the search button.
     */
    protected Map<String, Map<String, Object>> mMapDetectionRegion = new HashMap<>();
    /**
     * The preview image; taps on it toggle grid cells through onTouch.
     */
    protected ImageView mimPreview;
    /**
     * Last snapshot of the current channel. While it is null, updatePreview fetches a new one; the
     * camera dialog clears it when the channel changes.
     */
    protected Bitmap mBitmap = null;
    /**
     * Shows the region guide overlay until the user taps the guide once, after which it stays
     * hidden for this fragment.
     */
    protected boolean bShowRegionGuide = true;
    /**
     * False only after tampering detection is confirmed. onTouch then ignores taps, and the
     * select-all, clear and full-view buttons are disabled.
     */
    protected boolean bEditDetectionRegion = true;
    /**
     * Car color filter and human tops color. The color pickers write these immediately, and the
     * type dialog's Cancel restores the values captured when it opened.
     */
    protected int mCarSelectedColor = COLOR_ALL_COLOR;
    protected int mHumanSelectedColor = COLOR_RED;
    /**
     * Human-search toggles, committed only by the type dialog's OK button.
     */
    protected boolean mHumanSearchTopsColor = false;
    protected boolean mHumanSearchOnlyText = false;
    @Override
    protected boolean init(ViewGroup vgContainer)
    {
        try
        {
            mContainerView = vgContainer;
            List<QVRChannelEntry> channelOptions = mQVRServiceManager.getChannelList();
            // Loads a saved default region for every channel before any view is wired, so
            // switching cameras later finds that channel's region already in the map.
            if (channelOptions != null)
            {
                for (QVRChannelEntry channel : channelOptions)
                {
                    mMapDetectionRegion.put(channel.getGUID(), mQVRServiceManager.getDefaultDetectionRegion(channel.getGUID()));
                }
            }


            vgContainer.findViewById(R.id.rlSelectGuide).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hiding the guide goes through updatePreview so that the overlay's visibility
                    // and the preview's half-transparency are recomputed together.
                    bShowRegionGuide = false;
                    updatePreview();
                }
            });
            mimPreview = (ImageView) vgContainer.findViewById(R.id.imPreview);
            mimPreview.setOnTouchListener(this);

            // The "Channel" extra names the camera by GUID. Without it, the channel at index 0 is
            // used.
            String guid = getActivity().getIntent().getStringExtra("Channel");
            mChannel = guid != null ? mQVRServiceManager.getChannel(guid) : mQVRServiceManager.getChannel(0);
            if (mChannel == null)
            {
                Toast.makeText(getActivity(), R.string.no_cameras_available, Toast.LENGTH_LONG).show();
                getActivity().finish();
                return false;
            }
            // The start defaults to 30 minutes ago when opened from playback and one hour ago
            // otherwise. At 10:00 that gives 09:30 or 09:00.
            boolean isFromPlayback = getActivity().getIntent().getBooleanExtra("isFromPlayback", false);
            Calendar now = Calendar.getInstance();
            mDataPickerTime.setTimeInMillis(System.currentTimeMillis() - (isFromPlayback ? 1800000L : 3600000L));
            now.setTimeInMillis(mDataPickerTime.getTimeInMillis() + mDurationTime);

            vgContainer.findViewById(R.id.rl_Select_camera).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showCameraDialog();
                }
            });
            ((TextView) vgContainer.findViewById(R.id.tv_channel_name)).setText(mChannel.getChannelName());

            vgContainer.findViewById(R.id.rl_detection_options).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSelectTypeDialog();
                }
            });
            ((TextView) vgContainer.findViewById(R.id.tv_detection_options)).setText(getString(mMapDetectionTypeNames.get(R.id.ll_Motion)));


            vgContainer.findViewById(R.id.rl_select_date).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDatePickerDialog();
                }
            });
            vgContainer.findViewById(R.id.rl_select_sensitivity).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSensitivityDialog();
                }
            });

            vgContainer.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button is disabled before submitting so that repeated taps cannot send
                    // duplicate tasks. It is re-enabled by notifyTaskComplete when no task id
                    // comes back, or by createTask's catch block.
                    v.setEnabled(false);
                    createTask();
                }
            });

            mtvDuration = (TextView) vgContainer.findViewById(R.id.tvDuration);
            // The label and the index are set together because createTask computes the end time
            // from mSelectDuration (1 means one hour).
            mtvDuration.setText(getString(R.string.one_hour));

            mSelectDuration = 1;

            vgContainer.findViewById(R.id.rl_select_duration).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDurationDialog();
                }
            });
            vgContainer.findViewById(R.id.rl_select_date).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDatePickerDialog();
                }
            });
            // The start time is displayed through the service manager's formatter, so the text
            // uses the same time zone the date pickers receive.
            mDateFormatter = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            mtvFrom = (TextView) vgContainer.findViewById(R.id.tvFrom);
            mtvFrom.setText(mDateFormatter.format(mDataPickerTime.getTimeInMillis()));

            vgContainer.findViewById(R.id.rl_select_skip_frame).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSkipFramesDialog();
                }
            });
            TextView tvSkipFrame = (TextView) vgContainer.findViewById(R.id.tvSkipFrame);
            // Index 0 shows "none"; any other index shows the frame value looked up for that
            // index.
            tvSkipFrame.setText(mSkipFrames == 0 ? getString(R.string.none) : String.valueOf(QVRServiceManager.getSmartSearchSkipKeyFrameByIndex(mSkipFrames)));


            vgContainer.findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Builds a full 10 × 10 grid with all 100 [x, y] cells, the same shape as
                        // initDetectionRegion(10, 10, true). The channel's entry is then replaced
                        // by a fresh map holding only "roi".
                        Map<String, Object> detectionRegion = new HashMap<>();
                        detectionRegion.put("column_num", 10);
                        detectionRegion.put("row_num", 10);
                        ArrayList<ArrayList<Integer>> items = new ArrayList<ArrayList<Integer>>();
                        for (int x = 0; x < 10; ++x)
                        {
                            for (int y = 0; y < 10; ++y)
                            {
                                ArrayList<Integer> start = new ArrayList<>();
                                start.add(x);
                                start.add(y);
                                items.add(start);
                            }
                        }
                        detectionRegion.put("items", items);
                        mMapDetectionRegion.put(mChannel.getGUID(), new HashMap<String, Object>());
                        mMapDetectionRegion.get(mChannel.getGUID()).put("roi", detectionRegion);
                        updatePreview();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            vgContainer.findViewById(R.id.btn_clean).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {

                        // Removing the entry leaves the channel with no region, so updatePreview
                        // disables search and may show the guide again.
                        mMapDetectionRegion.remove(mChannel.getGUID());
                        updatePreview();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            vgContainer.findViewById(R.id.btn_fullview).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Sends the channel's region as JSON and the channel GUID to the
                        // full-screen region editor. HTML escaping is disabled so the JSON
                        // characters pass through literally.
                        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                        Intent intent = new Intent(getActivity(), SmartSearchDetectionRegionActivity.class);
                        intent.putExtra("detection_region_json", gson.toJson(mMapDetectionRegion.get(mChannel.getGUID())));
                        intent.putExtra("channel_guid", mChannel.getGUID());
                        if (mBitmap != null)
                        {
                            // The name comes from the current time in milliseconds. When
                            // createNewFile reports that the file already exists, no image extra
                            // is added and the editor gets only the region.
                            String filename = String.format(Locale.US,"%d.jpg",System.currentTimeMillis());
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            File file = new File(FFMpegDecoder.mContext.getCacheDir(), filename);
                            if (file.createNewFile()){
                                FileOutputStream out = new FileOutputStream(file);
                                out.write(bos.toByteArray());
                                out.flush();
                                out.close();
                                intent.putExtra("image_file_name", filename);
                            }
                        }
                        // Request code 0. The edited region comes back through onActivityResult.
                        startActivityForResult(intent, 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // A rough first state based only on whether an entry exists; updatePreview on the next
            // line recomputes it from whether the grid is empty.
            vgContainer.findViewById(R.id.tv_search).setEnabled(mMapDetectionRegion.get(mChannel.getGUID()) != null);
            updatePreview();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Builds the detection-type dialog. Choices live in the views' selected states until OK copies
     * them into fields, except the color picks, which write their fields at once and are rolled
     * back by Cancel.
     */
    protected void showSelectTypeDialog()
    {
        try
        {
            if (mPopMenuDialog != null)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            builder.setTitle(R.string.detection_option);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewDetectType = inflater.inflate(R.layout.widget_detection_type, null, false);
            // Captured here so that Cancel can undo color picks that the nested picker callbacks
            // have already applied.
            int oriHumanSelectedColor = mHumanSelectedColor;
            int oriCarSelectedColor = mCarSelectedColor;
            for (Map.Entry<Integer, String> entry : mMapDetectionType.entrySet())
            {
                // Ids that the inflated layout lacks are skipped here, in the OK handler and in
                // the restore loops.
                if (viewDetectType.findViewById(entry.getKey()) != null)
                {
                    viewDetectType.findViewById(entry.getKey()).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Selects only the tapped detection row. Choosing vehicle
                                // detection with no vehicle toggles on turns on car, so a vehicle
                                // search always has at least one type. Any other choice clears all
                                // vehicle toggles, and the vehicle and human option panels are
                                // shown only for their own type.
                                for (Map.Entry<Integer, String> inner : mMapDetectionType.entrySet())
                                {
                                    viewDetectType.findViewById(inner.getKey()).setSelected(v.getId() == inner.getKey());
                                }
                                if (v.getId() == R.id.ll_vehicle_detection && v.isSelected())
                                {
                                    int selectCount = 0;
                                    for (Map.Entry<Integer, String> inner : mMapVehicleType.entrySet())
                                    {
                                        if (viewDetectType.findViewById(inner.getKey()).isSelected())
                                        {
                                            ++selectCount;
                                        }
                                    }
                                    if (selectCount == 0)
                                    {
                                        viewDetectType.findViewById(R.id.ll_car_detection).setSelected(true);
                                    }
                                }
                                if(!viewDetectType.findViewById(R.id.ll_vehicle_detection).isSelected())
                                {
                                    for (Map.Entry<Integer, String> inner : mMapVehicleType.entrySet())
                                    {
                                        viewDetectType.findViewById(inner.getKey()).setSelected(false);
                                    }
                                }
                                viewDetectType.findViewById(R.id.ll_vehicle_type).setVisibility(viewDetectType.findViewById(R.id.ll_vehicle_detection).isSelected() ? View.VISIBLE:View.GONE);
                                viewDetectType.findViewById(R.id.ll_human_options).setVisibility(viewDetectType.findViewById(R.id.ll_human_detection).isSelected() ? View.VISIBLE:View.GONE);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            for (Map.Entry<Integer, String> entry : mMapVehicleType.entrySet())
            {
                if (viewDetectType.findViewById(entry.getKey()) != null)
                {
                    viewDetectType.findViewById(entry.getKey()).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Counts the vehicle toggles that are on before handling the tap.
                                int selectCount = 0;
                                for (Map.Entry<Integer, String> inner : mMapVehicleType.entrySet())
                                {
                                    if (viewDetectType.findViewById(inner.getKey()).isSelected())
                                    {
                                        ++selectCount;
                                    }
                                }
                                // A tap on the only selected toggle is ignored so that one type
                                // stays on. Otherwise vehicle detection becomes the selected row
                                // and the tapped toggle flips. For example, with only car on,
                                // tapping car does nothing, while tapping truck turns truck on as
                                // a second type.
                                if ((selectCount != 1 || !viewDetectType.findViewById(v.getId()).isSelected()))
                                {
                                    for (Map.Entry<Integer, String> inner : mMapDetectionType.entrySet())
                                    {
                                        viewDetectType.findViewById(inner.getKey()).setSelected(R.id.ll_vehicle_detection == inner.getKey());
                                    }
                                    v.setSelected(!v.isSelected());
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
            // The rows have not yet been marked from mSearchType at this point, so the vehicle
            // toggles are cleared here. The loop after the Cancel button restores them from
            // mVehicleSelected.
            if(!viewDetectType.findViewById(R.id.ll_vehicle_detection).isSelected())
            {
                for (Map.Entry<Integer, String> inner : mMapVehicleType.entrySet())
                {
                    if (viewDetectType.findViewById(inner.getKey()) != null)
                    {
                        viewDetectType.findViewById(inner.getKey()).setSelected(false);
                    }
                }
            }
            // The car color picker offers the all-color choice, and its callback updates the field
            // and the swatch before OK is pressed.
            viewDetectType.findViewById(R.id.ll_color).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showColorPickerDialog(getString(R.string.car_color),mCarSelectedColor, true, new DialogCallback()
                    {
                        @Override
                        public void onSuccess(int selectValue)
                        {
                            mCarSelectedColor = selectValue;
                            ((ImageView) viewDetectType.findViewById(R.id.iv_color)).setImageResource(mMapColor.get(mCarSelectedColor));
                            ((TextView) viewDetectType.findViewById(R.id.tv_color)).setText(getString(mMapColorText.get(mCarSelectedColor)));
                        }
                    });
                }
            });
            ((ImageView) viewDetectType.findViewById(R.id.iv_color)).setImageResource(mMapColor.get(mCarSelectedColor));

            // The tops-color picker omits the all-color choice, so mHumanSelectedColor always has
            // a hex value for createTask.
            viewDetectType.findViewById(R.id.ll_tops_color).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showColorPickerDialog(getString(R.string.detection_option),mHumanSelectedColor, false, new DialogCallback()
                    {
                        @Override
                        public void onSuccess(int selectValue)
                        {
                            mHumanSelectedColor = selectValue;

                            ((ImageView) viewDetectType.findViewById(R.id.iv_tops_color)).setImageResource(mMapColor.get(mHumanSelectedColor));
                            ((TextView) viewDetectType.findViewById(R.id.tv_tops_color)).setText(getString(mMapColorText.get(mHumanSelectedColor)));
                        }
                    });
                }
            });

            // These two rows are plain on/off toggles, read only when OK is pressed.
            viewDetectType.findViewById(R.id.ll_human_tops_option).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    v.setSelected(!v.isSelected());
                }
            });
            viewDetectType.findViewById(R.id.ll_tops_text).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    v.setSelected(!v.isSelected());
                }
            });
            ((ImageView) viewDetectType.findViewById(R.id.iv_color)).setImageResource(mMapColor.get(mCarSelectedColor));
            ((TextView) viewDetectType.findViewById(R.id.tv_color)).setText(getString(mMapColorText.get(mCarSelectedColor)));
            builder.setView(viewDetectType);
            builder.setCancelable(true);

            // Commits the dialog. If no type row is selected, mSearchType keeps its previous
            // value.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        for (Map.Entry<Integer, String> entry : mMapDetectionType.entrySet())
                        {
                            if (viewDetectType.findViewById(entry.getKey()) != null && viewDetectType.findViewById(entry.getKey()).isSelected())
                            {
                                mSearchType = entry.getValue();
                                ((TextView) mContainerView.findViewById(R.id.tv_detection_options)).setText(getString(mMapDetectionTypeNames.get(entry.getKey())));
                            }
                        }
                        // With tops color turned off, the human color falls back to red, the same
                        // default the dialog shows next time.
                        if (mSearchType.compareToIgnoreCase("smart_human_detection") == 0)
                        {
                            mHumanSearchTopsColor = viewDetectType.findViewById(R.id.ll_human_tops_option).isSelected();
                            mHumanSearchOnlyText = viewDetectType.findViewById(R.id.ll_tops_text).isSelected();
                            mHumanSelectedColor = mHumanSearchTopsColor ? mHumanSelectedColor : COLOR_RED;
                        }
                        else if (mSearchType.compareToIgnoreCase("tampering_detection") == 0)
                        {
                            // Tampering detection always uses the whole grid, so the select-all
                            // handler is run to fill the current channel's region.
                            mContainerView.findViewById(R.id.btn_select_all).callOnClick();
                        }
                        else if (mSearchType.compareToIgnoreCase("vehicle_detection") == 0)
                        {
                            // Rebuilt from scratch: every vehicle type gets an "enabled" flag, and
                            // only a selected car gets a "color" list. With car on and blue chosen
                            // this gives car → {enabled: true, color: ["#0000FF"]} and truck →
                            // {enabled: false}. With all-color the list is empty.
                            mVehicleSelected.clear();
                            for (Map.Entry<Integer, String> inner : mMapVehicleType.entrySet())
                            {
                                if (viewDetectType.findViewById(inner.getKey()) != null)
                                {
                                    Map<String, Object> vehicleTypes = new HashMap<String, Object>();
                                    ArrayList<String> colors = new ArrayList<String>();
                                    vehicleTypes.put("enabled", viewDetectType.findViewById(inner.getKey()).isSelected());
                                    if (mCarSelectedColor != COLOR_ALL_COLOR)
                                    {
                                        colors.add(mMapColorValue.get(mCarSelectedColor));
                                    }
                                    if (inner.getKey() == R.id.ll_car_detection && viewDetectType.findViewById(inner.getKey()).isSelected())
                                    {
                                        vehicleTypes.put("color", colors);
                                    }
                                    mVehicleSelected.put(inner.getValue(), vehicleTypes);
                                }
                            }
                            // When car is off, its color filter resets to all-color.
                            mCarSelectedColor = viewDetectType.findViewById(R.id.ll_car_detection).isSelected() ? mCarSelectedColor : COLOR_ALL_COLOR;
                        }
                        // Region editing is blocked only for tampering detection. Every other type
                        // re-enables it and its three buttons.
                        bEditDetectionRegion = mSearchType.compareToIgnoreCase("tampering_detection") != 0;
                        mContainerView.findViewById(R.id.btn_select_all).setEnabled(bEditDetectionRegion);
                        mContainerView.findViewById(R.id.btn_clean).setEnabled(bEditDetectionRegion);
                        mContainerView.findViewById(R.id.btn_fullview).setEnabled(bEditDetectionRegion);
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // Marks the row matching the current mSearchType as selected. This runs before the
            // dialog is shown, so the restore steps below see that selection.
            for (Map.Entry<Integer, String> entry : mMapDetectionType.entrySet())
            {
                if (viewDetectType.findViewById(entry.getKey()) != null && mSearchType.compareToIgnoreCase(entry.getValue()) == 0)
                {
                    viewDetectType.findViewById(entry.getKey()).setSelected(true);
                }
            }
            // Only the color fields need restoring, because the other choices were never copied
            // out of the views.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mHumanSelectedColor = oriHumanSelectedColor;
                    mCarSelectedColor = oriCarSelectedColor;
                    dialog.dismiss();
                }
            });

            // Restores the panels, swatch and toggles from the committed fields, so reopening the
            // dialog shows the last confirmed choices.
            viewDetectType.findViewById(R.id.ll_vehicle_type).setVisibility(viewDetectType.findViewById(R.id.ll_vehicle_detection).isSelected() ? View.VISIBLE:View.GONE);
            ((ImageView) viewDetectType.findViewById(R.id.iv_color)).setImageResource(mMapColor.get(mCarSelectedColor));
            ((TextView) viewDetectType.findViewById(R.id.tv_color)).setText(getString(mMapColorText.get(mCarSelectedColor)));
            for (Map.Entry<Integer, String> entry : mMapVehicleType.entrySet())
            {
                if (viewDetectType.findViewById(entry.getKey()) != null)
                {
                    // A vehicle type counts as on only when mVehicleSelected has an entry for it
                    // whose "enabled" is true.
                    viewDetectType.findViewById(entry.getKey()).setSelected(mVehicleSelected.get(entry.getValue()) != null && (Boolean)(((Map<String, Object>)mVehicleSelected.get(entry.getValue())).get("enabled")));
                }
            }
            viewDetectType.findViewById(R.id.ll_human_options).setVisibility(viewDetectType.findViewById(R.id.ll_human_detection).isSelected() ? View.VISIBLE:View.GONE);
            viewDetectType.findViewById(R.id.ll_tops_text).setSelected(mHumanSearchOnlyText);
            viewDetectType.findViewById(R.id.ll_human_tops_option).setSelected(mHumanSearchTopsColor);

            // The tops swatch shows the committed color only while tops-color search is on;
            // otherwise it shows red.
            if(mHumanSearchTopsColor)
            {
                ((ImageView) viewDetectType.findViewById(R.id.iv_tops_color)).setImageResource(mMapColor.get(mHumanSelectedColor));
                ((TextView) viewDetectType.findViewById(R.id.tv_tops_color)).setText(getString(mMapColorText.get(mHumanSelectedColor)));
            }
            else
            {
                ((ImageView) viewDetectType.findViewById(R.id.iv_tops_color)).setImageResource(mMapColor.get(COLOR_RED));
                ((TextView) viewDetectType.findViewById(R.id.tv_tops_color)).setText(getString(mMapColorText.get(COLOR_RED)));
            }
            // Kept in mPopMenuDialog so the next date picker or type dialog dismisses this one
            // first.
            mPopMenuDialog = builder.show();
            mPopMenuDialog.setCanceledOnTouchOutside(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Changes only the start time. The duration index and any explicit end time stay as they were.
     */
    protected void showDatePickerDialog()
    {
        try
        {
            if (mPopMenuDialog != null)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            mPopMenuDialog = DateTimePickerDialog.with(getActivity())
                    .title(R.string.start_date)
                    .initial(mDataPickerTime.getTime(), mQVRServiceManager.getTimeZone())
                    .onApply(selectTime -> {
                        mDataPickerTime.setTime(selectTime);
                        mtvFrom.setText(mDateFormatter.format(mDataPickerTime.getTime()));
                        // When a snapshot is already held, updatePreview only redraws it and does
                        // not fetch a new one for the new time.
                        updatePreview();
                    })
                    .show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Opened by showDurationDialog after it has set mSelectDuration to 0. Apply and Cancel both
     * finish in a consistent state: either an explicit end time, or the one-hour default.
     */
    protected void showEndTimeDatePickerDialog()
    {
        try
        {
            if (mPopMenuDialog != null)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            mPopMenuDialog = DateTimePickerDialog.with(getActivity())
                    .title(R.string.specify_end_time)
                    .initial(new Date(mDataPickerTime.getTimeInMillis() + mDurationTime), mQVRServiceManager.getTimeZone())
                    .onApply(selectTime -> {
                        // Only an end strictly after the start is accepted. With a start of 09:00,
                        // picking 08:30 gives a negative difference, so the toast appears and the
                        // duration falls back to one hour.
                        if (selectTime.getTime() - mDataPickerTime.getTimeInMillis() > 0)
                        {
                            Calendar cal = Calendar.getInstance(mQVRServiceManager.getTimeZone());
                            cal.setTime(selectTime);
                            mSelectDuration = 0;
                            mEndDataPickerTime = cal;
                            SimpleDateFormat simpleDateFormat = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                            mtvDuration.setText(String.format("%s - %s", getString(R.string.specify_end_time), simpleDateFormat.format(selectTime)));
                        }
                        else
                        {
                            Toast.makeText(getActivity(), R.string.start_time_can_not_be_greater_than_end_time, Toast.LENGTH_SHORT).show();
                            mSelectDuration = 1;
                            mtvDuration.setText(getString(R.string.one_hour));
                            mDurationTime = 3600000L;
                        }
                    })
                    .onCancel(() -> {
                        // Cancelling must also restore row 1, otherwise mSelectDuration would stay
                        // 0 and createTask would read an end calendar that was never set.
                        mSelectDuration = 1;
                        mDurationTime = 3600000L;
                        mtvDuration.setText(getString(R.string.one_hour));
                    })
                    .show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Offers the service manager's sensitivity list. Choices are stored as values, not indexes.
     */
    protected void showSensitivityDialog()
    {
        try
        {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            final ArrayList<Integer> arrValues = new ArrayList<>();
            ArrayList<String> arrayListNames = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < QVRServiceManager.arrayListSmartSearchSensitivity.size(); i++)
            {
                arrayListNames.add(getString(QVRServiceManager.getSmartSearchSensitivityText(QVRServiceManager.arrayListSmartSearchSensitivity.get(i))));
                // Preselects the row whose value equals mSensitivity. If no value matches, row 0
                // is preselected.
                index = QVRServiceManager.getSmartSearchSensitivityByIndex(i) == mSensitivity ? i : index;
            }

            builder.setTitle(R.string.sensitivity);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, arrayListNames);

            builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Holds at most one pending row. If OK is pressed without tapping a row, the
                    // list stays empty and the sensitivity is unchanged.
                    arrValues.clear();
                    arrValues.add(which);
                }
            });
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (arrValues.size() > 0)
                    {
                        mSensitivity = QVRServiceManager.getSmartSearchSensitivityByIndex(arrValues.get(0));
                        ((TextView) mContainerView.findViewById(R.id.tvSensitivity)).setText(QVRServiceManager.getSmartSearchSensitivityText(mSensitivity));
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives the chosen color key when the color picker is confirmed.
     */
    public interface DialogCallback {
        void onSuccess(int selectValue);
    }

    /**
     * Shows one swatch button per entry in mMapColor, omitting all-color unless addAllColor is
     * true. The callback gets the confirmed key, or the original key if no swatch was tapped.
     */
    protected void showColorPickerDialog(String title, int color, boolean addAllColor, DialogCallback callback)
    {
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        // A one-element array lets the click listeners change the pending choice, since locals
        // captured by anonymous classes must be effectively final.
        final int[] selectValue = {color};
        final ArrayList<ImageView> arrayColorObject = new ArrayList<ImageView>();
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewColor = inflater.inflate(R.layout.widget_color, null, false);

        for (Map.Entry<Integer, Integer> entry : mMapColor.entrySet())
        {
            if (!addAllColor && entry.getKey() == COLOR_ALL_COLOR)
            {
                continue;
            }
            final int id = entry.getKey() + COLOR_RESOURCE_ID_START;
            ImageView button = new ImageView(getActivity());
            button.setImageResource(id);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = GridLayout.LayoutParams.WRAP_CONTENT;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // Margins are in pixels and wrap each swatch inside the GridLayout.
            params.setMargins(30, 30, 30, 30);
            button.setLayoutParams(params);
            button.setImageResource(entry.getValue());
            button.setSelected(entry.getKey() == color);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (selectValue[0] != id)
                        {
                            // Clears every swatch, selects the tapped one and records its color
                            // key as the pending choice.
                            for (ImageView inner : arrayColorObject)
                            {
                                inner.setSelected(false);
                            }
                            v.setSelected(true);
                            selectValue[0] = entry.getKey();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            arrayColorObject.add(button);
            GridLayout layout = (GridLayout) viewColor.findViewById(R.id.gl_color);
            layout.addView(button);
        }
        builder.setView(viewColor);
        builder.setCancelable(true);
        // The callback runs only on OK; Cancel and outside taps leave the caller's color as it
        // was.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    if (callback != null)
                    {
                        callback.onSuccess(selectValue[0]);
                    }
                    dialog.dismiss();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Converts the duration row to milliseconds: row 5 is 8 hours, and 8 × 3,600,000 = 28,800,000
     * ms. Row 0 returns 0 because its end time comes from the explicit end calendar instead.
     */
    protected long getDuration()
    {
        return mSelectDuration == 0 ? 0 : mListDurations[mSelectDuration] * 3600000L;
    }
    /**
     * Hours for each duration row. Row 0 stands for the explicit end time, and the dialog formats
     * rows 2 and above from these values.
     */
    protected static final long[] mListDurations = {
            0, 1, 2, 3,
            4, 8, 12, 24
    };

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.add_new_smart_search);
    }

    @Override
    public void notifyServerUpdate(int notifyType, Object responseData, String message)
    {

    }

    /**
     * Reacts only to the create-task request. A result with "task_id" is passed back as an extra
     * with result code 0 and the activity finishes. Any other outcome re-enables the search button
     * if the current channel still has a non-empty grid.
     */
    @Override
    public void notifyTaskComplete(QVRRequest<?> task)
    {
        if (task instanceof CreateSmartSearchResultTask)
        {
            CreateSmartSearchResultTask createSmartSearchResultTask = (CreateSmartSearchResultTask) task;
            if (createSmartSearchResultTask.getResult() != null)
            {
                Map<String, Object> taskInfo = createSmartSearchResultTask.getResult();
                if (taskInfo.containsKey("task_id"))
                {
                    String taskID = (String) taskInfo.get("task_id");
                    Intent intent = new Intent();
                    intent.putExtra("task_id", taskID);
                    getActivity().setResult(0, intent);
                    getActivity().finish();
                    return;
                }
            }
            mContainerView.findViewById(R.id.tv_search).setEnabled(!isDetectionRegionEmpty(mMapDetectionRegion.get(mChannel.getGUID())));
        }
    }
    /**
     * Lists "specify end time", "one hour" and then the rest of mListDurations as hour counts,
     * preselecting mSelectDuration.
     */
    protected void showDurationDialog()
    {
        try
        {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            ArrayList<String> durationTime = new ArrayList<>();
            durationTime.add(getString(R.string.specify_end_time));
            durationTime.add(getString(R.string.one_hour));
            for (int i = 2; i < mListDurations.length; i++)
            {
                durationTime.add(String.format(getString(R.string.num_hours), (int) mListDurations[i]));
            }
            final ArrayList<Integer> arrValues = new ArrayList<>();

            final String[] items = durationTime.toArray(new String[durationTime.size()]);
            // Seeding the current row means that pressing OK without a tap keeps it.
            arrValues.add(mSelectDuration);
            builder.setTitle(R.string.duration);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, items);

            builder.setSingleChoiceItems(adapter, mSelectDuration, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    arrValues.clear();
                    arrValues.add(which);
                }
            });
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (arrValues.size() > 0)
                    {
                        mSelectDuration = arrValues.get(0);
                        // Row 0 hands over to the end-time picker, which sets the label itself;
                        // other rows copy their own text into the label.
                        if (mSelectDuration == 0)
                        {
                            showEndTimeDatePickerDialog();
                        }
                        else
                        {
                            mtvDuration.setText(items[mSelectDuration]);
                        }
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists "none" followed by the service manager's skip-frame values from index 1 on, so each
     * row number equals the index stored in mSkipFrames.
     */
    protected void showSkipFramesDialog()
    {
        try
        {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            ArrayList<String> skipFrames = new ArrayList<>();
            skipFrames.add(getString(R.string.none));
            for (int i = 1; i < QVRServiceManager.arrayListSmartSearchSkipKeyFrames.size(); i++)
            {
                skipFrames.add(String.valueOf(QVRServiceManager.arrayListSmartSearchSkipKeyFrames.get(i)));
            }
            final ArrayList<Integer> arrValues = new ArrayList<>();

            final String[] items = skipFrames.toArray(new String[skipFrames.size()]);
            builder.setTitle(R.string.skip_frames);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, items);

            builder.setSingleChoiceItems(adapter, mSkipFrames, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    arrValues.clear();
                    arrValues.add(which);
                }
            });
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (arrValues.size() > 0)
                    {
                        // Stores the row index. The label shows the value for that index, or
                        // "none" for row 0.
                        mSkipFrames = arrValues.get(0);
                        ((TextView) mContainerView.findViewById(R.id.tvSkipFrame)).setText(mSkipFrames == 0 ? getString(R.string.none) : String.valueOf(QVRServiceManager.getSmartSearchSkipKeyFrameByIndex(mSkipFrames)));

                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Lists the cameras from pickableChannels with the current one preselected; if it is not in
     * the list, the index stays −1 and no row is preselected. If pickableChannels returns null,
     * reading its size throws, the exception is only printed and no dialog appears.
     */
    protected void showCameraDialog()
    {
        try
        {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            final ArrayList<Integer> arrValues = new ArrayList<>();
            final ArrayList<QVRChannelEntry> channelOptions = pickableChannels();
            List<String> channels = new ArrayList<>();
            int index = -1;
            for (int i = 0; i < channelOptions.size(); i++)
            {
                channels.add(channelOptions.get(i).getChannelName());
                index = channelOptions.get(i).getGUID().equals(mChannel.getGUID()) ? i : index;
            }

            final String[] items = channels.toArray(new String[channels.size()]);
            builder.setTitle(R.string.Camera);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, items);
            builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    arrValues.clear();
                    arrValues.add(which);
                }
            });
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (arrValues.size() > 0)
                    {
                        // Switching camera drops the old snapshot so that updatePreview fetches
                        // one for the new channel. Regions are stored per channel, so each camera
                        // keeps its own grid.
                        mChannel = channelOptions.get(arrValues.get(0));
                        ((TextView) mContainerView.findViewById(R.id.tv_channel_name)).setText(mChannel.getChannelName());
                        mBitmap = null;
                        mimPreview.setImageBitmap(null);
                        updatePreview();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Without a central-server login, or when the channel list is null, this returns the full
     * list. Otherwise it keeps only channels whose parent server UID equals the current channel's
     * autonomy key, and returns an empty list when that key is null.
     */
    protected ArrayList<QVRChannelEntry> pickableChannels() {
        ArrayList<QVRChannelEntry> all = mQVRServiceManager.getChannelList();
        if (!CenterSessionStore.isLoggedIn() || all == null) {
            return all;
        }
        String activeAutonomyKey = CenterSourceData.autonomyKeyForChannel(mChannel.getGUID());
        ArrayList<QVRChannelEntry> out = new ArrayList<>();
        if (activeAutonomyKey != null) {
            for (QVRChannelEntry entry : all) {
                if (activeAutonomyKey.equals(entry.getParentServerUID())) {
                    out.add(entry);
                }
            }
        }
        return out;
    }
    /**
     * Draws the current channel's region over the held snapshot, or fetches a snapshot when none
     * is held. It then updates the search button, the guide overlay and the preview's transparency
     * from that region.
     */
    protected void updatePreview()
    {
        try
        {
            Map<String, Object> detectionRegion = mMapDetectionRegion.get(mChannel.getGUID());
            // The GUID is captured here so that a snapshot arriving after the user has switched
            // cameras can be recognised as stale and discarded.
            final String requestGuid = mChannel.getGUID();
            mimPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (mBitmap != null)
            {
                // With no region the raw snapshot is shown; otherwise drawROI's result, built from
                // the snapshot, the region and a fixed color, is shown instead.
                mimPreview.setImageBitmap(detectionRegion != null ? BitmapPreviewFetcher.drawROI(mBitmap, detectionRegion, true, "#FFB100") : mBitmap);
                mimPreview.invalidate();
            }
            else
            {
                // The snapshot URL arrives through a callback, and Glide then loads it
                // asynchronously. The signature includes the channel GUID, so cached images are
                // kept apart per channel.
                mQVRServiceManager.prepareSnapshotURL(mChannel.getGUID(), 0L, new SnapshotURLCallback() {
                    @Override
                    public void onGetSnapshotURL(String snapshotURL)
                    {
                        GlideApp.with(mimPreview).asBitmap()
                                .load(new StreamPreviewWrapper(snapshotURL, null, true))
                                .signature(new ObjectKey(String.format(Locale.US, "smart_search_%s", mChannel.getGUID())))
                                .placeholder(R.mipmap.ic_camera_connecting_s_prefix)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.ic_camera_error_prefix)
                                .into(new CustomTarget<Bitmap>()
                                {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                                    {
                                        // Drops the image if the channel has changed since the
                                        // request. Without this check, a slow load for the
                                        // previous camera could overwrite the new camera's
                                        // preview.
                                        if (!requestGuid.equals(mChannel.getGUID()))
                                        {
                                            return;
                                        }
                                        mBitmap = resource;
                                        // Uses the region captured when the request was made, so
                                        // edits made while the load is in flight appear at the
                                        // next updatePreview call.
                                        mimPreview.setImageBitmap(detectionRegion == null ? mBitmap : BitmapPreviewFetcher.drawROI(mBitmap, detectionRegion, false, "#FFB100"));
                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder)
                                    {

                                    }
                                });
                    }
                });
            }
            // The search button needs at least one grid cell. The guide shows only while the grid
            // is empty and has not been dismissed, and the preview is dimmed to 0.5 alpha while
            // the guide is visible.
            mContainerView.findViewById(R.id.tv_search).setEnabled(!isDetectionRegionEmpty(detectionRegion));
            mContainerView.findViewById(R.id.rlSelectGuide).setVisibility(bShowRegionGuide && isDetectionRegionEmpty(detectionRegion) ? View.VISIBLE : View.GONE);
            mimPreview.setAlpha(mContainerView.findViewById(R.id.rlSelectGuide).getVisibility() == View.VISIBLE ? 0.5f : 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 0 with data is read as a returned region (system Back also gives 0,
        // without data), and it replaces the channel's whole entry.
        if (resultCode == 0 && data != null)
        {
            String json = data.getStringExtra("detection_region_json");
            Map<String, Object> detectionRegion = new Gson().fromJson(json, Map.class);
            mMapDetectionRegion.put(mChannel.getGUID(), detectionRegion);
            Log.d("SmartSearchAddTask","mDetectionRegion = " + detectionRegion.toString());
            updatePreview();
        }
    }

    /**
     * Builds the task as a map, serialises it with Gson and submits it with this fragment as the
     * callback. It then saves the channel's whole region entry as that channel's default.
     */
    protected void createTask()
    {
        try
        {
            Map<String, Object> task = new HashMap<>();
            task.put("user", mQVRServiceManager.getLoginUser());
            task.put("channel_id", mChannel.getGUID());
            task.put("stream_id", 0);
            task.put("start_time", mDataPickerTime.getTimeInMillis());
            // An explicit end time wins when row 0 is chosen; otherwise end = start +
            // getDuration(). For example, a 09:00 start with row 2 gives 09:00 + 2 h = 11:00.
            task.put("end_time", mSelectDuration == 0 ? mEndDataPickerTime.getTimeInMillis() : (mDataPickerTime.getTimeInMillis() + getDuration()));
            task.put("sensitivity", mSensitivity);
            task.put("skipped_key_frame", SmartSearchTaskFields.skipKeyFrameIndexToWireValue(mSkipFrames));
            Map<String, Object> roi = mMapDetectionRegion.get(mChannel.getGUID());
            // Adds "type" = "grid" to the stored roi map itself before attaching it, so the saved
            // default carries the type as well.
            if (roi != null && roi.containsKey("roi"))
            {
                ((Map<String, Object>) roi.get("roi")).put("type", "grid");
                task.put("roi", roi.get("roi"));
            }

            // Every detection type appears in the JSON with "enabled". Only the active one is
            // true, so motion search produces foreground_detection {enabled: true} and {enabled:
            // false} for the rest.
            for (Map.Entry<Integer, String> entry : mMapDetectionType.entrySet())
            {
                Map<String, Object> searchType = new HashMap<>();
                searchType.put("enabled", mSearchType.compareToIgnoreCase(entry.getValue()) == 0);
                if (mSearchType.compareToIgnoreCase(entry.getValue()) == 0)
                {
                    if (entry.getValue().compareToIgnoreCase("smart_human_detection") == 0)
                    {
                        Map<String, Object> upperBody = new HashMap<>();
                        ArrayList<String> colors = new ArrayList<String>();
                        // The upper-body color list holds one hex value when tops color is on and
                        // is empty otherwise. The text flag is always sent.
                        if (mHumanSearchTopsColor)
                        {
                            colors.add(mMapColorValue.get(mHumanSelectedColor));
                        }
                        upperBody.put("color", colors);
                        upperBody.put("text", mHumanSearchOnlyText);
                        searchType.put("upper_body", upperBody);
                    }
                    else if (entry.getValue().compareToIgnoreCase("vehicle_detection") == 0)
                    {
                        searchType.put("vehicle", mVehicleSelected);
                    }
                }
                task.put(entry.getValue(), searchType);
            }
            String json = new Gson().toJson(task);
            mQVRServiceManager.createSmartSearchTask(this, json, mChannel.getGUID());
            mQVRServiceManager.saveDefaultDetectionRegion(mChannel.getGUID(), roi);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On failure, search is re-enabled only when the channel still has a non-empty grid,
            // which undoes the disable done by the button's click handler.
            mContainerView.findViewById(R.id.tv_search).setEnabled(!isDetectionRegionEmpty(mMapDetectionRegion.get(mChannel.getGUID())));
        }
    }

    /**
     * Handles only ACTION_DOWN events on the preview while region editing is allowed, and consumes
     * each such event. A tap toggles the grid cell under the finger.
     */
    @Override
    public boolean onTouch(View v, MotionEvent evt)
    {
        if (!bEditDetectionRegion)
        {
            return false;
        }
        if (evt.getAction() != MotionEvent.ACTION_DOWN)
        {
            return false;
        }
        if (v != mimPreview)
        {
            return false;
        }
        try
        {
            Map<String, Object> mapDetectionRegion = mMapDetectionRegion.get(mChannel.getGUID());
            if (mapDetectionRegion == null)
            {
                // A channel without a region gets an empty 10 × 10 grid so that the first tap has
                // cells to toggle.
                mapDetectionRegion = initDetectionRegion(10, 10, false);
                mMapDetectionRegion.put(mChannel.getGUID(), mapDetectionRegion);
            }
            // Gson parses numbers as Double, so the grid size is stored back as int
            int columnNum = ((Number) ((Map<String, Object>) mapDetectionRegion.get("roi")).get("column_num")).intValue();
            ((Map<String, Object>) mapDetectionRegion.get("roi")).put("column_num", columnNum);
            int rowNum = ((Number) ((Map<String, Object>) mapDetectionRegion.get("roi")).get("row_num")).intValue();
            ((Map<String, Object>) mapDetectionRegion.get("roi")).put("row_num", rowNum);
            // Cell size is the view size divided by the grid count using integer division. For a
            // 1000-pixel-wide view and 10 columns, a tap at x = 356 gives 356 / 100 = 3.56,
            // truncated to column 3.
            setDetectionRegion((int) (evt.getX() / (mimPreview.getWidth() / columnNum)), (int) (evt.getY() / (mimPreview.getHeight() / rowNum)));
            updatePreview();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Builds a "roi" wrapper around column_num, row_num and items. With bFillAll every cell is
     * listed column by column, so a 2 × 2 grid gives [0,0], [0,1], [1,0], [1,1]; without it the
     * items list is empty.
     */
    public static Map<String, Object> initDetectionRegion(int columnNum, int rowNum, boolean bFillAll)
    {
        Map<String, Object> detectionRegion = new HashMap<>();
        detectionRegion.put("column_num", columnNum);
        detectionRegion.put("row_num", rowNum);
        ArrayList<ArrayList<Integer>> items = new ArrayList<ArrayList<Integer>>();
        if (bFillAll)
        {
            for (int column = 0; column < columnNum; ++column)
            {
                for (int row = 0; row < rowNum; ++row)
                {
                    ArrayList<Integer> start = new ArrayList<>();
                    start.add(column);
                    start.add(row);
                    items.add(start);
                }
            }
        }

        detectionRegion.put("items", items);
        Map<String, Object> map = new HashMap<>();
        map.put("roi", detectionRegion);
        return map;
    }

    /**
     * Toggles one cell in the current channel's grid: the cell is removed if present and appended
     * if not. Coordinates at or beyond the grid size are ignored.
     */
    protected void setDetectionRegion(int column, int row)
    {
        try
        {
            Map<String, Object> map = mMapDetectionRegion.get(mChannel.getGUID());
            if (map != null && map.containsKey("roi"))
            {
                Map<String, Object> detectionRegion = (Map<String, Object>) (map.get("roi"));
                // Counts are parsed from their text, which works for the Integer values that
                // onTouch stores back. A Double such as 10.0 would make parseInt throw, and the
                // exception would be caught and printed.
                int columnNum = Integer.parseInt(detectionRegion.get("column_num").toString());
                int rowNum = Integer.parseInt(detectionRegion.get("row_num").toString());
                if (column < columnNum && row < rowNum)
                {
                    ArrayList<ArrayList<Number>> items = (ArrayList<ArrayList<Number>>) detectionRegion.get("items");
                    for (ArrayList<Number> item : items)
                    {
                        // Comparing through longValue matches cells stored as Integer by this code
                        // as well as cells parsed as Double from the editor's JSON.
                        if (item.get(0).longValue() == column && item.get(1).longValue() == row)
                        {
                            // Returning straight after the removal stops the loop, so the list is
                            // not iterated again after being modified.
                            items.remove(item);
                            return;
                        }
                    }
                    ArrayList<Number> start = new ArrayList<>();
                    start.add(column);
                    start.add(row);
                    items.add(start);
                }
            }
        }

        catch (
                Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false only when "roi" holds an ArrayList of items with at least one entry. A null
     * map, a missing key, any other items type or a thrown cast all count as empty.
     */
    public static boolean isDetectionRegionEmpty(Map<String, Object> detectionRegion)
    {
        if (detectionRegion == null)
        {
            return true;
        }
        try
        {
            if (detectionRegion.containsKey("roi"))
            {
                Map<String, Object> map = (Map<String, Object>) detectionRegion.get("roi");
                if (map != null && map.containsKey("items"))
                {
                    if (map.get("items") instanceof ArrayList<?> && ((ArrayList<?>) (map.get("items"))).size() > 0)
                    {
                        return false;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    protected void deinit()
    {

    }

    /**
     * The fragment adds no options menu, so the menu hooks around it do nothing.
     */
    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {

    }

    @Override
    public String getActionBarSubtitleString()
    {
        return null;
    }

    /**
     * Returns false for the back press.
     */
    @Override
    public boolean processBackPressed()
    {
        return false;
    }

    /**
     * The layout inflated for this fragment, which holds every view id that init looks up.
     */
    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.smart_search_add_task_fragment;
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem)
    {
        return false;
    }
}
