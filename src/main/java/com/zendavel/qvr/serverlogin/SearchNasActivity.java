/*
 * Finds devices on the local network by UDP search, lets the user pick one and returns the choice
 * to the caller as an activity result. Both the first setup and every rescan go through
 * onClickRefresh, which stops any running search and posts a start message. The handler then shows
 * the progress views and starts a worker thread that creates the search controller. Device lists
 * that reach the handler are converted into the server list the adapter displays, and a timeout
 * message ends the search and refreshes the result views. A generation counter guarded by
 * mSearchLock lets a stop cancel a worker thread that has not begun its search yet.
 */
package com.zendavel.qvr.serverlogin;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNASType;
import com.lanmetro.qdk.qtsudp.udpsearch.QtsUdpSearchController;

import java.util.ArrayList;
import java.util.Objects;

public class SearchNasActivity extends BaseActionBarActivity implements QtsUdpSearchController.QtsUdpSearchControllerInterface, AdapterView.OnItemClickListener {
    protected static final int MSG_UPDATE_SERVER_LIST = 0;
    protected static final int MSG_STOP_TO_SEARCH_SERVER = 1;
    protected static final int MSG_THREAD_START_TO_SEARCH_SERVER = 0xfff;
    /**
     * Search time limit in milliseconds: 10000 lets a search run for 10 seconds before the stop
     * message fires.
     */
    protected int TIMEOUT_SEARCH_SERVER = 10000;
    protected ObjectAnimator mScanningAnimator = null;
    protected ObjectAnimator mProgressAnimator = null;
    protected ArrayList<QCL_Server> mServerList = null;
    protected QtsUdpSearchController mSearchController = null;
    protected ServerListAdapter mServerListAdapter = null;
    protected boolean mIsSearchInProgress = false;
    /**
     * mSearchLock orders the worker's start against stopToSearchServer, and mSearchGeneration
     * rises on every stop, so a worker holding an older value skips its search.
     */
    private final Object mSearchLock = new Object();
    private int mSearchGeneration = 0;

