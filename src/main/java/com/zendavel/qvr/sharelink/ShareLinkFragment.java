/*
 * Shows the channels whose share links can be managed, and handles enabling, editing, disabling
 * and sending those links through requests on the QVRServiceManager singleton. Replies come back
 * through the task callbacks this class implements. A refresh asks for the channel GUID list, and
 * notifyShareChannelGUIDList rebuilds the list adapter and clears the loading and refreshing
 * state. A row's protocol button opens a menu that either disables sharing or queries the link
 * status with a "share" or "edit" command. notifyShareLinkStatus reads that command to open the
 * share dialog or the settings dialog. Their enable and disable replies end in another list query
 * or another "share" status query.
 */
package com.zendavel.qvr.sharelink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.DisableShareLinkTask;
import com.zendavel.qvr.qvrasynctask.EnableShareLinkTask;
import com.zendavel.qvr.qvrasynctask.QueryShareChannelGUIDListTask;
import com.zendavel.qvr.qvrasynctask.QueryShareLinkStatusTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the callback target for all four task interfaces it implements, so every server reply
 * for this screen's requests comes back through this instance on the same fragment.
 */
public class ShareLinkFragment extends QBU_BaseFragment implements DisableShareLinkTask.DisableShareLinkTaskInterface, EnableShareLinkTask.EnableShareLinkTaskInterface, QueryShareChannelGUIDListTask.QueryShareChannelGUIDListInterface, QueryShareLinkStatusTask.QueryShareLinkStatusInterface {
    /**
     * Instance methods send their requests through this field; the static dialog helpers below
     * call getInstance() themselves because they have no fragment instance to read it from.
     */
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private RecyclerView mCameraRecyclerView = null;
    private TextView mTextViewTitle = null;
    /**
     * Guards doRefresh against overlapping list queries. It is set true when a query starts and
     * set false only when notifyShareChannelGUIDList runs.
     */
    private Boolean mIsRefreshing = false;
    private View mLayoutTitle = null;
    private View mLayoutNoData = null;
    /**
     * Holds the protocol action menu that is currently shown, so opening another menu first
     * dismisses the old one. The menu's buttons also dismiss it through this field after sending
     * their request.
     */
    protected AlertDialog mPopMenuDialog = null;

    /**
     * Empty public no-argument constructor, which the platform needs when it recreates fragments.
     */
    public ShareLinkFragment() {
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.sharelink_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mLayoutTitle = rootView.findViewById(R.id.ll_title);
        mLayoutNoData = rootView.findViewById(R.id.ll_no_data);
        mTextViewTitle = rootView.findViewById(R.id.tvTitle);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mCameraRecyclerView = rootView.findViewById(R.id.channel_list);

        mCameraRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts from an empty map, so the list holds no server data until
        // notifyShareChannelGUIDList replaces this adapter with one built from the reply.
        mCameraRecyclerView.setAdapter(new ShareLinkCameraRecyclerViewAdapter(getContext(), this, new HashMap<>()));
        mCameraRecyclerView.setHasFixedSize(true);
        mCameraRecyclerView.setItemAnimator(new DefaultItemAnimator());
        ShareLinkCameraRecyclerViewAdapter mChannelAdapter = (ShareLinkCameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
        if (mChannelAdapter != null) {
            // Only a count of exactly one uses the singular string. Any other count, zero
            // included, fills the NumberChannels format, so 3 items put 3 into that format.
            mTextViewTitle.setText(mChannelAdapter.getItemCount() == 1 ? String.format(getString(R.string.OneChannel)) : String.format(getString(R.string.NumberChannels), (mChannelAdapter.getItemCount())));
            // The title row and the no-data view always take opposite visibility, and both depend
            // only on whether the item count is zero.
            mLayoutTitle.setVisibility(mChannelAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            mLayoutNoData.setVisibility(mChannelAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        mSwipeRefreshLayout.setRefreshing(false);
        // Pull-to-refresh goes through doRefresh, so a pull made while a list query is still
        // pending is ignored by its mIsRefreshing guard.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefresh();
            }
        });
        // Initial load: sets mIsRefreshing and shows the loading dialog until the list reply
        // arrives.
        doRefresh();
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // No options menu is used, which is why the menu hooks below are left empty.
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.Sharing_Channel);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> task) {
    }

