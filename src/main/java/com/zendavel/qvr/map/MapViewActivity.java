/*
 * Shows one emap, picked by the MAP_GUID intent extra, inside a QEmapView, with a bottom panel
 * that describes the icon the user last tapped and lets them act on it. initMainFrameControl reads
 * the GUID and hands it to loadEmapMap. The map view then calls OnUpdateTapIcon, which stores the
 * tapped icon's GUID and type in mFocusIconGUID and mFocusIconType. OnActionClick reads that pair
 * when the panel is tapped and either opens the camera's single view or loads the linked map in
 * place. notifyServerUpdate reacts to service-manager pushes by reloading the map, adding live
 * events or driving the reconnect dialog. The screen is kept on between onStart and onDestroy.
 */
package com.zendavel.qvr.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QEmapView;

import java.util.ArrayList;

/**
 * Map (Emap) detail screen. Shows the embedded emap view with a control panel
 * that reports whatever the user is currently focused on (a camera icon or a
 * map link icon) and lets them act on it (open camera / open map).
 */
public class MapViewActivity extends BaseActionBarActivity implements QVRServiceManager.QVRServiceManagerNotifyInterface, QEmapView.MapDelegateInterface  , QVRRequestCallback {
    /**
     * Intent extra key for the GUID of the map to open, read in initMainFrameControl.
     */
    public static final String MAP_GUID = "MAP_GUID";

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    protected QEmapView mEmapView = null;
    protected ImageView mimChannelRecordingStatus = null;
    protected ImageView mimChannelStatus = null;
    protected TextView mtvChannelStatus = null;
    protected ImageView mimAction = null;
    protected TextView mtvChannelName = null;
    protected View mLayoutInfo = null;
    protected View mLayoutAction = null;
    protected TextView mToggle3DBtn = null;
    /**
     * GUID of the map now shown. It is written only after QEmapView accepts a map, so a failed
     * load leaves the previous value. While it is empty, PublishLog does nothing.
     */
    protected String mMapGUID = "";
    /**
     * GUID of the tapped icon. Together with mFocusIconType it is cleared by loadEmapMap and set
     * by OnUpdateTapIcon.
     */
    protected String mFocusIconGUID = "";
    /**
     * -1 means nothing is focused, 0 a camera or event icon, 1 a map link icon. OnActionClick
     * returns early while this is -1.
     */
    protected int mFocusIconType = -1;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            // The loading dialog is dismissed only inside loadEmapMap, after a successful load.
            showLoadingDialog(true);

            Intent intent = getIntent();

            setActionBarTitle(R.string.map);
            setActionBarDisplayHomeAsUpEnabled(true);
            mEmapView = (QEmapView) this.findViewById(R.id.mapView);
            mtvChannelName = (TextView) findViewById(R.id.tv_title);
            mtvChannelStatus = (TextView) findViewById(R.id.tv_status);
            mimChannelRecordingStatus = (ImageView) findViewById(R.id.im_recording_status);
            mimChannelStatus = (ImageView) findViewById(R.id.im_status);
            mimAction = (ImageView) findViewById(R.id.im_action);

            mLayoutInfo = findViewById(R.id.ll_info);
            mLayoutAction = findViewById(R.id.ll_action);

            mLayoutAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnActionClick();
                }
            });

            mEmapView.setDelegate(this);
            mEmapView.setVisibility(View.INVISIBLE);

            mToggle3DBtn = (TextView) this.findViewById(R.id.btn_toggle_3d);

            // Stays empty when there is no intent. loadEmapMap returns false for an empty GUID,
            // and that value becomes this method's result. An exception above instead falls
            // through to return true.
            String emapGuid = "";
            // from intent
            if (intent != null) {
                emapGuid = intent.getStringExtra(MAP_GUID);
            }

            return loadEmapMap(emapGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Clears the keep-screen-on flag that onStart sets.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_map_view;
    }

    /**
     * The listener flag is the bitwise OR of the notifyType values that notifyServerUpdate
     * branches on, so this screen receives exactly those notifications.
     */
    @Override
    protected int getListenerFlag() {
        // 65536 | 8192 | 512 | 256 | 3
        return 74499;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Acts only when the toolbar is not already in the requested state: enabling needs it VISIBLE,
     * disabling needs it GONE. Then it animates and toggles the toolbar and the status-bar
     * fullscreen flag, and returns true. For example, enable=true with the toolbar already GONE
     * returns false and changes nothing. An exception also returns true.
     */
    protected boolean setFullscreen( boolean enable ) {
        try{
            if(((enable == true) && (mToolbar.getVisibility() == View.VISIBLE)) ||
                    ((enable == false) && (mToolbar.getVisibility() == View.GONE))) {
                mToolbar.startAnimation(AnimationUtils.loadAnimation(this, enable ?R.anim.slide_out_top:R.anim.slide_in_bottom));
                mToolbar.setVisibility(enable ? View.GONE : View.VISIBLE);

                View decorView = getWindow().getDecorView();
                // Hide or show the status bar.
                int uiOptions = decorView.getSystemUiVisibility();

                if (enable) {
                    // OR-ing and AND-NOT-ing change only the fullscreen bit and keep every other
                    // system UI flag as it was.
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                } else {
                    uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                }

                decorView.setSystemUiVisibility(uiOptions);

                return true;
            } else
                return false;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void notifyServerUpdate(int notifyType, final Object obj, final String guid) {
        try {
            // The map list changed. The current map is reloaded only if it still exists and is
            // accessible; otherwise the user is told and the screen closes.
            if (notifyType == 8192) {
                if(mQVRServiceManager.getEmap(mMapGUID) != null && mQVRServiceManager.getEmap(mMapGUID).isAssessRight()) {
                    loadEmapMap(mMapGUID);
                }else{
                    Toast.makeText(getApplicationContext(), R.string.No_permission_to_access_emap, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }else if(notifyType == 3){
                // Only the log is republished here; the map itself is not reloaded.
                if(obj instanceof ArrayList) {
                    if(mEmapView != null) {
                        PublishLog();
                    }
                }
            } else if (notifyType == 65536) {
                // The cast is unchecked, so a null or non-list obj throws; the outer catch
                // swallows that and no events are added.
                ArrayList<QVREventEntry> events = (ArrayList<QVREventEntry>) obj;

                for (QVREventEntry event :
                        events) {
                    // Each event's receive time is set to its own event time before it is handed
                    // to the map view.
                    event.setReceiveTime(event.GetEventTime());
                    mEmapView.addEvent(event);
                }
                return;
            }else if (notifyType == 512){
                showReconnectDialog(false);
            } else if (notifyType == 256) {
                // A missing or unexpected payload is treated as a lost connection: the dialog is
                // closed and the screen finishes.
                if (obj == null || !(obj instanceof  QPangu )) {
                        showReconnectDialog(false);
                        finish();
                } else {
                    final QPangu qPangu = (QPangu) obj;
                    // Once reconnection is over, the flag is reset and the screen closes. While it
                    // is still running, the reconnect dialog stays up.
                    if(qPangu.isReconnectOver()) {
                        qPangu.setReconnect(false);
                        showReconnectDialog(false);
                        finish();
                    } else{
                        showReconnectDialog(true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false for a null or empty GUID, an unknown map, or a map QEmapView rejects. Focus is
     * cleared and the action panel hidden before LoadEmapInfo, so even a rejected load drops the
     * old focus. Only a successful load updates mMapGUID, dismisses loading and publishes the log.
     */
    protected boolean loadEmapMap( String emapGuid){
        if(emapGuid == null || emapGuid.length() ==0) {
            return false;
        }

        EmapInfo emap = mQVRServiceManager.getEmap(emapGuid);
        if(emap == null) {
            return false;
        }

        mFocusIconGUID = "";
        mFocusIconType = -1;

        // Title and subtitle are set before the map view validates the map, so a rejected map
        // still leaves its name in the action bar.
        setActionBarTitle(emap.getName());
        setActionBarSubtitle(emap.getTag());

        mLayoutAction.setVisibility(View.GONE);

        if(!mEmapView.LoadEmapInfo(emap)) {
            return false;
        }

        mMapGUID = emapGuid;

        showLoadingDialog(false);
        PublishLog();
        return true;
    }

    @Override
    public void OnUpdateTapIcon(final int type, final String guid, final QVREventEntry event) {
        try {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnUpdateTapIcon(type, guid, event);
                    }
                });
                return;
            }

            // Stored before any lookup, so OnActionClick sees this tap even when the lookup below
            // fails; OnActionClick repeats the lookup itself.
            mFocusIconGUID = guid;
            mFocusIconType = type;

            if (type == 0) { // Camera or Event
                QVRChannelEntry channel = mQVRServiceManager.getChannel(guid);
                if (channel != null) {
                    int recordingType = channel.getChannelRecordingStatusType();
                    int statusType = channel.getChannelConnectionStatusIconType();
                    String status = this.getString(channel.getChannelStatusString());
                    // Channel order is shown 1-based: order 0 with name "Lobby" becomes "1.Lobby".
                    mtvChannelName.setText(String.format("%d.%s", channel.getChannelOrder() + 1, channel.getChannelName()));
                    if(event == null) {
                        // Recording icon: 0 means recording, 1 disconnected, and any other value
                        // error. Status icon: 0 connected, 2 idle, 3 connecting, and anything
                        // else, including 1, disconnected.
                        if (recordingType == 0) {
                            mimChannelRecordingStatus.setImageResource(R.mipmap.ic_rec_recording_light_prefix);
                        } else if (recordingType == 1) {
                            mimChannelRecordingStatus.setImageResource(R.mipmap.ic_rec_disconnected_dark_prefix);
                        } else {
                            mimChannelRecordingStatus.setImageResource(R.mipmap.ic_rec_error_dark_prefix);
                        }
                        if (statusType == 0) {
                            mimChannelStatus.setImageResource(R.mipmap.ic_status_connected_prefix);
                        } else if (statusType == 2) {
                            mimChannelStatus.setImageResource(R.mipmap.ic_stutas_idle_prefix);
                        } else if (statusType == 3) {
                            mimChannelStatus.setImageResource(R.mipmap.ic_status_connecting_prefix);
                        } else {
                            mimChannelStatus.setImageResource(R.mipmap.ic_status_disconnected_dark_prefix);
                        }
                    } else {
                        // For an event, its title replaces the channel status text and its icon
                        // replaces the status icon. The recording icon keeps whatever the previous
                        // tap set. A failure here is only logged, and the status text still gets
                        // applied.
                        try {
                            status = event.GetEventTitle(this);
                            Bitmap bitmap = mEmapView.getEventIcon(event.getEventId());
                            if(bitmap != null) {
                                mimChannelStatus.setImageBitmap(bitmap);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    // Runs after both branches, so an unreachable camera always shows offline,
                    // even for an event tap.
                    if(unreachableCameraIcon(channel)){
    
                        status = getString(R.string.center_dashboard_status_offline);
                        mimChannelRecordingStatus.setImageResource(R.mipmap.ic_rec_error_dark_prefix);
                        mimChannelStatus.setImageResource(R.mipmap.ic_status_disconnected_dark_prefix);
                    }
    
                    mtvChannelStatus.setText(status);
                    mimChannelStatus.setVisibility(View.VISIBLE);
                    mtvChannelStatus.setVisibility(View.VISIBLE);
                }
                
                // The action panel needs a known and reachable channel. The info panel needs only
                // a known channel.
                boolean bShowControlPanel = false;
                
                if (channel != null) {
                    if(!unreachableCameraIcon(channel)) {
                        bShowControlPanel = true;
                    }
                }
                
                mLayoutAction.setVisibility(bShowControlPanel ? View.VISIBLE : View.GONE);
                mLayoutInfo.setVisibility( (channel == null) ? View.GONE : View.VISIBLE );
            } else if (type == 1) { // emap
                EmapInfo emap = mQVRServiceManager.getEmap(guid);
                if (emap != null) {
                    mtvChannelName.setText(emap.getName());
                    // INVISIBLE rather than GONE keeps the row layout unchanged while the status
                    // fields are hidden for map links.
                    mimChannelStatus.setVisibility(View.INVISIBLE);
                    mtvChannelStatus.setVisibility(View.INVISIBLE);
                } else {
                    mLayoutAction.setVisibility(View.GONE);
                    mLayoutInfo.setVisibility(View.GONE);
                }
                // These two lines set the final visibility: both panels follow whether the linked
                // map exists.
                mLayoutAction.setVisibility( (emap != null) ? View.VISIBLE : View.GONE );
                mLayoutInfo.setVisibility( (emap == null) ? View.GONE : View.VISIBLE );
            } else {

                // An unknown icon type hides both panels.
                mLayoutAction.setVisibility(View.GONE);
                mLayoutInfo.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * True only while a center session is logged in and the topology reports the channel's parent
     * server as not autonomy-reachable. A null channel or no session gives false.
     */
    private static boolean unreachableCameraIcon(QVRChannelEntry channel){
        
        if(channel == null) return false;
        if(!CenterSessionStore.isLoggedIn())return false;

        return !CenterTopology.isAutonomyReachable(channel.getParentServerUID());
    }
    
    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {

    }

    public void OnActionClick() {
        try {
            // Nothing is focused yet, either before any tap or just after a map load.
            if (mFocusIconGUID.length() == 0 || mFocusIconType == -1)
                return;

            // Applied for every focus type. A GUID for which getChannel returns null passes, since
            // a null channel counts as reachable.
            if(unreachableCameraIcon(mQVRServiceManager.getChannel(mFocusIconGUID))) return;

            // Open Camera
            if (mFocusIconType == 0) {
                QVRChannelEntry channel = mQVRServiceManager.getChannel(mFocusIconGUID);
                if (channel != null) {
                    Intent intent = new Intent();
                    // Opens the single-camera view class chosen by the service manager and passes
                    // the focused GUID as CHANNEL_GUID.
                    intent.setClass(this, mQVRServiceManager.getSingleViewClass());
                    intent.putExtra("CHANNEL_GUID", mFocusIconGUID);
                    startActivityForResult(intent, 5);
                }
            } else if (mFocusIconType == 1) {
                EmapInfo emap = mQVRServiceManager.getEmap(mFocusIconGUID);
                if (emap != null) {
                    // Loads the linked map into this same screen. That resets focus and hides the
                    // action panel until the next tap.
                    loadEmapMap(mFocusIconGUID);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Skipped while no map is loaded or while the server does not support user action logs. The
     * parameters go in this order: server username, then the map view's name. They are sent with
     * the current map GUID.
     */
    protected void PublishLog() {
        try {
            if (mMapGUID.length() == 0 || !mQVRServiceManager.isSupportUserActionLog()) {
                return;
            }
            ArrayList<String> parameters = new ArrayList<String>();
            parameters.add(mQVRServiceManager.getServer().getUsername());
            parameters.add(mEmapView.getName());
            mQVRServiceManager.PublishLogs(1073938435L, mMapGUID, parameters, null);
        }catch (Exception ex){ex.printStackTrace();}
    }
}
