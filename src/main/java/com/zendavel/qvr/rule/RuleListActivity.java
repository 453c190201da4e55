/*
 * Shows the server's event rules in a list and lets the user switch each one on or off. Opening
 * the screen calls queryRules, and the service manager answers through notifyRuleList, which
 * replaces mRules and redraws the adapter. A switch change goes to setRuleEnabled, whose callback
 * reloads the rule operations into the service manager and then queries the rule list again. Rows
 * are therefore always rebuilt from the server's answer, not from the switch state the user left
 * behind.
 */
package com.zendavel.qvr.rule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.qvrasynctask.QueryRuleListTask;
import com.zendavel.qvr.qvrasynctask.QueryRuleOperationTask;
import com.zendavel.qvr.qvrasynctask.SetRuleInfoTask;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * Event rule list (Menu item 1, also the "event_rule" feature of the camera page): lists the
 * server's rules and turns a rule on or off. After a change the rule list and the rule
 * operation list the event log reads are queried again.
 */
public class RuleListActivity extends BaseActionBarActivity implements QueryRuleListTask.QueryRuleListInterface {

    protected RecyclerView mRuleListView = null;
    protected View mLayoutNoData = null;
    /**
     * Starts empty, so the adapter shows no rows before the first answer. Each entry is a map the
     * adapter reads by the keys "rule_id", "rule_name" or "name", and "enabled".
     */
    protected ArrayList<Map> mRules = new ArrayList<>();

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_rule_list;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarTitle(getString(R.string.Event_rule_list));
        setActionBarDisplayHomeAsUpEnabled(true);
        mRuleListView = findViewById(R.id.rule_list);
        mLayoutNoData = findViewById(R.id.ll_no_data);
        mRuleListView.setLayoutManager(new LinearLayoutManager(this));
        mRuleListView.setAdapter(new RuleAdapter());
        queryRules();
        return true;
    }

    /** Asks the server for its rules; the answer comes to notifyRuleList. */
    protected void queryRules() {
        // The dialog is closed again in notifyRuleList.
        showLoadingDialog(true, true);
        mQVRServiceManager.queryRuleList(this);
    }

    @Override
    public void notifyRuleList(ArrayList<Map> arrayListRules) {
        showLoadingDialog(false);
        // The reference is swapped, not merged, so every row is rebound from the new list after
        // notifyDataSetChanged.
        mRules = arrayListRules;
        mRuleListView.getAdapter().notifyDataSetChanged();
        // An empty answer shows the no-data layout instead of leaving a blank list.
        mLayoutNoData.setVisibility(mRules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void notifyTaskComplete(@NonNull QVRRequest<?> request) {
    }

    /** Turns the rule on or off (cfg/RuleInfo: not deleted, enabled or not, name unchanged). */
    protected void setRuleEnabled(String ruleId, boolean enable) {
        showLoadingDialog(true, true);
        mQVRServiceManager.setRuleInfo(ruleId, 0, enable ? 1 : 0, false, new QVRRequestCallback() {
            @Override
            public void notifyTaskComplete(@NonNull QVRRequest<?> request) {
                // The callback assumes the finished request is a SetRuleInfoTask; a failure only
                // shows a toast and does not stop the reloads below.
                if (!((SetRuleInfoTask) request).getResult()) {
                    Toast.makeText(RuleListActivity.this, R.string.rule_change_failed, Toast.LENGTH_SHORT).show();
                }
                DebugLog.log("RuleListActivity: rule " + ruleId + " enable=" + enable + " result=" + ((SetRuleInfoTask) request).getResult());
                // The event log matches third-party events through the active rules' operations.
                mQVRServiceManager.queryRuleOperation(new QueryRuleOperationTask.QueryRuleListInterface() {
                    @Override
                    public void notifyRuleList(ArrayList<Map<String, Object>> arrayListRules) {
                        mQVRServiceManager.setRuleOperationList(arrayListRules);
                    }

                    @Override
                    public void notifyTaskComplete(@NonNull QVRRequest<?> request) {
                    }
                });
                // Runs whether or not the change succeeded, so a rejected toggle flips back on
                // screen once the list is rebound with the server's "enabled" value.
                queryRules();
            }
        });
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int updateType, Object updateObject, String message) {
    }

    /** One row per rule: its name and an on/off switch. */
    protected class RuleAdapter extends RecyclerView.Adapter<RuleAdapter.RuleViewHolder> {

        @NonNull
        @Override
        public RuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RuleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rule_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RuleViewHolder holder, int position) {
            Map rule = mRules.get(position);
            // Captured per bind, so the listener always sends this row's id even after the holder
            // is recycled.
            final String ruleId = String.valueOf(rule.get("rule_id"));
            // Prefers "rule_name" when that key exists and otherwise uses "name"; if neither is
            // present, String.valueOf shows the text "null".
            holder.mTvName.setText(String.valueOf(rule.containsKey("rule_name") ? rule.get("rule_name") : rule.get("name")));
            // A recycled holder still carries the previous row's listener, and setChecked would
            // fire it, calling setRuleEnabled for the wrong rule; clearing it first prevents that.
            holder.mSwitch.setOnCheckedChangeListener(null);
            // Only a Boolean true counts as on, so a missing key or a value such as the string "1"
            // shows the switch off.
            holder.mSwitch.setChecked(Boolean.TRUE.equals(rule.get("enabled")));
            holder.mSwitch.setOnCheckedChangeListener((button, checked) -> setRuleEnabled(ruleId, checked));
        }

        @Override
        public int getItemCount() {
            return mRules.size();
        }

        protected class RuleViewHolder extends RecyclerView.ViewHolder {
            protected TextView mTvName;
            protected SwitchCompat mSwitch;

            RuleViewHolder(View itemView) {
                super(itemView);
                mTvName = itemView.findViewById(R.id.tv_rule_name);
                mSwitch = itemView.findViewById(R.id.switch_rule_enabled);
            }
        }
    }
}
