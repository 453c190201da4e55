package com.zendavel.qvr.multiserver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.QVRServiceManager;

/**
 * Single host Activity for the multi-server screens.
 *
 * <p>Hosts the multi-server fragments in a sibling Activity, separate from the
 * single-server codepath.</p>
 *
 * @see MultiServerMenuFragment for the hamburger left-pane menu
 * @see MultiServerDashboardFragment for the NAS cards dashboard
 */
public class MultiServerActivity extends AppCompatActivity {

    /**
     * Optional initial destination override. When set, the Activity routes to
     * that destination on entry instead of the AppMode-based default.
     */
    public static final String EXTRA_INITIAL_SCREEN = "initialScreen";

    /**
     * These values are compared against the EXTRA_INITIAL_SCREEN extra, so callers must pass
     * exactly these strings.
     */
    public static final String SCREEN_LANDING = "landing";
    public static final String SCREEN_MENU = "menu";
    public static final String SCREEN_DASHBOARD = "dashboard";
    public static final String SCREEN_MANAGE = "manage";
    public static final String SCREEN_LOGS = "logs";
    public static final String SCREEN_CAMERAS = "cameras";
    public static final String SCREEN_PHASE4 = "phase4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_server);

        // Returning here keeps a recreated Activity from stacking a second start fragment on top
        // of the one the fragment manager restores.
        if (savedInstanceState != null) {
            // The fragment manager restores the current fragment.
            return;
        }

        Fragment startFragment = pickInitialFragment();
        // replace rather than add, so the container always holds a single start fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.multi_server_container, startFragment)
                .commit();
    }

    /**
     * Picks the start fragment.
     *
     * <p>Priority order:</p>
     * <ol>
     *   <li>{@link #EXTRA_INITIAL_SCREEN} explicit intent override.</li>
     *   <li>{@link AppMode#INTRO} (also used when no mode controller exists) → landing.</li>
     *   <li>{@link AppMode#MULTI} → camera list.</li>
     *   <li>Anything else → manage NAS as a safe neutral screen.</li>
     * </ol>
     */
    private Fragment pickInitialFragment() {
        // A missing intent or extra leaves override null. That matches no screen and falls through
        // to the AppMode default.
        String override = getIntent() != null ? getIntent().getStringExtra(EXTRA_INITIAL_SCREEN) : null;
        // Each check is an exact, case-sensitive match; an unrecognised value also falls through
        // to the AppMode default.
        if (SCREEN_LANDING.equals(override)) {
            return new MultiServerLandingFragment();
        }
        if (SCREEN_MANAGE.equals(override)) {
            return new ManageNasFragment();
        }
        if (SCREEN_PHASE4.equals(override)) {
            return new Phase4DemoFragment();
        }
        if (SCREEN_CAMERAS.equals(override)) {
            return new MultiServerCameraListFragment();
        }
        if (SCREEN_DASHBOARD.equals(override)) {
            return new MultiServerDashboardFragment();
        }
        if (SCREEN_LOGS.equals(override)) {
            return new MultiServerLogListFragment();
        }
        if (SCREEN_MENU.equals(override)) {
            return new MultiServerMenuFragment();
        }
        // Safe defaults when no explicit override: AppMode-driven.
        QVRServiceManager svc = QVRServiceManager.getInstance();
        // A missing mode controller counts as INTRO, so the landing screen is shown.
        AppMode mode = svc.getAppModeController() != null
                ? svc.getAppModeController().getCurrentMode()
                : AppMode.INTRO;
        if (mode == AppMode.INTRO) {
            return new MultiServerLandingFragment();
        }
        if (mode == AppMode.MULTI) {
            // Multi-server mode opens on the camera list.
            return new MultiServerCameraListFragment();
        }
        // Every mode other than INTRO and MULTI opens Manage NAS.
        return new ManageNasFragment();
    }
}
