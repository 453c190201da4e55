/*
 * Splash screen built on QBU_Splash. Before the layout loads, it gives QVRServiceManager the
 * application context and loads settings. initControl then draws the artwork through
 * SplashLightSweep, pulses the image and fades in a caption. getNextPageIntent sends first-time
 * users to the tutorial and everyone else to MainNavigationDrawerActivity, copying the launching
 * intent's extras, action and data. onCreate may start a software update status check and sets a
 * static running flag, and onDestroy clears the flag and stops both animations.
 */
package com.zendavel.qvr.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.about.TutorialWithCommActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.setting.SystemConfig;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;

public class SplashActivity extends QBU_Splash
{
    /**
     * Static, so all instances share it; set at the end of onCreate and cleared in onDestroy.
     */
    protected static boolean mActiveRunning = false;
    private AnimatorSet mPulse;
    private SplashLightSweep mLightSweep;

    @Override
    protected boolean preLoadLayout()
    {
        // Give the service manager a context and load the app settings
        // before the base splash layout is loaded.
        QVRServiceManager.getInstance().setContext(getApplication());
        QVRServiceManager.getInstance().loadAppSetting();
        return super.preLoadLayout();
    }

    @Override
    protected boolean initControl()
    {
        // Stops here if the base setup fails, before any animation starts.
        if(!super.initControl())
        {
            return false;
        }

        try {
            // m_pointDisplaySize comes from the base class; it is refreshed here so the
            // orientation check uses the current display.
            getWindowManager().getDefaultDisplay().getSize(m_pointDisplaySize);
            ImageView img = (ImageView) findViewById(R.id.im_Splash);

            if (img != null) {
                // A square display counts as portrait, since width must be strictly greater than
                // height.
                final boolean isLandscape = m_pointDisplaySize.x > m_pointDisplaySize.y;

                // Draw the splash artwork with a periodic light sweep over the app icon.
                mLightSweep = new SplashLightSweep(
                        getDrawable(isLandscape ? R.drawable.splash_landscape : R.drawable.splash_qvr),
                        isLandscape ? SplashLightSweep.ICON_LANDSCAPE : SplashLightSweep.ICON_PORTRAIT);
                img.setImageDrawable(mLightSweep);
                mLightSweep.start();

                // Start slow pulse animation (scale 1.0 → 1.04 → 1.0)
                // Respect accessibility setting: skip animation if system animations are disabled
                if (ValueAnimator.areAnimatorsEnabled())
                {
                    mPulse = new AnimatorSet();
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(img, "scaleX", 1.0f, 1.04f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(img, "scaleY", 1.0f, 1.04f, 1.0f);
                    mPulse.playTogether(scaleX, scaleY);
                    mPulse.setDuration(1600); // 1.6s — slow, visible
                    mPulse.setInterpolator(new AccelerateDecelerateInterpolator());
                    // Repeat indefinitely until Activity is destroyed
                    scaleX.setRepeatCount(ValueAnimator.INFINITE);
                    scaleY.setRepeatCount(ValueAnimator.INFINITE);
                    // Repeats are set on the children, so the set never finishes on its own and is
                    // cancelled in onDestroy.
                    mPulse.start();
                }
            }

            // Show "WAKING YOUR NAS" caption (fades in after 1.5s)
            TextView caption = (TextView) findViewById(R.id.tv_splash_caption);
            if (caption != null) {
                caption.setText(getString(R.string.waking_your_nas));
                // Waits 1500 ms on the caption's queue, then animates alpha to 1 over 400 ms, so
                // the caption is fully shown about 1.9 s after setup.
                caption.postDelayed(() -> caption.animate().alpha(1f).setDuration(400).start(), 1500);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returns true even when a step above threw, so a failure in the decoration does not stop
        // the splash.
        return true;
    }

    @Override
    protected int getIdContentLayout()
    {
        return R.layout.activity_splash;
    }

    @Override
    protected Intent getNextPageIntent(){
        Intent intent = new Intent();

        // On first run the app goes straight to the tutorial, without forwarding the launching
        // intent's extras, action or data.
        boolean isFirstTime = QBU_Tutorial.isFirstTimeRunMode(this);

        if(isFirstTime)
        {
            intent.setClass(getApplicationContext(), TutorialWithCommActivity.class);
            return intent;
        }

            // Extras, action and data of the intent that opened the splash are copied so the main
            // screen receives the same request.
            if(getIntent() != null && getIntent().getExtras() != null){

                intent.putExtras(getIntent().getExtras());
            }

            if(getIntent() != null && getIntent().getAction() != null ){

                intent.setAction(getIntent().getAction());

            }

            if(getIntent() != null && getIntent().getData() != null ){

                intent.setData(getIntent().getData());

            }

            // NEW_TASK with CLEAR_TASK clears the existing task before the main screen starts, so
            // Back does not return to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.setClass(getApplicationContext(), MainNavigationDrawerActivity.class);
        return intent;
    }
    @Override
    protected int getIDimgLandscapeSplash()
    {
        // Zero for both orientations; the image is set directly on im_Splash in initControl.
        return 0;
    }
    @Override
    protected int getIDimgProtraitSplash()
    {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);

        // Runs only when automatic software update is enabled: passes 5 * 1000 = 5000 ms to
        // setTimeout and requests the update status.
        if (QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)) {
            boolean isSoftwareUpdateDebugEnabled = SystemConfig.ENABLE_INTERNAL_DEBUG_MODE;
            if (isSoftwareUpdateDebugEnabled) {
                setTimeout(5 * 1000);
                QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(this, "");
            } else {
                setTimeout(5 * 1000);
                QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(this, "");
            }
        }

        mActiveRunning=true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each animation field is null if initControl never created it, for example when system
        // animations are off or the image view is missing.
        mActiveRunning = false;

        if (mPulse != null) {
            mPulse.cancel();
        }
        if (mLightSweep != null) {
            mLightSweep.stop();
        }
    }

    /**
     * Reads the shared static flag, so it reflects any splash instance rather than a particular
     * one.
     */
    public static boolean activityIsRunning(){
        return mActiveRunning;
    }
}
