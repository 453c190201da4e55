/*
 * Wraps a non-cancelable AlertDialog around one inflated layout and moves it through three states:
 * running, result and error. show() resets the per-export state, sets up the single button as
 * Cancel and keeps the screen on. Each ExportProgress update then goes through bind(), which sets
 * the stage text, timeline, speed, cursor clock and the bytes and time-left line. showResult() or
 * showError() turn the button into OK and let Back close the dialog. dismiss() and the Back path
 * clear the keep-screen-on flag and run the dismiss callback; destroy() clears it without the
 * callback.
 */
package com.zendavel.qvr.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExportProgressDialog {

    private static final String TAG = "ExportProgressDialog";
    /** Min interval between re-renders of the time-left text; see copyingSecondary(). */
    private static final long ETA_REFRESH_MS = 500;

    private final Activity mActivity;

    private final View mRoot;
    private final ImageView mImPreview, mImPlay;
    private final View mCvPreview;
    private final TextView mTvStage, mTvSpeed, mTvNotice, mTvCancel, mTvShare;
    private final ExportTimelineView mTimeline;
    private final View mLlClock;
    private final TextView mTvStart, mTvCursor, mTvEnd;
    private final TextView mTvSecondary;
    private final LinearLayout mLlFiles;
    private final AlertDialog mDialog;

    /**
     * Set by show(). Before that it is null, and the helpers then leave out the clock text or
     * return empty strings.
     */
    private SimpleDateFormat mClock;
    /**
     * The range requested in show(). The cursor clock adds the fetched time to mStartMs, and
     * singleSummary() falls back to both when the result has no timestamps.
     */
    private long mStartMs = 0, mEndMs = 0;
    private boolean mShowSpeed = false;
    private Runnable mOnCancel = null, mOnDismiss = null;
    /**
     * Set by apply() from the actions' dismiss flag. When true, the shared button closes the
     * dialog instead of running mOnCancel.
     */
    private boolean mCancelIsDismiss = false;
    /** Last formatted time-left text and when it was rendered, for the cap on its re-renders. */
    private String mEtaText = null;
    private long mEtaAtMs = 0;


    /**
     * Callbacks for each row of the multi-file result list. When isAvailable returns false, the
     * row gets no open or share handler.
     */
    public interface FileAction {
        /** Whether this row has content that can be opened and shared. */
        boolean isAvailable(ExportResult.SavedFile f);
        void open(ExportResult.SavedFile f);
        void share(ExportResult.SavedFile f);
    }

    /**
     * Inflates the layout and looks up the views once, so the same view tree and dialog are reused
     * on every show().
     */
    public ExportProgressDialog(final Activity activity) {
        mActivity = activity;
        mRoot = LayoutInflater.from(activity).inflate(R.layout.widget_export_progress_v2, null, false);

        mImPreview = (ImageView) mRoot.findViewById(R.id.im_preview);
        mImPlay = (ImageView) mRoot.findViewById(R.id.im_play);
        mCvPreview = mRoot.findViewById(R.id.cv_preview);
        mTvStage = (TextView) mRoot.findViewById(R.id.tv_stage);
        mTvSpeed = (TextView) mRoot.findViewById(R.id.tv_speed);
        mTimeline = (ExportTimelineView) mRoot.findViewById(R.id.timeline);
        mLlClock = mRoot.findViewById(R.id.ll_clock);
        mTvStart = (TextView) mRoot.findViewById(R.id.tv_start);
        mTvCursor = (TextView) mRoot.findViewById(R.id.tv_cursor);
        mTvEnd = (TextView) mRoot.findViewById(R.id.tv_end);
        mTvSecondary = (TextView) mRoot.findViewById(R.id.tv_secondary);
        mLlFiles = (LinearLayout) mRoot.findViewById(R.id.ll_files);
        mTvNotice = (TextView) mRoot.findViewById(R.id.tv_notice);
        mTvCancel = (TextView) mRoot.findViewById(R.id.tv_cancel);
        mTvShare = (TextView) mRoot.findViewById(R.id.tv_share);

        // One button: Cancel while running, OK once the dialog is dismissible.
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read on each click, so this one listener serves as Cancel or OK
                // depending on the last apply().
                if (mCancelIsDismiss) {
                    dismiss();
                    return;
                }
                if (mOnCancel != null)
                    mOnCancel.run();
            }
        });

        AlertDialog.Builder builder = CommonFunctions.createAlertDialog(activity);
        builder.setView(mRoot);
        // Neither Back nor an outside tap closes the dialog while it runs. makeDismissible() later
        // turns Back on only.
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
    }

    public void setOnCancel(Runnable r) {
        mOnCancel = r;
    }

    public void setOnDismiss(Runnable r) {
        mOnDismiss = r;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * Clears the cached time-left text, file rows, notice and play badge so the instance can be
     * shown again. It then applies the running actions and binds a CONNECTING progress for the
     * full range. The start and end labels call clock.format directly, so clock must not be null.
     */
    public void show(Bitmap preview, long startMs, long endMs, SimpleDateFormat clock, boolean showSpeed) {
        mStartMs = startMs;
        mEndMs = endMs;
        mClock = clock;
        mShowSpeed = showSpeed;
        // Forces copyingSecondary() to render the time-left text on the first update after this.
        mEtaText = null;
        mEtaAtMs = 0;

        mCancelIsDismiss = false;
        mDialog.setCancelable(false);
        // Removes the cancel listener that makeDismissible() installed for an earlier result or
        // error.
        mDialog.setOnCancelListener(null);

        // Without a preview bitmap, Glide loads the progress drawable, centred and uncropped.
        if (preview != null) {
            mImPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImPreview.setImageBitmap(preview);
        } else {
            mImPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            GlideApp.with(mActivity)
                   .load(R.drawable.ic_progress)
                   .into(mImPreview);
        }

        mTvStart.setText(clock.format(startMs));
        mTvEnd.setText(clock.format(endMs));
        mTvCursor.setText("");
        mLlClock.setVisibility(View.VISIBLE);
        mTimeline.setVisibility(View.VISIBLE);
        mTvNotice.setVisibility(View.GONE);
        mLlFiles.setVisibility(View.GONE);
        mLlFiles.removeAllViews();
        showPlayBadge(null);
        // Passes a file count of 1 so the share label stays singular.
        apply(ExportDialogActions.running(), 1);
        bind(ExportProgress.connecting(endMs - startMs));

        // Set on the activity window. Only clearKeepScreenOn() removes it, reached through
        // dismiss(), destroy() or a Back cancel.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mDialog.show();
    }

    /**
     * Maps one progress snapshot onto the views by stage. DONE only updates the stage and
     * timeline, because the result layout comes from showResult(). FAILED hands off to
     * showError(), which also makes the dialog dismissible.
     */
    public void bind(ExportProgress p) {
        switch (p.stage) {
            case CONNECTING:
                setStage(mActivity.getString(R.string.connecting));
                mTimeline.setIndeterminate(true);
                mTimeline.setCursorVisible(false);
                mTvSpeed.setVisibility(View.GONE);
                mTvCursor.setText("");
                mTvSecondary.setText("");
                break;
            case COPYING:
            case CONVERTING:
                setStage(mActivity.getString(p.stage == ExportProgress.Stage.CONVERTING
                                             ? R.string.export_stage_converting : R.string.export_stage_copying));
                float fraction = p.fraction();
                // A negative fraction turns the timeline indeterminate and hides its cursor.
                if (fraction < 0) {
                    mTimeline.setIndeterminate(true);
                    mTimeline.setCursorVisible(false);
                } else {
                    mTimeline.setProgress(fraction);
                    mTimeline.setCursorVisible(true);
                }

                // Shown only when enabled in show() and speedX is positive. For example, 2.36
                // becomes "2.4", with the default locale's decimal mark.
                if (mShowSpeed && p.speedX > 0) {
                    mTvSpeed.setVisibility(View.VISIBLE);
                    mTvSpeed.setText(mActivity.getString(R.string.export_speed_realtime,
                                     String.format(Locale.getDefault(), "%.1f", p.speedX)));
                } else {
                    mTvSpeed.setVisibility(View.GONE);
                }

                // The cursor shows the start time plus the fetched time. For example, 10:00:00
                // plus 90000 ms gives 10:01:30. It is blank when nothing has been fetched or there
                // is no clock.
                mTvCursor.setText(p.fetchedMs > 0 && mClock != null ? mClock.format(mStartMs + p.fetchedMs) : "");
                mTvSecondary.setText(copyingSecondary(p));
                break;
            case FINALIZING:
                setStage(mActivity.getString(R.string.export_stage_finalizing));
                mTimeline.setProgress(1);
                mTimeline.setCursorVisible(false);
                mTvSpeed.setVisibility(View.GONE);
                // Finalizing pins the cursor to the requested end, not to what was fetched.
                mTvCursor.setText(mClock != null ? mClock.format(mEndMs) : "");
                break;
            case DONE:
                setStage(mActivity.getString(R.string.export_complete));
                mTimeline.setProgress(1);
                mTimeline.setCursorVisible(false);
                mTvSpeed.setVisibility(View.GONE);
                break;
            case FAILED:
                showError(mActivity.getString(R.string.Export_failed));
                break;
        }
    }

    /** Bottom line while copying or converting: bytes written and time left. */
    private String copyingSecondary(ExportProgress p) {
        // A negative byte count is shown as zero.
        String written = mActivity.getString(R.string.export_written,
                                             Formatter.formatShortFileSize(mActivity, Math.max(0, p.bytesWritten)));

        // Uptime is monotonic, so the time-left text is re-rendered at most once per
        // ETA_REFRESH_MS. With updates at 0, 200, 450 and 600 ms, it renders at 0 and 600 and
        // reuses the cached text between them. The written bytes update on every call.
        long nowMs = SystemClock.uptimeMillis();
        if (mEtaText == null || nowMs - mEtaAtMs >= ETA_REFRESH_MS) {
            // A negative etaMs gives the "unknown" text. Otherwise whole seconds are used, so
            // 125000 ms shows as 02:05.
            mEtaText = p.etaMs >= 0
                       ? mActivity.getString(R.string.export_time_left,
                                             DateUtils.formatElapsedTime(p.etaMs / 1000))
                       : mActivity.getString(R.string.export_time_left_unknown);
            mEtaAtMs = nowMs;
        }

        return written + " \u00b7 " + mEtaText;
    }

    /**
     * Switch to the result state. Keeps showing until the user dismisses.
     *
     * @param notices pre-formatted notice lines shown before the generated ones
     * @param onShare action of the Share button; null hides it
     * @param onOpen  action of the preview's play badge; null hides it
     * @param action  how to open / share an individual row; null leaves the rows inert
     */
    public void showResult(ExportResult result, CharSequence notices,
                           Runnable onShare, Runnable onOpen, FileAction action) {
        // The partial title is used only for OK_INCOMPLETE; every other status gets the complete
        // title.
        boolean partial = result.status == ExportResult.Status.OK_INCOMPLETE;
        setStage(mActivity.getString(partial ? R.string.export_partial_title : R.string.export_complete));
        mTimeline.setProgress(1);
        mTimeline.setCursorVisible(false);
        mTvSpeed.setVisibility(View.GONE);

        mLlClock.setVisibility(View.GONE);
        // With more than one file, shows a summary plus one row per file. With one file or none,
        // shows a single range, duration and size line.
        if (result.files.size() > 1) {
            mTvSecondary.setText(filesSummary(result));
            bindFiles(result, action);
        } else {
            mLlFiles.setVisibility(View.GONE);
            mLlFiles.removeAllViews();
            mTvSecondary.setText(singleSummary(result));
        }
        // Share is shown only when onShare is given. The file count switches its label to "share
        // all" above one file.
        apply(ExportDialogActions.result(onShare != null), result.files.size());
        showPlayBadge(onOpen);

        CharSequence notice = notices(result, notices);
        if (TextUtils.isEmpty(notice)) {
            mTvNotice.setVisibility(View.GONE);
        } else {
            mTvNotice.setVisibility(View.VISIBLE);
            mTvNotice.setText(notice);
        }

        // The listener is replaced on each call so an earlier onShare is not kept.
        mTvShare.setOnClickListener(onShare == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare.run();
            }
        });
        // Back starts working now. The dialog is shown if needed, so this also works without an
        // earlier show().
        makeDismissible();
        if (!mDialog.isShowing())
            mDialog.show();
    }

    /** Time range, duration and size of a single-file result. */
    private String singleSummary(ExportResult result) {
        // Timestamps are used only when positive; otherwise the requested bounds stand in.
        long start = result.firstTsMs > 0 ? result.firstTsMs : mStartMs;
        long end = result.lastTsMs > 0 ? result.lastTsMs : mEndMs;

        StringBuilder sb = new StringBuilder();
        if (mClock != null)
            sb.append(mClock.format(start)).append(" \u2013 ").append(mClock.format(end)).append(" \u00b7 ");
        // The duration is floored to whole seconds and clamped at zero. For example, 10:00:00 to
        // 10:04:59.5 shows 04:59.
        sb.append(DateUtils.formatElapsedTime(Math.max(0, end - start) / 1000));
        if (result.bytes > 0)
            sb.append(" \u00b7 ").append(Formatter.formatShortFileSize(mActivity, result.bytes));

        return sb.toString();
    }

    private String filesSummary(ExportResult result) {
        long elapsedMs = 0;
        // Sums each file's own duration, so gaps between files do not count toward the total.
        for (ExportResult.SavedFile f : result.files)
            elapsedMs += f.durationMs();

        return mActivity.getString(R.string.export_files_summary,
                                   result.files.size(),
                                   DateUtils.formatElapsedTime(elapsedMs / 1000),
                                   Formatter.formatShortFileSize(mActivity, Math.max(0, result.bytes)));
    }

    private void bindFiles(ExportResult result, final FileAction action) {
        // Clears rows from an earlier call before rebuilding.
        mLlFiles.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (int i = 0; i < result.files.size(); i++) {
            final ExportResult.SavedFile f = result.files.get(i);
            View row = inflater.inflate(R.layout.item_export_file, mLlFiles, false);

            final String range = range(f);
            // The first row has no divider above it.
            row.findViewById(R.id.v_divider).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.tv_range)).setText(range);
            ((TextView) row.findViewById(R.id.tv_detail)).setText(rowDetail(f));

            View open = row.findViewById(R.id.ll_row);
            View share = row.findViewById(R.id.im_share);
            // A row with no action, or with a file that is not available, is logged and left with
            // no click handler and no share icon.
            if (action == null || !action.isAvailable(f)) {
                Log.w(TAG, "no content uri for the file at " + range + ", its row is read-only");
                open.setOnClickListener(null);
                open.setClickable(false);
                share.setVisibility(View.GONE);
            } else {
                open.setOnClickListener(v -> action.open(f));
                share.setVisibility(View.VISIBLE);
                // The range is added to the description so each row's share button can be told
                // apart.
                share.setContentDescription(mActivity.getString(R.string.share) + ", " + range);
                share.setOnClickListener(v -> action.share(f));
            }
            mLlFiles.addView(row);
        }
        mLlFiles.setVisibility(View.VISIBLE);
    }

    private String range(ExportResult.SavedFile f) {
        // Without a clock, rows show no range text.
        if (mClock == null)
            return "";
        return mClock.format(f.firstTsMs) + " \u2013 " + mClock.format(f.lastTsMs);
    }

    private String rowDetail(ExportResult.SavedFile f) {
        String dur = DateUtils.formatElapsedTime(Math.max(0, f.durationMs()) / 1000);
        // The size is appended only when positive; otherwise the row shows the duration alone.
        return f.bytes > 0 ? dur + " \u00b7 " + Formatter.formatShortFileSize(mActivity, f.bytes) : dur;
    }

    /**
     * Builds the notice in this order: the caller's text, then the no-audio line, then the split
     * notice when there is more than one file. append() adds a newline only between lines.
     */
    private CharSequence notices(ExportResult result, CharSequence extra) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(extra))
            sb.append(extra);

        if (result.audioOmitted)
            append(sb, mActivity.getString(R.string.export_no_audio));

        if (result.files.size() > 1) {
            long atMs = result.splitAtMs();
            // The split time is blank without a clock or when splitAtMs is not positive.
            String at = mClock != null && atMs > 0 ? mClock.format(atMs) : "";
            append(sb, mActivity.getString(R.string.export_split_notice, at, result.files.size()));
        }

        return sb;
    }

    private static void append(StringBuilder sb, String line) {
        if (sb.length() > 0)
            sb.append('\n');
        sb.append(line);
    }

    /**
     * Hides the timeline, clock, speed, notice and file rows, and puts the message in the
     * secondary line. It then applies the failure actions, turns on Back, and shows the dialog if
     * it is not already showing.
     */
    public void showError(CharSequence message) {
        setStage(mActivity.getString(R.string.error));
        mTimeline.setVisibility(View.GONE);
        mLlClock.setVisibility(View.GONE);
        mTvSpeed.setVisibility(View.GONE);
        mTvNotice.setVisibility(View.GONE);
        mLlFiles.setVisibility(View.GONE);
        mLlFiles.removeAllViews();
        mTvSecondary.setText(message);
        showPlayBadge(null);
        apply(ExportDialogActions.failure(), 1);
        makeDismissible();
        if (!mDialog.isShowing())
            mDialog.show();
    }

    /**
     * The button is visible when either cancel or dismiss is allowed. Dismiss turns it into a bold
     * OK.
     */
    private void apply(ExportDialogActions actions, int fileCount) {
        mCancelIsDismiss = actions.dismiss;
        mTvCancel.setVisibility(actions.cancel || actions.dismiss ? View.VISIBLE : View.GONE);
        mTvCancel.setText(actions.dismiss ? R.string.ok : R.string.cancel);
        mTvCancel.setTypeface(null, actions.dismiss ? Typeface.BOLD : Typeface.NORMAL);

        mTvShare.setVisibility(actions.share ? View.VISIBLE : View.GONE);
        mTvShare.setText(fileCount > 1 ? R.string.export_share_all : R.string.share);
    }

    /** Shows the play badge and makes the preview clickable; null hides it. */
    private void showPlayBadge(final Runnable onPlay) {
        // Also turns the preview's clickability, focus and description on or off together, so a
        // hidden badge leaves no clickable area.
        boolean on = onPlay != null;
        mImPlay.setVisibility(on ? View.VISIBLE : View.GONE);
        mCvPreview.setClickable(on);
        mCvPreview.setFocusable(on);
        mCvPreview.setContentDescription(on ? mActivity.getString(R.string.play) : null);
        mCvPreview.setOnClickListener(on ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay.run();
            }
        } : null);
    }

    /** Lets Back close the dialog; a tap outside still does not. */
    private void makeDismissible() {
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back closes the dialog through this path without calling dismiss(), so the flag
                // clear and callback are repeated here.
                clearKeepScreenOn();
                if (mOnDismiss != null)
                    mOnDismiss.run();
            }
        });
    }

    /**
     * Clears the screen flag first. Any exception from closing the dialog is printed, and
     * mOnDismiss still runs afterwards.
     */
    public void dismiss() {
        clearKeepScreenOn();
        try {
            mDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mOnDismiss != null)
            mOnDismiss.run();
    }

    /**
     * Closes like dismiss() but never runs mOnDismiss.
     */
    public void destroy() {
        clearKeepScreenOn();
        try {
            mDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearKeepScreenOn() {
        try {
            // Errors from the activity window are printed and otherwise ignored.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same stage text to both the label and the timeline.
     */
    private void setStage(String text) {
        mTvStage.setText(text);
        mTimeline.setStage(text);
    }
}
