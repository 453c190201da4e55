package com.lanmetro.base.ui.activity.splash;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for the maker's UI library class QBU_Splash: shows {@link #getIdContentLayout()} and,
 * once the timeout has passed after the activity started, starts {@link #getNextPageIntent()} and
 * finishes.
 */
public abstract class QBU_Splash extends AppCompatActivity {
    /** Default time the splash stays, in milliseconds. */
    public static final int DEFAULT_TIMEOUT = 2000;

    protected Point m_pointDisplaySize = new Point();
    private int mTimeout = DEFAULT_TIMEOUT;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mNextPageScheduled = false;
    private final Runnable mGoNextPage = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            try {
                Intent intent = getNextPageIntent();
                if (intent != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!preLoadLayout()) {
            return;
        }
        setContentView(getIdContentLayout());
        int background = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();
        if (background != 0) {
            getWindow().setBackgroundDrawableResource(background);
        }
        initControl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mNextPageScheduled) {
            mNextPageScheduled = true;
            mHandler.postDelayed(mGoNextPage, mTimeout);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mGoNextPage);
        super.onDestroy();
    }

    /** Runs before the layout is set; false stops the set-up. */
    protected boolean preLoadLayout() {
        return true;
    }

    /** Sets up the views of the layout. */
    protected boolean initControl() {
        return true;
    }

    /** Sets how long the splash stays, in milliseconds (before the activity starts). */
    protected void setTimeout(int timeoutMs) {
        mTimeout = timeoutMs;
    }

    protected abstract int getIdContentLayout();

    /** The page to open when the splash ends. */
    protected abstract Intent getNextPageIntent();

    /** Window background in landscape, or 0. */
    protected int getIDimgLandscapeSplash() {
        return 0;
    }

    /** Window background in portrait, or 0. */
    protected int getIDimgProtraitSplash() {
        return 0;
    }
}
