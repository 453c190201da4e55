/*
 * Shows one recorded event in a bottom sheet: a detail panel, a snapshot still, and a 15-second
 * playback clip that starts at the event time. The constructor resolves the channel and sets the
 * clip window. onCreateView builds the panel, registers for service-manager updates and loads the
 * snapshot. A play or seek calls doPlaybackSeek, which asks the service manager for a playback
 * session. notifyServerUpdate stores the session id, starts the keep-alive runnable and sends
 * "play", and the reply to "play" makes restartStream start a QVRStreamTask that feeds mVideoView;
 * notifyStreamInfo then moves the seek bar and pauses once frames pass the clip end.
 */
package com.zendavel.qvr.log;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.export.ExportActivity;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackSessionTask;
import com.zendavel.qvr.qvrplaybacktask.SendSessionCommandTask;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.GetCacheImageInterface;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements four callback contracts: surface-view gestures, stream-task reports, seek-bar
 * tracking and service-manager notifications. All of them read and write the same session, seek
 * and stream fields, so their order of arrival decides what is on screen.
 */
public class InstantPlayerFragment extends BottomSheetDialogFragment implements QVideoSurfaceView.QSurfaceViewDelegateInterface, QVRStreamTask.QVRStreamTaskDelegate, SeekBar.OnSeekBarChangeListener, QVRServiceManager.QVRServiceManagerNotifyInterface {
    protected static final long LOAD_EVENT_START_TIME = 0;
    /**
     * The clip window is offset from the event time by 0 and 15,000 ms, so an event at T plays
     * from T to T+15000; the seek bar's 0..100 range maps onto these 15 s.
     */
    protected static final long LOAD_EVENT_END_TIME = 15 * 1000;

    /**
     * Only the seek log message in doPlaybackSeek uses this formatter; it is built with the
     * service manager's time zone so logged times match the server.
     */
    protected final SimpleDateFormat mDateFormat = QVRServiceManager.getInstance().getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    protected QVideoSurfaceView mVideoView = null;
    protected ImageView mBtnPlay = null;
    protected SeekBar mSeekbar = null;
    protected View mLayoutSeek = null;
    protected View mViewBottomSheet = null;
    protected TextView mTvStart = null;
    protected TextView mTvEnd = null;
    /**
     * Starts from the app setting; notifyHWUnSupported clears it, so each later QVRStreamTask made
     * in restartStream decodes in software.
     */
    protected boolean mHWDecode = QVRServiceManager.getInstance().isEnableHWDecode();

    /**
     * The running stream, or null when none; stopStream is the single place that tears it down and
     * nulls it.
     */
    protected QVRStreamTask mStreamTask = null;
    /**
     * Absolute time in ms where playback will resume; set by doPlaybackSeek and rewound to
     * mStartTime when a frame passes mEndTime.
     */
    protected long mSeekTime = 0;
    protected long mStartTime = 0;
    protected long mEndTime = 0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment; the keep-alive and the end-of-clip pause both run through it.
     */
    protected Handler mHandler = new Handler();
    /**
     * False until the first notifyStreamInfo of a stream, which then clears the connecting status
     * once; stopStream resets it.
     */
    protected boolean mGotStream = false;
    /**
     * An empty string means there is no open session; every command send below checks the length
     * first.
     */
    protected String mPlaybackSessionId = "";
    protected String mChannelGuid = "";
    protected long mEventTimeMs = 0;

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected QVRChannelEntry mChannel;
    protected QVREventEntry mEventInfo;

    /**
     * Resolves the channel by server and GUID, then by GUID alone, and last falls back to the
     * event's first active recording channel. mChannel can still end up null, in which case
     * onCreateView skips all video setup.
     */
    public InstantPlayerFragment(QVREventEntry eventInfo) {
        mEventInfo = eventInfo;
        mChannelGuid = eventInfo.getChannelGUID();
        mEventTimeMs = eventInfo.GetEventTime();
        QVRChannelEntry channelEntry = resolveChannel(eventInfo.getSourceServerID(), mChannelGuid);
        mChannel = channelEntry != null ? channelEntry : eventInfo.getFirstActRecordingChannel();
        setClipWindow(mEventTimeMs);
    }

    /**
     * For subclasses that have no event entry. mEventInfo stays null here, so such a subclass has
     * to override every panel accessor and snapshotSignature, since the defaults all read
     * mEventInfo. A null GUID becomes "" so later lookups and intents never carry null.
     */
    protected InstantPlayerFragment(String serverId, String channelGuid, long eventTime) {
        mChannelGuid = channelGuid != null ? channelGuid : "";
        mEventTimeMs = eventTime;
        mChannel = resolveChannel(serverId, mChannelGuid);
        setClipWindow(mEventTimeMs);
    }

