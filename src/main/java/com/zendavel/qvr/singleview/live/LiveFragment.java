/*
 * Shows one camera's live video and drives the controls around it: PTZ and preset buttons, two-way
 * audio, stream selection and a face-detection overlay with a result strip. init binds the views
 * and calls restartStream, which builds a QVRStreamTask with this fragment as its listener. The
 * task reports frame info through notifyStreamInfo and failures through notifyError and
 * notifyStreamEnd, which queue a restart delayed by StreamRetryPolicy. Server pushes arrive in
 * notifyServerUpdate, which re-posts itself to the main thread before touching views. Face results
 * are queued there and drained from notifyStreamInfo against frame timestamps, so the queue and
 * the last frame time are shared across threads. startFaceLiveIfAvailable runs from onResume and
 * must set the face server id before any face task can be subscribed.
 */
package com.zendavel.qvr.singleview.live;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.face.live.FaceDetectionOverlayView;
import com.zendavel.qvr.face.live.FaceLiveResultActionSheet;
import com.zendavel.qvr.face.live.FaceLiveResultRecyclerViewAdapter;
import com.zendavel.qvr.face.model.FaceDetection;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.face.nats.IvaService;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.PanguFisheyeSupportTable;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.GetCacheImageInterface;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;
import com.zendavel.qvr.singleview.base.QAudioRecordProgressBar;
import com.zendavel.qvr.singleview.base.QOSDSurfaceViewV2;
import com.zendavel.qvr.singleview.base.QPTZPanelViewV2;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * QVRStreamTask is built with this fragment as its listener, so the notify* overrides below
 * receive its stream callbacks. The PTZ panel calls back into doPTZ, and the audio record bar
 * calls back into errorGetToken, onConnected, onPause(boolean) and OnSingleTapUp.
 */
public class LiveFragment extends BaseFragmentWithHeader implements QPTZPanelViewV2.PTZDelegateInterface, QAudioRecordProgressBar.QAudioRecordPanelViewInterface {

    /**
     * Index of the stream requested from the camera. init loads it from the per-channel
     * preference, and the stream dialog and setLiveStreamId change it. restartStream reads it only
     * when it builds the next QVRStreamTask, so a new value has no effect until the stream is
     * restarted.
     */
    protected int mLiveStreamId = 0;
    protected View mLayoutPTZControl = null;
    protected QPTZPanelViewV2 mPTZControl = null;
    protected ImageButton mBtnPreset = null;
    protected ImageButton mBtnAutoCruising = null;
    protected ImageButton mBtnZoomIn = null;
    protected ImageButton mBtnZoomOut = null;
    protected ImageButton mBtnFocusFar = null;
    protected ImageButton mBtnFocusNear = null;
    protected ImageButton mBtnHome = null;
    protected ImageButton mBtnAutoFocus = null;
    /**
     * Push-to-talk image. Pressing it resumes sending and releasing it pauses sending.
     * setAudioOutRecording(false) and errorGetToken hide it.
     */
    protected ImageView mTouchMicrophone = null;
    protected ImageButton mBtnMicrophone = null;
    protected QAudioRecordProgressBar mAudioRecordProgressBar = null;
    /**
     * One slot shared by the preset dialog and the stream dialog. Each dismisses whatever the slot
     * holds before it shows its own, so at most one of them is open.
     */
    protected AlertDialog mMessageDialog = null;

    /**
     * Set by onMicrophoneBtnClicked just before recording starts, and cleared by onConnected,
     * errorGetToken and setAudioOutRecording(false). While it is true, updateControlButtons shows
     * the animated speaker drawable instead of the normal microphone icon.
     */
    protected boolean mIsTwoWayAudioConnecting = false; //during two-way audio is connecting
    /**
     * Passed to each new QVRStreamTask to switch stream audio on or off. It starts from the
     * channel's audio permission, and setAudioEnable changes it and also pushes it to the running
     * task.
     */
    private boolean mIsAudioEnable = false;
    /**
     * Time of the last ACTION_DOWN on the microphone button in walkie-talkie mode, used to measure
     * the press length on ACTION_UP.
     */
    private long mMicrophoneButtonDownTime = 0;
    /**
     * A release less than this many milliseconds after the press counts as a quick click. For
     * example, down at t and up at t+250 is a click that toggles the session, while up at t+400
     * only pauses sending.
     */
    private static final long MICROPHONE_LONG_PRESS_THRESHOLD = 300;
    /**
     * Read once in init from the service manager; a later change to the setting is picked up only
     * when init runs again.
     */
    private boolean mIsWalkieTalkieMode = false;
    /**
     * Set each time restartStream starts a stream task. The low-fps warning waits
     * LOW_FPS_WARMUP_MS past this value, and 0 means no stream task has started yet.
     */
    private long mStreamStartTime = 0;

    // Face AI detection live overlay.
    private static final long FACE_OVERLAY_RENDER_DELAY_MS = 1200;
    /**
     * After the most recent paint, the boxes stay on screen for this long. Each new paint restarts
     * the timer, so a steady flow of results keeps them visible.
     */
    private static final long FACE_OVERLAY_HIDE_AFTER_LAST_MS = 800;
    /**
     * Upper bound on queued face results. When an add pushes the size to 151, the oldest entries
     * are polled from the head until 150 remain.
     */
    private static final int FACE_PENDING_CAP = 150;
    /**
     * Buffer handed to the stream task's PTS-paced buffer for streams outside Center; Center
     * streams get 0.
     */
    private static final long LIVE_JITTER_BUFFER_MS = 800;
    /**
     * Frame timestamps at or below this value are not used for face matching. They neither set
     * mLastFramePtsMs nor drain the queue.
     */
    private static final long MIN_PLAUSIBLE_EPOCH_MS = 946684800000L; // 2000-01-01
    /**
     * Minimum time in milliseconds from mStreamStartTime before a low frame rate triggers the
     * warning.
     */
    private static final long LOW_FPS_WARMUP_MS = 5000;
    /**
     * Written on the main thread and also read in notifyStreamInfo, which hands UI work to
     * runOnUiThread; volatile makes each write visible to that reader. A null value means no face
     * task is subscribed, and the PTS path in notifyStreamInfo stays off.
     */
    private volatile String mActiveFaceTaskId = null;
    /**
     * Subject of the subscribed task. notifyServerUpdate accepts a FaceLiveResult only when the
     * result's subject equals this value.
     */
    private volatile String mActiveFaceSubject;
    /**
     * Set by startFaceLiveIfAvailable and cleared by stopFaceLive. While it is null,
     * subscribeFaceTask returns early and faceTasksForCurrentChannel returns an empty list.
     */
    private String mActiveFaceServerId = null;
    /**
     * Task id waiting to be re-subscribed. restoreFaceTaskIfPending clears it only after the task
     * shows up in the channel's list, and an explicit unsubscribe drops it.
     */
    private String mRestoreFaceTaskId = null;
    private FaceDetectionOverlayView mFaceOverlay;
    private RecyclerView mFaceLivePanel;
    private FaceLiveResultRecyclerViewAdapter mFaceLiveAdapter;
    private ImageButton mBtnFaceAi;
    /**
     * Kept so stopFaceLive can dismiss the task picker if it is still open.
     */
    private Dialog mFaceTaskDialog;
    /**
     * Runs the delayed fallback paints and the hide timer on the main thread. clearFaceLiveViews
     * removes all of its callbacks at once, so queued paints are dropped together with the hide
     * timer.
     */
    private final Handler mFaceOverlayHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Supplies the delay before each retry. It is reset in init, in onResume and after a stream
     * change, and told about each stream start in notifyStreamInfo.
     */
    private final StreamRetryPolicy mStreamRetryPolicy = new StreamRetryPolicy();
    /**
     * Main-thread handler that holds at most one pending stream restart.
     */
    private final Handler mStreamRetryHandler =
            new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a queued retry before a new one is
     * posted or when the fragment pauses.
     */
    private final Runnable mStreamRetryRunnable = this::restartStream;
    /**
     * Asks the policy for the next delay, drops any retry already queued and posts restartStream
     * after that delay. If notifyError and notifyStreamEnd both fire for one failure, only the
     * later-scheduled restart remains.
     */
    private void scheduleStreamRetryAfterFailure() {
        long delay = mStreamRetryPolicy.onFailureGetDelayMs();
        mStreamRetryHandler.removeCallbacks(mStreamRetryRunnable);
        mStreamRetryHandler.postDelayed(mStreamRetryRunnable, delay);
    }