    /**
     * Bound to the looper of the thread that constructs the activity, and requireNonNull throws at
     * construction if that thread has none. The same handler is passed to the search controller,
     * so all three message codes are handled here.
     */
    protected Handler mMsgHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_SERVER_LIST:
                    // A list payload is taken as the devices found so far, and its element type is
                    // not checked before the cast.
                    if (msg.obj instanceof ArrayList) {
                        updateServerList((ArrayList<QtsUdpRemoteNAS>) msg.obj);
                    }
                    break;
                case MSG_STOP_TO_SEARCH_SERVER:
                    stopToSearchServer(true);
                    break;
                // Runs on the handler's thread, so view and animator changes happen there; only
                // the controller start moves to a worker thread.
                case MSG_THREAD_START_TO_SEARCH_SERVER:
                    findViewById(R.id.udp_searching).setVisibility(View.VISIBLE);
                    findViewById(R.id.udp_search_result).setVisibility(View.GONE);
                    findViewById(R.id.udp_search_fail).setVisibility(View.GONE);
                    mProgressAnimator = ObjectAnimator.ofFloat(findViewById(R.id.iv_title_progress), "rotation", 0f, 360f).setDuration(2000);
                    mProgressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    mProgressAnimator.start();
                    showScanningAnimator(true);
                    // Captured before the thread starts. Example: start captures 0, the user taps
                    // rescan before the worker gets the lock, the stop raises the counter to 1,
                    // and the worker sees 0 != 1 and returns without searching.
                    final int searchGeneration = mSearchGeneration;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The check and startToSearchServer both run under the lock. A
                                // concurrent stop therefore either finishes first, so the check
                                // fails, or waits until the controller exists and can be stopped.
                                synchronized (mSearchLock) {
                                    if (searchGeneration != mSearchGeneration) {
                                        return;
                                    }
                                    startToSearchServer();
                                }
                            } catch (Exception e) {
                                com.lanmetro.debugtools.DebugLog.log(e);
                                // If the start throws, the stop still runs after the normal
                                // timeout, so the animations end and the result views appear.
                                mMsgHandler.sendEmptyMessageDelayed(MSG_STOP_TO_SEARCH_SERVER, TIMEOUT_SEARCH_SERVER);
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.fragment_search_nas;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            setActionBarTitle(getString(R.string.device_in_local_network));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            mActionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.black)));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            // mServerList is null on first setup, so the adapter starts with zero rows until
            // serverListChanged hands it a list.
            mServerListAdapter = new ServerListAdapter(this, mServerList);
            ListView serverListView = findViewById(R.id.serverListView);
            if (serverListView != null) {
                serverListView.setAdapter(mServerListAdapter);
                serverListView.setOnItemClickListener(this);
            }
            findViewById(R.id.btn_rescan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRefresh();
                }
            });
            findViewById(R.id.btn_rescan_no_server_found).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRefresh();
                }
            });
            findViewById(R.id.btn_add_server_by_qid).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(ServerListDialog.RESULT_ADD_SERVER_BY_QID);
                    finish();
                }
            });
            findViewById(R.id.btn_manual_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(ServerListDialog.RESULT_MANUAL_ADD_SERVER);
                    finish();
                }
            });
            // Starts the first search once the views are wired. Errors anywhere above are logged,
            // and setup still returns true.
            onClickRefresh();
        } catch (Exception e) {
            com.lanmetro.debugtools.DebugLog.log(e);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The redraw is posted to the main looper, so the adapter is notified on the UI thread
        // whatever thread the icon callback arrives on.
        QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
            @Override
            public void onDeviceIconDataChanged() {
                com.lanmetro.debugtools.DebugLog.log("DeviceIcon DB changed!!");
                new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mServerListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    protected void serverListChanged() {
        try {
            // The searching view stays only while a search runs and nothing has been found.
            // stopToSearchServer clears mIsSearchInProgress first, so this view is hidden after a
            // stop.
            findViewById(R.id.udp_searching).setVisibility(mIsSearchInProgress && (mServerList == null || mServerList.isEmpty()) ? View.VISIBLE : View.GONE);
            findViewById(R.id.udp_search_result).setVisibility(View.VISIBLE);
            findViewById(R.id.udp_search_fail).setVisibility(mServerList == null || mServerList.isEmpty() ? View.VISIBLE : View.GONE);
            mServerListAdapter.resetServerList(mServerList, true);
            ((TextView) findViewById(R.id.tv_server_count)).setText(getString(R.string.devices_found, mServerList != null ? mServerList.size() : 0));
            // The content group and finish views take the opposite state of the failure view.
            // Example: a stop after 3 devices were found hides the failure view, shows the content
            // and sets the count text to 3. With none found, only the result frame and failure
            // view show.
            findViewById(R.id.contentGroup).setVisibility(findViewById(R.id.udp_search_fail).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            findViewById(R.id.udp_search_finish).setVisibility(findViewById(R.id.udp_search_fail).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            com.lanmetro.debugtools.DebugLog.log(e);
        }
    }

    /**
     * Called from the worker thread while it holds mSearchLock, so it must not touch views.
     */
    protected void startToSearchServer() {
        com.lanmetro.debugtools.DebugLog.log("startToSearchServer");
        try {
            mIsSearchInProgress = true;
            mSearchController = new QtsUdpSearchController(this, 3, 1, 0, mMsgHandler);
            mSearchController.startSearchNAS();
            // Arms the timeout: after TIMEOUT_SEARCH_SERVER the handler calls
            // stopToSearchServer(true). If creating or starting the controller fails, that stop is
            // sent at once instead.
            mMsgHandler.sendEmptyMessageDelayed(MSG_STOP_TO_SEARCH_SERVER, TIMEOUT_SEARCH_SERVER);
        } catch (Exception e) {
            com.lanmetro.debugtools.DebugLog.log(e);
            mMsgHandler.sendEmptyMessage(MSG_STOP_TO_SEARCH_SERVER);
        }
    }

    /**
     * isChanged is true only when reached through the stop message, which refreshes the result
     * views. Refresh and item clicks pass false because they either reset the list themselves or
     * leave the screen.
     */
    protected void stopToSearchServer(boolean isChanged) {
        com.lanmetro.debugtools.DebugLog.log("stopToSearchServer");
        try {
            findViewById(R.id.udp_searching).setVisibility(View.GONE);
            if (mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
            showScanningAnimator(false);

            // Raising the generation inside the lock cancels any worker that has not started yet.
            // Dropping queued update and stop messages keeps a late list or an old timeout from
            // acting on the next search.
            synchronized (mSearchLock) {
                mSearchGeneration++;
                mMsgHandler.removeMessages(MSG_UPDATE_SERVER_LIST);
                mMsgHandler.removeMessages(MSG_STOP_TO_SEARCH_SERVER);
                if (mSearchController != null) {
                    mSearchController.stopSearchNAS();
                    mSearchController = null;
                }
            }
            // Cleared before serverListChanged so the searching view is hidden in the final
            // layout.
            mIsSearchInProgress = false;
            if (isChanged) {
                serverListChanged();
            }
        } catch (Exception e) {
            com.lanmetro.debugtools.DebugLog.log(e);
        }
    }

    /**
     * The scanning animator is created lazily and discarded on stop, so each search gets a new
     * animator on the arc view.
     */
    protected void showScanningAnimator(boolean showScanning) {
        if (showScanning) {
            if (mScanningAnimator == null) {
                mScanningAnimator = ObjectAnimator.ofFloat(findViewById(R.id.iv_udp_progress_arc), "rotation", 0f, 360f).setDuration(2000);
            }
            mScanningAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mScanningAnimator.start();
        } else {
            if (mScanningAnimator != null) {
                mScanningAnimator.cancel();
                mScanningAnimator = null;
            }
        }
    }

    @Override
    public boolean SkipThisDevice(QtsUdpRemoteNAS qtsUdpRemoteNAS) {
        return false;
    }

    @Override
    public void notifyServerUpdate(int i, Object object, String s) {

    }

    /**
     * Replaces the shown entries with the controller's latest full list, reusing the existing
     * ArrayList so the adapter's reference stays valid. A null or empty input leaves the previous
     * entries in place but still refreshes the views.
     */
    protected void updateServerList(ArrayList<QtsUdpRemoteNAS> qtsUdpRemoteNASList) {

        if (qtsUdpRemoteNASList != null && qtsUdpRemoteNASList.size() > 0) {
            if (mServerList != null) {
                mServerList.clear();
            } else {
                mServerList = new ArrayList<>();
            }
            for (int idx = 0; idx < qtsUdpRemoteNASList.size(); idx++) {
                QCL_Server server = QCL_HelperUtil.convertServerInfo(qtsUdpRemoteNASList.get(idx));
                // Devices the controller classifies as QGenie are flagged on the converted server.
                // The check is skipped once a stop has cleared the controller.
                if (mSearchController != null && mSearchController.GetRemoteNASType(qtsUdpRemoteNASList.get(idx)) == QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_QGENIE)
                    server.setIsQGenie(true);
                mServerList.add(server);

            }
        }
        serverListChanged();
    }

    /**
     * Pending start messages are removed first, so repeated taps before the handler runs collapse
     * into one search.
     */
    protected void onClickRefresh() {
        mMsgHandler.removeMessages(MSG_THREAD_START_TO_SEARCH_SERVER);
        stopToSearchServer(false);
        // Cleared in place under the list's monitor and pushed to the adapter, so the old devices
        // vanish before the new search begins; a null or empty list needs no clearing.
        if (mServerList != null && !mServerList.isEmpty()) {
            synchronized (mServerList) {
                mServerList.clear();
                mServerListAdapter.resetServerList(mServerList, true);
            }
        }
        mMsgHandler.sendEmptyMessage(MSG_THREAD_START_TO_SEARCH_SERVER);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (position < 0 || position >= mServerListAdapter.getCount()) return;
            QCL_Server server = (QCL_Server) mServerListAdapter.getItem(position);
            if (server != null) {
                // The search is stopped before leaving, so no timeout or update message acts on a
                // finishing activity.
                stopToSearchServer(false);
                try {
                    if (QCL_HelperUtil.getVlinkAppPackageName(this).equalsIgnoreCase("com.zendavel.qmanager") && !server.getIsConfigured()) {
                        Uri uri = Uri.parse("http://" + server.getHost() + ":" + server.getSystemPort());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return;
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                goToEditNASPage(server);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Hands the chosen server back with result RESULT_ADD_SERVER_BY_SEARCH and the extras
     * "server", "addServer" and "errorCode", then closes; nothing is saved here.
     */
    protected void goToEditNASPage(QCL_Server qclServer) {
        try {
            Intent intent = new Intent();
            intent.putExtra("server", qclServer);
            intent.putExtra("addServer", true);//for add or edit
            intent.putExtra("errorCode", 0);
            setResult(ServerListDialog.RESULT_ADD_SERVER_BY_SEARCH, intent);
            finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

}