    // Set when the fragment is recreated without its event; such an instance dismisses itself.
    private boolean mRecreatedEmpty = false;

    /**
     * The framework uses this constructor when it recreates the fragment; the instance has no
     * event data, so onCreate dismisses it and onCreateView returns no view.
     */
    public InstantPlayerFragment() {
        mRecreatedEmpty = true;
    }

    /**
     * Tries the server-scoped lookup only when serverId is non-empty; if that fails or is skipped,
     * it falls back to the GUID-only lookup. The result may be null.
     */
    private QVRChannelEntry resolveChannel(String serverId, String channelGuid) {
        QVRChannelEntry channelEntry = null;
        if (serverId != null && !serverId.isEmpty()) {
            channelEntry = mQVRServiceManager.getChannel(serverId, channelGuid);
        }
        if (channelEntry == null) {
            channelEntry = mQVRServiceManager.getChannel(channelGuid);
        }
        return channelEntry;
    }

    /**
     * Sets both the resume point and the clip start to the event time, with the end 15 s later;
     * for example, an event at 1,000,000 gives a window of 1,000,000 to 1,015,000.
     */
    private void setClipWindow(long eventTime) {
        mSeekTime = eventTime;
        mStartTime = eventTime;
        mEndTime = eventTime + LOAD_EVENT_END_TIME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mRecreatedEmpty) {
            // Turning off the dialog before dismissing keeps the fragment from building a sheet
            // for an instance that has no event to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    // ---------------------------------------------------------------------------------
    // Panel rendering: every text / status value shown in the panel goes through one of
    // these accessors, so subclasses can override only the ones that differ.
    // ---------------------------------------------------------------------------------

    /** Title shown in the panel header. */
    protected CharSequence panelTitle() {
        return mEventInfo.GetEventTitle(getActivity());
    }

    /** Name shown in the detail panel. */
    protected CharSequence panelCameraName() {
        return mEventInfo.getSourceName();
    }

    /** Time string shown in the detail panel. */
    protected CharSequence panelTimeText() {
        return mEventInfo.GetEventTimeString();
    }

    /** Description shown in the detail panel. */
    protected CharSequence panelDescription() {
        return mEventInfo.GetEventContent(getActivity());
    }

    /** Status prefix drawable resource for the panel header. */
    protected int panelLevelIconRes() {
        // Level 1 maps to the warning prefix, 2 to the error prefix, and any other value to the
        // info prefix; an override that returns 0 hides the icon in onCreateView.
        switch (mEventInfo.getEventLevel()) {
            case 1:
                return R.mipmap.ic_sys_warning_prefix;
            case 2:
                return R.mipmap.ic_sys_error_prefix;
            default:
                return R.mipmap.ic_sys_info_prefix;
        }
    }

    /** Glide cache signature for the snapshot image. */
    protected String snapshotSignature() {
        // The key is per log id, for example id 42 gives "event_42", so Glide never reuses another
        // event's image from memory; the disk cache is off for this load.
        return String.format(Locale.US, "event_%d", mEventInfo.GetLogId());
    }

    // ---------------------------------------------------------------------------------
    // Panel action buttons: "Export" opens the export flow, "Playback" opens the channel
    // playback view at this event's timestamp.
    // ---------------------------------------------------------------------------------

    protected void bindActions(ViewGroup actionsHost) {
        // Both buttons are looked up from the whole sheet by id and dismiss the sheet right after
        // starting the next screen.
        mViewBottomSheet.findViewById(R.id.btnExport).setOnClickListener(v -> {
            Log.d("InstantPlayerFragment", "Export Button Clicked");
            onExportBtnClicked();
            dismiss();
        });
        mViewBottomSheet.findViewById(R.id.btnPlayback).setOnClickListener(v -> {
            Log.d("InstantPlayerFragment", "Playback Button Clicked");
            openInPlayback();
            dismiss();
        });
    }

    /**
     * Switches the layout between portrait (stacked: video over detail) and landscape
     * (side-by-side: video left, detail right, sheet fills the available height).
     */
    protected void applyOrientation(int orientation) {
        // This can run from onConfigurationChanged before or after the view exists; if any
        // container is missing it leaves the layout as it is.
        if (mViewBottomSheet == null) return;
        LinearLayout body = mViewBottomSheet.findViewById(R.id.ll_body);
        View videoColumn = mViewBottomSheet.findViewById(R.id.ll_video_column);
        View detailScroll = mViewBottomSheet.findViewById(R.id.sv_detail);
        if (body == null || videoColumn == null || detailScroll == null) return;

        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        body.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        LinearLayout.LayoutParams columnLp = (LinearLayout.LayoutParams) videoColumn.getLayoutParams();
        LinearLayout.LayoutParams scrollLp = (LinearLayout.LayoutParams) detailScroll.getLayoutParams();
        if (landscape) {
            // Weights 1.2 to 1.0 give the video column about 55% of the width (1.2/2.2) and the
            // detail column the rest.
            columnLp.width = 0; columnLp.height = ViewGroup.LayoutParams.MATCH_PARENT; columnLp.weight = 1.20f;
            scrollLp.width = 0; scrollLp.height = ViewGroup.LayoutParams.MATCH_PARENT; scrollLp.weight = 1.00f;
        } else {
            columnLp.width = ViewGroup.LayoutParams.MATCH_PARENT; columnLp.height = ViewGroup.LayoutParams.WRAP_CONTENT; columnLp.weight = 0;
            scrollLp.width = ViewGroup.LayoutParams.MATCH_PARENT; scrollLp.height = ViewGroup.LayoutParams.WRAP_CONTENT; scrollLp.weight = 0;
        }
        videoColumn.setLayoutParams(columnLp);
        detailScroll.setLayoutParams(scrollLp);

        // Video frame: full width with a fixed height (portrait) / weighted height (landscape).
        View videoFrame = mViewBottomSheet.findViewById(R.id.rl_video);
        if (videoFrame != null) {
            LinearLayout.LayoutParams videoLp = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
            videoLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Portrait uses a fixed 212 dp, for example 424 px at density 2.0; landscape uses
            // height 0 with weight 1 so the frame fills the column height.
            videoLp.height = landscape ? 0
                    : (int) (212 * getResources().getDisplayMetrics().density);
            videoLp.weight = landscape ? 1.0f : 0;
            videoFrame.setLayoutParams(videoLp);
        }

        // The views are regrouped first, then sized; the two metric helpers find views by id, so
        // they work whichever column the views ended up in.
        arrangeDetailColumn(landscape);
        applyActionMetrics(landscape);
        applyInfoMetrics(landscape);

        ViewGroup.LayoutParams bodyLp = body.getLayoutParams();
        bodyLp.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        body.setLayoutParams(bodyLp);

        // A 520 dp minimum keeps the portrait sheet tall; landscape drops it so the sheet can fit
        // the shorter screen height.
        mViewBottomSheet.setMinimumHeight(landscape
                ? 0
                : (int) (520 * getResources().getDisplayMetrics().density));
    }

    /**
     * Distributes the video, info, actions and filler views between the video column and
     * the detail column. In landscape the filler absorbs the spare height of the detail column.
     */
    private void arrangeDetailColumn(boolean landscape) {
        ViewGroup videoColumn = mViewBottomSheet.findViewById(R.id.ll_video_column);
        ViewGroup detailColumn = mViewBottomSheet.findViewById(R.id.ll_detail_column);
        View videoFrame = mViewBottomSheet.findViewById(R.id.rl_video);
        View info = mViewBottomSheet.findViewById(R.id.ll_info);
        View actions = mViewBottomSheet.findViewById(R.id.ll_actions);
        View filler = mViewBottomSheet.findViewById(R.id.sp_detail_filler);
        if (videoColumn == null || detailColumn == null || videoFrame == null || info == null || actions == null || filler == null) {
            return;
        }

        // Both columns are emptied before re-adding, because a view that still has a parent cannot
        // be added to another one; this is what lets info move between columns on rotation.
        videoColumn.removeAllViews();
        detailColumn.removeAllViews();
        // Pin the video to the top of its column.
        videoColumn.addView(videoFrame);
        if (landscape) {
            // Landscape: info sits under the video in the left column; the detail column
            // holds the actions followed by the filler.
            videoColumn.addView(info);
            detailColumn.addView(actions);
            detailColumn.addView(filler);
        } else {
            // Portrait: info, actions and filler stack in the detail column beneath the video.
            detailColumn.addView(info);
            detailColumn.addView(actions);
            detailColumn.addView(filler);
        }
        // Filler absorbs spare height in landscape; zero weight in portrait so it adds nothing.
        LinearLayout.LayoutParams fillerLp = (LinearLayout.LayoutParams) filler.getLayoutParams();
        // Height 0 leaves the weight as the only source of the filler's size, so in landscape it
        // takes whatever height the actions leave.
        fillerLp.height = 0;
        fillerLp.weight = landscape ? 1.0f : 0.0f;
        filler.setLayoutParams(fillerLp);
        // Info in its natural size.
        LinearLayout.LayoutParams infoLp = (LinearLayout.LayoutParams) info.getLayoutParams();
        infoLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        infoLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        infoLp.weight = 0.0f;
        info.setLayoutParams(infoLp);
    }

    /** Orientation-specific action-button sizing (overrides any baked xml value). */
    private void applyActionMetrics(boolean landscape) {
        ViewGroup actionsGroup = mViewBottomSheet.findViewById(R.id.ll_actions);
        if (actionsGroup == null) return;
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by density; for example at density 3 in portrait the side margin
        // is 60 px, the gap 30 px and the minimum height 156 px.
        int sideMarginPx = (int) ((landscape ? 16 : 20) * density);
        int gapPx = (int) ((landscape ? 6 : 10) * density);
        int minHeightPx = (int) ((landscape ? 40 : 52) * density);
        int vPadPx = (int) ((landscape ? 8 : 14) * density);
        int hPadPx = (int) (16 * density);
        int arrowPx = (int) ((landscape ? 20 : 22) * density);
        // Only TextView children are styled; any other child of the actions group keeps its xml
        // sizing.
        for (int i = 0; i < actionsGroup.getChildCount(); i++) {
            View child = actionsGroup.getChildAt(i);
            if (child instanceof TextView) {
                TextView btn = (TextView) child;
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 15 : 16);
                btn.setMinHeight(minHeightPx);
                btn.setPadding(hPadPx, vPadPx, hPadPx, vPadPx);
                fitTrailingGlyph(btn, arrowPx);
                ViewGroup.LayoutParams lp = btn.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(sideMarginPx, 0, sideMarginPx, gapPx);
                    btn.setLayoutParams(lp);
                }
            }
        }
    }

    /** Re-sizes whatever sits in the trailing (right-arrow) drawable slot to a uniform square. */
    private static void fitTrailingGlyph(TextView btn, int glyphPx) {
        // Slot 2 is the end slot in the relative array and the right slot in the absolute one; the
        // absolute array is checked only when the relative end slot is empty.
        Drawable[] rel = btn.getCompoundDrawablesRelative();
        Drawable trailing = rel[2];
        if (trailing == null) {
            Drawable[] abs = btn.getCompoundDrawables();
            trailing = abs[2];
        }
        if (trailing == null) return;
        // Bounds are set by hand and then passed to setCompoundDrawablesRelative, not its
        // intrinsic-bounds variant, so the square size sticks; the nulls drop any start, top or
        // bottom drawable.
        trailing.setBounds(0, 0, glyphPx, glyphPx);
        // Keep the glyph in the end slot.
        btn.setCompoundDrawablesRelative(null, null, trailing, null);
    }

    /** Orientation-specific info-text sizing; landscape uses smaller text and margins. */
    private void applyInfoMetrics(boolean landscape) {
        // Applies to name, time and description; any of them missing or not a TextView is skipped.
        float textSp = landscape ? 13 : 14;
        for (int id : new int[]{R.id.tvName, R.id.tvTime, R.id.tvDescription}) {
            View v = mViewBottomSheet.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
            }
        }
        // Tighten the info block's vertical margin in landscape.
        View info = mViewBottomSheet.findViewById(R.id.ll_info);
        if (info instanceof ViewGroup) {
            ViewGroup.LayoutParams lp = info.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                // The margin is 8 dp in landscape and 16 dp in portrait, applied to both top and
                // bottom.
                int v = (int) ((landscape ? 8 : 16) * getResources().getDisplayMetrics().density);
                ((ViewGroup.MarginLayoutParams) lp).topMargin = v;
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = v;
                info.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs the same layout switch used at creation, so the panel matches the new orientation
        // without rebuilding the view.
        applyOrientation(newConfig.orientation);
    }

    /** Opens this channel in the playback player at the event timestamp. */
    protected void openInPlayback() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), mQVRServiceManager.getSingleViewClass());
        // Falls back to the GUID given at construction when no channel entry was resolved.
        intent.putExtra("CHANNEL_GUID", mChannel != null ? mChannel.getGUID() : mChannelGuid);
        intent.putExtra("PLAYBACK_START_TIME", mEventTimeMs);
        intent.putExtra("IS_EVENT_BUTTON_VISIBLE", false);
        // Request code 5 is not handled anywhere in this class, since it has no onActivityResult.
        startActivityForResult(intent, 5);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // An instance recreated without its event shows nothing; onCreate has already asked it to
        // dismiss.
        if (mRecreatedEmpty) {
            return null;
        }

        mViewBottomSheet = inflater.inflate(R.layout.fragment_instant_player, container, false);
        // Any failure during setup is logged and the partly built sheet is still returned, so a
        // missing view makes controls inert instead of crashing.
        try {
            mViewBottomSheet.findViewById(R.id.im_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("InstantPlayerFragment", "Cancel Button Clicked");
                    dismiss();
                }
            });
            // Playback session ready (32) and session command response (16)
            mQVRServiceManager.registerListener(this, 32 | 16);

            // Panel header, details and action buttons.
            ImageView levelIcon = mViewBottomSheet.findViewById(R.id.im_level);
            int levelIconRes = panelLevelIconRes();
            if (levelIconRes != 0) {
                levelIcon.setImageResource(levelIconRes);
                levelIcon.setVisibility(View.VISIBLE);
            } else {
                levelIcon.setVisibility(View.GONE);
            }
            ((TextView) mViewBottomSheet.findViewById(R.id.tv_title)).setText(panelTitle());
            ((TextView) mViewBottomSheet.findViewById(R.id.tvName)).setText(panelCameraName());
            ((TextView) mViewBottomSheet.findViewById(R.id.tvTime)).setText(panelTimeText());
            CharSequence description = panelDescription();
            // A null description hides the whole content block, not just the text.
            if (description != null) {
                ((TextView) mViewBottomSheet.findViewById(R.id.tvDescription)).setText(description);
            } else {
                mViewBottomSheet.findViewById(R.id.llContent).setVisibility(View.GONE);
            }
            bindActions((ViewGroup) mViewBottomSheet.findViewById(R.id.ll_actions));
            // The layout is switched before the video fields are looked up; applyOrientation only
            // moves and sizes containers.
            applyOrientation(getResources().getConfiguration().orientation);

            mVideoView = mViewBottomSheet.findViewById(R.id.videoView);
            mLayoutSeek = mViewBottomSheet.findViewById(R.id.ll_seek);
            mSeekbar = mViewBottomSheet.findViewById(R.id.seekbar);
            mTvStart = mViewBottomSheet.findViewById(R.id.tv_start_time);
            mTvEnd = mViewBottomSheet.findViewById(R.id.tv_end_time);

            // video view setting
            mVideoView.setPaused(false);
            mVideoView.setZOrderMediaOverlay(true);

            // control panel initiation
            mSeekbar.setOnSeekBarChangeListener(this);
            // With max 100, each progress step stands for 150 ms of the 15 s clip.
            mSeekbar.setMax(100);
            // The end label is fixed at "00:15", which matches the 15,000 ms window.
            mTvEnd.setText(String.format("%02d:%02d", 0L, 15L, Locale.US));
            mBtnPlay = mViewBottomSheet.findViewById(R.id.im_play_button);

            if (mChannel != null) {
                // Hide Export action button if Export is not allowed
                boolean exportAllowed = mChannel.isExportAuthentication() || !mChannel.isSupportExportAuthentication();
                View exportAction = mViewBottomSheet.findViewById(R.id.btnExport);
                if (exportAction != null) {
                    exportAction.setVisibility(exportAllowed ? View.VISIBLE : View.INVISIBLE);
                }

                // Get Event Snapshot
                mQVRServiceManager.prepareSnapshotURL(mChannel.getGUID(), mEventTimeMs, new SnapshotURLCallback() {
                    @Override
                    public void onGetSnapshotURL(String strURL) {
                        GlideApp
                                .with(mVideoView)
                                .asBitmap()
                                .load(mQVRServiceManager.buildEventSnapshotWrapper(strURL, mEventTimeMs))
                                .signature(new ObjectKey(snapshotSignature()))
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.mipmap.ic_camera_connecting_s_prefix)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        mVideoView.setImageBitmap(resource);
                                    }
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) { }
                                });
                    }
                });

                // Set video view settings
                mVideoView.setDelegateParam(mChannel);
                mVideoView.setDelegate(this);
                // The stored display type is used as an index into the enum, so it must lie within
                // ScaleType's value range.
                mVideoView.setScaleType(QVideoSurfaceView.ScaleType.values()[mQVRServiceManager.getDisplayType()]);
                mBtnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("InstantPlayerFragment", "Play Button Clicked");
                        // Click play button to resume playback from the current seek position
                        mBtnPlay.setVisibility(View.GONE);
                        // Resumes from mSeekTime, which is the event time at first, the last drag
                        // position after a seek, or the clip start after the clip has ended.
                        doPlaybackSeek(mSeekTime);
                    }
                });
            } else {
                Log.e("InstantPlayerFragment", "Channel is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mViewBottomSheet;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set bottom sheet background and behavior
        try {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    FrameLayout bottomSheetBackground = ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
                    if (null != bottomSheetBackground) {
                        bottomSheetBackground.setBackgroundColor(Color.TRANSPARENT);

                        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheetBackground);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        sheetBehavior.setPeekHeight(0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the view is already in the requested state. Pausing sends "pause" if a
     * session exists and stops the stream; resuming sends "play", and the reply to that makes
     * notifyServerUpdate call restartStream.
     */
    protected void setPause(boolean pause) {
        if (mVideoView.isPaused() != pause) {
            mVideoView.setPaused(pause);
            mBtnPlay.setVisibility(pause ? View.VISIBLE : View.GONE);
            if (pause) {
                // Pause
                if (mPlaybackSessionId.length() != 0) {
                    mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "pause");
                }
                stopStream();
            } else {
                // Play
                if (mPlaybackSessionId.length() != 0) {
                    mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "play");
                }
            }
        }
    }

    /**
     * Returns false for positions at or after now. Otherwise it closes any open session, stops the
     * stream, cancels the keep-alive and requests a fresh session at pos; the new id comes back
     * through notifyServerUpdate with flag 32.
     */
    public boolean doPlaybackSeek(long pos) {
        try {
            // Not allowed for future time
            long now = getCurrentTimestamp();
            if (pos >= now) {
                Log.e("InstantPlayerFragment", "Seek future time");
                return false;
            }
            // Update elapsed time label
            if (mTvStart != null) {
                // The label shows elapsed time from the clip start; for example, pos = start +
                // 75,000 ms gives 75 s and the text "01:15".
                mTvStart.setText(String.format("%02d:%02d", (pos - mStartTime) / 1000 / 60, (pos - mStartTime) / 1000 % 60,  Locale.US));
            }
            if (mPlaybackSessionId.length() > 0) {
                mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "close");
                mPlaybackSessionId = "";
            }

            stopStream();
            mHandler.removeCallbacks(keepliveRunnable);
            mSeekTime = pos;
            // A seek time of 0 falls back to the current time.
            mQVRServiceManager.getPlaybackSession(mChannel.getGUID(), 0, 0, 255, mSeekTime == 0 ? getCurrentTimestamp() : mSeekTime, 1);
            // The icon follows the current pause state, so it reads as play while paused and pause
            // while running.
            mBtnPlay.setImageResource(mVideoView.isPaused() ? R.drawable.single_view_button_play_fullscreen : R.drawable.single_view_button_pause_fullscreen);
            Log.d("InstantPlayerFragment", "Seek To " + mDateFormat.format(pos));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopStream() {
        if (mStreamTask != null) {
            // The delegate is detached before cancelling so that late reports from the dying task
            // cannot reach this fragment, and the surface list is cleared so the task stops
            // drawing into mVideoView. Calling this with no task only resets mGotStream.
            mStreamTask.setDelegate(null);
            mStreamTask.clearSurfaceViewList();
            mStreamTask.cancel(true);
            mStreamTask = null;
        }
        mGotStream = false;
    }

    /**
     * Synchronized, and always tears down the previous stream first. It sets a status overlay and
     * then, only when mSeekTime is non-zero, picks one of three outcomes: stream with an open
     * session, a no-permission image, or a cached frame while no session exists yet.
     */
    public synchronized void restartStream() {
        if (mChannel == null)
            return;

        stopStream();

        if (mVideoView != null) {
            // Icon type 1 shows the error prefix with the channel's own status text; any other
            // type shows the connecting status.
            if (mChannel.getChannelConnectionStatusIconType() != 1) {
                mVideoView.setStatus(R.mipmap.ic_camera_connecting_prefix, getString(R.string.connecting));
            } else {
                if (mVideoView != null)
                    mVideoView.setStatus(R.mipmap.ic_camera_error_prefix, getString(mChannel.getChannelStatusString()));
            }
        }

        Log.d("restartStream", "mPlaybackSessionId: " + mPlaybackSessionId);
        if (mSeekTime != 0) {
            if (mChannel.isPlaybackAuthentication() && mPlaybackSessionId.length() > 0) {
                mStreamTask = new QVRStreamTask(mChannel, mPlaybackSessionId, mChannel.isAudioAuthentication(), this);
                mStreamTask.setHWDecodeEnable(mHWDecode);
                mStreamTask.addSurfaceView(mVideoView);
                mStreamTask.executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);
            } else if (!mChannel.isPlaybackAuthentication()) {
                mVideoView.setImageResource(R.drawable.ic_channel_no_permission);
            } else {// no session yet: show the cached image
                // The callback shows the cached frame near mSeekTime, or a connecting image when
                // the cache has none.
                mQVRServiceManager.getCameraPlaybackCacheImage(mChannel.getGUID(), mSeekTime, null, new GetCacheImageInterface() {
                    @Override
                    public void notifyGetCacheImage(String guid, long timestamp, Bitmap image, Object param) {
                        if (image != null) {
                            mVideoView.setImageBitmap(image);
                        } else {
                            mVideoView.setImageResource(R.drawable.ic_channel_connecting);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean AcceptSingleTapUp(View surfaceView) {
        return false;
    }

    @Override
    public void OnSingleTapUp(View surfaceView, Object param) {
        try {
            // A single tap on the video toggles the seek controls.
            mLayoutSeek.setVisibility(mLayoutSeek.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean AcceptDoubleTap(View surfaceView) {
        return false;
    }

    @Override
    public void OnDoubleTap(View surfaceView, Object param) {

    }

    @Override
    public void UpdateScaleFactor(View surfaceView, float scale) {

    }

    @Override
    public void onSwipeLeft() {

    }

    @Override
    public void onSwipeRight() {

    }

    @Override
    public void notifyStreamInfo(QVRChannelEntry channelEntry, int fps, int bps, long ts, float shareMem, double thermalLevel, Codec codec, Dewarp.MountType mountType, QVideoSurfaceView surfaceView) {
        // A frame past the clip end is not shown on the labels: the resume point rewinds to the
        // clip start, and the pause and control reset run on the handler. For example, with start
        // T, a frame at T+15001 triggers this.
        if (ts > mEndTime) {
            mSeekTime = mStartTime;
            mHandler.post(() -> {
                setPause(true);
                updateControlButtons();
            });
            return;
        }

        try {
            // Elapsed time drives both the label and the progress; for example, ts = start + 7,500
            // ms gives "00:07" and progress 50.
            long startMin = (ts  - mStartTime) / 1000 / 60;
            long startSec = (ts  - mStartTime) / 1000 % 60;
            // getActivity() can be null once the fragment is detached; the catch then swallows the
            // resulting exception and the frame update is skipped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTvStart != null) {
                        mTvStart.setText(String.format("%02d:%02d", startMin, startSec, Locale.US));
                    }
                    if (mSeekbar != null) {
                        mSeekbar.setProgress((int)(((float)(ts - mStartTime) / (float)LOAD_EVENT_END_TIME)* 100));
                    }
                }
            });

            // Clears the status overlay once per stream, on its first frame report.
            if (!mGotStream) {
                mGotStream = true;
                mVideoView.setStatus(0, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyStreamTooSlow(QVRChannelEntry channelEntry, QVRStreamTask task) {

    }

    @Override
    public void notifyDecodeError(QVRChannelEntry channelEntry, QVRStreamTask task) {

    }

    @Override
    public void notifyStreamEnd(QVRStreamTask task, boolean isEventEnd) {
    }

    @Override
    public void notifyError(QVRChannelEntry channelEntry, QVRStreamTask task) throws Exception {

    }

    @Override
    public void notifySameSessionError(String checkStatusStreamId, QVRStreamTask task) {
        try {
            // Cancels the task that reported the duplicate session; mStreamTask is left as it is.
            task.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry channelEntry, QVRStreamTask task) {
        // Affects only tasks created later by restartStream, not the one that reported the
        // problem.
        mHWDecode = false;
    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry channelEntry, QVRStreamTask task) {

    }

    @Override
    public void notifyStreamAudio() {

    }

    @Override
    public void notifyImageTooBig(QVRChannelEntry channelEntry, QVRStreamTask task) {

    }

    /**
     * While a session is open it sends "live" every 10 s and re-posts itself; it stops on its own
     * once the id becomes empty. doPlaybackSeek, renewPlaybackSessionId and onDestroy remove it.
     */
    protected Runnable keepliveRunnable = new Runnable() {
        @Override
        public void run() {
            // renew session in order to keep session alive
            if (mPlaybackSessionId.length() > 0) {
                mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "live");
                mHandler.postDelayed(keepliveRunnable, 10 * 1000);
            }
        }
    };

    protected void renewPlaybackSessionId() {
        try {
            mHandler.removeCallbacks(keepliveRunnable);
            // Seek bar progress is a percentage of the clip length
            long seekTime = mEventTimeMs + (long) (mSeekbar.getProgress() * LOAD_EVENT_END_TIME / 100.0);
            // A position in the future is skipped, so no new session is requested and the stream
            // stays down.
            if (seekTime < getCurrentTimestamp()) {
                mQVRServiceManager.getPlaybackSession(mChannel.getGUID(), 0, 0, 255, seekTime, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the seek bar pauses, which also stops the stream, so frames do not fight the
        // drag.
        setPause(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            // Turns percent into an offset in ms; for example, progress 40 gives 6,000 ms, which
            // is then added to the clip start.
            long pos = (long)(((double)seekBar.getProgress() * (double)LOAD_EVENT_END_TIME) / (double)100);
            doPlaybackSeek(pos + mStartTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyServerUpdate(int flag, Object result, String strMessage) {
        String strCommand = null;
        // Flag 32 carries the session-request result; an empty id means the request failed.
        if (flag == 32) {
            // Playback session ready
            GetPlaybackSessionTask sessionTask = (GetPlaybackSessionTask) result;
            mPlaybackSessionId = sessionTask.getPlaybackSessionId();

            try {
                Log.d("InstantPlayerFragment", "mPlaybackSessionId:" + mPlaybackSessionId);
                if (mPlaybackSessionId.length() > 0) {
                    // The first keep-alive fires 10 s after the session opens; the "play" reply,
                    // flag 16 below, is what starts the stream.
                    mHandler.postDelayed(keepliveRunnable, 10 * 1000);
                    mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "play");
                } else {
                    // The failure icon depends on permission: an error icon when the user may play
                    // back, otherwise the no-permission image.
                    mVideoView.setStatus((mChannel.isPlaybackAuthentication()) ? R.mipmap.ic_camera_error_prefix : R.drawable.ic_channel_no_permission, mVideoView.getContext().getString(R.string.error));
                    setPause(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (flag == 16) {
            // Session command response
            SendSessionCommandTask sendSessionCommandTask = (SendSessionCommandTask) result;
            strCommand = sendSessionCommandTask.getCommand();
            // A failed "live" renews the session from the seek-bar position, a failed "seek"
            // repeats the seek at mSeekTime, and any "play" reply starts the stream; other
            // commands only reach the unpause check below.
            switch (strCommand) {
                case "live":
                    if (sendSessionCommandTask.getTaskResult() != 0) {
                        renewPlaybackSessionId();
                    }
                    break;
                case "seek":
                    if (sendSessionCommandTask.getTaskResult() != 0) {
                        doPlaybackSeek(mSeekTime);
                    }
                    break;
                case "play":
                    restartStream();
                    break;
            }

            // A reply to any command other than pause or live unpauses the view, and
            // setPause(false) then sends "play" again when a session exists.
            if (mVideoView.isPaused() && (strCommand.compareTo("pause") != 0) && (strCommand.compareTo("live") != 0)) {
                setPause(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no reply arrives during teardown, then drops all posted work
        // including the keep-alive and any pending pause, closes the session and stops the stream.
        mQVRServiceManager.unregisterListener(this);
        mHandler.removeCallbacksAndMessages(null);
        if (mPlaybackSessionId.length() > 0) {
            mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "close");
            mPlaybackSessionId = "";
        }
        stopStream();
        super.onDestroy();
    }

    protected void updateControlButtons() {
        // Callable from stream threads; in that case it re-posts itself to the UI thread and
        // returns, so the view work below always runs on the main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateControlButtons();
                }
            });
            return;
        }
        try {
            // Resets the controls to the clip start; the play button shows only while the view is
            // paused.
            mSeekbar.setProgress(0);
            mTvStart.setText("00:00");
            mBtnPlay.setVisibility(mVideoView.isPaused() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onExportBtnClicked() {
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ExportActivity.class);
            // The export starts at the clip start; if mChannel is null, the exception is caught
            // and no export screen opens.
            intent.putExtra("CHANNEL_GUID", mChannel.getGUID());
            intent.putExtra("START_TIME", mStartTime);
            intent.putExtra("OUTPUT_FOLDER", CommonFunctions.getCameraFolder(getActivity()));
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showPermissionDeniedDialog(String message) {
        // Show message in an alert dialog
        String settingButtonDesc = getString(R.string.qbu_permission_denied_direct_to_setting_title);
        try {
            // The positive button opens this app's system settings page; cancel only closes the
            // dialog.
            new AlertDialog.Builder(getActivity(), R.style.QVRProAlertDialogStyleV2)
                    .setTitle(getString(R.string.qbu_permission_denied_direct_to_setting_title))
                    .setMessage(message)
                    .setPositiveButton(settingButtonDesc, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
