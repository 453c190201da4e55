/*
 * Builds the search form for event logs and turns the user's choices into query parameters. init
 * fills the system-event table, resets or restores the stored choices, binds each row to its
 * picker dialog, and builds per-tab lookup tables with prepareResource and prepareEvent. The
 * dialogs write their results into static fields, so the choices survive while the process lives
 * until forceResetSearchParameter is called. searchEvent reads those fields, resolves maps and
 * views to camera GUIDs, and hands the parameters to QVRServiceManager.queryLogs through the
 * hosting EventSearchActivity.
 */
package com.zendavel.qvr.log;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.map.EmapIconInfo;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.DateTimePickerDialog;
import com.zendavel.qvr.uicomponent.QMatrixCell;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventSearchFragment extends QBU_BaseFragment {

    /**
     * Only raises the flag; the stored values are cleared the next time init runs
     * ResetDefaultSearchParameter, so a fragment that is already showing keeps its current
     * choices.
     */
    public static void forceResetSearchParameter() {
        mForceResetSearchParameter = true;
    }

    /**
     * Puts every static search choice back to its default (start unset, one-hour duration at index
     * 1, camera and event tabs, empty selections) and lowers the flag, so later inits keep the
     * user's previous choices.
     */
    protected void ResetDefaultSearchParameter() {
        if (mForceResetSearchParameter) {
            mStartTime = 0;
            mStartDataPickerTime = Calendar.getInstance();
            mEndDataPickerTime = Calendar.getInstance();
            // 3,600,000 ms is one hour, which matches index 1 of mListDurations chosen on the next
            // line.
            mDurationTime = 3600000;
            mSelectDuration = 1;
            mSelectedResource = new ArrayList<String>();
            mSelectedType = new ArrayList<String>();
            mResourceType = 0;
            mEventType = 0;
            mResourceMap = new HashMap<Integer, Object>();
            mTypeMap = new HashMap<Integer, Object>();
            mForceResetSearchParameter = false;
        }
    }

    @Override
    protected boolean init(ViewGroup localInflatedView) {
        try {
            // The system-event table is rebuilt on each init because its keys are localized
            // strings that need a Context; it must be filled before prepareEvent copies it into
            // mTypeMap.
            mMapSystemEvent.clear();
            // Both of these labels map to the same value, so choosing both adds that code to the
            // query twice.
            mMapSystemEvent.put(getString(R.string.t0x20050001), "0x2005");
            mMapSystemEvent.put(getString(R.string.t0x20050002), "0x2005");
            mMapSystemEvent.put(getString(R.string.t0x23010000), "0x2301");
            mMapSystemEvent.put(getString(R.string.t0x23020000), "0x2302");
            mMapSystemEvent.put(getString(R.string.t0x23030000), "0x2303");
            mMapSystemEvent.put(getString(R.string.t0x23040000), "0x2304");
            mMapSystemEvent.put(getString(R.string.t0x25010001), "0x2501");
            mMapSystemEvent.put(getString(R.string.t0x25020001), "0x2502");
            mMapSystemEvent.put(getString(R.string.t0x28010000), "0x2801");
            mMapSystemEvent.put(getString(R.string.t0x28020000), "0x2802");
            mMapSystemEvent.put(getString(R.string.t0x28030000), "0x2803");
            mMapSystemEvent.put(getString(R.string.t0x21010000), "0x2101");
            mMapSystemEvent.put(getString(R.string.t0x22010000), "0x2201");

            // Must run before mStartTime is read below, since a reset sets it to 0 and so brings
            // back the default start time.
            ResetDefaultSearchParameter();
            mtvCameras = (TextView) localInflatedView.findViewById(R.id.tv_channel_name);
            mtvEventTypes = (TextView) localInflatedView.findViewById(R.id.tv_event_type);
            mtvDuration = (TextView) localInflatedView.findViewById(R.id.tvDuration);
            updateDurationText();
            localInflatedView.findViewById(R.id.rl_Select_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectCameraDialog();
                }
            });
            localInflatedView.findViewById(R.id.rl_event_type).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectEventTypeDialog();
                }
            });
            localInflatedView.findViewById(R.id.rl_select_duration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDurationDialog();
                }
            });
            localInflatedView.findViewById(R.id.rl_select_date).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePickerDialog();
                }
            });
            // The calendar gets the server's time zone before the default start is computed and
            // formatted, so the displayed time matches the zone used for the query.
            mStartDataPickerTime.setTimeZone(mQVRServiceManager.getTimeZone());
            // Zero means no start has been chosen yet or the parameters were reset; the default is
            // 30 minutes ago (30 * 60 * 1000 = 1,800,000 ms).
            if (mStartTime == 0) {
                mStartDataPickerTime.setTimeInMillis(System.currentTimeMillis() - 30 * 60 * 1000);
                mStartTime = mStartDataPickerTime.getTimeInMillis();
            }
            // Replaces the field's default formatter with one in the server's time zone, so the
            // From text and the log line in searchEvent use the same zone as mStartDataPickerTime.
            mDateFormatter = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss",Locale.ENGLISH);
            mtvFrom = (TextView) localInflatedView.findViewById(R.id.tvFrom);
            mtvFrom.setText(mDateFormatter.format(mStartDataPickerTime.getTime()));
            mtvKeyword = (TextView) localInflatedView.findViewById(R.id.tvKeyword);
            localInflatedView.findViewById(R.id.rl_keyword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String keyword = mtvKeyword.getText().toString();
                    // "--" is the placeholder for no keyword, so the dialog opens empty for it; a
                    // keyword typed as exactly "--" is treated the same way.
                    showKeywordDialog(keyword.compareToIgnoreCase("--") == 0 ? "" : keyword);
                }
            });
            localInflatedView.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchEvent();
                }
            });
            // Both tables must exist before the first camera or event-type dialog opens, because
            // the adapters read them by tab index.
            prepareResource();
            prepareEvent();

            // Shows "All" or the counts for the choices restored from the static fields.
            updateUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(@NonNull Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.event_search_fragment;
    }

    @Override
    protected void doConfigurationChanged(@NonNull Configuration newConfig) {

    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.search);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Summary labels: an empty selection reads as "All"; otherwise the tab name plus the count,
     * for example three chosen maps gives "Map (3)".
     */
    protected void updateUI() {
        try {
            String type = "";
            if (mResourceType == 0) {
                type = getString(R.string.camera);
            } else if (mResourceType == 1) {
                type = getString(R.string.map);
            } else if (mResourceType == 2) {
                type = getString(R.string.view);
            }
            mtvCameras.setText(mSelectedResource.isEmpty() ? getString(R.string.all) : String.format("%s (%s)", type, mSelectedResource.size()));
            // The label follows mEventType, which the event dialog's OK leaves on the tab whose
            // checks were stored.
            mtvEventTypes.setText(mSelectedType.isEmpty() ? getString(R.string.all) : String.format("%s (%s)", mEventType == 0 ? getString(R.string.events) : getString(R.string.system), mSelectedType.size()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the checkbox list for the tab in mResourceType from mResourceMap: rows come in
     * "listResource" order, and each row's value is looked up by name in "mapResource". Returns
     * null if the tab's entry is missing or any cast fails.
     */
    protected CheckBoxsRecyclerViewAdapter createResourceAdapter(CheckBoxsRecyclerViewAdapter.ItemDelegate delegate) {
        try {
            Map<String, Object> map = (Map<String, Object>) mResourceMap.get(mResourceType);
            ArrayList<CheckBoxsRecyclerViewAdapter.Item> list = new ArrayList<CheckBoxsRecyclerViewAdapter.Item>();
            for (String name : (List<String>) map.get("listResource")) {
                list.add(new CheckBoxsRecyclerViewAdapter.Item(name, ((Map<String, String>) map.get("mapResource")).get(name)));
            }
            // Keep the previous selection only when the confirmed resource type is shown
            return new CheckBoxsRecyclerViewAdapter(getActivity(), list, mResourceType == mConfirmedResourceType ? mSelectedResource : new ArrayList<String>(), delegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as createResourceAdapter for event types, reading "mapEvent" and "listEvent" of the tab
     * in mEventType. It passes the stored mSelectedType as the initial checks whichever tab is
     * shown.
     */
    protected CheckBoxsRecyclerViewAdapter createEventAdapter(CheckBoxsRecyclerViewAdapter.ItemDelegate delegate) {
        try {
            Map<String, String> map = (Map<String, String>) ((Map<String, Object>) mTypeMap.get(mEventType)).get("mapEvent");
            List<String> list = (List<String>) ((Map<String, Object>) mTypeMap.get(mEventType)).get("listEvent");
            ArrayList<CheckBoxsRecyclerViewAdapter.Item> tmp = new ArrayList<CheckBoxsRecyclerViewAdapter.Item>();
            for (String name : list) {
                tmp.add(new CheckBoxsRecyclerViewAdapter.Item(name, map.get(name)));
            }
            return new CheckBoxsRecyclerViewAdapter(getActivity(), tmp, mSelectedType, delegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the query from the stored choices: keyword, start and end in epoch milliseconds,
     * event codes, and channel GUIDs. It stops with a toast when a selection resolves to no
     * cameras.
     */
    protected void searchEvent() {
        try {
            Map<String, String> param = new HashMap<String, String>();
            // The "--" placeholder becomes an empty keyword, the same rule as the keyword row's
            // click handler.
            String keyword = mtvKeyword.getText().toString().compareToIgnoreCase("--") == 0 ? "" : mtvKeyword.getText().toString();
            String startTime = String.format(Locale.US, "%d", mStartDataPickerTime.getTime().getTime());
            String endTime = String.format(Locale.US, "%d", mEndDataPickerTime.getTime().getTime());

            // Index 0 means an explicit end time was picked, so mEndDataPickerTime is used as is;
            // any other index derives the end from the start.
            if (mSelectDuration == 0) {
                endTime = String.format(Locale.US, "%d", mEndDataPickerTime.getTime().getTime());
            } else {
                // The end is the start plus that many hours; for example index 5 holds 8, so the
                // end is start + 8 * 3,600,000 = start + 28,800,000 ms. mEndDataPickerTime itself
                // is overwritten with the result.
                mEndDataPickerTime.setTimeInMillis(mStartDataPickerTime.getTimeInMillis() + (mListDurations[mSelectDuration] * 3600000));
                endTime = String.format(Locale.US, "%d", mEndDataPickerTime.getTime().getTime());
            }

            String Event_ID = "";
            // Each entry is cut at its first comma and parsed with Integer.decode, which accepts
            // "0x" hex forms, then joined as decimal; for example "0x10" and "0x1F,abc" give
            // "16,31". An entry that fails to parse is printed and left out, and the rest go on.
            for (String type : mSelectedType) {
                try {
                    if(type.contains(",")) {
                        type = type.split(",")[0];
                    }

                    Event_ID = Event_ID.isEmpty() ? String.format(Locale.US, "%d", Integer.decode(type)) : String.format(Locale.US, "%s,%d", Event_ID, Integer.decode(type));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String Channel_id = "";
            // For cameras the selected values are used directly as channel ids and joined with
            // commas.
            if (mResourceType == 0) {
                for (String name : mSelectedResource) {
                    Channel_id = Channel_id.isEmpty() ? String.format(Locale.US, "%s", name) : String.format(Locale.US, "%s,%s", Channel_id, name);
                }
            } else if (mResourceType == 1) {
                for (String name : mSelectedResource) {
                    EmapInfo info = mQVRServiceManager.getEmapMapList().get(name);
                    if (info == null) continue;
                    for (Map.Entry<String, EmapIconInfo> iconEntry : info.getIconList().entrySet()) {
                        if (iconEntry.getValue().getType() == 0) {
                            Channel_id = Channel_id.isEmpty() ? String.format(Locale.US, "%s", iconEntry.getValue().getTargetGUID()) : String.format(Locale.US, "%s,%s", Channel_id, iconEntry.getValue().getTargetGUID());
                        }
                    }
                }
            } else if (mResourceType == 2) {
                for (String name : mSelectedResource) {
                    QMatrixViewInfo viewInfo = mQVRServiceManager.getView(name);
                    if (viewInfo == null) continue;
                    for (int i = 0; i < viewInfo.getCellCount(); i++) {
                        QMatrixCell cell = viewInfo.getCell(i);
                        if (cell.getType() == QMatrixViewInfo.CELL_TYPE_CAMERA) {
                            Channel_id = Channel_id.isEmpty() ? String.format(Locale.US, "%s", cell.getChannelGUID()) : String.format(Locale.US, "%s,%s", Channel_id, cell.getChannelGUID());
                        }
                    }
                }
            }

            // A non-empty selection that resolves to no channel would otherwise send an empty
            // channel list, the same as selecting nothing, so the search is stopped here instead.
            if (!mSelectedResource.isEmpty() && Channel_id.isEmpty()) {
                Toast.makeText(getActivity(), R.string.no_cameras_available, Toast.LENGTH_SHORT).show();
                return;
            }

            param.put("content", keyword);
            param.put("start_time", startTime);
            param.put("end_time", endTime);
            // The key depends on the event tab: codes from the events tab go under "event_id",
            // codes from the system tab under "sub_type".
            param.put(mEventType == 0 ? "event_id" : "sub_type", Event_ID);
            param.put("global_channel_id",  Channel_id);
            Log.d("EventSearchFragment", "Start:" + mDateFormatter.format(mStartDataPickerTime.getTime()) + " Time:" + startTime);
            // The query only starts inside EventSearchActivity, which shows the loading dialog,
            // receives the results as the callback, and keeps the cancel handle that queryLogs
            // returns.
            if (getActivity() instanceof EventSearchActivity) {
                EventSearchActivity activity = (EventSearchActivity) getActivity();
                activity.showLoadingDialog(true);
                activity.setActiveQueryCancel(mQVRServiceManager.queryLogs(param, activity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resource picker with camera, map and view tabs. mResourceType tracks the shown tab while the
     * dialog is open so createResourceAdapter builds the right list, and mConfirmedResourceType
     * keeps the tab the stored selection belongs to.
     */
    protected void showSelectCameraDialog() {
        // Snapshotted before anything else so Cancel, back or tapping outside can restore the tab
        // type that matches mSelectedResource.
        mConfirmedResourceType = mResourceType;
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity(), true);
            LayoutInflater layoutinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View viewContent = layoutinflater.inflate(R.layout.widget_select_reosurce, null, false);
            viewContent.findViewById(R.id.tvCamera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tab switch builds a fresh adapter, so checks made on another tab in
                    // this dialog are dropped; coming back to the confirmed tab shows the stored
                    // selection again.
                    mResourceType = 0;
                    viewContent.findViewById(R.id.tvCamera).setSelected(true);
                    viewContent.findViewById(R.id.tvMap).setSelected(false);
                    viewContent.findViewById(R.id.tvView).setSelected(false);
                    // The "all" box is cleared on each tab switch; the new adapter's delegate sets
                    // it again through onItemSelectedAll.
                    viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(false);
                    CheckBoxsRecyclerViewAdapter adapter = createResourceAdapter(new CheckBoxsRecyclerViewAdapter.ItemDelegate() {
                        @Override
                        public void onItemSelectedAll(boolean isSelectedAll) {
                            viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(isSelectedAll);
                        }

                        @Override
                        public void onItemClicked(String selectedString) {

                        }
                    });
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    recyclerView.setAdapter(adapter);
                }
            });
            viewContent.findViewById(R.id.tvMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mResourceType = 1;
                    viewContent.findViewById(R.id.tvCamera).setSelected(false);
                    viewContent.findViewById(R.id.tvMap).setSelected(true);
                    viewContent.findViewById(R.id.tvView).setSelected(false);
                    viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(false);
                    CheckBoxsRecyclerViewAdapter adapter = createResourceAdapter(new CheckBoxsRecyclerViewAdapter.ItemDelegate() {
                        @Override
                        public void onItemSelectedAll(boolean isSelectedAll) {
                            viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(isSelectedAll);
                        }

                        @Override
                        public void onItemClicked(String selectedString) {

                        }
                    });
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    recyclerView.setAdapter(adapter);
                }
            });
            viewContent.findViewById(R.id.tvView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mResourceType = 2;
                    viewContent.findViewById(R.id.tvCamera).setSelected(false);
                    viewContent.findViewById(R.id.tvMap).setSelected(false);
                    viewContent.findViewById(R.id.tvView).setSelected(true);
                    viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(false);
                    CheckBoxsRecyclerViewAdapter adapter = createResourceAdapter(new CheckBoxsRecyclerViewAdapter.ItemDelegate() {
                        @Override
                        public void onItemSelectedAll(boolean isSelectedAll) {
                            viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(isSelectedAll);
                        }

                        @Override
                        public void onItemClicked(String selectedString) {

                        }
                    });
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    recyclerView.setAdapter(adapter);
                }
            });
            // The "all" box keeps its own state in the view's selected flag; tapping it flips that
            // flag and applies the new value to every row of the adapter currently shown.
            viewContent.findViewById(R.id.ll_all_item_checkbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isEnabled = view.isSelected();
                    view.setSelected(!isEnabled);
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    CheckBoxsRecyclerViewAdapter adapter = (CheckBoxsRecyclerViewAdapter) recyclerView.getAdapter();
                    adapter.selectAll(!isEnabled);
                }
            });
            RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Opening on the confirmed tab runs that tab's click handler, which fills the list
            // with the stored selection and marks the tab as selected.
            if (mResourceType == 0) {
                viewContent.findViewById(R.id.tvCamera).callOnClick();
                viewContent.findViewById(R.id.tvCamera).setSelected(mResourceType == 0);
            } else if (mResourceType == 1) {
                viewContent.findViewById(R.id.tvMap).callOnClick();
                viewContent.findViewById(R.id.tvMap).setSelected(mResourceType == 1);
            } else if (mResourceType == 2) {
                viewContent.findViewById(R.id.tvView).callOnClick();
                viewContent.findViewById(R.id.tvView).setSelected(mResourceType == 2);
            }
            builder.setTitle(R.string.camera);
            builder.setView(viewContent);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    CheckBoxsRecyclerViewAdapter adapter = (CheckBoxsRecyclerViewAdapter) recyclerView.getAdapter();
                    // Stores the checks of the tab being shown; mResourceType stays on that tab,
                    // so the next open treats it as the confirmed type.
                    mSelectedResource = adapter.getCheckedItems();
                    updateUI();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving without OK puts the tab type back so it still matches the unchanged
                    // mSelectedResource.
                    mResourceType = mConfirmedResourceType;
                    dialog.dismiss();
                }
            });
            // Covers back and taps outside the dialog, which close it without calling the negative
            // button.
            builder.setOnCancelListener(dialog -> mResourceType = mConfirmedResourceType);
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-line text dialog for the keyword; the keyboard is asked to show with the dialog, and
     * an empty entry is stored as the "--" placeholder on OK.
     */
    protected void showKeywordDialog(String keyword) {
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);
            input.setTextColor(getActivity().getColor(R.color.qvr_on_surface));
            input.setText(keyword);
            input.requestFocus();
            builder.setTitle(R.string.keyword);
            builder.setView(input);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String keyword = input.getText().toString();
                    mtvKeyword.setText(keyword.isEmpty() ? "--" : keyword);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            // Asks for the keyboard to be visible when the window appears, so the focused field
            // can be typed into right away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom end-time picker opened when index 0 is chosen in the duration dialog. It opens at
     * start plus mDurationTime and accepts only an end strictly after the start.
     */
    protected void showEndTimeDatePickerDialog() {
        try {
            // Only one date picker is kept open at a time; any earlier one is dismissed and
            // replaced.
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            mPopMenuDialog = DateTimePickerDialog.with(getActivity())
                    .title(R.string.specify_end_time)
                    .initial(new Date(mStartDataPickerTime.getTimeInMillis() + mDurationTime),mQVRServiceManager.getTimeZone())
                    .onApply(date -> {
                        // For example with a start of 10:00, picking 11:30 gives 5,400,000 ms and
                        // is kept, while 09:30 or exactly 10:00 gives a value of zero or less and
                        // falls back to one hour.
                        long result = date.getTime() - mStartDataPickerTime.getTimeInMillis();
                        if (result >0) {
                            // A new calendar in the server's time zone replaces
                            // mEndDataPickerTime, so the end is read and shown in the same zone as
                            // the start.
                            Calendar end = Calendar.getInstance(mQVRServiceManager.getTimeZone());
                            end.setTime(date);
                            mSelectDuration = 0;
                            mEndDataPickerTime = end;
                            updateDurationText();
                        } else {
                            Toast.makeText(getActivity(), R.string.start_time_can_not_be_greater_than_end_time, Toast.LENGTH_SHORT).show();
                            mSelectDuration = 1;
                            mtvDuration.setText(getString(R.string.one_hour));
                            mDurationTime = 3600000;
                        }
                    }).onCancel(() -> {
                        // The duration dialog already stored index 0 before opening this picker,
                        // so cancelling must go back to a real duration or searchEvent would use a
                        // stale end time.
                        mSelectDuration = 1;
                        mDurationTime = 3600000;
                        mtvDuration.setText(getString(R.string.one_hour));
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-choice list of durations; the labels are built so that each row's index matches the
     * index in mListDurations, and the chosen index is stored in mSelectDuration only on OK.
     */
    protected void showDurationDialog() {
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            List<String> tmpList = new ArrayList<String>();
            // A one-element holder, since the final list can be changed from inside the listeners;
            // it starts with the current index so OK without a new pick keeps it.
            final List<Integer> arrValues = new ArrayList<Integer>();
            tmpList.add(getString(R.string.specify_end_time));
            tmpList.add(getString(R.string.one_hour));
            // Rows 0 and 1 have their own labels; rows 2 and on show the hour counts 2, 3, 4, 8,
            // 12 and 24.
            for (int i = 2; i < mListDurations.length; i++) {
                tmpList.add(String.format(getString(R.string.num_hours), (int) mListDurations[i]));
            }
            final String[] TimeString = tmpList.toArray(new String[tmpList.size()]);
            arrValues.add(mSelectDuration);
            builder.setTitle(R.string.duration);
            builder.setSingleChoiceItems(new ArrayAdapter(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, TimeString), mSelectDuration, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    arrValues.clear();
                    arrValues.add(which);
                }
            });
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (arrValues.size() > 0) {
                        mSelectDuration = arrValues.get(0);
                        // Index 0 does not finish here: the end-time picker sets the end, or falls
                        // back to one hour if the end is not after the start or the picker is
                        // cancelled.
                        if (mSelectDuration == 0) {
                            showEndTimeDatePickerDialog();
                        } else {
                            updateDurationText();
                        }
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start-time picker; only Apply changes mStartDataPickerTime and the From text, and cancelling
     * leaves both as they were.
     */
    protected void showDatePickerDialog() {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
            mPopMenuDialog = DateTimePickerDialog.with(getActivity())
                    .title(R.string.start_date)
                    .initial(new Date(mStartDataPickerTime.getTime().getTime()), mQVRServiceManager.getTimeZone())
                    .onApply(date -> {
                        mStartDataPickerTime.setTime(date);
                        mtvFrom.setText(mDateFormatter.format(mStartDataPickerTime.getTime()));
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Event-type picker with an events tab and a system tab, built the same way as the resource
     * picker: the tab handlers set mEventType and rebuild the list from mTypeMap.
     */
    protected void showSelectEventTypeDialog() {
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity(), true);
            LayoutInflater layoutinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View viewContent = layoutinflater.inflate(R.layout.widget_select_event_type, null, false);
            // The tab the stored selection belongs to, restored when the dialog is cancelled.
            final int confirmedEventType = mEventType;
            viewContent.findViewById(R.id.tvEvent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewContent.findViewById(R.id.tvSystem).setSelected(false);
                    viewContent.findViewById(R.id.tvEvent).setSelected(true);
                    mEventType = 0;
                    CheckBoxsRecyclerViewAdapter adapter = createEventAdapter(new CheckBoxsRecyclerViewAdapter.ItemDelegate() {
                        @Override
                        public void onItemSelectedAll(boolean isSelectedAll) {
                            viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(isSelectedAll);
                        }

                        @Override
                        public void onItemClicked(String selectedString) {

                        }
                    });
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    recyclerView.setAdapter(adapter);
                }
            });

            viewContent.findViewById(R.id.tvSystem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewContent.findViewById(R.id.tvSystem).setSelected(true);
                    viewContent.findViewById(R.id.tvEvent).setSelected(false);
                    mEventType = 1;
                    CheckBoxsRecyclerViewAdapter adapter = createEventAdapter(new CheckBoxsRecyclerViewAdapter.ItemDelegate() {
                        @Override
                        public void onItemSelectedAll(boolean isSelectedAll) {
                            viewContent.findViewById(R.id.ll_all_item_checkbox).setSelected(isSelectedAll);
                        }

                        @Override
                        public void onItemClicked(String selectedString) {

                        }
                    });
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    recyclerView.setAdapter(adapter);
                }
            });

            viewContent.findViewById(R.id.ll_all_item_checkbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isEnabled = view.isSelected();
                    view.setSelected(!isEnabled);
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    CheckBoxsRecyclerViewAdapter adapter = (CheckBoxsRecyclerViewAdapter) recyclerView.getAdapter();
                    adapter.selectAll(!isEnabled);
                }
            });

            // Opening runs the stored tab's click handler, so its list and tab highlight show
            // without a tap.
            if (mEventType == 0) {
                viewContent.findViewById(R.id.tvEvent).callOnClick();
                viewContent.findViewById(R.id.tvEvent).setSelected(mEventType == 0);
            } else if (mEventType == 1) {
                viewContent.findViewById(R.id.tvSystem).callOnClick();
                viewContent.findViewById(R.id.tvSystem).setSelected(mEventType == 1);
            }
            RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            builder.setView(viewContent);
            builder.setTitle(R.string.event_type);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RecyclerView recyclerView = viewContent.findViewById(R.id.lv_list);
                    CheckBoxsRecyclerViewAdapter adapter = (CheckBoxsRecyclerViewAdapter) recyclerView.getAdapter();
                    // Stores the checks of the tab being shown, and mEventType stays on that tab,
                    // which later decides between "event_id" and "sub_type" in searchEvent.
                    mSelectedType = adapter.getCheckedItems();
                    updateUI();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mEventType = confirmedEventType;
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(dialog -> mEventType = confirmedEventType);
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the duration row: for index 0 the picked end time in the server's time zone, otherwise
     * the same label the duration dialog shows at that index.
     */
    protected void updateDurationText() {
        try {
            if (mSelectDuration == 0) {
                SimpleDateFormat formatter = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                mtvDuration.setText(String.format("%s - %s", getString(R.string.specify_end_time), formatter.format(mEndDataPickerTime.getTime())));
            } else {
                // This label list must stay in step with the one in showDurationDialog, because
                // mSelectDuration indexes both.
                List<String> tmpList = new ArrayList<String>();
                tmpList.add(getString(R.string.specify_end_time));
                tmpList.add(getString(R.string.one_hour));
                for (int i = 2; i < mListDurations.length; i++) {
                    tmpList.add(String.format(getString(R.string.num_hours), (int) mListDurations[i]));
                }
                mtvDuration.setText(tmpList.get(mSelectDuration));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds mResourceMap with one entry per resource tab (0 cameras, 1 maps, 2 views), each
     * holding "listResource" for row order and "mapResource" from name to id.
     */
    protected void prepareResource() {
        mResourceMap.clear();

        for (int type = 0; type < 3; type++) {
            List<String> listResource = new ArrayList<String>();
            Map<String, String> mapReource = new HashMap<String, String>();
            Map<String, Object> map = new HashMap<String, Object>();
            if (type == 0) {
                // Cameras keep the service's channel order and map each channel name to its GUID.
                for (int i = 0; i < mQVRServiceManager.getChannelCount(); i++) {
                    QVRChannelEntry entry = mQVRServiceManager.getChannel(i);
                    listResource.add(entry.getChannelName());
                    mapReource.put(entry.getChannelName(), entry.getGUID());
                }
            } else if (type == 1) {
                // Maps use their display name for the row and the map list's key as the id, which
                // searchEvent looks up again in getEmapMapList.
                for (Map.Entry<String, EmapInfo> info : mQVRServiceManager.getEmapMapList().entrySet()) {
                    listResource.add(info.getValue().getName());
                    mapReource.put(info.getValue().getName(), info.getKey());
                }
            } else {
                for (int i = 0; i < mQVRServiceManager.getViewList().size(); i++) {
                    listResource.add(mQVRServiceManager.getViewList().get(i).getName());
                    mapReource.put(mQVRServiceManager.getViewList().get(i).getName(), mQVRServiceManager.getViewList().get(i).getGUID());
                }
            }
            // Maps and views are sorted by name ignoring case; cameras stay unsorted. If two
            // resources share a name, the list keeps both rows, but the name map keeps the last
            // id, so both rows carry it.
            if (type != 0) {
                Collections.sort(listResource,CommonFunctions::compareNamesIgnoreCase);
            }
            map.put("listResource", listResource);
            map.put("mapResource", mapReource);
            mResourceMap.put(type, map);
        }
    }

    /**
     * Builds mTypeMap with one entry per event tab (0 events, 1 system), each holding "listEvent"
     * for row order and "mapEvent" from display name to code.
     */
    protected void prepareEvent() {
        mTypeMap.clear();
        for (int i = 0; i < 2; i++) {
            Map<String, String> mapEvent = new HashMap<String, String>();
            List<String> listEvent = new ArrayList<String>();
            Map<String, Object> map = new HashMap<String, Object>();
            if (i == 0) {
                // The table is copied in with its English names first; the loop below adds the
                // displayed titles, so each code can be found by either name.
                mapEvent.putAll(mMapSuvEvent);
                for (Map.Entry<String, String> entry : mMapSuvEvent.entrySet()) {
                    String key = entry.getKey();
                    try {
                        // Uses the localized title from QVREventEntry.GetEventTitle when there is
                        // one, and keeps the English name when it returns null or throws.
                        String value = QVREventEntry.GetEventTitle(getActivity(), entry.getValue());
                        if (value != null) {
                            key = value;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listEvent.add(key);
                    mapEvent.put(key, entry.getValue());
                }
            } else {
                // The system table's keys are already localized in init, so its keys serve
                // directly as the displayed rows.
                mapEvent.putAll(mMapSystemEvent);
                for (Map.Entry<String, String> entry : mMapSystemEvent.entrySet()) {
                    listEvent.add(entry.getKey());
                }
            }
            map.put("mapEvent", mapEvent);
            map.put("listEvent", listEvent);
            mTypeMap.put(i, map);
        }
    }

    /**
     * Single shared service instance used for time zone, channels, maps, views and the log query.
     */
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Zero means no start time has been picked yet; init then sets the default of 30 minutes ago.
     */
    protected static long mStartTime = 0;
    /**
     * The search choices below are static, so they outlive this fragment and are shared by every
     * instance until ResetDefaultSearchParameter runs.
     */
    protected static Calendar mStartDataPickerTime = Calendar.getInstance();
    /**
     * Read by searchEvent as is only when mSelectDuration is 0; otherwise searchEvent overwrites
     * it from the start plus the chosen hours.
     */
    protected static Calendar mEndDataPickerTime = Calendar.getInstance();
    /**
     * Milliseconds added to the start to place the end-time picker's first value; it is set back
     * to one hour whenever the custom end is rejected or cancelled.
     */
    protected static long mDurationTime = 60 * 60 * 1000;
    /**
     * Index into mListDurations and into the duration labels; 0 means a custom end time.
     */
    protected static int mSelectDuration = 1;
    /**
     * Checked values from the resource picker, read according to mResourceType: channel ids for
     * cameras, map keys for maps, view ids for views.
     */
    protected static ArrayList<String> mSelectedResource = new ArrayList<String>();
    protected static ArrayList<String> mSelectedType = new ArrayList<String>();
    /**
     * Hours per duration index; entry 0 stands for a custom end and is not used as hours.
     */
    protected static final long[] mListDurations = new long[]{0, 1, 2, 3, 4, 8, 12, 24};
    /**
     * Resource tab: 0 cameras, 1 maps, 2 views; while the resource dialog is open it follows the
     * shown tab.
     */
    protected static int mResourceType = 0;
    /**
     * Event tab: 0 for the events list, 1 for the system list.
     */
    protected static int mEventType = 0;
    protected TextView mtvCameras;
    protected TextView mtvEventTypes;
    protected TextView mtvDuration;
    protected TextView mtvKeyword;
    protected TextView mtvFrom;
    /**
     * Tab index to a map holding "listResource" and "mapResource", rebuilt by prepareResource on
     * each init.
     */
    protected static Map<Integer, Object> mResourceMap = new HashMap<Integer, Object>();
    /**
     * Tab index to a map holding "mapEvent" and "listEvent", rebuilt by prepareEvent on each init.
     */
    protected static Map<Integer, Object> mTypeMap = new HashMap<Integer, Object>();
    /**
     * Starts true so the first init after the class loads applies the defaults.
     */
    protected static boolean mForceResetSearchParameter = true;
    protected SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The date picker currently open, kept so a new picker can dismiss the previous one first.
     */
    protected AlertDialog mPopMenuDialog = null;

    /**
     * English event names to event codes; LinkedHashMap keeps the insertion order, which becomes
     * the row order in the events tab.
     */
    public static final LinkedHashMap<String, String> mMapSuvEvent = new LinkedHashMap<String, String>() {{
        put("Motion Detection", "0x20010001");
        put("Alarm Input", "0x20020001");
        put("Event Triggered", "0x20030001");
        put("People Counting", "0x20090001");
        put("Face Recognition", "0x30010001");
        put("Third-party event", "0x24010001");

        put("Vehicle License Plate (All)", "0x200C0001");
        put("Vehicle License Plate (Allowed)", "0x200C0002");
        put("Vehicle License Plate (Denied)", "0x200C0003");

        put("High Temperature Warning", "0x200A0001");
        put("High Temperature Alarm", "0x200A0002");
        put("Low Temperature Warning", "0x200A0003");
        put("Low Temperature Alarm", "0x200A0004");
        put("Cross Line Detection", "0x20060001");
        put("Audio Detection", "0x20060002");
        put("Tampering Detection", "0x20060003");
        put("Passive Infrared", "0x20060004");
        put("Digital Autotracking", "0x20060005");
        put("Intrusion Detection", "0x20060006");
        put("Abandoned Object Detection", "0x2006000A");
        put("Missing Object Detection", "0x2006000C");
        put("Human Detection", "0x2006000E");
        put("Vehicle Detection", "0x20060010");
        put("Departure Detection", "0x20060012");
        put("Wrong Way Detection", "0x20060014");
        put("Loitering Detection", "0x20060016");
        put("Shock Detection", "0x20060018");
        put("2-Wheeled Vehicle Detection", "0x2006001A");
    }};

    /**
     * Localized system-event names to codes, filled by init with strings from the fragment's
     * resources.
     */
    public static final LinkedHashMap<String, String> mMapSystemEvent = new LinkedHashMap<String, String>() ;
    /**
     * Resource tab that matched mSelectedResource when the resource dialog opened;
     * createResourceAdapter shows the stored checks only on this tab.
     */
    private int mConfirmedResourceType = 0;
}
