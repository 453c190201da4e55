/*
 * Hosts one camera channel in either a live or a playback fragment and keeps that fragment, the
 * toolbar and the requested screen orientation in step with how the device is held. Orientation
 * sensor readings are debounced onto the main looper, turned into a screen orientation by
 * processRotation, and applied through setFullscreen, which hides or shows the toolbar and then
 * rebuilds the current fragment so the fullscreen or windowed variant is used. The accelerometer
 * listener and the auto-rotate settings observer feed that path with a lying-flat flag and the
 * enable state of the orientation listener. Swipes start a new instance of this screen on the
 * neighbouring channel, passing the channel order, fullscreen mode and slide direction in the
 * intent.
 */
package com.zendavel.qvr.singleview.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.fisheye.PTZParam;
import com.zendavel.qvr.multiserver.ServerDisplayNames;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.singleview.base.BaseFragmentWithHeader;
import com.zendavel.qvr.singleview.live.LiveFragment;
import com.zendavel.qvr.singleview.live.LiveFragmentFullscreen;
import com.zendavel.qvr.singleview.playback.PlaybackFragment;
import com.zendavel.qvr.singleview.playback.PlaybackFragmentFullscreen;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

import java.util.ArrayList;
import java.util.Iterator;

public class LivePlaybackActivity extends BaseActionBarActivity implements BaseFragmentWithHeader.BaseFragmentWithHeaderInterface, QVideoSurfaceView.QSurfaceViewDelegateInterface, QVRRequestCallback {
    public static final String CHANNEL_GUID = "CHANNEL_GUID";
    public static final String CHANNEL_ORDER = "CHANNEL_ORDER";
    public static final String CHANNEL_ORDER_INDEX = "CHANNEL_ORDER_INDEX";
    public static final String PLAYBACK_START_TIME = "PLAYBACK_START_TIME";
    public static final String SMART_SEARCH_ITEM = "SMART_SEARCH_ITEM";
    public static final String IS_FULLSCREEN = "IS_FULLSCREEN";

    public static final int THRESHOLD = 45;   //degree portrait = 0, landscape = 90, portrait reversed = 180, landscape reversed = 270
    /**
     * The DEGREE_ORIENTATION_* values are indexes into the angle table in getRotate (0, 90, 180,
     * 270), not degrees.
     */
    public static final int DEGREE_ORIENTATION_0 = 0;
    public static final int DEGREE_ORIENTATION_90 = 1;
    public static final int DEGREE_ORIENTATION_180 = 2;
    public static final int DEGREE_ORIENTATION_270 = 3;

    /**
     * Orientation last passed to setRequestedOrientation; setFullscreen compares it with
     * mDetectScreenOrientation to decide whether anything must change.
     */
    protected int mCurrentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    protected int mDetectScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Display orientation captured at start and again whenever auto-rotate is switched off;
     * fullscreen uses it instead of the sensor reading when auto-rotate is off.
     */
    protected int mInitScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Raw sensor angle in degrees, or -1 before any reading; mLastOrientation holds the angle that
     * processRotation last acted on.
     */
    protected int mRealtimeOrientation = -1;
    protected int mLastOrientation = -1;

    protected RotationObserver mRotationObserver;
    protected OrientationEventListener mOrientationListener;
    protected QVRChannelEntry mChannel;
    protected BaseFragmentWithHeader mCurrentFragment;
    /**
     * Static, so a lock outlives this instance and still applies on the screen opened by a channel
     * swipe; -1 means unlocked.
     */
    protected static int lockOrientation = -1;