    @Override
    public void onPreExecute(DisableShareLinkTask task) {
        // The loading dialog stays up through the disable request. It is hidden by
        // notifyShareChannelGUIDList after the follow-up list query, not in onPostExecute.
        showLoadingDialog(true);
    }

    @Override
    public void onPostExecute(DisableShareLinkTask task) {

    }

    @Override
    public void notifyDisableShareLinkTask(Map<String, Object> resultValue, DisableShareLinkTask task) {
        // The result map is not read. The whole list is queried again, so every row's sharing
        // state is fetched fresh, and that reply also hides the loading dialog.
        mQVRServiceManager.queryShareChannelGUIDList(this);
    }

    @Override
    public void onPreExecute(EnableShareLinkTask task) {
        // Loading stays visible until either the list reply or the share status reply hides it,
        // depending on which path notifyEnableShareLinkTask takes.
        showLoadingDialog(true);
    }

    @Override
    public void onPostExecute(EnableShareLinkTask task) {
    }

    @Override
    public void notifyEnableShareLinkTask(Map<String, Object> resultValue, EnableShareLinkTask task) {
        try {
            // When the task reports isShareAfterTaskEnd, a "share" status query follows, and its
            // reply opens the share dialog. Otherwise the list is reloaded.
            if (task.isShareAfterTaskEnd()) {
                // Only a protocol key equal to "http", ignoring case, counts as HTTP, and a
                // missing key gives false. A non-String value throws into the catch below, which
                // skips both follow-up queries and leaves the loading dialog up.
                boolean isHttp = resultValue.containsKey("protocol") && ((String) resultValue.get("protocol")).compareToIgnoreCase("http") == 0;
                mQVRServiceManager.queryShareLinkStatus(task.getGUID(), isHttp, "share", this);
            } else {
                mQVRServiceManager.queryShareChannelGUIDList(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyShareChannelGUIDList(Map<String, Integer> resultValue) {
        try {
            // A null reply is treated as an empty map, so the list empties instead of throwing. A
            // new adapter is built for every reply instead of the old one being updated.
            mCameraRecyclerView.setAdapter(new ShareLinkCameraRecyclerViewAdapter(getActivity(), this, resultValue == null ? new HashMap<String, Integer>() : resultValue));
            ShareLinkCameraRecyclerViewAdapter mChannelAdapter = (ShareLinkCameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            if (mChannelAdapter != null) {
                // Same singular-or-format title rule and opposite title and no-data visibility as
                // in init, now applied to the reply's item count.
                mTextViewTitle.setText(mChannelAdapter.getItemCount() == 1 ? String.format(getString(R.string.OneChannel)) : String.format(getString(R.string.NumberChannels), (mChannelAdapter.getItemCount())));
                mLayoutTitle.setVisibility(mChannelAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                mLayoutNoData.setVisibility(mChannelAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
            // Ends the loading state started by doRefresh, by a disable, or by an enable that does
            // not share afterwards, and re-arms doRefresh for the next pull.
            showLoadingDialog(false);
            mIsRefreshing = false;
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only while the fragment is hosted by ShareLinkActivity. Under any other activity, or
     * when detached so getActivity() returns null, the instanceof test fails and nothing is shown
     * or hidden.
     */
    protected void showLoadingDialog(boolean isLoading) {
        try {
            if (getActivity() instanceof ShareLinkActivity) {
                ShareLinkActivity activity = (ShareLinkActivity) getActivity();
                activity.showLoadingDialog(isLoading, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a list query unless one is already pending. The reply lands in
     * notifyShareChannelGUIDList, which clears the flag and the refresh spinner.
     */
    protected void doRefresh() {
        if (!mIsRefreshing) {
            showLoadingDialog(true);
            mIsRefreshing = true;

            mQVRServiceManager.queryShareChannelGUIDList(this);
        }
    }

    /**
     * Opens the single-view screen only for a GUID the service can resolve to a channel. An
     * unknown GUID is ignored without any message.
     */
    public void OnItemClick(String guid) {
        try {
            if (mQVRServiceManager.getChannel(guid) != null) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), mQVRServiceManager.getSingleViewClass());
                intent.putExtra("CHANNEL_GUID", guid);
                try {
                    // Passes the adapter's channels, in list order, as GUIDs under CHANNEL_ORDER.
                    // If building this throws, only that extra is left out and the screen still
                    // opens.
                    ArrayList<String> channelGuidList = new ArrayList<String>();
                    for (QVRChannelEntry channelEntry : ((ShareLinkCameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter()).getChannelList()) {
                        channelGuidList.add(channelEntry.getGUID());
                    }
                    intent.putExtra("CHANNEL_ORDER", channelGuidList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivityForResult(intent, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the per-channel action menu. isHttp and isSharing come from the caller's row and are
     * captured by each button listener, so they stay fixed while the menu is open.
     */
    public void onChannelProtocolBtnClicked(String guid, boolean isHttp, boolean isSharing) {
        try {
            // Only one menu exists at a time: an earlier menu that is still open is dismissed and
            // dropped first.
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
            AlertDialog.Builder alertPopMenuDialog = CommonFunctions.createAlertDialog(getActivity());
            LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.widge_sharelink_protocol_menu, null, false);

            Button stop_shareing = (Button) layout.findViewById(R.id.action_stop);
            stop_shareing.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showLoadingDialog(true);
                    // The disable reply comes back to notifyDisableShareLinkTask, which reloads
                    // the list and so refreshes this row's state.
                    mQVRServiceManager.disableShareLink(guid, isHttp, ShareLinkFragment.this);
                    mPopMenuDialog.dismiss();
                }
            });
            // Stop is offered only for a channel that is already sharing.
            stop_shareing.setVisibility(isSharing ? View.VISIBLE : View.GONE);

            Button shareBtn = (Button) layout.findViewById(R.id.action_share);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showLoadingDialog(true);
                    mQVRServiceManager.queryShareLinkStatus(guid, isHttp, "share", ShareLinkFragment.this);
                    mPopMenuDialog.dismiss();
                }
            });
            // Share is likewise shown only while the channel is sharing, and is hidden otherwise.
            shareBtn.setVisibility(!isSharing ? View.GONE : View.VISIBLE);

            Button editBtn = (Button) layout.findViewById(R.id.action_edit);
            editBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showLoadingDialog(true);
                    // Edit has no visibility rule, so it is always offered. Its status reply opens
                    // the settings dialog through notifyShareLinkStatus.
                    mQVRServiceManager.queryShareLinkStatus(guid, isHttp, "edit", ShareLinkFragment.this);
                    mPopMenuDialog.dismiss();
                }
            });

            alertPopMenuDialog.setView(layout);
            alertPopMenuDialog.setCancelable(true);
            // The field is set from show() before any button can be tapped, so the listeners'
            // dismiss calls find the dialog.
            mPopMenuDialog = alertPopMenuDialog.show();
            mPopMenuDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the share text: a header, then either one URL for the chosen host, or, when the
     * chosen entry is the all-links label, one URL per external host followed by a local-network
     * heading and one URL per local IP. The scheme is rtsp unless the protocol is http, in which
     * case it is https or http by isUseSSL. The port follows the same SSL choice. Any exception
     * returns an empty string.
     */
    public static String getShareMessage(Context context, final Map<String, Object> resultValue, String domain, boolean isUseSSL) {
        try {
            String str_all_available_link = context.getString(R.string.str_all_available_link);
            boolean isHttpPreview = resultValue.containsKey("protocol") && ((String) resultValue.get("protocol")).compareToIgnoreCase("http") == 0;
            String path = resultValue.containsKey("path") ? (String) resultValue.get("path") : "";
            // The defaults 8080 and 443 apply only when network_domains is absent. If that map is
            // present but lacks port or sslPort, unboxing null throws and the method returns an
            // empty string.
            int port = resultValue.containsKey("network_domains") ? (int) ((Map<String, Object>) resultValue.get("network_domains")).get("port") : 8080;
            int sslPort = resultValue.containsKey("network_domains") ? (int) ((Map<String, Object>) resultValue.get("network_domains")).get("sslPort") : 443;
            ArrayList<String> list_domain = new ArrayList<>();
            ArrayList<String> list_localIPs = new ArrayList<>();
            // The non-empty hostname and external IP go to the external list in that order.
            // local_ip_list must be an ArrayList, and only its non-empty String entries are kept.
            if (resultValue.containsKey("network_domains")) {
                if (((Map<String, Object>) resultValue.get("network_domains")).containsKey("mycloudnas_hn") && ((String) ((Map<String, Object>) resultValue.get("network_domains")).get("mycloudnas_hn")).length() != 0)
                    list_domain.add((String) ((Map<String, Object>) resultValue.get("network_domains")).get("mycloudnas_hn"));
                if (((Map<String, Object>) resultValue.get("network_domains")).containsKey("external_ip") && ((String) ((Map<String, Object>) resultValue.get("network_domains")).get("external_ip")).length() != 0)
                    list_domain.add((String) ((Map<String, Object>) resultValue.get("network_domains")).get("external_ip"));
                if (((Map<String, Object>) resultValue.get("network_domains")).containsKey("local_ip_list") && ((Map<String, Object>) resultValue.get("network_domains")).get("local_ip_list") instanceof ArrayList) {
                    for (Object ip_obj : (ArrayList) ((Map<String, Object>) resultValue.get("network_domains")).get("local_ip_list")) {
                        if (ip_obj instanceof String && ((String) ip_obj).length() != 0) {
                            list_localIPs.add((String) ip_obj);
                        }
                    }
                }
            }
            String msg = context.getString(R.string.following_share_links) + "\n--------\n\n";
            String domainname = domain;
            // The check compares case-insensitively against the localized all-links label, so any
            // host string equal to that text takes the all-links branch.
            if (domainname.compareToIgnoreCase(str_all_available_link) != 0) {
                msg += String.format("%s://%s:%d%s", isHttpPreview ? (isUseSSL ? "https" : "http") : "rtsp", domainname, isUseSSL ? sslPort : port, path);
            } else {
                for (String tempDomainname : list_domain) {
                    // Any external host equal to the label is skipped. The label is never added to
                    // list_domain here, so this matters only if the server returns that same text.
                    if (tempDomainname.compareToIgnoreCase(str_all_available_link) == 0) {
                        continue;
                    }
                    // In the all-links case each URL is followed by a dashed separator and a blank
                    // line, so URLs stay visually apart in the shared text.
                    msg += String.format("%s://%s:%d%s\n--------\n\n", isHttpPreview ? (isUseSSL ? "https" : "http") : "rtsp", tempDomainname, isUseSSL ? sslPort : port, path);
                }
                // The local heading is always added in the all-links case, even when no local IP
                // was found.
                msg += context.getString(R.string.share_link_in_local) + "\n--------\n\n";
                for (String tempDomainname : list_localIPs) {
                    msg += String.format("%s://%s:%d%s\n--------\n\n", isHttpPreview ? (isUseSSL ? "https" : "http") : "rtsp", tempDomainname, isUseSSL ? sslPort : port, path);
                }
            }
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Shows the share dialog for one channel. It has a host spinner, an SSL switch for HTTP links,
     * a preview built by getShareMessage, the validation code when one is set, a button to
     * regenerate the link and a button that sends the text through the system chooser. Every value
     * comes from resultValue into final locals, so any Context can open it. Any exception during
     * setup is caught, and no dialog appears.
     */
    public static void showShareDialog(final Context context, final Map<String, Object> resultValue, EnableShareLinkTask.EnableShareLinkTaskInterface enableTaskCallback) {
        try {
            AlertDialog.Builder alertDialog = CommonFunctions.createAlertDialog(context);
            ArrayList<String> list_domain = new ArrayList<>();
            final String str_all_available_link = context.getString(R.string.str_all_available_link);
            final boolean isHttpPreview = resultValue.containsKey("protocol") && ((String) resultValue.get("protocol")).compareToIgnoreCase("http") == 0;
            final String path = resultValue.containsKey("path") ? (String) resultValue.get("path") : "";
            final int port = resultValue.containsKey("network_domains") ? (int) ((Map<String, Object>) resultValue.get("network_domains")).get("port") : 8080;
            final int sslPort = resultValue.containsKey("network_domains") ? (int) ((Map<String, Object>) resultValue.get("network_domains")).get("sslPort") : 443;
            // stream_id, enable_vcode and vcode are read only to resend them when the link is
            // regenerated. -1 and false are used when their keys are missing.
            final int stream_id = resultValue.containsKey("stream_id") ? (int) resultValue.get("stream_id") : -1;
            final boolean enable_vcode = resultValue.containsKey("enable_vcode") ? (boolean) resultValue.get("enable_vcode") : false;
            // vcode arrives Base64-encoded and is decoded as UTF-8 text. A missing key gives an
            // empty string, which hides the validation row below.
            final String vcode = resultValue.containsKey("vcode") ? new String(Base64.decode((String) resultValue.get("vcode"), Base64.DEFAULT), "UTF-8") : "";

            // The all-links label goes first, so the spinner's first row means every link. Unlike
            // in getShareMessage, external hosts and local IPs share this one list, so a single
            // local IP can also be picked.
            list_domain.add(str_all_available_link);
            if (resultValue.containsKey("network_domains")) {
                if (((Map<String, Object>) resultValue.get("network_domains")).containsKey("mycloudnas_hn") && ((String) ((Map<String, Object>) resultValue.get("network_domains")).get("mycloudnas_hn")).length() != 0)
                    list_domain.add((String) ((Map<String, Object>) resultValue.get("network_domains")).get("mycloudnas_hn"));
                if (((Map<String, Object>) resultValue.get("network_domains")).containsKey("external_ip") && ((String) ((Map<String, Object>) resultValue.get("network_domains")).get("external_ip")).length() != 0)
                    list_domain.add((String) ((Map<String, Object>) resultValue.get("network_domains")).get("external_ip"));
                if (((Map<String, Object>) resultValue.get("network_domains")).containsKey("local_ip_list") && ((Map<String, Object>) resultValue.get("network_domains")).get("local_ip_list") instanceof ArrayList) {
                    for (Object ip_obj : (ArrayList) ((Map<String, Object>) resultValue.get("network_domains")).get("local_ip_list")) {
                        if (ip_obj instanceof String && ((String) ip_obj).length() != 0) {
                            list_domain.add((String) ip_obj);
                        }
                    }
                }
            }


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.widge_sharelink_method, null, false);
            final EditText PreviewEditText = (EditText) layout.findViewById(R.id.editPreview);
            final Switch UseSSLCheckBox = (Switch) layout.findViewById(R.id.UseSSLCheckBox);

            final Spinner DomainSpinner = (Spinner) layout.findViewById(R.id.DomainSpinner);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.host_spinner_item, list_domain);
            DomainSpinner.setAdapter(adapter);
            // Each selection rebuilds the preview from the chosen entry and the current SSL switch
            // state.
            DomainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String text = getShareMessage(context, resultValue, DomainSpinner.getSelectedItem().toString(), UseSSLCheckBox.isChecked());
                    PreviewEditText.setText(text);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    PreviewEditText.setText("");
                }
            });


            // The SSL switch applies only to HTTP links and is hidden for RTSP. Toggling it
            // rebuilds the preview with the same spinner choice.
            UseSSLCheckBox.setVisibility(isHttpPreview ? View.VISIBLE : View.GONE);
            UseSSLCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // getSelectedItem has a value here because the host list always holds at least
                    // the all-links label.
                    String text = getShareMessage(context, resultValue, DomainSpinner.getSelectedItem().toString(), UseSSLCheckBox.isChecked());
                    PreviewEditText.setText(text);
                }
            });

            PreviewEditText.setOnKeyListener(null);


            View lyValidation = layout.findViewById(R.id.ValidationLayout);

            // The validation row is shown only when a non-empty code was decoded.
            lyValidation.setVisibility(vcode.length() > 0 ? View.VISIBLE : View.GONE);
            ((TextView) layout.findViewById(R.id.tvValidationCode)).setText(vcode);

            alertDialog.setView(layout);
            alertDialog.setCancelable(true);
            // The refresh and send listeners are attached after show(), because they need the
            // returned dialog in order to dismiss it.
            final AlertDialog popMenuDialog = alertDialog.show();

            popMenuDialog.setCanceledOnTouchOutside(true);

            Button btnReflesh = (Button) layout.findViewById(R.id.btnReflesh);
            // Regenerating is offered only for HTTP links. For RTSP the button is INVISIBLE, not
            // GONE, so it keeps its space in the layout.
            btnReflesh.setVisibility(isHttpPreview ? View.VISIBLE : View.INVISIBLE);
            btnReflesh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A confirmation comes first. Only OK closes the share dialog and sends
                        // the request, while Cancel leaves the share dialog open as it was.
                        new AlertDialog.Builder(context).setCancelable(false).
                                setTitle(context.getResources().

                                        getString(R.string.warning)).
                                setMessage(R.string.Updateing_link_warrning_message).
                                setCancelable(false).
                                setPositiveButton(R.string.

                                        ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        popMenuDialog.dismiss();
                                        Map<String, String> data = new HashMap<>();
                                        // Resends the current stream, validation flag and decoded
                                        // code with refresh set to "1", in the same string form
                                        // the settings dialog uses. The reply goes to
                                        // enableTaskCallback.
                                        data.put("stream_id", String.valueOf(stream_id));
                                        data.put("enable_vcode", enable_vcode ? "1" : "0");
                                        data.put("vcode", vcode);
                                        data.put("refresh", "1");
                                        QVRServiceManager.getInstance().EnableShareLink((String) resultValue.get("guid"), isHttpPreview, data, true, enableTaskCallback);
                                    }
                                }).

                                        setNegativeButton(R.string.cancel
                                                , new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                }).

                                        show();
                    } catch (
                            Exception e)

                    {
                        e.printStackTrace();
                    }
                }
            });


            Button okButton = (Button) layout.findViewById(R.id.btnShare);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is rebuilt at send time from the current host and SSL choices,
                    // not read from the preview field, so text typed into the preview is not sent.
                    String text = getShareMessage(context, resultValue, DomainSpinner.getSelectedItem().toString(), UseSSLCheckBox.isChecked());
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setFlags(272662529);
                    sendIntent.setType("text/plain");
                    // Wraps the send intent in a chooser titled with the share-now string, then
                    // closes the share dialog.
                    context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.str_share_now)));
                    popMenuDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the link settings dialog: a share on/off switch, a stream spinner limited to Motion
     * JPEG streams and codec names containing "264", and an optional validation code. Share sends
     * the settings with true as EnableShareLink's fourth argument. Save either disables sharing or
     * sends the same settings with false. A null Context returns at once, and a reply with no
     * usable stream shows an error dialog instead.
     */
    public static void showShareStatusDialog(final Context context, final Map<String, Object> resultValue, EnableShareLinkTask.EnableShareLinkTaskInterface enableTaskCallback, DisableShareLinkTask.DisableShareLinkTaskInterface disableTaskCallback) {
        if (context == null) return;
        try {
            AlertDialog.Builder alertDialog = CommonFunctions.createAlertDialog(context);

            // Maps spinner position to stream_id, because only filtered streams are listed, so a
            // row's position can differ from the stream's place in the reply.
            final Map<Integer, Integer> mPostionToId = new HashMap<>();
            final ArrayList<String> mSpinnerList = new ArrayList<>();
            // Stays -1 when the configured stream is not among the listed rows, which leaves the
            // spinner on its first row.
            int spinnerSelection = -1;

            // shared must be present as a Boolean. If it is missing, unboxing null throws, and the
            // outer catch drops the whole dialog.
            boolean isShared = (boolean) resultValue.get("shared");
            boolean isHttp = resultValue.containsKey("protocol") && ((String) resultValue.get("protocol")).compareToIgnoreCase("http") == 0;
            int streamId = resultValue.containsKey("stream_id") ? (int) resultValue.get("stream_id") : -1;
            String vcode = resultValue.containsKey("vcode") ? new String(Base64.decode((String) resultValue.get("vcode"), Base64.DEFAULT), "UTF-8") : "";

            boolean isStreamFound = false;

            if (resultValue.containsKey("streams")) {
                // Each stream is handled in its own try, so a malformed entry is skipped without
                // losing the others.
                for (Object stream_obj : (ArrayList) resultValue.get("streams")) {
                    try {
                        if (stream_obj instanceof Map) {
                            String videoCodec = "";
                            String videoResoluton = "";
                            String videoFps = "";
                            videoCodec = ((Map<String, String>) stream_obj).containsKey("video_codec") ? ((Map<String, String>) stream_obj).get("video_codec") : "";
                            videoResoluton = ((Map<String, String>) stream_obj).containsKey("resolution") ? ((Map<String, String>) stream_obj).get("resolution") : "";
                            videoFps = ((Map<String, String>) stream_obj).containsKey("fps") ? ((Map<String, String>) stream_obj).get("fps") : "";

                            // Example: codecs "Motion JPEG", "H.264" and "MPEG-4" give two rows at
                            // positions 0 and 1, mapped to their stream ids. The MPEG-4 stream is
                            // left out.
                            if (videoCodec.length() != 0 && (videoCodec.compareToIgnoreCase("Motion JPEG") == 0 || videoCodec.contains("264"))) {
                                Integer stream_id = (Integer) ((Map<String, Object>) stream_obj).get("stream_id");
                                // Using the map's current size as the key makes each key equal to
                                // the row index that the next line's add gives the same stream.
                                mPostionToId.put(mPostionToId.size(), stream_id);
                                mSpinnerList.add(String.format(Locale.US, "%s : %s, %s, %s FPS", ((Map<String, String>) stream_obj).get("name"), videoCodec, videoResoluton, videoFps));
                                // Marks the row for the configured stream so the spinner opens on
                                // it. If several rows match, the last one wins.
                                if (streamId == stream_id) {
                                    spinnerSelection = mSpinnerList.size() - 1;
                                    isStreamFound = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // With no usable stream nothing can be shared, so an error dialog that names the
            // server firmware appears instead of the settings dialog.
            if (mSpinnerList.size() == 0) {
                new AlertDialog.Builder(context).setCancelable(false).
                        setTitle(context.getResources().
                                getString(R.string.error)).
                        setMessage(Html.fromHtml(String.format(context.getResources().
                                getString(R.string.sharelink_wrong_code), QVRServiceManager.getInstance().getServerFwDisplayName()))).
                        setPositiveButton(context.getResources().

                                getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).
                        create().
                        show();
                return;
            } else if (isStreamFound == false && isShared == true) {
                Toast.makeText(context, String.format(context.getString(R.string.sharelink_selected_steam_not_found), QVRServiceManager.getInstance().getServerFwDisplayName()), Toast.LENGTH_LONG).show();
            }


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.widge_sharelink_edit, null, false);


            final View lyInputValidation = layout.findViewById(R.id.llValidationInput);
            final EditText editValidationCode = (EditText) layout.findViewById(R.id.editValidationCode);
            final Switch switchValidation = (Switch) layout.findViewById(R.id.UseValidationCode);

            final View lyValidation = layout.findViewById(R.id.ValidationLayout);
            final View lyDomain = layout.findViewById(R.id.DomainLinearLayout);

            View btnGenVC = layout.findViewById(R.id.imGenValidationCode);
            btnGenVC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Generate an 8-character alphanumeric validation code
                    String m = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890abcdefghijklmnopqrstuvwxyz";
                    String randomText = "";
                    SecureRandom random = new SecureRandom();
                    // Each pass draws an index with SecureRandom.nextInt over all 62 characters of
                    // m and appends one character, so the loop ends at exactly eight. The code
                    // only fills the field, and nothing is sent until Share or Save.
                    while (randomText.length() < 8) {
                        int index = random.nextInt(m.length());
                        randomText += m.charAt(index);
                    }
                    editValidationCode.setText(randomText);
                }
            });

            // Validation settings show only for a shared HTTP link and the host area follows
            // shared. The code input and its switch start on when the decoded code is non-empty.
            lyValidation.setVisibility(isHttp && isShared ? View.VISIBLE : View.GONE);
            editValidationCode.setText(vcode);
            lyDomain.setVisibility(isShared ? View.VISIBLE : View.GONE);
            lyInputValidation.setVisibility(vcode.length() > 0 ? View.VISIBLE : View.GONE);
            switchValidation.setChecked(vcode.length() > 0);


            // Turning the switch off only hides the input. The typed text stays, but Share and
            // Save then send an empty vcode because they read the switch.
            switchValidation.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    lyInputValidation.setVisibility(b ? View.VISIBLE : View.GONE);
                }
            });

            alertDialog.setView(layout);
            alertDialog.setCancelable(true);
            final AlertDialog popMenuDialog = alertDialog.show();

            popMenuDialog.setCanceledOnTouchOutside(true);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.layout_stream_spinner_item, mSpinnerList);
            final Spinner stream_spinner = (Spinner) layout.findViewById(R.id.StreamSpinner);
            final Button btnShare = (Button) layout.findViewById(R.id.btnShare);
            final Button btnSave = (Button) layout.findViewById(R.id.btnSave);

            stream_spinner.setAdapter(adapter);
            // setSelection is skipped for -1, which leaves the adapter's default first row
            // selected.
            if (spinnerSelection != -1)
                stream_spinner.setSelection(spinnerSelection);

            final Switch switchShare = (Switch) layout.findViewById(R.id.switchShare);
            switchShare.setChecked(isShared);

            // Toggling share updates the Share button and the host and validation areas right
            // away, by the same rules as their first visibility. Nothing is sent until Share or
            // Save.
            switchShare.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    btnShare.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                    lyDomain.setVisibility(b ? View.VISIBLE : View.GONE);
                    lyValidation.setVisibility((!b || !isHttp) ? View.GONE : View.VISIBLE);
                }
            });


            // When sharing is off, the Share button is INVISIBLE, so it keeps its place in the
            // layout.
            btnShare.setVisibility(isShared ? View.VISIBLE : View.INVISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Map<String, String> data = new HashMap<>();
                        // The spinner position is turned back into the server's stream id through
                        // mPostionToId and sent as a decimal string, so position 1 mapped to id 3
                        // sends "3".
                        data.put("stream_id", String.valueOf(mPostionToId.get(stream_spinner.getSelectedItemPosition())));
                        // The code is enabled only when the switch is on and the code is not blank
                        // after trimming, yet the untrimmed text is still sent. Example: the
                        // switch on with "  " typed sends enable_vcode "0" and vcode "  ".
                        data.put("enable_vcode", (switchValidation.isChecked() && editValidationCode.getText().toString().trim().length() > 0) ? "1" : "0");
                        data.put("vcode", switchValidation.isChecked() ? editValidationCode.getText().toString() : "");
                        data.put("refresh", "0");
                        // Passes true where Save passes false, and the reply reaches
                        // enableTaskCallback.
                        QVRServiceManager.getInstance().EnableShareLink((String) resultValue.get("guid"), isHttp, data, true, enableTaskCallback);
                        popMenuDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        popMenuDialog.dismiss();
                        // With share switched off, only the disable request is sent and the stream
                        // and code fields are ignored. With it on, the same fields as Share are
                        // sent, with false in place of Share's true.
                        if (switchShare.isChecked() == false) {
                            QVRServiceManager.getInstance().disableShareLink((String) resultValue.get("guid"), isHttp, disableTaskCallback);
                        } else {
                            Map<String, String> data = new HashMap<>();
                            data.put("stream_id", String.valueOf(mPostionToId.get(stream_spinner.getSelectedItemPosition())));
                            data.put("enable_vcode", (switchValidation.isChecked() && editValidationCode.getText().toString().trim().length() > 0) ? "1" : "0");
                            data.put("vcode", switchValidation.isChecked() ? editValidationCode.getText().toString() : "");
                            data.put("refresh", "0");
                            QVRServiceManager.getInstance().EnableShareLink((String) resultValue.get("guid"), isHttp, data, false, enableTaskCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyShareLinkStatus(Map<String, Object> resultValue, QueryShareLinkStatusTask task) {
        // The loading dialog is hidden first, so a command that is neither "edit" nor "share" ends
        // with nothing open.
        showLoadingDialog(false);
        try {
            String command = task.getCommand();
            if (command.compareToIgnoreCase("edit") == 0) {
                // getActivity() returns null once the fragment is detached. showShareStatusDialog
                // returns early on a null Context, and showShareDialog catches its own failure.
                // This fragment passes itself as every callback, so the dialog actions report back
                // here.
                showShareStatusDialog(getActivity(), resultValue, this, this);
            } else if (command.compareToIgnoreCase("share") == 0) {
                showShareDialog(getActivity(), resultValue, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when the GUID's entry is a map holding shared set to true. A null map, a
     * missing entry or key, or a value of the wrong type all give false, the last two through the
     * catch.
     */
    public static boolean isChannelShared(final String guid, Map<String, Object> channelSahreArrays) {
        try {
            Map<String, Object> channelShare = (Map<String, Object>) channelSahreArrays.get(guid);
            return channelShare != null && channelShare.containsKey("shared") && (boolean) channelShare.get("shared");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
