/*
 * Plays back one camera channel's recordings by keeping a server-side playback session, a decoding
 * stream task and a scrollable timeline in step. A seek closes any open session, stops the stream
 * and asks the service manager for a new session. The reply arrives in notifyServerUpdate, which
 * stores the session id, starts the keep-alive and sends the speed and then "play"; the "play"
 * reply then builds the stream task in restartStream. Stream callbacks move the OSD time and the
 * seek bar, while dragging the timeline pauses playback and seeks on release. mPlaybackSessionId
 * is the shared state: an empty string means no session, and the session commands are guarded on
 * it.
 */
package com.zendavel.qvr.singleview.playback;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.sidesheet.SideSheetDialog;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.export.ExportActivity;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.PanguFisheyeSupportTable;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.QuerySmartSearchResultTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackSessionTask;
import com.zendavel.qvr.qvrplaybacktask.SendSessionCommandTask;
import com.zendavel.qvr.qvrstreamtask.QVRGOPStreamTask;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.GetCacheImageInterface;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;
import com.zendavel.qvr.singleview.base.FlexSeerBarViewV2;
import com.zendavel.qvr.singleview.base.QOSDSurfaceViewV2;
import com.zendavel.qvr.smartsearch.SmartSearchAddTaskFragment;
import com.zendavel.qvr.smartsearch.SmartSearchResultRecyclerViewAdapter;
import com.zendavel.qvr.smartsearch.SmartSearchTaskFields;
import com.zendavel.qvr.uicomponent.DateTimePickerDialog;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;
import com.lanmetro.common.library.util.QCL_AndroidVersion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class PlaybackFragment extends BaseFragmentWithHeader implements FlexSeerBarViewV2.OnWheelScrollListener {
    /**
     * Interval between timeline refresh queries: 120000 ms, two minutes, used by
     * runnableUpdateTimeline and updateTimelineInfo.
     */
    protected static final long UPDATE_TIMELINE_TIMER = 120000; //ms
    protected int mAnimDirection = 0;
    protected double mScaleMode = 1.0D;
    protected boolean misPlaybackAuthentication = false;
    protected AlertDialog mMessageDialog = null;
    /**
     * Holds the last time applied from the date picker, with the server time zone set on it before
     * the value is stored.
     */
    protected Calendar mDataPickerTime = Calendar.getInstance();
    /**
     * Start time in epoch milliseconds for the next session request. Zero is sent as "now" by
     * doPlaybackSeek and is set while the timeline is being dragged; init turns any value of zero
     * or less into three minutes before now.
     */
    protected long mSeekTime = 0;
    protected int mPlaybackStreamId = 0;
    /**
     * Direction sent with each session request and handed to GOP stream tasks; the rewind button
     * toggles it between 1 and -1.
     */
    protected int mPlaybackDirection = 1;
    /**
     * Speed in tenths of normal rate, so 10 is shown as "1.0 X" and 5 as "0.5 X"; it is sent as
     * "&speed=%d" after each new session and from the speed dialog.
     */
    protected int mPlaybackSpeed = 10;
    protected int mPlaybackStreamChannel = 255;
    /**
     * Id of the open server playback session, or empty when none is open. Every close path resets
     * it to empty, so keep-alive, pause, play and restartStream then treat the session as gone.
     */
    protected String mPlaybackSessionId = "";
    /**
     * Copied from each session reply and passed back on the next session request; a value above
     * zero makes restartStream build a QVRGOPStreamTask.
     */
    protected int mGopMode = 0;
    protected ImageView mImPBSnapshot = null;
    private View mToastTime = null;
    protected TextView mTvTime = null;
    protected ImageView mImPBSLeft = null;
    protected ImageView mImPBRight = null;

    protected TextView mtvDate = null;
    protected View mllDate = null;

    /**
     * Selectable speeds in tenths of normal rate, filled in init; row positions in the speed
     * dialog index straight into this list.
     */
    protected ArrayList<Integer> mMapSpeedIdx = new ArrayList();
    protected TextView mtvSpeed = null;

    /**
     * Last smart search query result; when it holds an "items" list, that list drives the video
     * overlay, the seek bar marks and the result list.
     */
    protected Map<String, Object> mSmartSearchResult = new HashMap();
    protected RecyclerView mSmartSearchResultRecyclerView = null;
    protected View mViewSearchResult = null;
    /**
     * Export start time held across the asynchronous permission request and read back in
     * afterCheckPermissions for request code 3.
     */
    protected long mSmartSearchExportStartTime = 0;

    // Keeps the playback session alive while it is open
    protected Runnable keepliveRunnable = new Runnable() {
        public void run() {
            // Each run sends a "live" command and schedules the next run 10000 ms later, so the
            // chain ends by itself once the session id is cleared. The reply returns through
            // notifyServerUpdate, where a non-zero result renews the session.
            if (PlaybackFragment.this.mPlaybackSessionId.length() > 0) {
                PlaybackFragment.this.mQVRServiceManager.sendPlaybackCommand(PlaybackFragment.this.mPlaybackSessionId, "live");
                PlaybackFragment.this.mHandler.postDelayed(keepliveRunnable, 10000);
            }
        }
    };

    protected Runnable runnableUpdateTimeline = new Runnable() {
        @Override
        public void run() {
            // Refreshes the recorded ranges for the seek bar's visible window. Start and end are
            // multiplied by 1000 because the seek bar reports seconds and the query takes
            // milliseconds.
            try {
                if (PlaybackFragment.this.mChannel != null)
                    PlaybackFragment.this.mQVRServiceManager.queryChannelTimeline(PlaybackFragment.this.mChannel.getGUID(), PlaybackFragment.this.mSeekBarView.getStartTime() * 1000L, PlaybackFragment.this.mSeekBarView.getEndTime() * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reschedules even after a failed query, so the refresh only stops when
            // updateTimelineInfo or onDestroy removes the callback.
            mHandler.postDelayed(this,UPDATE_TIMELINE_TIMER);

        }
    };

    @Override
    public void initFragment(QVRChannelEntry entry, BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        // With no stored seek time, playback starts three minutes before now: 3 * 60 * 1000 =
        // 180000 ms is subtracted from the current timestamp.
        long startTime = mSeekTime == 0 ? (getCurrentTimestamp() - 3 * 60 * 1000) : mSeekTime;
        initFragment(entry, startTime, baseFragmentWithHeaderInterface);
    }

    public void initFragment(QVRChannelEntry entry, long startTime, BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        super.initFragment(entry, baseFragmentWithHeaderInterface);
        mSeekTime = startTime;
    }

    /**
     * Variant for smart search playback; it also stores the task id that getActionBarTitleString
     * and the smart search lookups in init and showDetailDialog read.
     */
    public void initFragment(QVRChannelEntry entry, long startTime, String item, BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        super.initFragment(entry, baseFragmentWithHeaderInterface);
        mSeekTime = startTime;
        mSmartSearchItemTaskID = item;
    }

    /**
     * Returns false without changing anything when the time is now or later. It returns true once
     * a new session has been requested, and false if any step throws.
     */
    public boolean doPlaybackSeek(long seekTime) {
        try {
            if (seekTime >= getCurrentTimestamp()) {
                Log.e("PlaybackFragment", "Seek future time");
                return false;
            }

            // The date label shows the target day in yyyy/MM/dd form, using the service manager's
            // time zone.
            if (mtvDate != null) {
                SimpleDateFormat simpleDateFormat = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd", Locale.getDefault());

                mtvDate.setText(simpleDateFormat.format(seekTime));
            }

            // Shows a cached still image for the target time on the view until frames from the new
            // session arrive.
            if (mVideoView != null) {
                mQVRServiceManager.getCameraPlaybackCacheImage(mChannel.getGUID(), seekTime, mVideoView, new GetCacheImageInterface() {
                    @Override
                    public void notifyGetCacheImage(String channelGUID, long timestamp, Bitmap bitmap, Object data) {
                        mVideoView.setImageBitmap(bitmap);
                    }
                });
            }

            // The old session is closed and its id cleared before a new one is requested, because
            // the reply for the new session overwrites mPlaybackSessionId and the old id would be
            // lost.
            if (mPlaybackSessionId.length() > 0) {
                mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "close");
                mPlaybackSessionId = "";
            }
            stopStream();
            // Stops the keep-alive for the closed session; the handler for the new session's reply
            // posts it again.
            mHandler.removeCallbacks(keepliveRunnable);

            mSeekTime = seekTime;
            mSeekBarView.setPosition(mSeekTime);
            // The reply arrives asynchronously as task 32 in notifyServerUpdate, and nothing plays
            // until then. A zero mSeekTime is sent as the current time.
            mQVRServiceManager.getPlaybackSession(mChannel.getGUID(), 0, mPlaybackStreamId, mPlaybackStreamChannel, mSeekTime == 0 ? getCurrentTimestamp() : mSeekTime, mGopMode, mPlaybackDirection);

            Log.d("PlaybackFragment", "Seek To " + mDateFormat.format(seekTime));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void restartStream() {
        // The current stream is stopped first, even when no new one can be started.
        stopStream();
        // Needs a channel with playback permission and an open session. While a session request is
        // still pending this returns with nothing started, and the later "play" reply calls back
        // here.
        if (mChannel == null || mChannel.isPlaybackAuthentication() == false || mPlaybackSessionId.length() == 0)
            return;

        if (mVideoView != null)
            mVideoView.setStatus(R.mipmap.ic_camera_connecting_prefix, mVideoView.getContext().getString(R.string.connecting));

        try {
            Log.d("restartStream", isLiveMode() ? "Live" : "mPlaybackSessionId: " + mPlaybackSessionId);
            if (mChannel.isPlaybackAuthentication() && mPlaybackSessionId.length() > 0) {
                // When the session reply's GOP mode is above zero, a QVRGOPStreamTask is built and
                // given the speed and direction. Otherwise a plain QVRStreamTask is built.
                if (mGopMode > 0) {
                    QVRGOPStreamTask gopStreamTask = new QVRGOPStreamTask(mChannel, mPlaybackSessionId, mChannel.isAudioAuthentication(), this);
                    gopStreamTask.setPlaybackRate(mPlaybackSpeed, mPlaybackDirection);
                    mStreamTask = gopStreamTask;
                } else
                    mStreamTask = new QVRStreamTask(mChannel, mPlaybackSessionId, mChannel.isAudioAuthentication(), this);

                // Passes the hardware decode flag, which notifyHWUnSupported clears, so a restart
                // after that callback builds the task with hardware decoding off.
                mStreamTask.setHWDecodeEnable(mHWDecode);
                mStreamTask.addSurfaceView(mVideoView);
                // Runs on the service manager's shared executor; mStreamTask keeps the reference
                // that the speed reply handler uses later to clear buffers and reset the rate.
                mStreamTask.executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);
            }
            else if (!mChannel.isPlaybackAuthentication())
                mVideoView.setImageResource(R.drawable.ic_channel_no_permission);
            else
                mQVRServiceManager.getCameraPlaybackCacheImage(mChannel.getGUID(), mSeekTime, null, new GetCacheImageInterface() {
                    @Override
                    public void notifyGetCacheImage(String channelGUID, long timestamp, Bitmap bitmap, Object data) {
                        mVideoView.setImageBitmap(bitmap);
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyServerUpdate(int task, Object data, String id) {
        try {
            // Task codes come from the service manager; this code only refreshes the control
            // buttons and the camera type icon.
            if (task == 1) {
                updateControlButtons();
                updateCameraTypeIcon();
            } else if (task == 2) {
                // For a channel list update, the activity closes when this channel's entry has
                // getRetrieve() equal to 1, when live permission is gone, or when playback
                // permission differs from the value captured in init.
                if (data instanceof ArrayList) {
                    for (QVRChannelEntry channel : (ArrayList<QVRChannelEntry>) data) {
                        if (channel.getGUID().compareTo(mChannel.getGUID()) == 0 && channel.getRetrieve() == 1) {
                            showToast(R.string.Camera_removed);
                            getActivity().finish();
                            return;
                        } else if (channel.getGUID().compareTo(mChannel.getGUID()) == 0 && (!mChannel.isLiveAuthentication() || mChannel.isPlaybackAuthentication() != misPlaybackAuthentication)) {
                            showToast(R.string.No_permission_to_access_channel);
                            getActivity().finish();
                            return;
                        }
                    }
                    // A channel that the service manager no longer holds after the update also
                    // closes the screen.
                    if (null == mQVRServiceManager.getChannel(mChannel.getGUID())) {
                        showToast(R.string.Camera_removed);
                        getActivity().finish();
                        return;
                    }
                }
                updateChannelStatus();
                updateCameraTypeIcon();
            } else if (task == 5) {
            } else if (task == 32) {
                // Session reply: stores the new id and GOP mode. An empty id shows an error
                // status, or the no-permission icon when playback is not allowed, and pauses.
                GetPlaybackSessionTask session = (GetPlaybackSessionTask) data;
                mPlaybackSessionId = session.getPlaybackSessionId();
                mGopMode = session.getGopMode();
                try {
                    Log.d("PlaybackFragment", "mPlaybackSessionId:" +   mPlaybackSessionId + " gopMode:" + mGopMode);
                    if (mPlaybackSessionId.length() > 0) {
                        // With a valid session this refreshes the timeline, starts the 10000 ms
                        // keep-alive chain and sends the stored speed and then "play". The "play"
                        // reply is what starts the stream.
                        mQVRServiceManager.queryChannelTimeline(mChannel.getGUID(), mSeekBarView.getStartTime() * 1000L, mSeekBarView.getEndTime() * 1000L);
                        mHandler.postDelayed(keepliveRunnable, 10000);
                        mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "speed", String.format("&speed=%d", mPlaybackSpeed));
                        mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "play");
                    } else {
                        mVideoView.setStatus(mChannel.isPlaybackAuthentication() ? R.mipmap.ic_camera_error_prefix : R.drawable.ic_channel_no_permission, mVideoView.getContext().getString(R.string.error));
                        setPause(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (task == 16) {
                // Command reply: the command string is mapped to a small id. Commands not listed
                // here, such as "pause" or "close", keep id -1 and only reach the unpause check
                // below.
                SendSessionCommandTask cmd = (SendSessionCommandTask) data;
                int cmdId = -1;
                String commandType = cmd.getCommand();
                switch (commandType) {
                    case "play": {
                        cmdId = 0;
                        break;
                    }
                    case "live": {
                        cmdId = 1;
                        break;
                    }
                    case "seek": {
                        cmdId = 2;
                        break;
                    }
                    case "speed": {
                        cmdId = 3;
                        break;
                    }
                }

                switch (cmdId) {
                    case 0: {
                        // A "play" reply rebuilds the stream task against the current session,
                        // whatever its result.
                        restartStream();
                        break;
                    }
                    case 1: {
                        // A failed keep-alive requests a fresh session at the seek bar's position.
                        if (cmd.getTaskResult() != 0)
                            renewPlaybackSessionId();
                        break;
                    }
                    case 2: {
                        // A failed seek retries through doPlaybackSeek at mSeekTime, which closes
                        // the session and opens a new one.
                        if (cmd.getTaskResult() != 0)
                            doPlaybackSeek(mSeekTime);
                        // falls through
                    }
                    case 3: {
                        // Runs for failed seek replies and for every speed reply. Buffered frames
                        // at the old rate are dropped, and a GOP task is given the current speed
                        // and direction again.
                        if (cmdId == 3 || cmd.getTaskResult() != 0) {
                            if (mStreamTask != null) {
                                mStreamTask.CleanFrameBuffer();
                                if (mStreamTask instanceof QVRGOPStreamTask) {
                                    QVRGOPStreamTask gopStreamTask = (QVRGOPStreamTask) mStreamTask;
                                    gopStreamTask.setPlaybackRate(mPlaybackSpeed, mPlaybackDirection);
                                }
                            }
                        }

                        break;
                    }
                }

                // Any reply except "pause" or "live" resumes a paused view. Resuming through
                // setPause(false) sends another "play", and that reply finds the view already
                // unpaused, so it does not repeat.
                if (mVideoView.isPaused() && commandType.compareTo("pause") != 0 && commandType.compareTo("live") != 0)
                    setPause(false);
            } else if (task == 512) {
                showReconnectingHandler(false);
            } else if (task == 256) {
                // Reconnect notice: the reconnecting overlay stays up until the QPangu object
                // reports the reconnect is over. The flag is then reset and the activity closes;
                // any other payload hides the overlay and closes it too.
                if (data != null && data instanceof QPangu) {
                    QPangu pangu = (QPangu) data;

                    if (pangu.isReconnectOver()) {
                        pangu.setReconnect(false);
                        showReconnectingHandler(false);
                        getActivity().finish();
                    } else {
                        showReconnectingHandler(true);
                    }
                } else {
                    showReconnectingHandler(false);
                    getActivity().finish();
                }
            } else if (task == 64) {
                // A list payload replaces the seek bar's recorded ranges.
                mSeekBarView.setArrayListRecord((ArrayList) data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean init(ViewGroup content) {
        // A value of -1 marks each permission as not yet answered; afterCheckPermissions only
        // records a grant result while the value is still -1.
        mSharePermissionGrantedStatus = -1;
        mSnapshotPermissionGrantedStatus = -1;
        mExportPermissionGrantedStatus = -1;
        if (mChannel == null)
            return false;

        // Speeds in tenths of normal rate, from 0.1X to 16.0X; the dialog shows each one divided
        // by 10 with one decimal.
        mMapSpeedIdx.add(1);
        mMapSpeedIdx.add(2);
        mMapSpeedIdx.add(5);
        mMapSpeedIdx.add(10);
        mMapSpeedIdx.add(20);
        mMapSpeedIdx.add(40);
        mMapSpeedIdx.add(80);
        mMapSpeedIdx.add(160);

        // Captured once so that notifyServerUpdate can close the screen if playback permission
        // changes later.
        misPlaybackAuthentication = mChannel.isPlaybackAuthentication();
        // Any seek time of zero or less becomes three minutes before now, matching initFragment.
        mSeekTime = mSeekTime <= 0 ? getCurrentTimestamp() - 3 * 60 * 1000 : mSeekTime;
        Log.d("PlaybackFragment", "Playback Start Time: " + mSeekTime);

        try {
            mVideoView = (QVideoSurfaceView) content.findViewById(R.id.VideoView);
            mVideoOSDView = (QOSDSurfaceViewV2) content.findViewById(R.id.VideoViewOSD);

            // OSD placement follows isFullscreen(): fullscreen gets a transparent OSD background,
            // x offset 0 and OSD y offset 60, otherwise a black background, 16 and 30.
            mVideoOSDView.setBackground(isFullscreen() ? Color.TRANSPARENT : Color.BLACK);
            mVideoOSDView.setZOrderOnTop(true);
            mVideoOSDView.setXOffset(isFullscreen() ? 0 : 16);
            mVideoOSDView.setLandscape(isFullscreen());
            mVideoView.setOSDYOffset(isFullscreen() ? 60 : 30);
            mVideoView.setPaused(false);
            mVideoView.setZOrderMediaOverlay(true);
            mVideoView.setDelegateParam(mChannel);
            mVideoView.setDelegate((LivePlaybackActivity) getActivity());
            // The saved display type is used as an index into ScaleType.values(), so it must stay
            // within the enum's range.
            mVideoView.setScaleType(QVideoSurfaceView.ScaleType.values()[mQVRServiceManager.getDisplayType()]);

            // The fragment listens to the seek bar for scroll, scale and change events, and the
            // bar shows times in the server's time zone.
            mSeekBarView = (FlexSeerBarViewV2) content.findViewById(R.id.seekbar);
            mSeekBarView.setScrollingListener(this);
            mSeekBarView.setTimeZone(mQVRServiceManager.getTimeZone());
            mSeekBarView.setChannelGUID(mChannel.getGUID());
            mSeekBarView.setBackground(isFullscreen() ? Color.TRANSPARENT : Color.parseColor("#B3232324"));

            mtvSpeed = (TextView) content.findViewById(R.id.btnSpeed);
            mtvSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeedSelectBtnClicked();
                }
            });

            mImPBSnapshot = (ImageView) content.findViewById(R.id.im_pb_snapshot);
            mToastTime = content.findViewById(R.id.ll_toast_time);
            mTvTime = (TextView) content.findViewById(R.id.tv_toast_time);
            mImPBSLeft = (ImageView) content.findViewById(R.id.im_left);
            mImPBRight = (ImageView) content.findViewById(R.id.im_right);
            mllDate = content.findViewById(R.id.llDate);
            mtvDate = (TextView) content.findViewById(R.id.tvDate);

            mllDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });

            // Registers every action button found in the layout and skips ids the layout lacks.
            // Each view found goes into mMapButtons, which updateControlButtons walks to refresh
            // icons, enabled state and visibility.
            for (int i = 0; i < getActionButtonIdList().size(); i++) {
                if (content.findViewById(getActionButtonIdList().get(i)) == null)
                    continue;

                View envelope = content.findViewById(getActionButtonIdList().get(i));
                if(envelope!=null) {
                    envelope.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doButtonAction(v.getId());
                        }
                    });
                    mMapButtons.put(envelope.getId(), envelope);
                }
            }

            updateCameraTypeIcon();
            updateChannelStatus();

            // Smart search mode hides the normal button row and limits the seek bar to the task's
            // start and end times. It also shows the camera name, shows the result panel outside
            // fullscreen and hides the more button.
            if (isSmartSearchMode()) {
                if (content.findViewById(R.id.llButtons) != null) {
                    content.findViewById(R.id.llButtons).setVisibility(View.GONE);
                    // The "start_time" and "end_time" values must be boxed Long values; any other
                    // type throws, and init returns false.
                    mSeekBarView.setSmartSearchTime((long) mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID).get("start_time"), (long) mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID).get("end_time"));
                }

                if (content.findViewById(R.id.tvSmartSearchCamera) != null) {
                    content.findViewById(R.id.tvSmartSearchCamera).setVisibility(View.VISIBLE);
                    ((TextView) content.findViewById(R.id.tvSmartSearchCamera)).setText(qualifiedChannelName());
                }

                if (content.findViewById(R.id.rlSearchResult) != null) {
                    mViewSearchResult = content.findViewById(R.id.rlSearchResult);
                }

                if (!isFullscreen() && mViewSearchResult != null)
                    mViewSearchResult.setVisibility(View.VISIBLE);

                if(content.findViewById(R.id.btnMore)!=null)
                    content.findViewById(R.id.btnMore).setVisibility(View.GONE);
            }

            if (content.findViewById(R.id.btnLockUILayout) != null) {
                try {
                    LivePlaybackActivity livePlaybackActivity = (LivePlaybackActivity) getActivity();
                    if (livePlaybackActivity != null) {
                        final ImageButton btnLockUILayout = (ImageButton) content.findViewById(R.id.btnLockUILayout);
                        // On large screens the orientation lock button is hidden. Elsewhere it
                        // shows the activity's lock state and toggles it, reading the current
                        // state on each click.
                        if (LargeScreenMode.isLargeScreen(livePlaybackActivity))
                            btnLockUILayout.setVisibility(View.GONE);
                        else {
                            btnLockUILayout.setSelected(livePlaybackActivity.isLockOrientation());
                            btnLockUILayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    boolean isLocked = livePlaybackActivity.isLockOrientation();
                                    btnLockUILayout.setSelected(!isLocked);
                                    livePlaybackActivity.setLockOrientation(!isLocked);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void deinit() {
        super.deinit();
        // Closes the session here as well as in onDestroy; the id is cleared, so a later close
        // path finds it empty and sends nothing.
        if (mPlaybackSessionId.length() > 0) {
            mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "close");
            mPlaybackSessionId = "";
        }
        // Cancels the pending timeline refresh.
        updateTimelineInfo(false);
    }

    @Override
    public String getActionBarTitleString() {
        String str = "";
        // With a smart search task id set, the title is the search item's type rather than the
        // base class title.
        if (mSmartSearchItemTaskID != null && mSmartSearchItemTaskID.length() > 0)
            str = QVRServiceManager.getSmartSearchItemType(mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID));
        else
            str = super.getActionBarTitleString();

        return str;
    }

    @Override
    public void notifyStreamInfo(QVRChannelEntry channel, int width, int height, long timestamp, float fps, double bitrate, Codec format, Dewarp.MountType mountType, QVideoSurfaceView videoView) {
        try {
            String streamInfo = "";
            // Frames reported while paused are ignored, so the OSD time and the seek bar stay
            // where the user left them.
            if (mVideoView.isPaused())
                return;


            nStreamFrameWidth = width;
            nStreamFrameHeight = height;
            Date date = new Date(timestamp);
            mVideoOSDView.setOSDText(mDateFormat.format(date));
            mVideoOSDView.setTimestamp(timestamp);

            // Each frame moves the seek bar to the frame's timestamp; renewPlaybackSessionId and
            // the preview later read the play position from there.
            mSeekBarView.setPosition(timestamp);

            if (mQVRServiceManager.isShowStreamDetail()) {
                final String info = QVideoSurfaceView.genStreamInfoString(width, height, fps, bitrate, format, mHWDecode);
                streamInfo = info;
            }

            // The first frame while mGotStream is false clears the connecting status and refreshes
            // the buttons. Later frames put the stream detail text on the view, or an empty string
            // when details are off.
            if (!mGotStream) {
                mGotStream = true;
                mVideoView.setStatus(0, "");
                updateControlButtons();
            }
            else
                mVideoView.setOSDText(streamInfo);

            // Runs only when the stream's mount type changes. A zero width or height from the
            // support table for this model and frame size means no dewarp and is stored as
            // MT_UNKNOWN; the OSD label still follows the reported type.
            if (mStreamFisheyeMountType != mountType) {
                try {
                    Log.d("PlaybackFragment", "Mount Type Changed:" + mountType.toString());

                    PanguFisheyeSupportTable.FisheyeSize fisheyeSize = mQVRServiceManager.mPanguFisheyeSupportTable.GetFisheyeDewarpSetting(mChannel.getUMSID(), width, height);

                    mStreamFisheyeMountType = (fisheyeSize.nW != 0 && fisheyeSize.nH != 0) ? mountType : Dewarp.MountType.MT_UNKNOWN;

                    switch (mountType) {
                        case MT_WALL: {
                            mVideoOSDView.setMountType("Wall");
                            break;
                        }
                        case MT_CEILING: {
                            mVideoOSDView.setMountType("Ceiling");
                            break;
                        }
                        case MT_TABLE: {
                            mVideoOSDView.setMountType("Table");
                            break;
                        }
                        default: {
                            mVideoOSDView.setMountType("");
                        }
                    }

                    // A stored fisheye pan, tilt and zoom is applied once, at the first mount type
                    // change, and then cleared.
                    if (mFisheyePTZParam != null) {
                        mVideoView.SetAbsolutePTZ(mFisheyePTZParam.pan, mFisheyePTZParam.tilt, mFisheyePTZParam.zoom);
                        mFisheyePTZParam = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyStreamAudio() {
        try {
            if (mVideoOSDView != null)
                mVideoOSDView.setAudioStatus(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyStreamEnd(QVRStreamTask task, boolean rebuild) {
    }

    @Override
    public void notifyError(QVRChannelEntry channel, QVRStreamTask task) throws Exception {
        // An error at the end of the recording pauses playback. Any other stream error opens a new
        // session at the current seek bar position.
        if (task.isPlaybackEnd()) {
            setPause(true);
            return;
        }
        renewPlaybackSessionId();
    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry channel, QVRStreamTask task) {
        // Cleared for later restarts; restartStream passes this flag to each new stream task.
        mHWDecode = false;
    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyStreamTooSlow(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyImageTooBig(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyDecodeTooSlow(QVRChannelEntry channel, QVRStreamTask task) {
        // The flag is kept in the service manager, so the toast is shown once for as long as that
        // flag stays set. The toast is posted to the UI thread.
        if (!mQVRServiceManager.isLowFpsWarningShown()) {
            mQVRServiceManager.setLowFpsWarningShown(true);
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.low_fps_warning);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyDecodeError(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifySameSessionError(String id, QVRStreamTask streamTask) {
        // A session clash is handled by rebuilding the stream task on the same session id.
        restartStream();
    }

    protected void updateTimelineInfo(boolean isNeedUpdate) {
        try {
            if (isAdded()) {
                // Removing the callback first keeps a single refresh chain. With true, the
                // timeline is queried at once and again every UPDATE_TIMELINE_TIMER ms; nothing
                // happens while the fragment is not added.
                mHandler.removeCallbacks(runnableUpdateTimeline);
                if (isNeedUpdate) {
                    mQVRServiceManager.queryChannelTimeline(mChannel.getGUID(), mSeekBarView.getStartTime() * 1000L, mSeekBarView.getEndTime() * 1000L);
                    mHandler.postDelayed(runnableUpdateTimeline, UPDATE_TIMELINE_TIMER);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateSmartSearchResult() {
        if (isSmartSearchMode()) {
            // Results arrive later through notifyTaskComplete. Meanwhile the event buttons switch
            // to result navigation icons and the control row is hidden.
            mQVRServiceManager.querySmartSearchResult(mChannel, this, mSmartSearchItemTaskID);
            ((ImageButton) mMainView.findViewById(R.id.btnNextEvent)).setImageResource(R.drawable.single_view_button_next_search_result);
            ((ImageButton) mMainView.findViewById(R.id.btnPreEvent)).setImageResource(R.drawable.single_view_button_pre_search_result);

            if (mMainView.findViewById(R.id.llControlButtons) != null)
                mMainView.findViewById(R.id.llControlButtons).setVisibility(View.GONE);

            // The list gets a layout manager here and its adapter only when results arrive. The
            // count shown is the number of entries in the held result map.
            if (mViewSearchResult != null && mMainView.findViewById(R.id.smart_search_result_list) != null) {
                mSmartSearchResultRecyclerView = (RecyclerView) mMainView.findViewById(R.id.smart_search_result_list);
                mSmartSearchResultRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                ((TextView) mMainView.findViewById(R.id.tvSearchResultNum)).setText(String.format(getString(R.string.search_results_num), String.valueOf(mSmartSearchResult.size())));
            }
        }
    }

    protected void setPause(boolean isPause) {
        // Asking for the current state does nothing, so repeated pause requests from scrolling and
        // scaling send one command.
        if (mVideoView.isPaused() == isPause) return;

        // Pausing sends "pause" and stops the stream, while resuming only sends "play"; the stream
        // is rebuilt when that reply reaches notifyServerUpdate. Without a session no command is
        // sent, but the paused flag still changes.
        if (isPause) {
            if (mPlaybackSessionId.length() != 0)
                mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "pause");

            stopStream();
        }
        else if (mPlaybackSessionId.length() != 0)
            mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "play");

        mVideoView.setPaused(isPause);
    }

    protected void showToast(boolean toastStart, boolean isRewinding) {
        try {
            // Starting the preview shows a progress image, then loads a snapshot for the seek bar
            // position once its URL is ready. The arrows highlight rewind or fast forward, and the
            // label shows the position's time.
            if (toastStart) {
                GlideApp.with(mQVRServiceManager.getContext()).load(R.drawable.ic_progress).into(mImPBSnapshot);
                mQVRServiceManager.prepareSnapshotURL(mChannel.getGUID(), mSeekBarView.getPosition(), new SnapshotURLCallback() {
                    @Override
                    public void onGetSnapshotURL(String snapshotURL) {
                        // The Glide cache key uses the channel and position / 10000, so positions
                        // in the same 10-second window share one cached image: 123450000 and
                        // 123459999 both give 12345.
                        GlideApp.with(mImPBSnapshot).asBitmap().load(new StreamPreviewWrapper(snapshotURL)).signature(new ObjectKey(String.format(Locale.US, "playback_%s_%d", mChannel.getGUID(), mSeekBarView.getPosition() / 10000))).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.ic_camera_error_prefix).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                mImPBSnapshot.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
                    }
                });
                mImPBSLeft.setImageResource(isRewinding ? R.drawable.ic_rewind_active : R.drawable.ic_rewind_normal);
                mImPBRight.setImageResource(isRewinding ? R.drawable.ic_fast_forward_normal : R.drawable.ic_fast_forward_active);
                mTvTime.setText(mDateFormat.format(new Date(mSeekBarView.getPosition())));
            }

            // In fullscreen the function buttons are hidden while the preview shows, and they stay
            // hidden in smart search mode.
            mToastTime.setVisibility(toastStart ? View.VISIBLE : View.GONE);

            if (isFullscreen())
                mFunctionButtons.setVisibility(toastStart || isSmartSearchMode() ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void renewPlaybackSessionId() {
        try {
            mHandler.removeCallbacks(keepliveRunnable);
            // The new session starts at the seek bar position, which the frame callbacks keep at
            // the last shown timestamp.
            long time = mSeekBarView.getPosition();
            // A position at or after now requests nothing. Because the keep-alive was already
            // removed, the old session then gets no more keep-alive commands.
            if (time < getCurrentTimestamp()) {
                if (mPlaybackSessionId.length() > 0) {
                    mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "close");
                    mPlaybackSessionId = "";
                }
                // The current direction and GOP mode go with the request, which is how a rewind
                // toggle takes effect.
                mQVRServiceManager.getPlaybackSession(mChannel.getGUID(), 0, mPlaybackStreamId, mPlaybackStreamChannel, time, mGopMode, mPlaybackDirection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChanged(FlexSeerBarViewV2 seekBarView, long scale, long position) {
        try {
            // The preview shows only for positions in the past. The rewind icon is chosen when the
            // scale argument is larger than the position.
            if (getCurrentTimestamp() > mSeekBarView.getPosition())
                showToast(true, scale > position);
            else
                showToast(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollingStarted(FlexSeerBarViewV2 seekBarView) {
        // Zero hands the wanted position over to the seek bar while the user drags; pausing stops
        // the stream meanwhile.
        mSeekTime = 0;
        setPause(true);
    }

    @Override
    public void onScrollingFinished(FlexSeerBarViewV2 seekBarView) {
        showToast(false, false);
        // The visible window may have moved, so its recorded ranges are queried again.
        mQVRServiceManager.queryChannelTimeline(mChannel.getGUID(), mSeekBarView.getStartTime() * 1000L, mSeekBarView.getEndTime() * 1000L);

        // Releasing on a future position warns and seeks to three minutes before now instead.
        if (getCurrentTimestamp() < mSeekBarView.getPosition())
            showToast(getString(R.string.can_not_play_future_recording));
        doPlaybackSeek(getCurrentTimestamp() < mSeekBarView.getPosition() ? getCurrentTimestamp() - 3 * 60 * 1000 : mSeekBarView.getPosition());
    }

    @Override
    public void onOverPlayback(FlexSeerBarViewV2 seekBarView) {
        // Past the licensed playback range this warns and pauses.
        showToast(R.string.license_warrning);
        setPause(true);
    }

    @Override
    public void onScalingStarted(FlexSeerBarViewV2 seekBarView) {
        // Scaling the timeline pauses playback until onScalingFinished resumes it.
        setPause(true);
    }

    @Override
    public void onScalingFinished(FlexSeerBarViewV2 seekBarView) {
        setPause(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting the fragment begins the timeline refresh, loads smart search results and seeks
        // to mSeekTime, which requests the first session.
        updateTimelineInfo(true);
        updateSmartSearchResult();
        doPlaybackSeek(mSeekTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTimelineInfo(true);
        updateSmartSearchResult();
        // On the first resume no session exists yet, so restartStream returns early. After a pause
        // it rebuilds the stream on the session that is still open.
        restartStream();
        showReconnectingHandler(!mQVRServiceManager.isConnected());
    }

    @Override
    public void onPause() {
        // Stops the stream and the timeline refresh; the session itself is not closed here.
        stopStream();
        updateTimelineInfo(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clears every pending handler callback, including the keep-alive and timeline chains,
        // before closing the session.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlaybackSessionId.length() > 0) {
            mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "close");
            mPlaybackSessionId = "";
        }
        stopStream();
        updateTimelineInfo(false);
        super.onDestroy();
    }

    protected void updateControlButtons() {
        if (mChannel == null)
            return;

        // Off the main thread, the whole update is posted to the UI thread and this call returns.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    updateControlButtons();
                }
            });
            return;
        }

        Iterator iterator = mMapButtons.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, View> entry = (Map.Entry) iterator.next();
            Integer id = entry.getKey();
            View view = entry.getValue();
            try {
                // The play/pause icon shows the action available: play while paused and pause
                // while playing, with fullscreen variants.
                if (id == R.id.btnPlayPause && view instanceof ImageButton) {
                    if (isFullscreen())
                        ((ImageButton) view).setImageResource(mVideoView.isPaused() ? R.drawable.single_view_button_play_fullscreen : R.drawable.single_view_button_pause_fullscreen);
                    else
                        ((ImageButton) view).setImageResource(mVideoView.isPaused() ? R.drawable.single_view_button_play : R.drawable.single_view_button_pause);
                }
                else if(id == R.id.btnExport) {
                    // Export shows only for exportable channels outside smart search mode. Smart
                    // search shows only when the service supports it for this channel, the zoom
                    // buttons follow the seek bar's canBeZoom, and rewind appears pressed while
                    // the direction is -1.
                    view.setVisibility((isChannelExportable() && !isSmartSearchMode()) ? View.VISIBLE : View.GONE);
                }
                else if(id == R.id.btnSmartSearch) {
                    view.setVisibility(mQVRServiceManager.isSupportSmartSearch(mChannel) ? View.VISIBLE : View.GONE);
                }
                else if(id==R.id.btnZoomIn)
                {
                    ((ImageButton)view).setEnabled(mSeekBarView.canBeZoom(true));
                }
                else if(id==R.id.btnZoomOut)
                {
                    ((ImageButton)view).setEnabled(mSeekBarView.canBeZoom(false));
                }
                else if(id==R.id.btnRewind) {
                    ((ImageButton) view).setPressed(mPlaybackDirection == -1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }



        try {
            // Audio status is 2 when audio is both permitted and recorded, otherwise 0.
            mVideoOSDView.setAudioStatus(mChannel.isAudioAuthentication() && mChannel.isAudioRecordingSupport() ? 2 : 0);

            // Brings the view's fisheye mode in line with the mount type chosen in
            // notifyStreamInfo, using the last frame size.
            if (mStreamFisheyeMountType != mVideoView.getMountType())
                mVideoView.setFisheyeDirectMode(mChannel.getUMSID(), mStreamFisheyeMountType, nStreamFrameWidth, nStreamFrameHeight);

            // mPlaybackSpeed 5 reads "0.5 X" and 160 reads "16.0 X".
            mtvSpeed.setText(String.format("%.1f X", mPlaybackSpeed / 10.0d));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doButtonAction(int id) {
        String action = "";
        try {
            switch (id) {
                case R.id.btnPlayPause:
                    setPause(!mVideoView.isPaused());
                    action = "btnPlayPause";
                    break;
                case R.id.btnSnapshot: {
                    ArrayList<String> permissionList = new ArrayList();

                    // On Android 13 (Tiramisu) and later the media read permissions are requested,
                    // before it write external storage. Request code 1 is snapshot, 2 is export
                    // and 3 is smart search export.
                    if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                        permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
                        permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
                    } else
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // afterCheckPermissions in this class handles only code 3, so the answer for
                    // code 1 is left to the base class.
                    checkPermission(1, permissionList);

                    action = "btnSnapshot";
                    break;
                }
                case R.id.btnRewind:
                    // Direction is sent only with a session request, so a toggle needs a new
                    // session.
                    mPlaybackDirection = mPlaybackDirection == 1 ? -1 : 1;
                    renewPlaybackSessionId();
                    action = "btnRewind";
                    break;
                case R.id.btnRewind5s:
                    // Jumps 5000 ms from the seek bar position. A forward jump that lands at or
                    // after now is refused by doPlaybackSeek, and nothing changes.
                    doPlaybackSeek(mSeekBarView.getPosition() - 5 * 1000);
                    action = "btnRewind5s";
                    break;
                case R.id.btnForward5s:
                    doPlaybackSeek(mSeekBarView.getPosition() + 5 * 1000);
                    action = "btnForward5s";
                    break;
                // In smart search mode next and previous step between search results, otherwise
                // between events; both times come from the seek bar.
                case R.id.btnNextEvent:
                    if (isSmartSearchMode()) {
                        doPlaybackSeek(mSeekBarView.getSearchResultTime(true));
                        action = "btnNextResult(SmartSearch)";
                    } else {
                        doPlaybackSeek(mSeekBarView.getEventTime(true));
                        action = "btnNextEvent";
                    }
                    break;
                case R.id.btnPreEvent:
                    if (isSmartSearchMode()) {
                        doPlaybackSeek(mSeekBarView.getSearchResultTime(false));
                        action = "btnPreResult(SmartSearch)";
                    } else {
                        doPlaybackSeek(mSeekBarView.getEventTime(false));
                        action = "btnPreEvent";
                    }
                    break;
                case R.id.btnZoomIn:
                    mSeekBarView.zoomIn();
                    action = "btnZoomIn";
                    break;
                case R.id.btnZoomOut:
                    mSeekBarView.zoomOut();
                    action = "btnZoomOut";
                    break;
                case R.id.btnExport: {
                    ArrayList<String> permissionList = new ArrayList();

                    if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                        permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
                        permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
                    } else
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    checkPermission(2, permissionList);

                    action = "btnExport";
                    break;
                }
                case R.id.btnSmartSearch: {
                    // In smart search mode the button toggles the result panel; otherwise it
                    // starts the smart search flow.
                    if (isSmartSearchMode() && mViewSearchResult != null)
                        mViewSearchResult.setVisibility(mViewSearchResult.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    else
                        onSmartSearchBtnClicked();
                    action = "btnSmartSearch";
                    break;
                }
            }

            Log.d("doButtonAction", action);
            // Every action ends with a button refresh, so icons follow the new pause, direction
            // and zoom state.
            updateControlButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ArrayList<Integer> getActionButtonIdList() {
        // These ids become click targets in init; any id the layout lacks is skipped there.
        ArrayList<Integer> viewIds = new ArrayList();
        viewIds.add(R.id.btnPlayPause);
        viewIds.add(R.id.btnForward5s);
        viewIds.add(R.id.btnRewind5s);
        viewIds.add(R.id.btnRewind);
        viewIds.add(R.id.btnNextEvent);
        viewIds.add(R.id.btnPreEvent);
        viewIds.add(R.id.btnZoomIn);
        viewIds.add(R.id.btnZoomOut);
        viewIds.add(R.id.btnExport);
        viewIds.add(R.id.btnSmartSearch);
        viewIds.add(R.id.btnSnapshot);
        return viewIds;
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> task) {
        try {
            // Any smart search reply replaces the held result, even one without an "items" list.
            // Only a list of items is pushed to the views.
            if (task instanceof QuerySmartSearchResultTask && (mSmartSearchResult = ((QuerySmartSearchResultTask) task).getResult()).containsKey("items") && mSmartSearchResult.get("items") instanceof ArrayList) {
                mVideoView.setSmartSearchResult((ArrayList) mSmartSearchResult.get("items"));
                mVideoView.setSmartSearchROI(mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID));
                mSeekBarView.setSmartSearchResult((ArrayList) mSmartSearchResult.get("items"));
                // A new adapter is created for each reply, and the count label reads the adapter's
                // item count.
                mSmartSearchResultRecyclerView.setAdapter(new SmartSearchResultRecyclerViewAdapter(getActivity(), this, mSmartSearchItemTaskID, (ArrayList) mSmartSearchResult.get("items")));

                if (mMainView.findViewById(R.id.tvSearchResultNum) != null)
                    ((TextView) mMainView.findViewById(R.id.tvSearchResultNum)).setText(String.format(getString(R.string.search_results_num), String.valueOf(mSmartSearchResultRecyclerView.getAdapter().getItemCount())));
                mSeekBarView.setSmartSearchResult((ArrayList) mSmartSearchResult.get("items"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showDatePickerDialog() {
        try {
            // mMessageDialog is shared with the speed picker, so opening one dialog closes the
            // other.
            if (mMessageDialog != null) {
                mMessageDialog.dismiss();
                mMessageDialog = null;
            }
            // The picker starts at mSeekTime, or at now when it is zero, in the server time zone.
            Calendar calendar = Calendar.getInstance(mQVRServiceManager.getTimeZone());
            calendar.setTime(mSeekTime == 0 ? new Date() : new Date(mSeekTime));
            // Calendar field 13 is Calendar.SECOND, so the initial time has its seconds set to
            // zero.
            calendar.set(13, 0);

            mMessageDialog = DateTimePickerDialog
                    .with(getActivity())
                    .title(R.string.search_by_date)
                    .initial(calendar.getTime(), mQVRServiceManager.getTimeZone())
                    .recordingsOf(mChannel.getGUID())
                    .dayFilter(day -> {
                        // Days beyond the licensed playback range are refused with a warning.
                        if (mQVRServiceManager.isOverPlayback(day.getTime())) {
                            showToast(R.string.license_warrning);
                            return false;
                        }
                        return true;
                    })
                    .onApply(x -> {
                        // A future time, or one beyond the license, only warns. Otherwise the time
                        // is stored and sought, and the timeline is queried over the seek bar's
                        // total span on each side.
                        if (getCurrentTimestamp() < x.getTime()) {
                            showToast(getString(R.string.can_not_play_future_recording));
                            return;
                        }

                        if (mQVRServiceManager.isOverPlayback(x.getTime())) {
                            showToast(R.string.license_warrning);
                            return;
                        }
                        mDataPickerTime.setTimeZone(mQVRServiceManager.getTimeZone());
                        mDataPickerTime.setTime(x);
                        doPlaybackSeek(x.getTime());
                        // getTotalTime is in seconds, so with a total of 3600 a pick at time t
                        // queries t - 3600000 to t + 3600000 ms.
                        mQVRServiceManager.queryChannelTimeline(mChannel.getGUID(), x.getTime() - mSeekBarView.getTotalTime() * 1000L, x.getTime() + mSeekBarView.getTotalTime() * 1000L);
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSpeedSelectBtnClicked() {
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }

        ArrayList<String> arr = new ArrayList();
        int pos = -1;
        // Labels each speed as "%.1f X" of its tenths value; pos stays -1 when the current speed
        // is not in the list.
        for (int i = 0; i < mMapSpeedIdx.size(); i++) {
            arr.add(String.format("%.1f X", mMapSpeedIdx.get(i) / 10.0d));
            if (mPlaybackSpeed == mMapSpeedIdx.get(i)) {
                pos = i;
            }
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sortPanel = inflater.inflate(R.layout.widget_playback_speed_select, null, false);

        ListView lv_Speed = (ListView) sortPanel.findViewById(R.id.lv_speed);
        lv_Speed.setAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.layout_single_choose_item,
                R.id.textView1,
                arr.toArray(new String[arr.size()])));

        lv_Speed.setItemsCanFocus(true);
        lv_Speed.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        lv_Speed.setItemChecked(pos, true);
        // The tag carries the chosen index from opening until apply. A row tap replaces it with
        // the row id, which for an ArrayAdapter equals the row position.
        lv_Speed.setTag(pos);
        lv_Speed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                lv_Speed.setTag((int) id);
            }
        });

        AlertDialog.Builder alert = CommonFunctions.createAlertDialog(getActivity());
        alert.setCancelable(true);
        alert.setTitle(R.string.playback_speed);
        alert.setNegativeButton(getResources().getText(R.string.cancel), null);
        alert.setPositiveButton(getResources().getText(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Apply maps the index back to a speed and sends it. The "speed" reply then
                    // clears buffered frames and passes the rate to a GOP task; errors are caught,
                    // so the dialog still closes.
                    mPlaybackSpeed = mMapSpeedIdx.get((int) lv_Speed.getTag());
                    mQVRServiceManager.sendPlaybackCommand(mPlaybackSessionId, "speed", String.format("&speed=%d", mPlaybackSpeed));
                    updateControlButtons();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mMessageDialog.dismiss();
                mMessageDialog = null;
            }
        });

        alert.setView(sortPanel);
        mMessageDialog = alert.show();
    }

    /**
     * Returns 0 when the seek bar is not set up yet.
     */
    public long getSeekBarPosition() {
        try {
            if (mSeekBarView != null)
                return mSeekBarView.getPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getPlaybackStreamId() {
        return mPlaybackStreamId;
    }

    public int getPlaybackDirection() {
        return mPlaybackDirection;
    }

    public int getPlaybackSpeed() {
        return mPlaybackSpeed;
    }

    /**
     * Takes effect only at the next session request, since direction travels with
     * getPlaybackSession.
     */
    public void setPlaybackDirection(int n) {
        mPlaybackDirection = n;
    }

    /**
     * Takes effect at the next session reply or speed command; the open session keeps its rate
     * until then.
     */
    public void setPlaybackSpeed(int n) {
        mPlaybackSpeed = n;
    }

    public void setPlaybackStreamId(int n) {
        mPlaybackStreamId = n;
    }

    /**
     * A result row click seeks playback to the row's time.
     */
    public void OnSmartSearchResultItemClick(long position, long resultId) {
        doPlaybackSeek(position);
    }

    public void OnSmartSearchResultItemExportCheckPermission(long timeInMs) {
        // Stored because the permission answer arrives asynchronously and afterCheckPermissions
        // needs this time.
        mSmartSearchExportStartTime = timeInMs;

        ArrayList<String> permissionList = new ArrayList();

        if (QCL_AndroidVersion.isTiramisuOrLatter()) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        checkPermission(3, permissionList);
    }

    @Override
    protected void afterCheckPermissions(int requestCode, boolean isAllgranted) {
        super.afterCheckPermissions(requestCode, isAllgranted);
        if (requestCode == 3) {
            // Only the first answer is recorded, and later answers leave the status alone until
            // init resets it to -1. Export is attempted either way, and
            // doSmartSearchResultItemExport decides from the stored status.
            if (mExportPermissionGrantedStatus == -1)
                mExportPermissionGrantedStatus = isAllgranted ? 1 : 0;
            doSmartSearchResultItemExport(mSmartSearchExportStartTime);
        }
    }

    public void doSmartSearchResultItemExport(long timeInMs) {
        try {
            // Any status other than 1, including -1, shows the permission dialog with the storage
            // name filled in.
            if (mExportPermissionGrantedStatus != 1) {
                showPermissionDeniedDialog(String.format(getString(R.string.Applications_must_have_permission_to_access_saving_data_snapshots_and_exported_recordings), getString(R.string.Storage)));
                return;
            }

            // ExportActivity receives the channel GUID, the start time in ms and the output
            // folder; request code 10 identifies its result.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ExportActivity.class);
            intent.putExtra("CHANNEL_GUID", mChannel.getGUID());
            intent.putExtra("START_TIME", timeInMs);
            intent.putExtra("OUTPUT_FOLDER", mOutputFolder);
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showDetailDialog() {
        try {
            // Times use the server time zone with English formatting.
            SimpleDateFormat sdf = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.smartsearch_result_info_layout, null, false);

            int items = 0;
            if (mSmartSearchResult.get("items") instanceof ArrayList)
                items = ((ArrayList) mSmartSearchResult.get("items")).size();

            ((TextView) view.findViewById(R.id.tvSearchResultNum)).setText(String.format(getString(R.string.search_results_num), String.valueOf(items)));

            // The count label is first filled from the loaded items and then overwritten with the
            // task's stored "result_num".
            Map<String, Object> smartSearchTask = mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID);
            ((TextView) view.findViewById(R.id.tvSearchResultNum)).setText(String.format(getString(R.string.search_results_num), String.valueOf(((Integer) smartSearchTask.get("result_num")).intValue())));
            ((TextView) view.findViewById(R.id.tvStartTime)).setText(sdf.format((Long) smartSearchTask.get("start_time")));
            ((TextView) view.findViewById(R.id.tvDuration)).setText(GetDurationString((long) smartSearchTask.get("start_time"), (long) smartSearchTask.get("end_time")));

            String detectionOption = QVRServiceManager.getSmartSearchItemType(smartSearchTask);

            String detailOption = "";

            // Human detection adds upper-body filters: the first listed color, matched
            // case-insensitively against the color table, and a text flag joined with ", ".
            if (QVRServiceManager.getSmartSearchItemType(smartSearchTask).compareToIgnoreCase(getString(R.string.human_detection)) == 0) {
                try {
                    Map<String, Object> map = (Map) ((Map) smartSearchTask.get("smart_human_detection")).get("upper_body");
                    ArrayList<String> colorArr = null;

                    if (map.containsKey("color"))
                        colorArr = (ArrayList<String>) map.get("color");
                    else
                        colorArr = new ArrayList();

                    // Only the first color is shown, and a color with no match in the table adds
                    // nothing.
                    if (colorArr.size() > 0) {
                        String colorText = colorArr.get(0);
                        for (Map.Entry<Integer, String> entry : SmartSearchAddTaskFragment.mMapColorValue.entrySet()) {
                            if (colorText.compareToIgnoreCase(entry.getValue()) == 0) {
                                detailOption += "\n" + String.format("%s (%s)", getString(R.string.only_tops_with_this_color), getString(SmartSearchAddTaskFragment.mMapColorText.get(entry.getKey())));
                                break;
                            }
                        }
                    }

                    if (map.containsKey("text") && (boolean) map.get("text")) {
                        if (detailOption.length() > 0)
                            detailOption += ", ";
                        detailOption += getString(R.string.only_tops_with_text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (QVRServiceManager.getSmartSearchItemType(smartSearchTask).compareToIgnoreCase(getString(R.string.vehicle_search)) == 0) {
                try {
                    Map<String, Object> map = (Map) ((Map) smartSearchTask.get("vehicle_detection")).get("vehicle");
                    // Vehicle search lists each enabled vehicle type, with a newline before the
                    // first and ", " between them. "car" also gets its first color, or "all
                    // colors" when none is set.
                    for (Map.Entry<Integer, String> entry : SmartSearchAddTaskFragment.mMapVehicleType.entrySet()) {
                        if (map.containsKey(entry.getValue()) && map.get(entry.getValue()) instanceof Map) {
                            Map<String, Object> type_config = (Map<String, Object>) map.get(entry.getValue());
                            boolean useEnable = type_config.containsKey("enabled") ? (boolean) type_config.get("enabled") : false;

                            if (useEnable) {
                                if (detailOption.length() == 0)
                                    detailOption += "\n";
                                else
                                    detailOption += ", ";
                                detailOption += getString(SmartSearchAddTaskFragment.mMapVehicleTypeText.get(entry.getValue()));

                                if (entry.getValue().compareToIgnoreCase("car") == 0) {
                                    ArrayList<String> colorArr = null;

                                    if (type_config.containsKey("color"))
                                        colorArr = (ArrayList<String>) type_config.get("color");
                                    else
                                        colorArr = new ArrayList();

                                    if (colorArr.size() > 0) {
                                        String colorText = colorArr.get(0);
                                        for (Map.Entry<Integer, String> entry_color : SmartSearchAddTaskFragment.mMapColorValue.entrySet()) {
                                            if (colorText.compareToIgnoreCase(entry_color.getValue()) == 0) {
                                                detailOption += String.format(" (%s)", getString(SmartSearchAddTaskFragment.mMapColorText.get(entry_color.getKey())));
                                                break;
                                            }
                                        }
                                    } else
                                        detailOption += String.format(" (%s)", getString(R.string.all_color));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            ((TextView) view.findViewById(R.id.tvDetectionOption)).setText(detectionOption + detailOption);
            ((TextView) view.findViewById(R.id.tvSensitivity)).setText(QVRServiceManager.getSmartSearchSensitivityText((int) smartSearchTask.get("sensitivity")));

            // A skip count of 0 shows "none". Search times are stored in seconds and multiplied by
            // 1000 for GetDurationString.
            int skip = SmartSearchTaskFields.skipKeyFrameSkippedCount(smartSearchTask.get("skipped_key_frame"));
            ((TextView) view.findViewById(R.id.tvSkipFrames)).setText(skip == 0 ? getString(R.string.none) : String.valueOf(skip));
            ((TextView) view.findViewById(R.id.tvAnalyticTime)).setText(GetDurationString((int) smartSearchTask.get("start_search_time") * 1000, (int) smartSearchTask.get("end_search_time") * 1000));

            // Portrait uses a bottom sheet; any other orientation uses a side sheet.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setContentView(view);
                bottomSheetDialog.setCancelable(true);
                bottomSheetDialog.show();
            } else {
                SideSheetDialog sideSheetDialog = new SideSheetDialog(getActivity());
                sideSheetDialog.setContentView(view);
                sideSheetDialog.setCancelable(true);
                sideSheetDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the gap between two millisecond times as hours:minutes:seconds, with hours not
     * wrapped at 24. For example, 3725000 ms gives value 3725 and "01:02:05", and 100000 s gives
     * "27:46:40".
     */
    protected String GetDurationString(long timeInMS1, long timeInMS2) {
        long diff = timeInMS2 - timeInMS1;
        String ret = "";
        try {
            long value = diff / 1000;
            ret = String.format("%02d:%02d:%02d", value / 60 / 60, (value / 60) % 60, value % 60);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void OnSingleTapUp(View paramView, Object paramObject) {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public int getCurrentFunction() {
        return 1;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.single_view_fragment_playback;
    }

    @Override
    protected int getListenerFlag() {
        return 887;
    }

    /**
     * Returns false in this class, so each isFullscreen() branch above takes its windowed value.
     */
    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public boolean isLandscape() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Smart search mode uses its own menu resource; doOptionsItemSelected handles the detail
        // and snapshot ids.
        if (isSmartSearchMode()) {
            try {
                inflater.inflate(R.menu.smartsearch_playback_menu, menu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            super.doCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_detail:
                showDetailDialog();
                break;
            case R.id.action_snapshot:
                doButtonAction(R.id.btnSnapshot);
                break;
        }

        // The base handler still runs after either item and decides the return value.
        return super.doOptionsItemSelected(menuItem);
    }

}