    /**
     * Bound to the main looper so processRotation, which changes the window and fragments, always
     * runs on the UI thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final Runnable rotationRunnable = new Runnable() {
        @Override
        public void run() {
            processRotation();
        }
    };

    public static final String ANIM_DIRECTION = "ANIM_DIRECTION";

    SensorManager mSensorManager = null;
    /**
     * Written by the accelerometer callback and read by getScreenOrientation.
     */
    protected boolean isFlat = false;
    protected final SensorEventListener mAccelListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Device is lying flat when gravity acts mostly along the z axis
            isFlat = Math.abs(z) > 7.5f;
        }
    };

    protected long mSeekTime = 0;
    protected String mSmartSearchItemTaskID = null;
    protected int mAnimDirection = 0;

    protected ArrayList<String> mChannelOrderList = new ArrayList<>();
    protected int mChannelOrderIndex = 0;

    @Override
    public void notifyServerUpdate(int _eventCode, Object obj, String _message) {

        // Server notifications are ignored entirely while CenterSessionStore reports a login.
        if (CenterSessionStore.isLoggedIn())
            return;

        // Event 512 only hides the reconnect dialog; event 256 either keeps it up while
        // reconnection is still in progress or closes this screen once it is over.
        if (_eventCode == 512) {
            showReconnectDialog(false);

        }
        if (_eventCode == 256) {
            if (obj != null && obj instanceof QPangu) {
                QPangu pangu = (QPangu) obj;
                if (pangu.isReconnectOver()) {
                    pangu.setReconnect(false);
                    showReconnectDialog(false);
                    finish();
                } else {
                    showReconnectDialog(true);
                }
            } else {
                showReconnectDialog(false);
                finish();
            }
        }

    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> _qvrRequest) {

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        // Made before super.onCreate, whose initMainFrameControl sets the start mode through
        // setFullscreen, which reads it.
        mRotationObserver = new RotationObserver(new Handler());
        super.onCreate(_savedInstanceState);
        try {
            mAnimDirection = getIntent() != null ? getIntent().getIntExtra(ANIM_DIRECTION, 0) : 0;
            if (mAnimDirection < 0) {
                overridePendingTransition(R.anim.swipe_left_start, R.anim.swipe_left_end);
            } else if (mAnimDirection > 0) {
                overridePendingTransition(R.anim.swipe_right_start, R.anim.swipe_right_end);
            }

            // Every reading cancels the pending rotation task and reposts it 200 ms later, so only
            // the angle from the last 200 ms burst is processed.
            mOrientationListener = new OrientationEventListener(getApplicationContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    mRealtimeOrientation = orientation;
                    mHandler.removeCallbacks(rotationRunnable);
                    mHandler.postDelayed(rotationRunnable, 200);
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A single-top launch (a smart search result, its notification) asks for another channel or
     * time: this screen closes and a new one opens on what the intent names.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without clearing single-top, the new start could be routed back into this same instance
        // instead of creating a fresh screen for the intent.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Debounced handler for sensor angles: ignores moves under THRESHOLD degrees from the last
     * handled angle and any move while locked, switches to fullscreen when a landscape pose is
     * detected, and otherwise reapplies the current mode so setFullscreen can follow a changed
     * orientation. Example: last 10, new 40 gives a gap of 30, under 45, so nothing happens; new
     * 100 gives 90 and is processed.
     */
    protected void processRotation() {
        try {
            if (mLastOrientation != -1 && mRealtimeOrientation != -1 && Math.abs(mLastOrientation - mRealtimeOrientation) < THRESHOLD) {
                return;
            }

            if (isLockOrientation())
                return;

            mLastOrientation = mRealtimeOrientation;
            // An unknown angle (-1) is replaced by a default pose: 90 on devices QCL_AndroidDevice
            // reports as Koibot, 0 elsewhere.
            if (mLastOrientation == -1) {
                mRealtimeOrientation = QCL_AndroidDevice.isKoibotDevice() ? 90 : 0;
            }

            int rotateValue = getRotate(mRealtimeOrientation);
            mDetectScreenOrientation = getScreenOrientation(rotateValue);

            int resourceOrientation = getResources().getConfiguration().orientation;
            String log = "mRealtimeOrientation:" + mRealtimeOrientation + " Current Orientation:" + mCurrentScreenOrientation + " Detect Orientation:" + mDetectScreenOrientation + " resourceOrientation:" + resourceOrientation;
            Log.d("onOrientationChanged", log);

            // Landscape in windowed mode always forces fullscreen; returning here skips the
            // reapply below, which setFullscreen(true) already covered.
            if (!isFullscreen() && isLandscape(mDetectScreenOrientation)) {
                setFullscreen(true);
                return;
            }

            // Keeps the mode but lets setFullscreen apply a new detected orientation, since it
            // also proceeds when detect and current orientations differ.
            setFullscreen(isFullscreen());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Maps a sensor angle in degrees to one of the DEGREE_ORIENTATION_* indexes
    protected int getRotate(int _orientation) {
        int rotate = 0;
        int[] orientation = new int[]{0, 90, 180, 270
        };
        for (int i = 0; i < orientation.length; i++) {
            boolean greatthenValue = (_orientation > (orientation[i] - THRESHOLD));
            boolean lessthenValue = (_orientation < (orientation[i] + THRESHOLD));
            if (greatthenValue && lessthenValue)
                return (rotate = i);
        }
        return rotate;
    }

    protected int getScreenOrientation(int orientValue) {
        int resultForScreenOrientation;
        // Large screens always report sensor landscape, whatever the sensor angle.
        if (LargeScreenMode.isLargeScreen(this))
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // When lying flat, the display's current rotation decides the orientation instead of the
        // sensor angle; if reading it throws, the angle-based mapping below is used.
        if (isFlat)
            try {
                // Activity.getDisplay exists from API 30; older releases go through the
                // WindowManager default display.
                final int rotation = Build.VERSION.SDK_INT >= 30 && getDisplay() != null ? getDisplay().getRotation() : ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_270)
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                else if (rotation == Surface.ROTATION_90)
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } catch (Exception e) {
                e.printStackTrace();
            }

        // A sensor angle near 270 maps to landscape and one near 90 to reverse landscape.
        if (orientValue == DEGREE_ORIENTATION_270) {
            resultForScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (orientValue == DEGREE_ORIENTATION_90) {
            resultForScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (orientValue == DEGREE_ORIENTATION_180) {
            // An upside-down reading keeps whatever orientation is currently requested, so the
            // screen never turns to reverse portrait from the sensor.
            resultForScreenOrientation = mCurrentScreenOrientation;
        } else {
            resultForScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return resultForScreenOrientation;
    }

    protected boolean isLandscape(int _degree) {
        return (_degree == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || _degree == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // finish only schedules closing, so the rest of this method still runs.
            if (mChannel == null)
                finish();

            // Opens the guide screen over this one the first time single view is used, or the
            // first time a fisheye channel is opened.
            if (mQVRServiceManager.isFirstLaunchSingleView() || (mChannel.isFisheye() && mQVRServiceManager.isFirstLaunchFisheye())) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SHOW_FISHEYE", mChannel.isFisheye());
                intent.setClass(this, LivePlaybackGuideActivity.class);
                startActivity(intent);
            }

            // The orientation listener runs only while the system auto-rotate setting is on and
            // the device can report orientation; the observer then tracks later changes to that
            // setting.
            if (mRotationObserver != null) {
                boolean isSensor = mRotationObserver.getAutoRotationStatus();
                if (mOrientationListener != null) {
                    if (mOrientationListener.canDetectOrientation() && isSensor) {
                        mOrientationListener.enable();
                    } else {
                        mOrientationListener.disable();
                    }
                }
                mRotationObserver.startObserver();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A launched screen returning -500 makes this one close too, handing result 3841 to its
        // own caller.
        if (resultCode == -500) {
            setResult(3841);
            finish();
        }
    }

    @Override
    protected int getListenerFlag() {
        return 768;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Called from super.onCreate. Seeds all three orientation fields from the display, loads the
     * channel named by the intent (or the saved state when there are no extras), opens playback
     * when a start time is given and live otherwise, and sets the starting fullscreen mode.
     * Returns false when no channel matches the GUID or any step throws.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        try {
            super.initMainFrameControl(savedInstanceState);
            mInitScreenOrientation = getDisplayOrientation();
            mCurrentScreenOrientation = getDisplayOrientation();
            mDetectScreenOrientation = getDisplayOrientation();
            // mChannel is not yet loaded here; this first call only matches the mode to a
            // landscape start.
            setFullscreen(isLandscape(mCurrentScreenOrientation));
            Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
            String channelID = bundle != null ? bundle.getString(CHANNEL_GUID) : savedInstanceState != null ? savedInstanceState.getString(CHANNEL_GUID, "") : "";
            mChannel = mQVRServiceManager.getChannel(channelID);
            if (mChannel == null) {
                return false;
            }

            mQVRServiceManager.updateChannelOpenTimestamp(mChannel.getGUID());

            // A playback start time is honoured only when the channel passes
            // isPlaybackAuthentication; otherwise it is 0, which opens live view.
            mSeekTime = bundle != null && mChannel.isPlaybackAuthentication() ? bundle.getLong(PLAYBACK_START_TIME, 0) : 0;
            // An order list from a swipe keeps its position so the next swipe continues from
            // there.
            if (bundle != null && bundle.getStringArrayList(CHANNEL_ORDER) != null) {
                mChannelOrderList = bundle.getStringArrayList(CHANNEL_ORDER);
                mChannelOrderIndex = bundle.getInt(CHANNEL_ORDER_INDEX, 0);
            }

            if (bundle != null && bundle.containsKey(SMART_SEARCH_ITEM)) {
                mSmartSearchItemTaskID = bundle.getString(SMART_SEARCH_ITEM);
            }

            setActionBarTitle(ServerDisplayNames.qualifyChannelTitle(mChannel.getChannelName(), mChannel.getParentServerUID()));
            switchChildFragmentByFunctionId(mSeekTime > 0 ? 1 : 0);
            setActionBarDisplayHomeAsUpEnabled(true);

            // Transparent status bar with the layout drawn beneath it
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            mToolbar.setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);

            // A held lock forces fullscreen except on large screens; otherwise the mode passed in
            // the intent (IS_FULLSCREEN, default false) is restored.
            if (isLockOrientation() && !LargeScreenMode.isLargeScreen(this)) {
                setFullscreen(true);
            } else {
                setFullscreen(bundle.getBoolean(IS_FULLSCREEN, false));
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void switchChildFragmentByFunctionId(int _functionId) {

        // Defaults for a playback opened from live: speed 10, direction 1, stream id 0.
        int playbackSpeed = 10;
        int playbackDirection = 1;
        int playbackID = 0;
        String activeFaceTaskID = null;

        PTZParam ptzParam1 = null;
        if (mCurrentFragment != null) {
            mCurrentFragment.stopStream();
            ptzParam1 = mCurrentFragment.getFisheyePTZ();

        }

        switch (_functionId) {
            case 0: {
                if (mCurrentFragment != null && mCurrentFragment.getCurrentFunction() == 0) {
                    playbackID = ((LiveFragment) mCurrentFragment).getLiveStreamId();
                    activeFaceTaskID = ((LiveFragment) mCurrentFragment).getActiveFaceTaskId();
                }

                if (isFullscreen())
                    mCurrentFragment = new LiveFragmentFullscreen();
                else
                    mCurrentFragment = new LiveFragment();

                mCurrentFragment.initFragment(mChannel, this);
                ((LiveFragment) mCurrentFragment).setLiveStreamId(playbackID);
                ((LiveFragment) mCurrentFragment).setRestoreFaceTaskId(activeFaceTaskID);
                break;
            }
            case 1: {
                long seekTime = mSeekTime;

                if (mCurrentFragment != null && mCurrentFragment.getCurrentFunction() == 1) {
                    // A seek bar position of 0 or less means none was set, so the start time from
                    // the intent is used instead.
                    seekTime = ((PlaybackFragment) mCurrentFragment).getSeekBarPosition() > 0 ? ((PlaybackFragment) mCurrentFragment).getSeekBarPosition() : mSeekTime;
                    playbackID = ((PlaybackFragment) mCurrentFragment).getPlaybackStreamId();
                    playbackDirection = ((PlaybackFragment) mCurrentFragment).getPlaybackDirection();
                    playbackSpeed = ((PlaybackFragment) mCurrentFragment).getPlaybackSpeed();
                }
                if (isFullscreen())
                    mCurrentFragment = new PlaybackFragmentFullscreen();
                else
                    mCurrentFragment = new PlaybackFragment();
                ((PlaybackFragment) mCurrentFragment).initFragment(mChannel, seekTime, mSmartSearchItemTaskID, this);
                ((PlaybackFragment) mCurrentFragment).setPlaybackStreamId(playbackID);
                ((PlaybackFragment) mCurrentFragment).setPlaybackDirection(playbackDirection);
                ((PlaybackFragment) mCurrentFragment).setPlaybackSpeed(playbackSpeed);
                mCurrentFragment.setFisheyePTZ(ptzParam1);
                break;
            }
        }
        mCurrentFragment.setFisheyePTZ(ptzParam1);
        replaceFragmentToMainContainer(mCurrentFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
    }

    /**
     * Watches the system auto-rotate setting once registered by startObserver, and turns the
     * sensor listener on or off to match.
     */
    protected class RotationObserver extends ContentObserver {
        ContentResolver mResolver;

        public RotationObserver(Handler handler) {
            super(handler);
            mResolver = getContentResolver();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                boolean isSensor = getAutoRotationStatus();
                if (mOrientationListener != null) {
                    if (mOrientationListener.canDetectOrientation() && isSensor) {
                        mOrientationListener.enable();
                    } else {
                        mOrientationListener.disable();
                        // With auto-rotate off, the orientation the screen has now becomes the one
                        // fullscreen falls back to.
                        mInitScreenOrientation = getDisplayOrientation();
                    }
                }
                Log.d("RotationObserver", "autoRotation:" + isSensor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void startObserver() {
            // The false argument registers for this exact setting URI only, not its descendants.
            mResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        public void stopObserver() {
            mResolver.unregisterContentObserver(this);
        }

        /**
         * A missing setting counts as on (default 1); if reading it throws, accelStatus stays 0
         * and auto-rotate counts as off.
         */
        public boolean getAutoRotationStatus() {
            int accelStatus = 0;
            try {
                accelStatus = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return accelStatus != 1 ? false : true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Keeps the display awake while video is shown; onDestroy clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor gSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Registered on start and removed on stop, so isFlat is updated only while the screen
            // is visible.
            mSensorManager.registerListener(mAccelListener, gSensor, SensorManager.SENSOR_DELAY_UI);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mSensorManager != null)
                mSensorManager.unregisterListener(mAccelListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mOrientationListener != null)
                mOrientationListener.disable();
            // Drops any pending debounced rotation so processRotation cannot run after the
            // activity is destroyed.
            mHandler.removeCallbacks(rotationRunnable);
            mRotationObserver.stopObserver();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean AcceptSingleTapUp(View v) {
        // Taps reach the fragment only in fullscreen.
        return isFullscreen();
    }

    @Override
    public void OnSingleTapUp(View v, Object clickSender) {
        if (mCurrentFragment != null)
            mCurrentFragment.OnSingleTapUp(v, clickSender);
    }

    @Override
    public boolean AcceptDoubleTap(View v) {
        return false;
    }

    @Override
    public void OnDoubleTap(View v, Object clickSender) {
    }

    @Override
    public void UpdateScaleFactor(View v, float scaleFactor) {

    }

    @Override
    public void onSwipeRight() {
        // A right swipe moves to the previous channel, a left swipe to the next.
        SwipePage(true);
    }

    @Override
    public void onSwipeLeft() {
        SwipePage(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (mCurrentFragment != null)
                mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void switchLayoutOrientation() {
        setFullscreen(!isFullscreen());
    }

    /**
     * Applies a fullscreen or windowed mode and the matching requested orientation, then rebuilds
     * the fragment. Returns false when neither the mode nor the detected orientation differs from
     * the current state, or when a step throws.
     */
    public boolean setFullscreen(boolean isFullscreen) {
        try {

            boolean isChanged = isFullscreen != isFullscreen() || mDetectScreenOrientation != mCurrentScreenOrientation;
            if (!isChanged)
                return false;

            Log.d("screen ", "Current:" + mCurrentScreenOrientation + " Detect:" + mDetectScreenOrientation);

            boolean rotationStatus = mRotationObserver.getAutoRotationStatus();
            int hideTitleAnim = isFullscreen ? R.anim.slide_out_top : R.anim.slide_in_bottom;
            mToolbar.startAnimation(AnimationUtils.loadAnimation(this, hideTitleAnim));
            int hideTitleStatus = isFullscreen ? View.GONE : View.VISIBLE;
            // Toolbar visibility is the fullscreen flag that isFullscreen reads, so it must change
            // before switchChildFragmentByFunctionId below picks the fragment variant.
            mToolbar.setVisibility(hideTitleStatus);

            // With auto-rotate off, sensor readings are ignored and the display's own orientation
            // is used.
            if (mOrientationListener != null && !rotationStatus) {
                mDetectScreenOrientation = getDisplayOrientation();
            }

            // Fullscreen follows the sensor when auto-rotate is on and the saved initial
            // orientation when it is off.
            if (isFullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (!rotationStatus)
                    mCurrentScreenOrientation = mInitScreenOrientation;
                else
                    mCurrentScreenOrientation = mDetectScreenOrientation;
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Windowed mode is always portrait or reverse portrait, except on large screens,
                // which stay in sensor landscape.
                if (LargeScreenMode.isLargeScreen(this))
                    mCurrentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                else if (mDetectScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    mCurrentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else if (mDetectScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                    mCurrentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                else
                    mCurrentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            setRequestedOrientation(mCurrentScreenOrientation);
            switchChildFragmentByFunctionId(getCurrentFunction());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Priority: large screen (sensor landscape), then a held lock, then the display rotation.
     * ROTATION_90 maps to landscape and ROTATION_270 to reverse landscape; 0, 180 and any
     * exception give portrait.
     */
    protected int getDisplayOrientation() {
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        try {
            if (LargeScreenMode.isLargeScreen(this))
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

            if (lockOrientation != -1)
                return lockOrientation;

            int defaultDislayOrientationNum = 0;
            Display mDisplay = getWindowManager().getDefaultDisplay();
            Log.d("LivePlaybackActivity", "getDisplayOrientation:" + mDisplay.getRotation());
            defaultDislayOrientationNum = mDisplay.getRotation();

            if (defaultDislayOrientationNum == Surface.ROTATION_90) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (defaultDislayOrientationNum == Surface.ROTATION_270) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return screenOrientation;
    }

    public long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public boolean isFullscreen() {
        // The toolbar is hidden only in fullscreen, so its visibility is the single source of the
        // mode.
        return mToolbar.getVisibility() == View.GONE;
    }

    public int getCurrentFunction() {
        // Defaults to 0 (live) when no fragment exists yet.
        return mCurrentFragment != null ? mCurrentFragment.getCurrentFunction() : 0;
    }

    /**
     * Opens the neighbouring channel in a new instance of this screen. With an order list of two
     * or more, the current position is the passed index, or when that is 0 the position of the
     * current GUID in the list; the target wraps around. Example: 4 entries at position 2 give
     * (2+4+1)%4 = 3 for next and (2+4-1)%4 = 1 for previous; from 0, previous gives (0+4-1)%4 = 3.
     * Without such a list, channel order numbers are stepped modulo the channel count.
     */
    protected void SwipePage(boolean previousPage) {
        try {
            if (!LivePlaybackActivity.mQVRServiceManager.isEnableSwipeChannel())
                return;
            int j = 0;
            QVRChannelEntry channel = null;

            Intent intent = new Intent();
            if (mChannelOrderList.size() > 1) {
                j = mChannelOrderIndex;
                if (j == 0) {
                    // Locate the current channel in the order list
                    Iterator<String> iterator = mChannelOrderList.iterator();
                    // If the GUID is absent, j ends at the list size, and the target becomes
                    // (size+size±1)%size, that is 1 for next or size-1 for previous.
                    while (iterator.hasNext() && iterator.next().compareTo(mChannel.getGUID()) != 0) {
                        j++;
                    }
                }

                channel = LivePlaybackActivity.mQVRServiceManager.getChannel(mChannelOrderList.get((j + mChannelOrderList.size() + (previousPage ? -1 : 1)) % mChannelOrderList.size()));

                intent.putExtra(CHANNEL_ORDER, mChannelOrderList);
                intent.putExtra(CHANNEL_ORDER_INDEX, (j + mChannelOrderList.size() + (previousPage ? -1 : 1)) % mChannelOrderList.size());
            } else if (LivePlaybackActivity.mQVRServiceManager.getChannelCount() > 1) {
                channel = LivePlaybackActivity.mQVRServiceManager.getChannel((mChannel.getChannelOrder() + LivePlaybackActivity.mQVRServiceManager.getChannelCount() + (previousPage ? -1 : 1)) % LivePlaybackActivity.mQVRServiceManager.getChannelCount());

            }

            if (channel != null) {
                showLoadingDialog(true, true);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, LivePlaybackActivity.class);
                intent.putExtra(CHANNEL_GUID, channel.getGUID());
                intent.putExtra(ANIM_DIRECTION, previousPage ? -1 : 1);
                intent.putExtra(IS_FULLSCREEN, isFullscreen());
                // Request code 5; this screen finishes right after, so the new screen replaces it
                // in the stack.
                startActivityForResult(intent, 5);
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Locking stores the current requested orientation in the static field and switches to
     * fullscreen; unlocking just clears it. Locking is ignored on large screens.
     */
    public void setLockOrientation(boolean isLock) {
        try {
            if (isLock && LargeScreenMode.isLargeScreen(this))
                return;

            if (!isLock) lockOrientation = -1;
            else {
                lockOrientation = mCurrentScreenOrientation;
                if (!isFullscreen())
                    setFullscreen(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isLockOrientation() {
        return lockOrientation != -1;
    }
}
