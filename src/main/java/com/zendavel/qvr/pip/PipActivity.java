/*
 * Plays one channel's live stream inside a picture-in-picture window. launch packs a channel GUID
 * and an audio flag into an Intent, and onCreate resolves that GUID to a channel through the
 * QVRServiceManager singleton. It then requests PiP at an initial 16:9 ratio and starts a
 * QVRStreamTask that draws into the layout's video view. The task reports back through the
 * delegate methods: frame-size info reshapes the PiP window, and errors or a non-auth stream end
 * close it. Every exit path (leaving PiP, stopping outside PiP, destroy, errors) goes through
 * stopStream, so at most one task is held at a time.
 */
package com.zendavel.qvr.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.Menu;
import android.view.MenuItem;

import com.zendavel.qvr.R;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;

public class PipActivity extends Activity implements QVRStreamTask.QVRStreamTaskDelegate {

    private static final String EXTRA_CHANNEL_GUID = "CHANNEL_GUID";
    private static final String EXTRA_ENABLE_AUDIO = "ENABLE_AUDIO";
    private static final String TAG = "PipActivity";

    private QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private QVRChannelEntry mChannel;
    private QVRStreamTask mStreamTask;
    private QVideoSurfaceView mVideoView;
    /**
     * Last frame size pushed into the PiP params. Starting at 0 means the first valid
     * notifyStreamInfo always applies its size.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;

    /**
     * 依是否支援 PiP 顯示或隱藏 PiP 選單項目
     */
    public static void setupMenuItem(Menu menu) {
        // A menu that lacks the PiP item is left untouched, without throwing.
        MenuItem actionPip = menu.findItem(R.id.action_pip);
        if (actionPip != null) {
            actionPip.setVisible(isSupported());
        }
    }

    /**
     * 不支援 PiP 時什麼都不做
     */
    public static void launch(Context context, String channelGuid, boolean enableAudio) {
        // When PiP is not supported the call returns silently, and the caller gets no indication
        // that nothing was launched.
        if (!isSupported()) {
            return;
        }

        Intent intent = new Intent(context, PipActivity.class);
        intent.putExtra(EXTRA_CHANNEL_GUID, channelGuid);
        intent.putExtra(EXTRA_ENABLE_AUDIO, enableAudio);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pip);

        mVideoView = findViewById(R.id.pip_video_view);

        // 取得 channel
        String channelGuid = getIntent().getStringExtra(EXTRA_CHANNEL_GUID);
        // Without a GUID the activity finishes before asking for PiP or starting a stream, so
        // mChannel stays null and onDestroy's stopStream does nothing.
        if (channelGuid == null || channelGuid.isEmpty()) {
            Log.e(TAG, "No channel GUID provided");
            finish();
            return;
        }

        mChannel = mQVRServiceManager.getChannel(channelGuid);
        if (mChannel == null) {
            Log.e(TAG, "Channel not found: " + channelGuid);
            finish();
            return;
        }

        // 進入 PiP 模式
        enterPipMode();

        // 開始串流
        startStream();
    }

    private void enterPipMode() {
        try {
            // 16:9 is only the starting shape. notifyStreamInfo replaces it with the real frame
            // ratio once the stream reports a size.
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9));

            // Auto-enter and seamless resize exist only from API level S, so older devices get the
            // aspect ratio alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(true);
                builder.setSeamlessResizeEnabled(true);
            }

            enterPictureInPictureMode(builder.build());
        } catch (Exception e) {
            Log.e(TAG, "enterPipMode failed: " + e.getMessage());
            finish();
        }
    }

    private void startStream() {
        // 先停掉舊的 stream
        stopStream();

        if (mChannel == null || mVideoView == null) {
            return;
        }

        // Audio needs both the caller's request (true when the extra is absent) and the channel's
        // isAudioAuthentication.
        boolean enableAudio = getIntent().getBooleanExtra(EXTRA_ENABLE_AUDIO, true)
                && mChannel.isAudioAuthentication();

        int streamPref = mQVRServiceManager.getChannelLiveStreamPref(mChannel);

        mStreamTask = new QVRStreamTask(mChannel, streamPref, enableAudio, this);
        mStreamTask.setHWDecodeEnable(mQVRServiceManager.isEnableHWDecode());
        mStreamTask.addSurfaceView(mVideoView);
        mStreamTask.executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);

        Log.d(TAG, "Stream started for channel: " + mChannel.getChannelName());
    }

    private void stopStream() {
        if (mStreamTask != null) {
            // The delegate is cleared before cancelling, so a task that is winding down cannot
            // call back into this activity. Its surface list is then emptied so it stops drawing,
            // and cancel(true) interrupts it.
            mStreamTask.setDelegate(null);
            mStreamTask.clearSurfaceViewList();
            mStreamTask.cancel(true);
            mStreamTask = null;
        }
    }

    // ========== PiP 模式回調 ==========

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // Expanding or dismissing the PiP window ends the activity instead of leaving a
        // full-screen player.
        if (!isInPictureInPictureMode) {
            // 離開 PiP 時結束
            stopStream();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 不在 PiP 模式時停止並結束
        if (!isInPictureInPictureMode()) {
            stopStream();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopStream();
        super.onDestroy();
    }

    // ========== QVRStreamTaskDelegate ==========

    @Override
    public void notifyStreamInfo(QVRChannelEntry channel, int width, int height, long streamTime, float fps, double bitrate, Codec decoder, Dewarp.MountType mountType, QVideoSurfaceView videoSurfaceView) {
        // A zero or negative size would make an invalid Rational, so such reports are ignored.
        if (width <= 0 || height <= 0) {
            return;
        }

        // 防重複：只有影像大小真的變化才更新 PiP 比例
        if (width != mLastWidth || height != mLastHeight) {
            mLastWidth = width;
            mLastHeight = height;
            try {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(width, height));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setAutoEnterEnabled(true);
                    builder.setSeamlessResizeEnabled(true);
                }

                setPictureInPictureParams(builder.build());
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void notifyError(QVRChannelEntry channel, QVRStreamTask task) {
        // runOnUiThread runs the block at once on the UI thread, or posts it there from a stream
        // thread, so the task is stopped and the activity finished on the UI thread.
        runOnUiThread(() -> {
            stopStream();
            finish();
        });
    }

    @Override
    public void notifyStreamEnd(QVRStreamTask task, boolean isAuthFail) {
        // An end caused by an authentication failure keeps the window open. Any other end closes
        // it like an error.
        if (!isAuthFail) {
            runOnUiThread(() -> {
                stopStream();
                finish();
            });
        }
    }

    // 不需要實作的 delegate 方法
    @Override
    public void notifyStreamAudio() {
    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyStreamTooSlow(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyImageTooBig(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifyDecodeError(QVRChannelEntry channel, QVRStreamTask task) {
    }

    @Override
    public void notifySameSessionError(String sessionId, QVRStreamTask task) {
    }

    /**
     * setupMenuItem and launch both gate on this result.
     */
    public static boolean isSupported() {
        return false;
    }
}
