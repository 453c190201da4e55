/*
 * Drives the app's launch path under Robolectric: each test sets the stored first-run and privacy
 * flags, builds the splash, and reads the intent it starts. It then builds the next activity from
 * that intent and checks which activities that one starts in turn, so each step sees the intent
 * the real previous page produced. The privacy test instead builds the privacy page alone and
 * checks the consent it stores.
 */
package com.zendavel.qvr.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.zendavel.qvr.R;
import com.zendavel.qvr.about.TutorialWithCommActivity;
import com.zendavel.qvr.privacy.PrivacyActivity;
import com.zendavel.qvr.startupwizard.StartupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: splash, tutorial, main screen with the privacy page and the startup wizard. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the splash until it opens its next page and returns that intent. */
    private static Intent splashNext() {
        // The splash's move to its next page is posted with a delay, so the main looper is idled
        // for ten seconds of virtual time; if the post never runs, the splash is not finishing and
        // the assertion fails.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Class names of every activity the activity started. */
    private static Set<String> started(Activity activity) {
        Set<String> names = new HashSet<>();
        // getNextStartedActivity removes each intent from the activity's started queue and returns
        // null once the queue is empty, so this loop drains every start; a second call on the same
        // activity would return an empty set.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void firstLaunchRunsTheTutorialThenTheMainScreenWithPrivacyAndWizard() {
        // With first-run mode on, the splash must open the tutorial instead of the main screen.
        QBU_Tutorial.setFirstTimeRunMode(app(), true);
        Intent tutorialIntent = splashNext();
        assertEquals(TutorialWithCommActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        TutorialWithCommActivity tutorial = Robolectric.buildActivity(TutorialWithCommActivity.class, tutorialIntent).setup().get();
        View action = tutorial.findViewById(R.id.qbu_tvStart);
        ViewPager pager = tutorial.findViewById(R.id.qbu_pagerTutorial);
        // The tutorial has two pages: the first tap on the start view only moves the pager to page
        // 1, and the second tap, on the last page, starts the main screen and clears first-run
        // mode.
        assertEquals(2, pager.getAdapter().getCount());
        action.performClick();
        assertEquals(1, pager.getCurrentItem());
        action.performClick();
        Intent mainIntent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainNavigationDrawerActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertFalse(QBU_Tutorial.isFirstTimeRunMode(app()));

        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class, mainIntent).setup().get();
        Set<String> opened = started(main);
        assertTrue(opened.contains(StartupWizardActivity.class.getName()));
        assertTrue(opened.contains(PrivacyActivity.class.getName()));
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreen() {
        QBU_Tutorial.setFirstTimeRunMode(app(), false);
        // Privacy marked as already checked (value 1), so the main screen must not open the
        // privacy page; the assertion below checks exactly that.
        QCL_PrivacyUtil.setAlreadyCheckPrivacy(app(), 1);
        Intent mainIntent = splashNext();
        assertEquals(MainNavigationDrawerActivity.class.getName(), mainIntent.getComponent().getClassName());
        // Only the two flags are masked out, so other flags on the intent don't affect the check,
        // but both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                mainIntent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class, mainIntent).setup().get();
        assertFalse(started(main).contains(PrivacyActivity.class.getName()));
    }

    @Test
    public void privacyFirstLaunchJoinStoresConsent() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The check with argument 1 must be false before the tap; tapping Join must finish the
        // page and leave the consent stored, as read back through QCL_PrivacyUtil.
        assertFalse(QCL_PrivacyUtil.isAmyPrivacyFirstLaunch(app(), 1));
        privacy.findViewById(R.id.btnJoin).performClick();
        assertTrue(privacy.isFinishing());
        assertTrue(QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(app()));
    }
}
