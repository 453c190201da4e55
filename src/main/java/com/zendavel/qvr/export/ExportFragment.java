/*
 * Runs the export screen for one recording channel: the user picks a start time, a length of one
 * to ten minutes and an export method, and sees a snapshot preview and a size-versus-free-space
 * estimate. Tapping Export opens the progress dialog and asks the service for the channel's
 * recording ranges under the tag "QueryExport". The answer comes back through notifyServerUpdate,
 * and checkRecBlockRange then picks a stream and starts either the in-app MP4 export or the server
 * file download. Both paths end in showExportResult, which puts Share/Open actions on the dialog.
 * Dismissing the dialog after a file was saved finishes the activity with the file path and a
 * continuity flag. The picked time, duration index and method are shared by all of these steps,
 * and showProgressDialog resets the per-export flags before each run.
 */
package com.zendavel.qvr.export;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.export.mux.Mp4Sink;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import com.zendavel.qvr.qvrasynctask.DownloadExportFileTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.zendavel.qvr.uicomponent.DateTimePickerDialog;
import com.zendavel.qvr.uicomponent.RecBlockRange;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own callback for several sources: notifyTaskComplete receives the finished server
 * download, onBytes receives download byte counts, and notifyServerUpdate receives timeline query
 * replies.
 */
public class ExportFragment extends QBU_BaseFragment implements QVRRequestCallback, IQtsHttpTransferedProgressListener, ExportByteProgress, QVRServiceManager.QVRServiceManagerNotifyInterface {
    private static final String TAG="ExportFragment";
    /**
     * Intent extra keys that init reads from the hosting activity's intent.
     */
    public static final String CHANNEL_GUID ="CHANNEL_GUID";

    public static final String START_TIME = "START_TIME";
    public static final String OUTPUT_FOLDER = "OUTPUT_FOLDER";

    protected ImageView mimPreview;

    protected ImageView mBtnSelectDate;
    protected TextView mTVExport;

    protected AlertDialog mPopMenuDialog = null;
    protected ExportProgressDialog mExportDialog = null;

    /**
     * Replaced in init by the method saved in preferences, so this default applies only until init
     * runs.
     */
    protected ExportMethod mMethod = ExportMethod.SERVER_FILE;
    protected TextView mTVEstimate;
    protected TextView mtvFrom;
    protected TextView mtvMethod;
    /**
     * Last byte count reported through onBytes; notifyTaskComplete uses it as the size of a
     * finished server download.
     */
    protected long mDownloadedBytes = 0;
    protected String mResultFilePath = null;
    /**
     * Set by showExportResult; finishWithExportResult closes the activity only when this is true.
     */
    protected boolean mExportSaved = false;
    protected DownloadExportFileTask mDownloadExportFileTask = null;
    protected GopExportTask mGopExportTask = null;
    /**
     * Message shown with the server result after a client export fell back to the server download;
     * cleared at the start of each attempt.
     */
    protected CharSequence mFallbackNotice = null;
    protected TextView mtvDuration;

    /**
     * Start of the export range; it holds the creation time unless init or the date picker changes
     * it.
     */
    protected Calendar mDataPickerTime = Calendar.getInstance();
    /**
     * init replaces this with a formatter in the server's time zone.
     */
    protected SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    protected SimpleDateFormat mClockFormatter;
    protected QVRChannelEntry mChannel;
    protected long mStartTime =0;
    protected String mOutputFolder = "";

    /**
     * Index into the duration list, where the length in minutes is the index plus one; index 0 is
     * one minute.
     */
    protected int mSelectDuration = 0;

    /**
     * Returned to the caller as the "Continue" extra. checkRecBlockRange sets it to true, then
     * clears it on a gap in the recording; an incomplete client export also clears it.
     */
    protected boolean mContinue = true;

