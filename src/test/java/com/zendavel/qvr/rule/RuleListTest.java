package com.zendavel.qvr.rule;

import static com.zendavel.qvr.log.StandInSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The event rule list against the stand-in NVR. */
@RunWith(RobolectricTestRunner.class)
public class RuleListTest {

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    private static boolean enabled(RecyclerView list, int row) {
        return ((SwitchCompat) row(list, row).findViewById(R.id.switch_rule_enabled)).isChecked();
    }

    @Test
    public void listsTheRulesAndTurnsOneOffAndOn() throws Exception {
        QVRServiceManager sm = StandInSession.login();
        RuleListActivity activity = Robolectric.buildActivity(RuleListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rule_list);
        StandInSession.waitFor(() -> list.getAdapter().getItemCount() == 3, "the rule list");
        assertEquals("Gate motion alarm", ((TextView) row(list, 0).findViewById(R.id.tv_rule_name)).getText().toString());
        assertTrue(enabled(list, 0));
        assertFalse(enabled(list, 2));

        ((SwitchCompat) row(list, 0).findViewById(R.id.switch_rule_enabled)).setChecked(false);
        StandInSession.waitFor(() -> !enabled(list, 0), "rule 1 off on the server");
        StandInSession.waitFor(() -> sm.get3rdPartyRuleActionChannelGUID("Gate motion alarm").isEmpty(), "its recording action off");

        ((SwitchCompat) row(list, 0).findViewById(R.id.switch_rule_enabled)).setChecked(true);
        StandInSession.waitFor(() -> enabled(list, 0), "rule 1 on again");
        StandInSession.waitFor(() -> sm.get3rdPartyRuleActionChannelGUID("Gate motion alarm")
                .contains("3F2A0001-0C1E-4A5B-9D01-000000000001"), "its recording action on Main Gate");
    }
}
