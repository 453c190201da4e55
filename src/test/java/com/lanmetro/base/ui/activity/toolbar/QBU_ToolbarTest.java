package com.lanmetro.base.ui.activity.toolbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The back key of a toolbar activity: the shown fragment first, then the back stack, then the activity. */
@RunWith(RobolectricTestRunner.class)
public class QBU_ToolbarTest {

    public static class Page extends QBU_BaseFragment {
        boolean mConsumeBack = false;

        @Override
        protected int getIdFragmentContentLayout() {
            return R.layout.qbu_waiting_dialog;
        }

        @Override
        public boolean processBackPressed() {
            return mConsumeBack;
        }
    }

    public static class Host extends QBU_Toolbar {
        final Page mFirst = new Page();

        @Override
        protected boolean initMainFrameControl(Bundle savedInstanceState) {
            replaceFragmentToMainContainer(mFirst);
            return true;
        }
    }

    @Test
    public void backGoesToFragmentThenBackStackThenFinishes() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        assertSame(host.mFirst, host.getVisibleFragmentFromMainContainer());

        Page second = new Page();
        host.replaceFragmentToMainContainer(second, true);
        assertSame(second, host.getVisibleFragmentFromMainContainer());

        second.mConsumeBack = true;
        host.onBackPressed();
        assertSame(second, host.getVisibleFragmentFromMainContainer());

        second.mConsumeBack = false;
        host.onBackPressed();
        assertSame(host.mFirst, host.getVisibleFragmentFromMainContainer());
        assertFalse(host.isFinishing());

        host.onBackPressed();
        assertTrue(host.isFinishing());
    }
}