    /**
     * Set by cancelExport and cleared by showProgressDialog, so a timeline reply that arrives
     * after a cancel does not start an export.
     */
    protected boolean mExportCancelled = false;

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    @Override
    protected boolean init(ViewGroup rootView) {
        // Any exception here, such as a missing intent bundle or unknown channel, is caught and
        // leaves mChannel null or only partly set up; the return value then reports whether a
        // channel was found.
        try {
            Bundle bundle = getActivity().getIntent()!=null? getActivity().getIntent().getExtras():null;
            mChannel = mQVRServiceManager.getChannel(bundle.getString(CHANNEL_GUID));
            mStartTime = bundle.getLong(START_TIME, 0);
            mOutputFolder = bundle.getString(OUTPUT_FOLDER, "");

            // A start time of 0 means the caller passed none, so the picker keeps the current
            // time.
            if (mStartTime != 0) {
                mDataPickerTime.setTimeInMillis(mStartTime);
            } else {
                mDataPickerTime.setTimeInMillis(mDataPickerTime.getTimeInMillis());
            }

            mimPreview = rootView.findViewById(R.id.imPreview);

            mBtnSelectDate = rootView.findViewById(R.id.im_Select_date);
            mBtnSelectDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * open date pick dialog
                     */
                    showDatePickerDialog();
                }
            });

            mTVExport = rootView.findViewById(R.id.tv_export);
            mTVExport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening the dialog first resets the per-export state; the timeline query
                    // covers start to start plus the chosen duration, and its reply is matched by
                    // the "QueryExport" tag in notifyServerUpdate.
                    showProgressDialog();

                    /**
                     * query peek duration of the recording
                     */
                    mQVRServiceManager.queryChannelTimeline(mChannel.getGUID(), mDataPickerTime.getTimeInMillis(), mDataPickerTime.getTimeInMillis()+ getDuration()
                            ,"QueryExport");

                }
            });

            mtvDuration = rootView.findViewById(R.id.tvDuration);
            // Shows the label for index 0 so the text and mSelectDuration start in agreement.
            mtvDuration.setText(getString(R.string.one_minute));
            mSelectDuration = 0;

            rootView.findViewById(R.id.rl_select_duration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDurationDialog();
                }
            });
            rootView.findViewById(R.id.rl_select_date).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePickerDialog();
                }
            });

            mTVEstimate = rootView.findViewById(R.id.tvEstimate);
            mtvMethod = rootView.findViewById(R.id.tvMethod);
            // Restores the saved method; the label must match it because the estimate and the
            // Export button both depend on it.
            mMethod = ExportMethod.load(getActivity());
            mtvMethod.setText(methodLabel(mMethod));
            mtvMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMethodDialog();
                }
            });

            // Show times in the server's time zone.
            mDateFormatter = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            // Short clock format that the progress dialog uses to label the range's times.
            mClockFormatter = mQVRServiceManager.getSimpleDateFormatWithTimeZone("HH:mm:ss", Locale.ENGLISH);
            mtvFrom = rootView.findViewById(R.id.tvFrom);
            mtvFrom.setText(mDateFormatter.format(mDataPickerTime.getTimeInMillis()));

            TextView tvName = rootView.findViewById(R.id.tvName);
            tvName.setText(mChannel.getChannelName());

            // The dialog is built once and reused for every export: cancelling it stops the
            // running task, and dismissing it may finish the activity with the saved file.
            mExportDialog = new ExportProgressDialog(getActivity());
            mExportDialog.setOnCancel(this::cancelExport);
            mExportDialog.setOnDismiss(this::finishWithExportResult);

            // Subscribes with id 64, the same id notifyServerUpdate checks before it handles a
            // timeline reply.
            mQVRServiceManager.registerListener(this, 64);

            // Runs after the channel and method are known, because the estimate needs both.
            updateEstimate();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The preview needs the channel GUID, so it is skipped when no channel was resolved;
        // returning false reports the failed setup.
        if (mChannel != null) {
            updatePreview();
        }
        return mChannel!=null;
    }

    @Override
    protected void deinit() {
        // Stops timeline notifications, cancels a running client export and releases the dialog so
        // no callback touches it after teardown.
        mQVRServiceManager.unregisterListener(this);
        if (mGopExportTask != null) {
            mGopExportTask.cancel();
            mGopExportTask = null;
        }
        if (mExportDialog != null) {
            mExportDialog.destroy();
            mExportDialog = null;
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.export);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.export_fragment;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Offers durations of 1 to 10 minutes; the chosen item's index becomes mSelectDuration. For
     * example, tapping the fourth item stores 3, and getDuration then returns 240000 ms.
     */
    protected void showDurationDialog(){
        try{
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            final ArrayList<Integer> arrValues = new ArrayList<>();
            String items[] = null;

            List<String> arItems = new ArrayList<>();
            arItems.add( getString(R.string.one_minute));
            // Items 2 to 10 are built from the plural template, with i+1 giving the minute count.
            for (int i = 1; i < 10 ; i++){
                arItems.add(String.format(getString(R.string.num_minutes),String.valueOf(i+1)));
            }

            items = arItems.toArray(new String[arItems.size()]);

            final String[] _items = items;

            builder.setTitle(R.string.duration);
            builder.setSingleChoiceItems(new ArrayAdapter(
                            getActivity(), R.layout.layout_single_choose_item,  R.id.textView1, items),
                    mSelectDuration,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Holds only the latest tap, so OK commits the last item touched.
                            arrValues.clear();
                            arrValues.add(which);
                        }
                    });

            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK without tapping an item keeps the previous duration.
                    if (arrValues.size() > 0) {
                        mSelectDuration = arrValues.get(0);
                        mtvDuration.setText(_items[mSelectDuration]);
                        updateEstimate();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void showDatePickerDialog(){
        try {

            // Dismisses any picker still open so two pickers never stack.
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            mPopMenuDialog = DateTimePickerDialog.with(getActivity())
                    .title(R.string.search_by_date)
                    .initial(mDataPickerTime.getTime(), mQVRServiceManager.getTimeZone())
                    .recordingsOf(mChannel.getGUID())
                    .onApply(date -> {
                        // The new time drives the label, the preview and the next export range.
                        mDataPickerTime.setTime(date);
                        mtvFrom.setText(mDateFormatter.format(mDataPickerTime.getTime()));
                        // New range, new first-frame: back to the loading placeholder.
                        setPreviewToLoading();
                        // Load the new thumbnail.
                        updatePreview();
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the duration index to milliseconds; index 9 gives 10 × 60000 = 600000 ms, well
     * inside int range.
     */
    protected long getDuration(){
        return (mSelectDuration+1)*60000;
    }

    protected void doExport(String channelGuid, int streamId, long startTimeMills, long endTimeMills){
        try{
            // Server path: this fragment receives completion in notifyTaskComplete, and byte
            // progress in onBytes only while the dialog exists.
            mDownloadExportFileTask = mQVRServiceManager.downloadExportFile(mOutputFolder, channelGuid, streamId, startTimeMills, endTimeMills, this, this, (mExportDialog!=null)?this:null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the in-app MP4 export for a client-export request. The result is handled by
     * onClientExportResult, which falls back to the server download when client export
     * is unavailable.
     */
    protected void startClientExport(ExportRequest request) {
        // Does nothing once the dialog or activity is gone; when called off the main thread it
        // re-posts itself to the UI thread, because it binds the dialog.
        if (mExportDialog == null || getActivity() == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(() -> startClientExport(request));
            return;
        }
        // Cleared so a notice from an earlier fallback is not shown with this result.
        mFallbackNotice = null;
        mExportDialog.bind(ExportProgress.connecting(request.durationMs()));
        // The task writes MP4 through the Mp4Sink factory. Progress reaches the dialog only while
        // it is showing, and onResult drops the task reference before handling the result so
        // cancelExport does not cancel a finished task.
        mGopExportTask = new GopExportTask(getActivity(), request, mChannel, Mp4Sink.factory(),
                new GopExportTask.Listener() {
                    @Override
                    public void onProgress(ExportProgress progress) {
                        if (mExportDialog != null && mExportDialog.isShowing()) {
                            mExportDialog.bind(progress);
                        }
                    }

                    @Override
                    public void onResult(ExportResult result) {
                        mGopExportTask = null;
                        onClientExportResult(request, result);
                    }
                });
        mGopExportTask.start();
    }

    protected void onClientExportResult(ExportRequest request, ExportResult result) {
        if (mExportDialog == null || getActivity() == null) return;
        // OK and OK_INCOMPLETE show the saved file, NO_SPACE shows the needed and free sizes,
        // FELL_BACK_TO_SERVER and UNSUPPORTED start the server download, CANCELLED does nothing,
        // and any other status shows a generic failure.
        switch (result.status) {
            case OK:
            case OK_INCOMPLETE:
                // An incomplete file clears mContinue; once cleared it stays false for this
                // export.
                mContinue = mContinue && (result.status == ExportResult.Status.OK);
                showExportResult(result, null);
                break;
            case NO_SPACE:
                mExportDialog.showError(getString(R.string.export_estimate_no_space,
                        Formatter.formatShortFileSize(getActivity(), result.neededBytes),
                        Formatter.formatShortFileSize(getActivity(), result.freeBytes)));
                break;
            // The dialog goes back to its connecting state and the same channel, stream and range
            // are handed to doExport. mFallbackNotice is then shown with the server result in
            // notifyTaskComplete.
            case FELL_BACK_TO_SERVER:
            case UNSUPPORTED:
                // Client export is not eligible — run the server download so the
                // user still gets the file they asked for.
                Log.d(TAG, "client export unavailable, downloading the server file: " + result.detail);
                mFallbackNotice = getString(R.string.export_fell_back_notice);
                if (mExportDialog.isShowing()) {
                    mExportDialog.bind(ExportProgress.connecting(request.durationMs()));
                }
                doExport(request.channelGuid, request.streamId, request.startMs, request.endMs);
                break;
            // cancelExport has already handled the dialog, so there is nothing to show.
            case CANCELLED:
                break;
            default:
                Log.w(TAG, "client export failed: " + result.detail);
                mExportDialog.showError(getString(R.string.Export_failed));
                break;
        }
    }

    /**
     * The range runs from the picked time for the chosen duration; for a two-minute choice, endMs
     * is startMs + 120000.
     */
    protected ExportRequest buildExportRequest(String channelGuid, int streamId) {
        long startMs = mDataPickerTime.getTimeInMillis();
        return new ExportRequest(channelGuid, streamId, startMs, startMs + getDuration(),
                mMethod, mOutputFolder);
    }

    /**
     * Clears the previous export's results and flags before a new run, even when there is no
     * dialog to show.
     */
    protected void showProgressDialog() {
        mDownloadedBytes = 0;
        mResultFilePath = null;
        mExportSaved = false;
        mFallbackNotice = null;
        mExportCancelled = false;
        if (mExportDialog == null) return;
        long startMs = mDataPickerTime.getTimeInMillis();
        // Reuses the current preview frame and tells the dialog whether this is a client MP4
        // export.
        mExportDialog.show(previewBitmap(), startMs, startMs + getDuration(),
                mClockFormatter, mMethod == ExportMethod.CLIENT_MP4);
    }

    /**
     * Cancels whichever export path is running. Invoked from the dialog's cancel callback.
     */
    protected void cancelExport() {
        // Set before anything else so that a timeline reply still pending is ignored by
        // checkRecBlockRange.
        mExportCancelled = true;
        if (mGopExportTask != null) {
            mGopExportTask.cancel();
            mGopExportTask = null;
        }
        if (mDownloadExportFileTask != null) {
            mDownloadExportFileTask.cancel();
            mDownloadExportFileTask = null;
        }
        if (mExportDialog != null) {
            mExportDialog.destroy();
        }
    }

    /**
     * Runs when the dialog is dismissed; without a saved file the activity stays open.
     */
    protected void finishWithExportResult() {
        try {
            if (mExportSaved) {
                Intent data = new Intent();
                data.putExtra("FilePath", mResultFilePath != null ? mResultFilePath : "");
                data.putExtra("Continue", mContinue);
                // RESULT_CANCELED is 0, so the result code is 2. The caller receives the path, or
                // an empty string, and the continuity flag.
                getActivity().setResult(Activity.RESULT_CANCELED + 2, data);
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The fragment's current preview frame, reused as the dialog's preview while loading. */
    protected Bitmap previewBitmap() {
        // Returns null when the view is missing or holds a drawable that is not a BitmapDrawable.
        Drawable drawable = (mimPreview != null) ? mimPreview.getDrawable() : null;
        return (drawable instanceof BitmapDrawable)
                ? ((BitmapDrawable) drawable).getBitmap()
                : null;
    }

    @Override
    public void onProgress(long bytes) {

    }

    @Override
    public void onBytes(final long bytes, final long contentLength){
        try{
            // Updates can arrive on a worker thread; they are re-posted to the UI thread and
            // dropped if the activity is gone.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> onBytes(bytes, contentLength));
                }
                return;
            }
            mDownloadedBytes = bytes;
            if (mExportDialog != null && mExportDialog.isShowing()) {
                // The duration goes along with the byte counts so the dialog can relate the
                // download to the chosen length.
                mExportDialog.bind(ExportProgress.downloading(bytes, contentLength, getDuration()));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    protected String methodLabel(ExportMethod method) {
        // Any method other than CLIENT_MP4 is labelled as the server method.
        return getString(method == ExportMethod.CLIENT_MP4
                ? R.string.export_method_client : R.string.export_method_server);
    }

    protected void showMethodDialog(){
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            final ArrayList<Integer> arrValues = new ArrayList<>();
            // Item 0 is the server method and item 1 is the client method with its hint; the
            // current method is preselected.
            final String[] items = new String[]{
                    getString(R.string.export_method_server),
                    getString(R.string.export_method_client) + "\n" + getString(R.string.export_method_client_hint)
            };
            builder.setTitle(R.string.export_method_title);
            builder.setSingleChoiceItems(new ArrayAdapter(
                            getActivity(), R.layout.layout_single_choose_item, R.id.textView1, items),
                    (mMethod == ExportMethod.CLIENT_MP4) ? 1 : 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            arrValues.clear();
                            arrValues.add(which);
                        }
                    });
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (arrValues.size() > 0) {
                        // Saved at once so the choice survives the next visit; the estimate is
                        // refreshed because only the client method can block Export.
                        mMethod = (arrValues.get(0) == 1) ? ExportMethod.CLIENT_MP4
                                : ExportMethod.SERVER_FILE;
                        ExportMethod.save(getActivity(), mMethod);
                        mtvMethod.setText(methodLabel(mMethod));
                        updateEstimate();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimated output size + free space + a color-coded verdict, shown so the user is not
     * surprised. Uses the channel main-stream resolution as the dimension proxy.
     */
    protected void updateEstimate() {
        // Works out the estimate step by step: a frame width from the channel's main stream, a
        // fallback bitrate for that width, bytes for the chosen duration, and the free space, and
        // then checks fits with the preflight verdict.
        try {
            // Returns while the views are not yet bound.
            if (mTVEstimate == null || mTVExport == null) return;
            Context ctx = mTVEstimate.getContext();
            int width = channelWidth(mChannel);
            long bitrate = StorageEstimator.fallbackBitrateBps(width, 0);
            long needed = StorageEstimator.estimateBytes(bitrate, getDuration());
            long free = freeSpaceBytes();
            boolean fits = StorageEstimator.preflight(free, needed) == StorageEstimator.Verdict.OK;
            // The no-space verdict only applies to the client export.
            boolean clientPhone = (mMethod == ExportMethod.CLIENT_MP4);

            // The server method always takes this neutral branch, whatever the space verdict.
            if (fits || !clientPhone) {
                mTVEstimate.setText(getString(R.string.export_estimate_line,
                        Formatter.formatShortFileSize(ctx, needed),
                        Formatter.formatShortFileSize(ctx, free)));
                mTVEstimate.setTextColor(ContextCompat.getColor(ctx, R.color.qvr_on_surface));
                mTVEstimate.setAlpha(0.6f);
            } else {
                mTVEstimate.setText(getString(R.string.export_estimate_no_space,
                        Formatter.formatShortFileSize(ctx, needed),
                        Formatter.formatShortFileSize(ctx, free)));
                mTVEstimate.setTextColor(ContextCompat.getColor(ctx, R.color.color_nas_info_text_error));
                mTVEstimate.setAlpha(1f);
            }
            // Disable Export only when we know the phone cannot hold it.
            boolean canExport = fits || !clientPhone;
            // Export is dimmed and made unclickable only for a client export that fails the space
            // check.
            mTVExport.setAlpha(canExport ? 1f : 0.4f);
            mTVExport.setClickable(canExport);
            mTVExport.setFocusable(canExport);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Maps the main stream's resolution code to a frame width in pixels. */
    protected static int channelWidth(QVRChannelEntry channel) {
        try {
            QVRStreamEntry main = (channel != null) ? channel.getMainStream() : null;
            if (main == null) return 1920;
            switch (main.getResolution()) {
                case 1: return 176;
                case 2: return 352;
                case 3: return 640;
                case 4: return 1280;
                case 7: return 2560;
                case 8:
                case 11: return 3840;
                case 9:
                case 10: return 7680;
                default: return 1920;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1920;
        }
    }

    /**
     * Measures the space available on the volume that holds the public DCIM folder, and returns 0
     * when that query throws.
     */
    protected static long freeSpaceBytes() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Resolves a saved MP4 — either the content:// URI already given, or a MediaStore
     * lookup by the saved path. Returns null when the file cannot be resolved.
     */
    protected Uri resolveExportedUri(String uriString, String filePath) {
        try {
            if (uriString != null && uriString.startsWith("content://")) {
                return Uri.parse(uriString);
            }
            if (TextUtils.isEmpty(filePath)) return null;
            Cursor cursor = mQVRServiceManager.getContext().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=?",
                    new String[]{filePath}, null);
            if (cursor == null) return null;
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                }
            } finally {
                // Closed in finally so the cursor is released on both the match and no-match
                // paths.
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Hands the exported MP4 straight to the system share sheet. */
    protected void shareExportedFile(Uri uri) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list shares nothing, a single URI uses the single-file share, and two or
     * more use ACTION_SEND_MULTIPLE.
     */
    protected void shareExportedFiles(ArrayList<Uri> uris) {
        try {
            if (uris == null || uris.isEmpty()) return;
            if (uris.size() == 1) {
                shareExportedFile(uris.get(0));
                return;
            }

            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.setType("video/mp4");
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the exported MP4 in the default video player. */
    protected void openExportedFile(Uri uri) {
        try {
            // Opens the file through the system chooser or default player, again with read
            // permission granted on the URI.
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "video/mp4");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settles the dialog with the result plus Share/Open actions for the files that
     * resolve. Records whether a real file now exists so dismissing the dialog can finish
     * with it. Shared by both the server-download and client-export paths.
     */
    protected void showExportResult(ExportResult result, CharSequence notice) {
        // The overall Share and Open buttons are null when no file resolved. Share sends every
        // resolved file, Open plays the first one, and per-file actions are offered only for files
        // found in the map.
        mResultFilePath = result.filePath;
        mExportSaved = result.isSaved();
        LinkedHashMap<ExportResult.SavedFile, Uri> resolved = exportedUriMap(result);
        ArrayList<Uri> uris = new ArrayList<>(resolved.values());
        CharSequence infoText = withIncompleteNotice(result, notice);
        mExportDialog.showResult(result, infoText,
                uris.isEmpty() ? null : () -> shareExportedFiles(uris),
                uris.isEmpty() ? null : () -> openExportedFile(uris.get(0)),
                new ExportProgressDialog.FileAction() {
                    @Override
                    public void open(ExportResult.SavedFile file) {
                        Uri uri = resolved.get(file);
                        if (uri != null) openExportedFile(uri);
                    }

                    @Override
                    public void share(ExportResult.SavedFile file) {
                        Uri uri = resolved.get(file);
                        if (uri != null) shareExportedFile(uri);
                    }

                    @Override
                    public boolean isAvailable(ExportResult.SavedFile file) {
                        return resolved.containsKey(file);
                    }
                });
    }

    /**
     * Resolved URIs in the same order as the result's files.
     */
    protected ArrayList<Uri> exportedUris(ExportResult result) {
        return new ArrayList<>(exportedUriMap(result).values());
    }

    protected LinkedHashMap<ExportResult.SavedFile, Uri> exportedUriMap(ExportResult result) {
        // LinkedHashMap keeps the result's file order so the first entry is the one Open uses;
        // files that do not resolve are left out.
        LinkedHashMap<ExportResult.SavedFile, Uri> uris = new LinkedHashMap<>();
        try {
            // A result without a file list is treated as one file, built from the result's own
            // URI, path, time range, size and codecs.
            if (result.files.isEmpty()) {
                Uri singleUri = resolveExportedUri(result.uri, result.filePath);
                if (singleUri != null) {
                    ExportResult.SavedFile file = new ExportResult.SavedFile(result.uri, result.filePath,
                            result.firstTsMs, result.lastTsMs, result.bytes,
                            result.videoCodec, result.audioCodec);
                    uris.put(file, singleUri);
                }
                return uris;
            }

            for (ExportResult.SavedFile file : result.files) {
                Uri fileUri = resolveExportedUri(file.uri, file.filePath);
                if (fileUri != null) uris.put(file, fileUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uris;
    }

    /**
     * Adds the incomplete-video message only for OK_INCOMPLETE. For example, with a fallback
     * notice the text is the notice, then a newline, then the message; with no notice it is the
     * message alone.
     */
    protected CharSequence withIncompleteNotice(ExportResult result, CharSequence notice) {
        if (result.status != ExportResult.Status.OK_INCOMPLETE) return notice;

        String incidentMessage = getString(R.string.The_exported_video_is_incomplete);
        if (TextUtils.isEmpty(notice)) return incidentMessage;
        return notice + "\n" + incidentMessage;
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> result) {
        try {
            if (result instanceof DownloadExportFileTask) {
                // A result of 0 is success: the server file is reported as saved for the picked
                // range, using the last byte count from onBytes and the current mContinue.
                if (((DownloadExportFileTask) result).getResult() == 0) {
                    String downloadFilePath = ((DownloadExportFileTask) result).getDownloadFileDestFullPath();
                    long startTime = mDataPickerTime.getTimeInMillis();
                    showExportResult(ExportResult.saved(mContinue, null, downloadFilePath,
                            startTime, startTime + getDuration(), mDownloadedBytes, null, null), mFallbackNotice);
                } else {
                    // The code is written as eight hex digits so it can be matched against
                    // 0xB1000004, which maps to "no recordings" with the internal errno added in
                    // parentheses when there is one.
                    String errorMessage = String.format("0x%08X", ((DownloadExportFileTask)result).getResult());
                    if (errorMessage.compareToIgnoreCase("0xB1000004")==0){
                        String errnoInfo= "";
                        if (((DownloadExportFileTask) result).getInternalErrno().length() > 0) {
                            errnoInfo = "(" + (((DownloadExportFileTask) result).getInternalErrno()) + ")";
                        }
                        errorMessage = getString(R.string.No_recordings_found)+errnoInfo;
                    } else if(((DownloadExportFileTask)result).getResult()==-999){
                        errorMessage = String.format(getString(R.string.Not_enough_storage), getString(R.string.setting));
                    }else if(((DownloadExportFileTask)result).getResult()==-998) {
                        errorMessage = getString(R.string.export_timeout);
                    }
                    else
                    {
                        // Other failures fill the "(%s)" slot with the internal errno if present,
                        // otherwise with the HTTP response code when the result is -1, otherwise
                        // with the hex result code.
                        errorMessage = getString(R.string.Export_failed)+" (%s)";
                        if (((DownloadExportFileTask) result).getInternalErrno().length() > 0){
                            errorMessage = String.format(errorMessage, ((DownloadExportFileTask) result).getInternalErrno());
                        } else if(((DownloadExportFileTask)result).getResult()==-1){
                            errorMessage = String.format(errorMessage, String.valueOf(((DownloadExportFileTask) result).getResponseCode()));
                        } else{
                            errorMessage = String.format(errorMessage,String.format("0x%08X",((DownloadExportFileTask)result).getResult()));
                        }
                    }
                    // Show the failure in the export dialog, or in a standalone alert.
                    if (mExportDialog != null) {
                        // The error is shown in the export dialog, or in a standalone alert when
                        // no dialog exists.
                        mExportDialog.showError(errorMessage);
                    } else {
                        showErrorMessage(errorMessage);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showErrorMessage(String errorMessage) {
        try {
            // Re-posts itself to the UI thread when called from another thread, since it builds a
            // dialog.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                getActivity().runOnUiThread(() -> showErrorMessage(errorMessage));
                return;
            }
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            // The alert cannot be cancelled, so only Confirm closes it.
            builder.setCancelable(false)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void updatePreview(){
        // Show the loading placeholder while the snapshot downloads.
        setPreviewToLoading();
        mimPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Fetch the snapshot URL for the picked time
        mQVRServiceManager.prepareSnapshotURL(mChannel.getGUID(), mDataPickerTime.getTimeInMillis(), new SnapshotURLCallback() {
            @Override
            public void onGetSnapshotURL(String url) {
                // Request bitmap via Glide
                GlideApp.with(mimPreview).asBitmap()
                        .load(new StreamPreviewWrapper(url))
                        .signature(new ObjectKey(String.format(Locale.US, "export_%d", mDataPickerTime.getTimeInMillis())))
                        .placeholder(R.mipmap.ic_camera_connecting_s_prefix) // Show while loading
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.mipmap.ic_camera_error_prefix) // Show on failure
                        .into(mimPreview);
            }
        });
    }

    /**
     * Shows the loading placeholder as the fragment preview so it never keeps a stale frame.
     */
    protected void setPreviewToLoading() {
        try {
            // Loading into the view through Glide replaces any request still pending on it, so a
            // late snapshot for an earlier time cannot overwrite the placeholder.
            GlideApp.with(mQVRServiceManager.getContext())
                    .load(R.drawable.ic_progress)
                    .into(mimPreview);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyServerUpdate(int refreshStartId, Object lParam, String action) {

        // Handles only id 64 with the "QueryExport" tag set by the Export click handler; for that
        // tag, lParam holds the list of recording ranges.
        if (refreshStartId == 64){
            if (action.compareToIgnoreCase("QueryExport")==0){
                checkRecBlockRange((ArrayList<RecBlockRange>) lParam);
            }
        }
    }

    /**
     * Range bounds are in seconds. Only ranges ending after the start count: the first one sets
     * the stream, and a range starting more than 10 s after the latest end seen so far marks a
     * gap. For example, with start 1000, ranges [900,1030] and [1045,1200] give the first range's
     * stream and a 15 s gap, so mContinue becomes false.
     */
    protected void checkRecBlockRange(ArrayList<RecBlockRange> arPeekDuration) {
        // An export cancelled while its timeline query was pending does not start.
        if (mExportCancelled) return;
        // Milliseconds to whole seconds, truncated; 123456789 ms gives 123456 s.
        long convertdStartTimeSecond = (long)(mDataPickerTime.getTimeInMillis() / 1000.0);
        // Reset on each export run, so a gap from an earlier run does not carry over.
        mContinue = true;
        int startStream = -1;
        long lastUpper = 0;
        for (RecBlockRange recBlockRange:arPeekDuration){
            if (convertdStartTimeSecond<recBlockRange.getUpper()){
                if ( startStream == -1 ) startStream = recBlockRange.getStream();
                // lastUpper > 0 skips the check for the first counted range, which has no earlier
                // end to compare against.
                if (lastUpper>0 && recBlockRange.getLower()-lastUpper>10){
                    Log.d("ExportFragment","startTimeSeconds:"+
                            mDateFormatter.format(lastUpper*1000)+
                            " recBlockRange: "+
                            mDateFormatter.format(recBlockRange.getLower()*1000));
                    mContinue = false;
                }
                // Keeps the furthest end seen, so ranges that overlap or are nested never count as
                // gaps.
                lastUpper = Math.max(lastUpper, recBlockRange.getUpper());
            }
        }

        // Use stream 0 when no range covers the start time.
        int streamId = (startStream == -1) ? 0 : startStream;
        ExportRequest request = buildExportRequest(mChannel.getGUID(), streamId);
        // The saved method chooses the path: the in-app MP4 export, which can still fall back to
        // the server, or the server download directly.
        if (request.method == ExportMethod.CLIENT_MP4) {
            startClientExport(request);
        } else {
            doExport(request.channelGuid, request.streamId, request.startMs, request.endMs);
        }
    }

}