    //region BaseFragmentWithHeader implementation

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.single_view_fragment_live;
    }

    @Override
    public int getCurrentFunction() {
        return 0;
    }

    @Override
    protected int getListenerFlag() {
        return 25351;
    }

    @Override
    protected ArrayList<Integer> getActionButtonIdList() {
        // Every id in this list that exists in the layout gets a click listener that calls
        // doButtonAction and is stored in mMapButtons under its id. updateControlButtons later
        // looks up btnStream, btnExport and btnSmartSearch there; the method builds a fresh list
        // on each call.
        ArrayList<Integer> buttonIdList = new ArrayList<Integer>();
        buttonIdList.add(R.id.btnSnapshot);
        buttonIdList.add(R.id.btnStream);
        buttonIdList.add(R.id.btnShare);
        buttonIdList.add(R.id.btnExport);
        buttonIdList.add(R.id.btnSmartSearch);
        buttonIdList.add(R.id.btnPreset);
        buttonIdList.add(R.id.btnAutoCruising);
        return buttonIdList;
    }

    @Override
    public void notifyServerUpdate(final int group, final Object data, final String command) {
        // Any exception raised in the branches below is printed and swallowed, so a bad update
        // never propagates to the caller.
        try {
            // A detached fragment has no activity to post to or finish, so the update is dropped.
            if (getActivity() == null)
                return;
            // Called from other threads as well. The update is re-posted unchanged to the UI
            // thread and this call returns, so every branch below runs on the main thread.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyServerUpdate(group, data, command);
                    }
                });
                return;
            }

            // face (IVA) messages
            if (group == 24576) {
                // This command means the face task list changed. A pending restore is retried and
                // the button's visibility is recomputed from the new list.
                if ("FACE_SERVICES".equals(command)) {
                    restoreFaceTaskIfPending();
                    refreshFaceAiButton();
                } else if (data instanceof FaceLiveResult) {
                    FaceLiveResult result = (FaceLiveResult) data;
                    // Results are applied only when they belong to the subscribed task's subject
                    // and carry this fragment's channel GUID. Results for other cameras or tasks
                    // are ignored.
                    if (mActiveFaceSubject != null && mActiveFaceSubject.equals(result.subject)
                            && mChannel != null && result.channelID != null
                            && result.channelID.equals(mChannel.getGUID())) {
                        // Only results that contain boxes go to the overlay. An empty result does
                        // not clear it; mFaceOverlayHideRunnable does that 800 ms after the last
                        // paint.
                        if (mFaceOverlay != null && !result.getDetections().isEmpty()) {
                            enqueueFaceDetections(result);
                        }
                        // Results without a resultID are drawn on the overlay but never added to
                        // the strip.
                        if (mFaceLiveAdapter != null
                                && result.resultID != null && !result.resultID.isEmpty()) {
                            // Measured before prepend, because inserting at the head shifts which
                            // item is first fully visible.
                            boolean atHead = isFaceLivePanelAtHead();
                            mFaceLiveAdapter.prepend(result);
                            if (mFaceLivePanel != null) {
                                mFaceLivePanel.setVisibility(View.VISIBLE);
                                if (atHead) {
                                    // at the top → keep the newest result in view
                                    mFaceLivePanel.scrollToPosition(0);
                                }
                                // scrolled down → leave position untouched
                            }
                        }
                    }
                }
                return;
            }

            // The remaining groups touch the video and control views, which exist only after init
            // has bound them.
            if (mVideoView == null) {
                return;
            }

            // Group 1 refreshes the control states, the auto-cruising button and the camera type
            // icon.
            if (group == 1) {
                updateControlButtons();
                updateAutoCruisingStatus();
                updateCameraTypeIcon();
            } else if (group == 2) {
                if (data instanceof ArrayList) {
                    // For the entry whose GUID matches this channel: a retrieve value of 1 or
                    // missing live authentication on mChannel closes the activity with a toast. A
                    // changed mount type in live mode resets the stored fisheye type, so the next
                    // frame decides it again.
                    ArrayList<QVRChannelEntry> entrys = (ArrayList<QVRChannelEntry>) data;
                    for (QVRChannelEntry channel : entrys) {
                        if (channel.getGUID().compareTo(mChannel.getGUID()) == 0) {
                            if (channel.getRetrieve() == 1) {
                                showToast(R.string.Camera_removed);
                                getActivity().finish();
                                return;
                            } else {
                                if (channel.getGUID().compareTo(mChannel.getGUID()) == 0) {
                                    if (mChannel.isLiveAuthentication() == false) {
                                        //do something when live authtication changed
                                        showToast(R.string.No_permission_to_access_channel);
                                        getActivity().finish();
                                        return;
                                    }
                                    if (channel.getMountType() != mStreamFisheyeMountType && isLiveMode()) {
                                        mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN; // reset the stream fisheye mount type in live mode, to re-determine the correct one when the next recv'd frame come
                                    }
                                    updateAutoCruisingStatus();
                                    updateControlButtons();
                                }
                            }
                        }
                    }
                    // The channel is looked up again after the loop. If the service manager no
                    // longer knows the GUID, it is treated as removed.
                    QVRChannelEntry channel = mQVRServiceManager.getChannel(mChannel.getGUID());
                    if (channel == null) {
                        showToast(R.string.Camera_removed);
                        getActivity().finish();
                        return;
                    }
                }

                // Runs for every group 2 update, whether or not it carried a channel list.
                updateChannelStatus();
                updateCameraTypeIcon();
            } else if (group == 5) {
                updateChannelStatus();
                // Icon type 1 is the state that restartStream shows with the error icon; an active
                // two-way audio session is ended when it appears.
                if (mChannel.getChannelConnectionStatusIconType() == 1) {
                    setAudioOutRecording(false);
                }
            } else if (group == 512) {
                // Group 512 only hides the reconnecting indicator.
                showReconnectingHandler(false);
            } else if (group == 256) {
                // In group 256, a QPangu whose reconnect has finished clears its reconnect flag
                // and closes the activity; otherwise the indicator is shown. Any data that is not
                // a QPangu also closes the activity.
                if (data != null && data instanceof QPangu) {
                    QPangu pangu = (QPangu) data;
                    if (pangu.isReconnectOver()) {
                        pangu.setReconnect(false);
                        showReconnectingHandler(false);
                        getActivity().finish();
                        return;
                    }

                    showReconnectingHandler(true);
                } else {
                    showReconnectingHandler(false);
                    getActivity().finish();
                    return;
                }
            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    protected boolean init(ViewGroup root) {
        // Returns false when there is no channel or when any step throws, and true once the stream
        // has been started. Views are bound first, the channel-driven state is refreshed next, and
        // the stream starts last.
        try {

            if (mChannel == null) {
                return false;
            }
            mIsAudioEnable = mChannel.isAudioAuthentication();
            mVideoView = (QVideoSurfaceView) root.findViewById(R.id.VideoView);
            mVideoOSDView = (QOSDSurfaceViewV2) root.findViewById(R.id.VideoViewOSD);
            mFaceOverlay = (FaceDetectionOverlayView) root.findViewById(R.id.VideoFaceOverlay);
            mBtnFaceAi = (ImageButton) root.findViewById(R.id.btnFaceAi);
            if (mBtnFaceAi != null) {
                mBtnFaceAi.setOnClickListener(v -> onFaceAiClicked());
            }

            mFaceLivePanel = (RecyclerView) root.findViewById(R.id.FaceLiveResultPanel);
            if (mFaceLivePanel != null) {
                mFaceLivePanel.setLayoutManager(
                        new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                // The face server id is resolved once here and captured as a final string ("" when
                // none), so the adapter and the action sheet keep this id even if the face server
                // changes later.
                String faceServerId = resolveFaceServerId();
                String faceServerIdFinal = faceServerId != null ? faceServerId : "";
                // The adapter loads each thumbnail through this callback, which asks the service
                // manager for an image URI built from the server id and the result's resultID and
                // subject.
                mFaceLiveAdapter = new FaceLiveResultRecyclerViewAdapter(faceServerIdFinal,
                        r -> mQVRServiceManager.getFaceResultImageUri(
                                faceServerIdFinal, r.resultID, r.subject));
                mFaceLiveAdapter.setOnItemClickListener(
                        (pos, r) -> FaceLiveResultActionSheet.show(getContext(), r, faceServerIdFinal));
                mFaceLivePanel.setAdapter(mFaceLiveAdapter);
            }

            // isFullscreen returns false in this class, so the OSD gets a black background, an x
            // offset of 16 and a y offset of 30 unless a subclass overrides it.
            mVideoOSDView.setBackground(isFullscreen() ? 0 : Color.BLACK);
            mVideoOSDView.setZOrderOnTop(true);
            mVideoOSDView.setXOffset(isFullscreen() ? 0 : 16);
            mVideoOSDView.setLandscape(isFullscreen());

            mVideoView.setPaused(false);
            mVideoView.setOSDYOffset(isFullscreen() ? 60 : 30);

            mVideoView.setDelegateParam(mChannel);
            mVideoView.setDelegate((LivePlaybackActivity) getActivity());
            // The stored display type is used directly as an index into ScaleType's values, so it
            // has to lie inside that enum's range.
            mVideoView.setScaleType(QVideoSurfaceView.ScaleType.values()[mQVRServiceManager.getDisplayType()]);

            mLayoutPTZControl = root.findViewById(R.id.layout_ptz);
            mPTZControl = (QPTZPanelViewV2) root.findViewById(R.id.PTZControlPanel);
            mPTZControl.setDelegate(this);
            mPTZControl.setPTZCapability(mChannel.getPTZCapbility());

            // create microphone button
            mBtnMicrophone = (ImageButton) root.findViewById(R.id.btnMicrophone);
            // The microphone button uses a touch listener instead of a click, so that
            // walkie-talkie mode can measure how long it is held.
            mBtnMicrophone.setOnTouchListener(mMicrophoneOnTouchListener);

            mIsWalkieTalkieMode = mQVRServiceManager.isEnableWalkieTalkieMode();
            mAudioRecordProgressBar = (QAudioRecordProgressBar) root.findViewById(R.id.audio_record_control);
            mAudioRecordProgressBar.setChannel(mChannel);
            mAudioRecordProgressBar.setDelegate(this);

            mBtnPreset = (ImageButton) root.findViewById(R.id.btnPreset);
            mBtnAutoCruising = (ImageButton) root.findViewById(R.id.btnAutoCruising);

            mBtnZoomIn = (ImageButton) root.findViewById(R.id.IDBTN_ZOOM_IN);
            mBtnZoomOut = (ImageButton) root.findViewById(R.id.IDBTN_ZOOM_OUT);

            mBtnFocusFar = (ImageButton) root.findViewById(R.id.IDBTN_FOCUS_FAR);
            mBtnFocusNear = (ImageButton) root.findViewById(R.id.IDBTN_FOCUS_NEAR);
            mBtnHome = (ImageButton) root.findViewById(R.id.IDBTN_HOME);
            mBtnAutoFocus = (ImageButton) root.findViewById(R.id.IDBTN_FOCUS_AF);

            mBtnZoomIn.setOnTouchListener(mPTZOnTouchListener);
            mBtnZoomOut.setOnTouchListener(mPTZOnTouchListener);
            mBtnFocusFar.setOnTouchListener(mPTZOnTouchListener);
            mBtnFocusNear.setOnTouchListener(mPTZOnTouchListener);
            mBtnHome.setOnTouchListener(mPTZOnTouchListener);
            mBtnAutoFocus.setOnTouchListener(mPTZOnTouchListener);

            // Ids missing from the inflated layout are skipped, so layouts may leave out any of
            // these buttons.
            for (int i = 0; i < getActionButtonIdList().size(); i++) {
                if (root.findViewById(getActionButtonIdList().get(i)) != null) {
                    View btn = root.findViewById(getActionButtonIdList().get(i));
                    if (btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int viewId = v.getId();
                                doButtonAction(viewId);
                            }
                        });

                        mMapButtons.put(btn.getId(), btn);
                    }
                }
            }

            // Must be loaded before restartStream, which builds the task from mLiveStreamId.
            mLiveStreamId = mQVRServiceManager.getChannelLiveStreamPref(mChannel);

            mTouchMicrophone = (ImageView) root.findViewById(R.id.fabMicrophone);
            mTouchMicrophone.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (mAudioRecordProgressBar == null)
                            return false;

                        // Only DOWN and UP are handled, as resume and pause. Other actions,
                        // including CANCEL, fall through to return false.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mTouchMicrophone.setSelected(true);
                            mAudioRecordProgressBar.pause(false);
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            mTouchMicrophone.setSelected(false);
                            mAudioRecordProgressBar.pause(true);
                            return true;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    return false;
                }
            });

            // On large screens the lock button is hidden. Otherwise each tap flips the activity's
            // orientation lock, and the button's selected state mirrors the new value.
            if (root.findViewById(R.id.btnLockUILayout) != null) {
                try {
                    final LivePlaybackActivity livePlaybackActivity = (LivePlaybackActivity) getActivity();
                    if (livePlaybackActivity != null) {
                        final ImageButton btnLockUILayout = (ImageButton) root.findViewById(R.id.btnLockUILayout);
                        if (LargeScreenMode.isLargeScreen(livePlaybackActivity)) {
                            btnLockUILayout.setVisibility(View.GONE);
                        } else {
                            btnLockUILayout.setSelected(livePlaybackActivity.isLockOrientation());
                            btnLockUILayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    boolean isLockOrientation = livePlaybackActivity.isLockOrientation();
                                    btnLockUILayout.setSelected(!isLockOrientation);
                                    livePlaybackActivity.setLockOrientation(!isLockOrientation);
                                }
                            });
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Status, controls and the camera icon are refreshed before the stream starts, so the
            // first frame callback finds the views in their current state.
            updateChannelStatus();
            updateControlButtons();
            updateCameraTypeIcon();

            // The policy is reset before this first start, as in onResume and after a stream
            // change.
            mStreamRetryPolicy.reset();
            restartStream();
            return true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    @Override
    protected void deinit() {
        // Face subscriptions and their views are torn down before the base class deinitializes.
        stopFaceLive();
        super.deinit();
    }

    //endregion

    //region Live Fragment implementation

    private void startFaceLiveIfAvailable() {
        // Returns without effect when face recognition is unsupported or no face server can be
        // resolved. Otherwise it records the server, starts face live for it, retries a pending
        // restore and refreshes the button, in that order, because the latter two need
        // mActiveFaceServerId.
        if (!mQVRServiceManager.isSupportFaceRecognition()) {
            return;
        }
        String uid = resolveFaceServerId();
        if (uid == null) {
            return;
        }
        mActiveFaceServerId = uid;
        mQVRServiceManager.startFaceLiveForServer(mActiveFaceServerId);
        // Re-subscribe a face task handed over via setRestoreFaceTaskId.
        restoreFaceTaskIfPending();
        refreshFaceAiButton();
    }

    /**
     * Outside Center login the session server is used; under Center the
     * autonomy serving this camera is resolved.
     */
    private String resolveFaceServerId() {
        // Under a Center login the autonomy serving this channel is used, and the method returns
        // null when none is found, with no fallback to the session server. Otherwise the session
        // server's unique id is used, or null when there is no server.
        if (CenterSessionStore.isLoggedIn() && mChannel != null) {
            CenterAutonomy a =
                    CenterTopology.findAutonomyByChannelGuid(mChannel.getGUID());
            return a != null ? a.autonomyId : null;
        }
        if (mQVRServiceManager.getServer() != null) {
            return mQVRServiceManager.getServer().getUniqueID();
        }
        return null;
    }

    /** Face tasks selectable for the current channel. */
    private List<IvaService> faceTasksForCurrentChannel() {
        // Returns a new list on every call. It is empty when no server is active, the channel is
        // missing or its GUID is null. Null services and services not selectable for this
        // channel's GUID are left out.
        List<IvaService> out = new ArrayList<>();
        if (mActiveFaceServerId == null || mChannel == null) {
            return out;
        }
        String channelGuid = mChannel.getGUID();
        if (channelGuid == null) {
            return out;
        }
        for (IvaService svc : mQVRServiceManager.getFaceServicesForServer(mActiveFaceServerId)) {
            if (svc != null && svc.isSelectableFor(channelGuid)) {
                out.add(svc);
            }
        }
        return out;
    }

    /**
     * Re-subscribes the face task that was active before the fragment was
     * recreated, once it is listed for this channel.
     */
    private void restoreFaceTaskIfPending() {
        // Does nothing while a task is already active. The pending id is cleared only when a match
        // is found, so it survives FACE_SERVICES updates that do not list it yet.
        if (mRestoreFaceTaskId == null || mActiveFaceTaskId != null) {
            return;
        }
        for (IvaService svc : faceTasksForCurrentChannel()) {
            if (mRestoreFaceTaskId.equals(svc.taskId())) {
                mRestoreFaceTaskId = null;
                subscribeFaceTask(svc);
                return;
            }
        }
    }

    /**
     * Re-sends the subscription of the active task if it is still listed and
     * updates the face AI button's visibility and selection.
     */
    private void refreshFaceAiButton() {
        if (mBtnFaceAi == null) {
            return;
        }
        // If the active task is still listed, its subscription is sent again. If it is no longer
        // listed, nothing is sent, but the button stays visible and selected so the task can still
        // be stopped.
        List<IvaService> covering = faceTasksForCurrentChannel();
        if (mActiveFaceTaskId != null) {
            for (IvaService svc : covering) {
                if (mActiveFaceTaskId.equals(svc.taskId())) {
                    mQVRServiceManager.subscribeFaceTask(mActiveFaceServerId,
                            mActiveFaceTaskId, true);
                    break;
                }
            }
        }
        // Hidden when there's nothing to pick AND no task is active;
        // stays visible while a task is active so it can be stopped.
        boolean hide = covering.isEmpty() && (mActiveFaceTaskId == null);
        mBtnFaceAi.setVisibility(hide ? View.GONE : View.VISIBLE);
        mBtnFaceAi.setSelected(mActiveFaceTaskId != null);
    }

    public String getActiveFaceTaskId() {
        // Null when no face task is subscribed.
        return mActiveFaceTaskId;
    }

    public void setRestoreFaceTaskId(String taskId) {
        // Takes effect through restoreFaceTaskIfPending, and only after the current task (if any)
        // has been cleared by stopFaceLive; unsubscribeFaceTask discards it.
        mRestoreFaceTaskId = taskId;
    }

    private void onFaceAiClicked() {
        // The button works as a toggle: with a task active, a tap unsubscribes without showing the
        // picker. With no eligible tasks, or when detached, the tap does nothing.
        if (mActiveFaceTaskId != null) {
            unsubscribeFaceTask();
            return;
        }
        List<IvaService> eligible = faceTasksForCurrentChannel();
        if (eligible.isEmpty() || getContext() == null) {
            return;
        }
        CharSequence[] items = new CharSequence[eligible.size()];
        for (int i = 0; i < eligible.size(); i++) {
            items[i] = eligible.get(i).displayName();
        }
        // A one-element array, so the item and OK lambdas can share and change the chosen index.
        // The first item is preselected.
        final int[] checked = {0};
        mFaceTaskDialog = CommonFunctions.createAlertDialogV2(getContext())
                .setTitle(R.string.face_label_task)
                .setSingleChoiceItems(items, checked[0], (d, which) -> checked[0] = which)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // Guards the index before it is used to pick a service from eligible.
                    if (checked[0] >= 0 && checked[0] < eligible.size()) {
                        subscribeFaceTask(eligible.get(checked[0]));
                    }
                })
                .show();
    }

    private void subscribeFaceTask(IvaService svc) {
        // Without a resolved face server nothing can be subscribed, so the call is ignored.
        if (mActiveFaceServerId == null) {
            return;
        }
        // Re-subscribing the same task skips the unsubscribe and only sends the subscription
        // again.
        if (mActiveFaceTaskId != null && !mActiveFaceTaskId.equals(svc.taskId())) {
            // Switching tasks — drop the old subscription first.
            mQVRServiceManager.unsubscribeFaceLiveOverlay(mActiveFaceServerId,
                    mActiveFaceTaskId);
        }
        mActiveFaceTaskId = svc.taskId();
        mActiveFaceSubject = svc.subjName;
        mQVRServiceManager.subscribeFaceTask(mActiveFaceServerId, mActiveFaceTaskId, true);
        // The overlay is shown right away, but the result strip appears only when the first result
        // with a resultID arrives.
        if (mFaceOverlay != null) {
            mFaceOverlay.clear();
            mFaceOverlay.setVisibility(View.VISIBLE);
        }
        refreshFaceAiButton();
    }

    private void unsubscribeFaceTask() {
        // The server is told only when both ids are known; the local state and views are cleared
        // in every case.
        if (mActiveFaceServerId != null && mActiveFaceTaskId != null) {
            mQVRServiceManager.unsubscribeFaceLiveOverlay(mActiveFaceServerId, mActiveFaceTaskId);
        }
        mActiveFaceTaskId = null;
        mActiveFaceSubject = null;
        mRestoreFaceTaskId = null; // explicit stop overrides any pending restore
        clearFaceLiveViews();
        refreshFaceAiButton();
    }

    private void clearFaceLiveViews() {
        // Removing every callback also cancels fallback paints that are still waiting, so no box
        // from the old task appears after the views are cleared.
        mFaceOverlayHandler.removeCallbacksAndMessages(null);
        resetFacePtsState();
        if (mFaceOverlay != null) {
            mFaceOverlay.clear();
            mFaceOverlay.setVisibility(View.GONE);
        }
        if (mFaceLivePanel != null) {
            mFaceLivePanel.setVisibility(View.GONE);
        }
        if (mFaceLiveAdapter != null) {
            mFaceLiveAdapter.clear();
        }
    }

    // ======= PTS-matched overlay =======
    //
    // Face results are queued and painted when a decoded frame with a PTS at
    // or after the result's time arrives. Without frame PTS or result time
    // they are painted after a fixed delay instead.

    /** Queues a face result for PTS matching, or paints it after a fixed delay. */
    private void enqueueFaceDetections(FaceLiveResult result) {
        // With no usable frame timestamp yet (0) or a result without a time, PTS matching is
        // impossible. The result is painted after a fixed 1200 ms instead, and clearFaceLiveViews
        // cancels it if it runs first.
        if (mLastFramePtsMs == 0 || result.time == 0) {
            mFaceOverlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    paintFaceDetections(result.getDetections());
                }
            }, FACE_OVERLAY_RENDER_DELAY_MS);
            return;
        }
        // Locked because matchPendingFaces drains the same deque from notifyStreamInfo. Appending
        // only when the time is not older than the tail keeps the deque sorted by time; with times
        // 100 and 200 queued, 150 is dropped and a second 200 is appended.
        synchronized (mPendingFaces) {
            FaceLiveResult lastQueued = mPendingFaces.peekLast();
            if (lastQueued == null || result.time >= lastQueued.time) {
                mPendingFaces.addLast(result);
            }
            // else: out-of-order (an older result arrived after a newer one) — dropped.
            while (mPendingFaces.size() > FACE_PENDING_CAP) {
                mPendingFaces.pollFirst();
            }
        }
    }

    /** Paints the newest queued result at-or-before this frame and drops
     *  every result up to it. */
    private void matchPendingFaces(long framePtsMs) {
        // Pops every result whose time is at or before the frame and keeps the last one popped.
        // With 100, 200 and 300 queued and a frame at 250, it pops 100 and 200, paints 200, and
        // leaves 300 for a later frame. Painting happens after the lock is released.
        FaceLiveResult match = null;
        synchronized (mPendingFaces) {
            while (!mPendingFaces.isEmpty()
                    && mPendingFaces.peekFirst().time <= framePtsMs) {
                match = mPendingFaces.pollFirst();
            }
        }
        if (match != null) {
            paintFaceDetections(match.getDetections());
        }
    }

    @Override
    protected List<String> getSnapshotFaceNames() {
        // Returns an empty list when the overlay is absent or not VISIBLE. Otherwise it returns
        // one label per box the overlay currently holds, in the overlay's order.
        if (mFaceOverlay == null || mFaceOverlay.getVisibility() != View.VISIBLE) {
            return Collections.emptyList();
        }
        // Labels of the boxes currently shown on the overlay.
        List<String> names = new ArrayList<>();
        for (FaceDetection d : mFaceOverlay.getDetections()) {
            names.add(d.metadataLabel());
        }
        return names;
    }

    private void paintFaceDetections(List<FaceDetection> dets) {
        if (mFaceOverlay == null) {
            return;
        }
        // Setting new boxes and then re-posting the hide runnable pushes the clear time to 800 ms
        // after this paint.
        mFaceOverlay.setDetections(dets);
        mFaceOverlayHandler.removeCallbacks(mFaceOverlayHideRunnable);
        mFaceOverlayHandler.postDelayed(mFaceOverlayHideRunnable, FACE_OVERLAY_HIDE_AFTER_LAST_MS);
    }

    /**
     * Clears the boxes but leaves the overlay VISIBLE, so later paints appear without a visibility
     * change.
     */
    private final Runnable mFaceOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFaceOverlay != null) {
                mFaceOverlay.clear();
            }
        }
    };

    /**
     * Face results waiting for a matching frame, sorted by time from oldest to newest, and guarded
     * by its own monitor.
     */
    private final ArrayDeque<FaceLiveResult> mPendingFaces = new ArrayDeque<>();
    /**
     * Time of the last frame used for matching. 0 means no usable timestamp yet, which sends new
     * results down the fixed-delay path. It is set in notifyStreamInfo and reset on each stream
     * start and each view clear.
     */
    private volatile long mLastFramePtsMs = 0;

    private void resetFacePtsState() {
        // The deque is cleared under its lock because the stream callback may be draining it at
        // the same moment.
        synchronized (mPendingFaces) {
            mPendingFaces.clear();
        }
        mLastFramePtsMs = 0;
    }

    private boolean isCenterStream() {
        // A Center login turns off PTS matching in notifyStreamInfo and the live buffer in
        // restartStream.
        return CenterSessionStore.isLoggedIn();
    }

    private void stopFaceLive() {
        // Unlike unsubscribeFaceTask, this also forgets the server id and keeps any pending
        // restore id. startFaceLiveIfAvailable must run again before a task can be subscribed, and
        // it can then restore the pending task.
        if (mFaceTaskDialog != null) {
            mFaceTaskDialog.dismiss();
            mFaceTaskDialog = null;
        }
        if (mActiveFaceServerId != null && mActiveFaceTaskId != null) {
            mQVRServiceManager.unsubscribeFaceLiveOverlay(mActiveFaceServerId, mActiveFaceTaskId);
        }
        mActiveFaceTaskId = null;
        mActiveFaceSubject = null;
        mActiveFaceServerId = null;
        clearFaceLiveViews();
    }

    private boolean isFaceLivePanelAtHead() {
        // An empty list counts as being at the head. Otherwise the first completely visible
        // position must be 0; any layout manager other than LinearLayoutManager reports false.
        if (mFaceLivePanel == null || mFaceLiveAdapter == null) {
            return false;
        }
        if (mFaceLiveAdapter.getItemCount() == 0) {
            return true;
        }
        RecyclerView.LayoutManager lm = mFaceLivePanel.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition() == 0;
        }
        return false;
    }

    @Override
    public void onPause() {
        // The queued retry is removed before the stream stops, so a delayed restartStream cannot
        // bring the stream back while the fragment is paused. PTZ repeating and two-way audio are
        // stopped as well.
        mStreamRetryHandler.removeCallbacks(mStreamRetryRunnable);
        stopStream();
        stopPTZThread();
        setAudioOutRecording(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with a fresh retry policy, a new stream task and, when available,
        // face live.
        mStreamRetryPolicy.reset();
        restartStream();
        startFaceLiveIfAvailable();
    }

    @Override
    public void onDestroy() {
        Log.d("LiveFragment", "onDestroy");
        // Stops the stream, the PTZ thread and two-way audio before the base class is destroyed.
        stopStream();
        stopPTZThread();
        setAudioOutRecording(false);
        super.onDestroy();
    }

    @Override
    public void restartStream() {
        // Needs both a channel and a bound video view, and otherwise does nothing. Any running
        // task is stopped before a new one replaces mStreamTask.
        if (mChannel != null && mVideoView != null) {

            stopStream();

            // Any status icon type other than 1 shows the connecting text, and type 1 shows the
            // channel's status string with the error icon.
            if (mChannel.getChannelConnectionStatusIconType() != 1) {
                mVideoView.setStatus(R.mipmap.ic_camera_connecting_prefix, mVideoView.getContext().getString(R.string.connecting));
            } else {
                mVideoView.setStatus(R.mipmap.ic_camera_error_prefix, mVideoView.getContext().getString(mChannel.getChannelStatusString()));
            }
            mQVRServiceManager.getCameraLiveCacheImage(mChannel.getGUID(), null, new GetCacheImageInterface() {
                @Override
                public void notifyGetCacheImage(String guid, long timeStampMillis, Bitmap bitmap, Object sender) {
                    // The cached image is shown only when the channel's living status is 0 and a
                    // bitmap came back.
                    if (mChannel.getLivingStatus() == 0 && bitmap != null) {
                        mVideoView.setImageBitmap(bitmap);
                    }
                }
            });

            Log.d("restartStream", "Live");

            if (mChannel.isLiveAuthentication()) { //Have permission
                // The start time and the face queue are reset together, so face results queued
                // against the old stream are not matched to frames of the new one.
                mStreamStartTime = System.currentTimeMillis(); // Record stream start time
                resetFacePtsState();
                mStreamTask = new QVRStreamTask(mChannel, mLiveStreamId, mIsAudioEnable, this);
                // mHWDecode may have been turned off by notifyHWUnSupported, in which case this
                // task is built with that flag off.
                mStreamTask.setHWDecodeEnable(mHWDecode);
                // Buffer the live stream so frame PTS can be matched with face
                // results; Center streams get no buffer.
                mStreamTask.setPtsPacedBuffer(isCenterStream() ? 0 : LIVE_JITTER_BUFFER_MS);
                mStreamTask.addSurfaceView(mVideoView);
                mStreamTask.executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);
            } else {
                // Without live permission no task is created and a placeholder image is shown
                // instead.
                mVideoView.setImageResource(R.drawable.ic_channel_no_permission);
            }
        }
    }

    @Override
    public void notifyStreamInfo(QVRChannelEntry channel, int width, int height, long timestamp, float fps, double bitrate, Codec codec, Dewarp.MountType type, QVideoSurfaceView v) {
        try {
            // Runs for every stream info callback, even while the view is paused, so the policy
            // sees the stream as started.
            mStreamRetryPolicy.onStreamStarted();
            if (!mVideoView.isPaused()) {

                nStreamFrameWidth = width;
                nStreamFrameHeight = height;

                Date date = new Date(timestamp);
                mVideoOSDView.setOSDText(mDateFormat.format(date));
                mVideoOSDView.setTimestamp(timestamp);
                // Matching runs only with a face task active, outside Center, and with a plausible
                // timestamp. A timestamp of 0 leaves mLastFramePtsMs at 0, so results keep taking
                // the fixed-delay path.
                if (mActiveFaceTaskId != null && !isCenterStream() && timestamp > MIN_PLAUSIBLE_EPOCH_MS) {
                    mLastFramePtsMs = timestamp;
                    matchPendingFaces(timestamp);
                }
                // Empty unless the stream detail setting is on, in which case it is built from the
                // frame size, fps, bitrate, codec and decode mode.
                String streamDetail = mQVRServiceManager.isShowStreamDetail()
                        ? QVideoSurfaceView.genStreamInfoString(
                        width, height, fps, bitrate, codec,
                        mHWDecode) : "";
                // The first frame clears the status overlay and refreshes the controls on the UI
                // thread; later frames show the detail text instead. The detail text therefore
                // starts with the second callback.
                if (!mGotStream) {
                    mGotStream = true;
                    mVideoView.setStatus(0, "");
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateControlButtons();
                            }
                        });
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else {
                    mVideoView.setOSDText(streamDetail);
                }

                //Auto update Camera Type
                if (mStreamFisheyeMountType != type) {
                    try {
                        Log.d("LiveFragment", "Mount Type Changed:" + type.toString());
                        PanguFisheyeSupportTable.FisheyeSize nSize = mQVRServiceManager.mPanguFisheyeSupportTable.GetFisheyeDewarpSetting(mChannel.getUMSID(), width, height);
                        if (nSize.nW != 0 && nSize.nH != 0) {
                            mStreamFisheyeMountType = type;
                            // The first frame's control update may have run before the type was known.
                            mHandler.post(this::updateControlButtons);
                        } else {
                            mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;
                        }
                        switch (type) {
                            case MT_WALL:
                                mVideoOSDView.setMountType("Wall");
                                break;
                            case MT_CEILING:
                                mVideoOSDView.setMountType("Ceiling");
                                break;
                            case MT_TABLE:
                                mVideoOSDView.setMountType("Table");
                                break;
                            default:
                                mVideoOSDView.setMountType("");
                                break;
                        }

                        // A waiting fisheye PTZ position is applied once, on the first mount type
                        // change, and then discarded.
                        if (mFisheyePTZParam != null) {
                            mVideoView.SetAbsolutePTZ(mFisheyePTZParam.pan, mFisheyePTZParam.tilt, mFisheyePTZParam.zoom);
                            mFisheyePTZParam = null;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                        // Any failure in the lookup leaves the type as MT_UNKNOWN, so the next
                        // frame tries again.
                        mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;
                    }
                }


                // low fps warning
                if (fps <= 1) {
                    if (mGotStream && !mQVRServiceManager.isLowFpsWarningShown() && mStreamStartTime > 0) {
                        long elapsedTime = System.currentTimeMillis() - mStreamStartTime;
                        if (elapsedTime > LOW_FPS_WARMUP_MS) {
                            mQVRServiceManager.setLowFpsWarningShown(true);
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(R.string.low_fps_warning);
                                    }
                                });
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void notifyStreamAudio() {
        try {
            if (mVideoOSDView != null) {
                // Audio status 1 is written to the OSD as soon as the stream reports audio.
                mVideoOSDView.setAudioStatus(1);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void notifyError(QVRChannelEntry c, QVRStreamTask t) throws Exception {
        // Every stream error leads to a delayed restart; the policy decides how long to wait.
        scheduleStreamRetryAfterFailure();
    }

    @Override
    public void notifyStreamEnd(QVRStreamTask t, boolean bUserTriggered) {
        // Only ends not triggered by the user lead to a retry.
        if (bUserTriggered) {
            // Stream ended intentionally, no retry
            return;
        }

        scheduleStreamRetryAfterFailure();
    }

    @Override
    public void notifySameSessionError(String session, QVRStreamTask t) {
    }

    @Override
    public void notifyStreamTooSlow(QVRChannelEntry c, QVRStreamTask t) {
    }

    @Override
    public void notifyImageTooBig(QVRChannelEntry c, QVRStreamTask t) {

    }

    @Override
    public void notifyDecodeError(QVRChannelEntry c, QVRStreamTask t) {

    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry c, QVRStreamTask t) {
        // Only the flag changes here. The running task keeps its current decoder, and the next
        // task built by restartStream has hardware decoding off.
        mHWDecode = false;
    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry c, QVRStreamTask t) {

    }

    protected void updateControlButtons() {
        // Each view is null-checked, so this can run before or after init has bound everything.
        // The PTZ layout is touched only when not fullscreen, and the panel's visibility only when
        // not landscape.
        try {

            if (mChannel == null)
                return;

            if (!isFullscreen()) {
                if (mLayoutPTZControl != null)
                    mLayoutPTZControl.setVisibility(mChannel.isPTZAuthentication() && mChannel.isPTZSupport() ? View.VISIBLE : View.GONE);
            }

            if (mPTZControl != null) {
                mPTZControl.setPTZCapability(mChannel.getPTZCapbility());

                if (!isLandscape()) {
                    mPTZControl.setVisibility(mChannel.isPTZSupport() ? View.VISIBLE : View.INVISIBLE);
                    mPTZControl.setEnabled(mChannel.isPTZDirectionSupport());
                }
            }
            if (mBtnPreset != null)
                mBtnPreset.setEnabled(mChannel.isPTZPresetSupport());
            if (mBtnAutoCruising != null) {
                mBtnAutoCruising.setEnabled(mChannel.isPTZPresetSupport());
                mBtnAutoCruising.setSelected(mChannel.isAutoCrusingEnabled());
            }
            // Zoom, focus, home and auto-focus buttons are each enabled from a separate capability
            // flag of the channel.
            if (mBtnZoomIn != null)
                mBtnZoomIn.setEnabled(mChannel.isCapabilitySupported(4));
            if (mBtnZoomOut != null)
                mBtnZoomOut.setEnabled(mChannel.isCapabilitySupported(4));
            if (mBtnFocusFar != null)
                mBtnFocusFar.setEnabled(mChannel.isCapabilitySupported(8));
            if (mBtnFocusNear != null)
                mBtnFocusNear.setEnabled(mChannel.isCapabilitySupported(8));
            if (mBtnHome != null)
                mBtnHome.setEnabled(mChannel.isCapabilitySupported(32));
            if (mBtnAutoFocus != null)
                mBtnAutoFocus.setEnabled(mChannel.isCapabilitySupported(1024));

            // Direct fisheye mode is set only when the stored mount type differs from the view's,
            // using the frame size from the last stream info callback.
            if (mStreamFisheyeMountType != mVideoView.getMountType()) {
                mVideoView.setFisheyeDirectMode(mChannel.getUMSID(), mStreamFisheyeMountType, this.nStreamFrameWidth, this.nStreamFrameHeight);
            }


            if (mBtnMicrophone != null) {
                // While connecting, an animated drawable replaces the icon. Otherwise the button
                // is shown only for cameras with audio out, and its selected state mirrors whether
                // the bar is recording.
                if (mIsTwoWayAudioConnecting) {
                    AnimationDrawable frameAnimation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.single_view_channel_speaker_focus_ani, null);
                    mBtnMicrophone.setImageDrawable(frameAnimation);
                    frameAnimation.start();
                } else {
                    mBtnMicrophone.setVisibility(mChannel.isAudioOutSupport() ? View.VISIBLE : View.GONE);
                    mBtnMicrophone.setImageResource(isFullscreen() ? R.drawable.single_view_button_fullscreen_microphone : R.drawable.single_view_button_microphone);
                    mBtnMicrophone.setSelected(mAudioRecordProgressBar.isRecording());
                }
            }

            // The stream picker is shown only when the channel has more than one stream entry.
            View btnStream = mMapButtons.get(R.id.btnStream);
            if (btnStream != null)
                btnStream.setVisibility(mChannel.getStreamEntries().size() > 1 ? View.VISIBLE : View.GONE);

            View btnExport = mMapButtons.get(R.id.btnExport);
            if (btnExport != null)
                btnExport.setVisibility(isChannelExportable() && mChannel.isPlaybackAuthentication() ? View.VISIBLE : View.GONE);

            View btnSmartSearch = mMapButtons.get(R.id.btnSmartSearch);
            if (btnSmartSearch != null)
                btnSmartSearch.setVisibility(mQVRServiceManager.isSupportSmartSearch(mChannel) ? View.VISIBLE : View.GONE);

        } catch (Exception err) {
            err.printStackTrace();
        }
        // A separate try, so the OSD audio status is still updated when the block above throws.
        try {
            mVideoOSDView.setAudioStatus(mChannel.isAudioAuthentication() && mChannel.isAudioRecordingSupport() ? 2 : 0);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    protected void doButtonAction(int id) {
        // Snapshot and export ask for media read permissions on Android 13 and later, and for
        // external storage write before that, with request codes 1 and 2. The microphone uses code
        // 0, which afterCheckPermissions below handles. The controls are refreshed after every
        // action.
        switch (id) {
            case R.id.btnSnapshot:
                ArrayList<String> permissions1 = new ArrayList<>();
                // For SDK >= android 13
                if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                    permissions1.add(Manifest.permission.READ_MEDIA_IMAGES);
                    permissions1.add(Manifest.permission.READ_MEDIA_VIDEO);
                } else {
                    permissions1.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                checkPermission(1, permissions1);
                break;
            case R.id.btnStream:
                onStreamSelectBtnClicked();
                break;
            case R.id.btnExport:
                ArrayList<String> permissions2 = new ArrayList<>();

                if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                    permissions2.add(Manifest.permission.READ_MEDIA_IMAGES);
                    permissions2.add(Manifest.permission.READ_MEDIA_VIDEO);
                } else {
                    permissions2.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                checkPermission(2, permissions2);
                break;
            case R.id.btnSmartSearch:
                onSmartSearchBtnClicked();
                break;
            case R.id.btnPreset:
                onPTZPresetBtnClicked();
                break;
            case R.id.btnAutoCruising:
                onPTZAutoCruisingBtnClicked();
                break;
            case R.id.btnMicrophone:
                checkPermission(0, new ArrayList<String>() {{
                    add(Manifest.permission.RECORD_AUDIO);
                }});
                break;
        }
        updateControlButtons();
    }

    //region PTZ implementation
    protected boolean bCancelPTZThread = false;
    protected Thread mThreadDoPTZCommand = null;

    protected Thread creatPTZThread(String command) {
        final String cmd = command;
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Resends the command roughly every millisecond until bCancelPTZThread is set or
                // this thread is interrupted.
                while (!bCancelPTZThread && !Thread.currentThread().isInterrupted()) {
                    try {
                        try {
                            // A failed send is printed and the loop carries on; only the stop flag
                            // or an interrupt ends it.
                            mQVRServiceManager.doPTZCommandAsync(mChannel, cmd, "");
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        Thread.sleep(1);
                    } catch (InterruptedException err) {
                        // interrupted while sleeping, so end the loop
                        break;
                    }
                }
            }
        });
    }

    protected void startPTZThread(String command) {
        try {
            // Any running repeater is stopped first, so at most one thread sends PTZ commands. An
            // empty command starts nothing.
            stopPTZThread();
            if (command.length() > 0) {
                mThreadDoPTZCommand = creatPTZThread(command);
                if (mThreadDoPTZCommand != null && !mThreadDoPTZCommand.isAlive()) {
                    bCancelPTZThread = false;
                    mThreadDoPTZCommand.start();
                    Log.d("PTZ", "startPTZThread with Command:" + command);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void stopPTZThread() {
        try {
            if (mThreadDoPTZCommand != null) {
                // Both sets the flag and interrupts, so a thread sleeping between sends exits at
                // once. The reference is dropped without waiting for the thread to finish.
                bCancelPTZThread = true;
                mThreadDoPTZCommand.interrupt();
                Log.d("PTZ", "stopPTZThread");
            }
            mThreadDoPTZCommand = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void doPTZ(String key, boolean moving) {
        try {
            Log.d("PTZ", "Do PTZ Command:" + key + " isContinuousPTZ:" + mChannel.isContinuousPTZ());

            // Cameras with continuous PTZ get one start_move or stop_move with the direction as
            // its argument. Others get a repeating thread while moving is true, and the thread is
            // stopped when it turns false.
            if (mChannel.isContinuousPTZ()) {
                mQVRServiceManager.doPTZCommand(mChannel, moving ? "start_move" : "stop_move", "direction=" + key);
            } else {
                stopPTZThread();
                if (moving) {
                    startPTZThread(key);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected View.OnTouchListener mPTZOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only DOWN and UP are forwarded, as start and stop, and the button's selected state
            // follows the press. Every event is consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                onPTZCtrlsBtnClicked(v.getId(), event.getAction() == MotionEvent.ACTION_DOWN);
                v.setSelected(event.getAction() == MotionEvent.ACTION_DOWN);
            }
            return true;
        }
    };

    private void onPTZCtrlsBtnClicked(int id, boolean start) {
        // Ignored while the video is paused. Home and auto-focus are marked non-continuous, so
        // even on a continuous-PTZ camera they go through the repeating thread path.
        if (!mVideoView.isPaused()) {
            String cmd = "";
            String prompt = "";
            boolean continuous = false;
            switch (id) {
                case R.id.IDBTN_HOME:
                    cmd = "home";
                    continuous = false;
                    prompt = getString(R.string.main_preset_position);
                    break;
                case R.id.IDBTN_FOCUS_FAR:
                    cmd = "focus_far";
                    continuous = true;
                    prompt = getString(R.string.Focus_out);
                    break;
                case R.id.IDBTN_FOCUS_NEAR:
                    cmd = "focus_near";
                    continuous = true;
                    prompt = getString(R.string.Focus_in);
                    break;
                case R.id.IDBTN_ZOOM_IN:
                    cmd = "zoom_in";
                    continuous = true;
                    break;
                case R.id.IDBTN_ZOOM_OUT:
                    cmd = "zoom_out";
                    continuous = true;
                    break;
                case R.id.IDBTN_FOCUS_AF:
                    prompt = getString(R.string.Auto_focus);
                    cmd = "auto_focus";
                    continuous = false;
                    break;
                default:
                    return;
            }

            // On a continuous-PTZ camera, pressing zoom in sends start_move with direction=zoom_in
            // and releasing it sends stop_move. Elsewhere the press starts a thread that repeats
            // zoom_in, and the release stops it.
            if (mChannel.isContinuousPTZ() && continuous) {
                if (cmd.length() > 0) {
                    mQVRServiceManager.doPTZCommand(mChannel, start ? "start_move" : "stop_move", "direction=" + cmd);
                }
            } else {
                stopPTZThread();
                if (start) {
                    startPTZThread(cmd);
                }
            }

            // A prompt is toasted only on press; zoom has none.
            if (start && prompt.length() > 0) {
                showToast(prompt);
            }
        }
    }

    private void onPTZPresetBtnClicked() {
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
        try {
            QVRChannelEntry channel = mChannel;
            // The dialog is shown only when the channel has presets.
            if (channel.getPresetInfoArray().size() > 0) {
                AlertDialog.Builder alertDlgBuilder = CommonFunctions.createAlertDialogV2(getActivity());
                String[] presetlist = new String[channel.getPresetInfoArray().size()];
                for (int i = 0; i < presetlist.length; i++) {
                    // Presets named xx, -- or empty are labelled with the preset string and their
                    // 1-based position, so a third entry named -- becomes preset label plus 3.
                    if (channel.getPresetInfoArray().get(i).equalsIgnoreCase("xx") || channel.getPresetInfoArray().get(i).equalsIgnoreCase("--") || channel.getPresetInfoArray().get(i).equalsIgnoreCase("")) {
                        presetlist[i] = getResources().getString(R.string.preset) + Integer.toString(i + 1);
                    } else {
                        presetlist[i] = channel.getPresetInfoArray().get(i);
                    }
                }
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

                View view = layoutInflater.inflate(R.layout.widget_ptz_prerset, null, false);

                    final ListView lv_Preset = (ListView) view.findViewById(R.id.lv_preset);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            R.layout.layout_single_choose_item, R.id.textView1, presetlist);
                    lv_Preset.setAdapter(adapter);
                    lv_Preset.setItemsCanFocus(true);
                    lv_Preset.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    lv_Preset.setItemChecked(0, true);
                    // The tag holds the chosen row. ArrayAdapter's item id is the row position, so
                    // Apply sends the 0-based position: picking the third row sends 2, and
                    // applying without a pick sends 0.
                    lv_Preset.setTag(0);
                    lv_Preset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            lv_Preset.setTag(id);
                        }
                    });
                    alertDlgBuilder.setNegativeButton(getResources().getText(R.string.cancel), null);
                    alertDlgBuilder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mQVRServiceManager.gotoPTZPreset(channel, String.format(Locale.ENGLISH, "%d", lv_Preset.getTag()));
                        }
                    });
                    alertDlgBuilder.setTitle(R.string.preset).setCancelable(true).setView(view);
                    mMessageDialog = alertDlgBuilder.show();

            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void onPTZAutoCruisingBtnClicked() {
        try {
            // A null or empty cruising list only shows a toast. Otherwise the button is flipped
            // right away, ahead of the request that asks for the opposite of the channel's current
            // state.
            if (mChannel.getAutoCruisingList() == null || mChannel.getAutoCruisingList().size() <= 0) {
                showToast(R.string.no_preset_and_do_auto_cruising);
            } else {
                showToast(mChannel.isAutoCrusingEnabled() ? getString(R.string.Disable_auto_cruising) : getString(R.string.Enable_auto_cruising));
                mBtnAutoCruising.setSelected(!mChannel.isAutoCrusingEnabled());
                mQVRServiceManager.doPTZAutoCrusing(mChannel, !mChannel.isAutoCrusingEnabled());
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void updateAutoCruisingStatus() {
        try {
            // The button stays in the layout (INVISIBLE, not GONE) for channels without preset
            // support.
            mBtnAutoCruising.setVisibility(mChannel.isPTZPresetSupport() ? View.VISIBLE : View.INVISIBLE);
            mBtnAutoCruising.setSelected(mChannel.isAutoCrusingEnabled());
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    //endregion

    //region Two Way Audio implementation

    protected View.OnTouchListener mMicrophoneOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (mAudioRecordProgressBar == null || mChannel == null || !mChannel.isAudioOutSupport()) {
                    return false;
                }

                boolean isRecording = mAudioRecordProgressBar.isRecording();

                if (mIsWalkieTalkieMode) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mMicrophoneButtonDownTime = System.currentTimeMillis();
                        if (isRecording) {
                            mAudioRecordProgressBar.pause(false); // start
                            mBtnMicrophone.setPressed(true);
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long pressDuration = System.currentTimeMillis() - mMicrophoneButtonDownTime;
                        boolean isQuickClick = pressDuration < MICROPHONE_LONG_PRESS_THRESHOLD;

                        if (isRecording) {
                            // Already recording - pause sending
                            mAudioRecordProgressBar.pause(true); // pause
                            mBtnMicrophone.setPressed(false);
                            if (isQuickClick) {
                                setAudioOutRecording(false); // Stop recording service after quick click
                            }
                        } else {
                            if (isQuickClick) {
                                // Quick click on idle - start connection flow
                                ArrayList<String> permissions = new ArrayList<String>();
                                permissions.add(Manifest.permission.RECORD_AUDIO);
                                checkPermission(0, permissions);
                            }
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (isRecording) {
                            mAudioRecordProgressBar.pause(true); // pause
                            mBtnMicrophone.setPressed(false);
                        }
                        return true;
                    }
                } else {
                    // non-WalkieTalkie mode, just tap to switch on/off
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isRecording) {
                            setAudioOutRecording(false);
                        } else {
                            ArrayList<String> permissions = new ArrayList<String>();
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                            checkPermission(0, permissions);
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // consume the event so it not fall to the parent view
                        return true;
                    }
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
            return false;
        }
    };

    protected boolean isAudioOutRecording() {
        try {
            // False before the bar is bound, and false if the query throws.
            return (mAudioRecordProgressBar != null && mAudioRecordProgressBar.isRecording());
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    public boolean getMicrophoneAvailable() {
        try {
            // Probes the microphone by preparing and starting a recorder that writes to a cache
            // file. A failure in prepare or start yields false, any other exception (such as no
            // activity) also yields false, and the recorder is released in the probe's path either
            // way.
            MediaRecorder recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(new File(getActivity().getApplication().getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath());
            boolean available = true;
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception exception) {
                available = false;
            }
            recorder.release();

            return available;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    @Override
    public void errorGetToken() {
        // Re-posts itself to the UI thread when needed. It then clears the connecting state, ends
        // the session, toasts the failure, resets the button and hides the push-to-talk image.
        try {
            mIsTwoWayAudioConnecting = false;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setAudioOutRecording(false);
                showToast(R.string.connection_failed);
                mBtnMicrophone.setImageResource(isFullscreen() ? R.drawable.single_view_button_fullscreen_microphone : R.drawable.single_view_button_microphone);
                mBtnMicrophone.setPressed(false);
                mBtnMicrophone.setSelected(false);
                mTouchMicrophone.setVisibility(View.GONE);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorGetToken();
                    }
                });
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void OnSingleTapUp(View view, Object tag) {

    }

    @Override
    public void onPause(boolean tag) {
        // Called by the audio record bar. While sending (tag false) with no headset-type output,
        // stream audio is turned off. When paused, or when a headset is connected, it goes back to
        // the channel's audio permission.
        if (tag || isAudioOutputOnHeadset()) {
            setAudioEnable(mChannel.isAudioAuthentication());
        } else {
            setAudioEnable(false);
        }
    }

    private boolean isAudioOutputOnHeadset() {
        // True when any output device is a wired, Bluetooth, BLE, hearing aid or USB headset type.
        // It is false without a context or audio manager, and false when the query throws.
        try {
            Context context = getContext();
            if (context == null) {
                return false;
            }

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return false;
            }

            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_HEARING_AID
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onConnected() {
        // Re-posts itself to the UI thread when needed. It then ends the connecting state,
        // restores the normal icon, marks the button selected and toasts the connection.
        try {
            mIsTwoWayAudioConnecting = false;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mBtnMicrophone.setImageResource(isFullscreen() ? R.drawable.single_view_button_fullscreen_microphone : R.drawable.single_view_button_microphone);
                mBtnMicrophone.setPressed(false);
                mBtnMicrophone.setSelected(true);
                showToast(R.string.Connected_to_the_microphone);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnected();
                    }
                });
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void setAudioOutRecording(final boolean isRecording) {
        try {
            // The common-resource service stop runs on every call, for both starting and stopping.
            QCL_QNAPCommonResource.stopKoibotWackUpService(getActivity());
            // Stopping checks isAudioOutRecording before stopRecording, so the ended toast appears
            // only when a session was really running.
            if (isRecording == false) {
                mIsTwoWayAudioConnecting = false;
                if (isAudioOutRecording()) {
                    showToast(R.string.Twoway_audio_ended);
                }

                if (mAudioRecordProgressBar != null) {
                    mAudioRecordProgressBar.stopRecording();
                }

                if (mBtnMicrophone != null) {
                    mBtnMicrophone.setImageResource(isFullscreen() ? R.drawable.single_view_button_fullscreen_microphone : R.drawable.single_view_button_microphone);
                    mBtnMicrophone.setPressed(false);
                    mBtnMicrophone.setSelected(false);
                }

                mTouchMicrophone.setVisibility(View.GONE);

            } else {

                // Starting requires the microphone status to be 1. Any other value shows the
                // denial dialog and recurses into the stop branch to reset the UI.
                if (mMicrophonePermissionGrantedStatus != 1) {
                    showPermissionDeniedDialog(String.format(getString(R.string.Applications_must_have_permission_to_access_for_two_way_talk), getString(R.string.Microphone)));
                    setAudioOutRecording(false);
                } else {
                    // In walkie-talkie mode a new session starts paused until the button is held.
                    // Otherwise sending starts at once and the button shows as pressed; a failed
                    // start toasts and falls back to the stop branch.
                    if (mAudioRecordProgressBar.startRecording()) {

                        if (mIsWalkieTalkieMode) {
                            // Walkie-talkie mode: stay paused until the button is held.
                            mAudioRecordProgressBar.pause(true);
                        } else {
                            mAudioRecordProgressBar.pause(false);
                            if (mBtnMicrophone != null) {
                                mBtnMicrophone.setPressed(true);
                            }
                        }
                    } else {
                        showToast(R.string.Unable_to_access_the_microphone);
                        setAudioOutRecording(false);
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void onMicrophoneBtnClicked() {
        try {
            if (mChannel != null) {
                if (mChannel.isAudioOutSupport()) {

                    // Acts as a toggle. The connecting state is set only when the button exists,
                    // and the closing updateControlButtons then shows the animated icon until
                    // onConnected or errorGetToken clears it.
                    if (mAudioRecordProgressBar.isRecording()) {
                        setAudioOutRecording(false);
                    } else {

                        if (mBtnMicrophone != null) {
                            mIsTwoWayAudioConnecting = true;
                            showToast(R.string.connecting);
                        }
                        setAudioOutRecording(true);
                    }
                }
            }
            updateControlButtons();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    protected void afterCheckPermissions(int requestCode, boolean bPermissionsGranted) {
        // For code 0, the permission result is recorded only while the status is still -1, and a
        // status already known is kept. onMicrophoneBtnClicked runs whether or not permission was
        // granted, and setAudioOutRecording shows the denial dialog when it was not.
        super.afterCheckPermissions(requestCode, bPermissionsGranted);
        Log.d("LiveFragment", "mMicrophonePermissionGrantedStatus:" + mMicrophonePermissionGrantedStatus);
        switch (requestCode) {
            case 0:
                if (mMicrophonePermissionGrantedStatus == -1) {
                    mMicrophonePermissionGrantedStatus = (bPermissionsGranted ? 1 : 0);
                }
                onMicrophoneBtnClicked();
                break;
        }
    }

    //endregion

    //region Stream Selection implementation
    private void onStreamSelectBtnClicked() {
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
        List<String> videoarrlist = new ArrayList<String>();
        final List<Integer> mapStreamIdx = new ArrayList<Integer>();

        int id = -1;
        try {

            QVRStreamEntry[] streams = mChannel.getStreamEntries().toArray(new QVRStreamEntry[0]);
            // Sorts by resolution from high to low, with equal resolutions ordered by codec
            // display name. For example, 1080/B, 720/A and 1080/A become 1080/A, 1080/B, 720/A.
            Arrays.sort(streams, new Comparator<QVRStreamEntry>() {
                @Override
                public int compare(QVRStreamEntry o1, QVRStreamEntry o2) {

                    if (o1.getResolution() == o2.getResolution()) {
                        return o1.getCodec().getDisplayName().compareTo(o2.getCodec().getDisplayName());
                    } else if (o1.getResolution() > o2.getResolution()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            for (QVRStreamEntry stream : streams) {
                String codec = stream.getCodec().getDisplayName();

                // mapStreamIdx and videoarrlist stay parallel: row i shows a label and maps to the
                // stream index at i.
                mapStreamIdx.add(stream.getStreamIndex());
                videoarrlist.add(stream.getResolutionDisplayString() + "[" + codec + "]");
            }
            // A channel with no stream entries still gets one "Default" row mapped to stream index
            // 0.
            if (mapStreamIdx.size() == 0) {
                mapStreamIdx.add(0);
                videoarrlist.add(getResources().getString(R.string.Default));
            }

            // select the current stream, else the main stream, else the first one
            for (int i = 0; i < mapStreamIdx.size(); i++) {
                if (mLiveStreamId == mapStreamIdx.get(i)){
                    id = i;
                    break;
                }
            }
            if(id == -1){
                for (int i = 0; i < mapStreamIdx.size(); i++){
                    if(mChannel.getMainStream()!=null && mChannel.getMainStream().getStreamIndex() == mapStreamIdx.get(i) ){
                        id = i;
                        break;
                    }
                }
                if(id == -1){
                    id = 0;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        String[] videolist = videoarrlist.toArray(new String[0]);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.widget_stream_select, null, false);
        TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        final ListView lv_Stream = (ListView) view.findViewById(R.id.lv_Stream);
        tv_desc.setText(R.string.videostream_detial);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_single_choose_item, R.id.textView1, videolist);

        lv_Stream.setAdapter(adapter);
        lv_Stream.setItemsCanFocus(true);
        lv_Stream.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_Stream.setItemChecked(id, true);
        // The tag holds a stream index, not a row position. It starts as the current stream, so
        // applying without a pick restarts the same stream.
        lv_Stream.setTag(mLiveStreamId);

        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.stream));
        builder.setNegativeButton(getResources().getText(R.string.cancel), null);
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The mount type is reset so the new stream's first frames decide it again.
                    // The retry policy is reset before restartStream so the new stream starts
                    // fresh.
                    mLiveStreamId = (Integer) lv_Stream.getTag();
                    mQVRServiceManager.setChannelStreamPref(mChannel, mLiveStreamId);
                    mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;
                    mStreamRetryPolicy.reset();
                    restartStream();
                    updateControlButtons();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // The dialog is dismissed even when applying threw.
                mMessageDialog.dismiss();
                mMessageDialog = null;
            }
        });
        builder.setView(view);

        mMessageDialog = builder.show();

        lv_Stream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row ids from ArrayAdapter equal positions, so the id indexes straight into
                // mapStreamIdx.
                lv_Stream.setTag(mapStreamIdx.get((int) id));
                Log.d("LiveFragment", "stream id:" + String.valueOf(mapStreamIdx.get((int) id)));
            }
        });
    }
    //endregion

    //region General Getter/Setter

    public int getLiveStreamId() {
        return mLiveStreamId;
    }

    public void setLiveStreamId(int iStreamId) {
        // Takes effect only at the next restartStream.
        mLiveStreamId = iStreamId;
    }

    protected void setAudioEnable(boolean enable) {
        try {
            // Stored for the next task and pushed to the running one, if any.
            mIsAudioEnable = enable;
            if (mStreamTask != null) {
                mStreamTask.setAudioEnable(mIsAudioEnable);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public boolean isLandscape() {
        // Always false here, so updateControlButtons always applies the portrait PTZ panel rules
        // unless a subclass overrides this.
        return false;
    }

    @Override
    public boolean isFullscreen() {
        // Always false here, so every fullscreen check in this class takes the non-fullscreen
        // branch unless a subclass overrides this.
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    //endregion
}
