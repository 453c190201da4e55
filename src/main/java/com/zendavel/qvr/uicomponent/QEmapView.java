/*
 * Shows a map bitmap on a SurfaceView with channel and link icons placed over it, in either a flat
 * zoom-and-pan view or a tilted 3D view, and reports icon taps to a delegate. A background thread
 * started in surfaceCreated draws whenever mShouldUpdate is set. triggerUpdate sets that flag and
 * interrupts the thread's sleep, and the thread also wakes itself every 1 or 5 seconds so expired
 * event icons disappear. Touch callbacks on the UI thread change mMatrix and the 3D camera fields
 * while the draw thread reads them, and both sides lock on the view around matrix and bitmap work.
 * LoadEmapInfo must be called first: it sets the icon list, seeds events from the service manager
 * and requests the image URI, whose callback loads the bitmap through Glide into setImageBitmap.
 * Live events arrive through notifyServerUpdate and are kept per channel GUID, swapping that
 * channel's icon for an event icon for ten seconds.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.GlideOptions;
import com.zendavel.qvr.common.GlideComponent.decoder.QVRProEmapDecoder;
import com.zendavel.qvr.map.EmapIconInfo;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qvrasynctask.GetEmapImageUriTask;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own surface, pinch, image-URI and server-update listener, so the view's lifecycle
 * decides when drawing and event delivery start and stop.
 */
public class QEmapView extends SurfaceView implements SurfaceHolder.Callback, ScaleGestureDetector.OnScaleGestureListener
        , GetEmapImageUriTask.GetEmapImageUriTaskInterface, QVRServiceManager.QVRServiceManagerNotifyInterface {
    private static final String androidns = "http://schemas.android.com/apk/res/android";

    /**
     * Source of channel, e-map and event lookups used by every draw and hit test.
     */
    protected QVRServiceManager     mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * A 1x1 placeholder keeps mBitmap non-null before the real image arrives; update3DMatrix
     * checks for a width above 1 to tell the placeholder apart.
     */
    protected Bitmap                mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8); //Original Bitmap
    /**
     * Ring drawn behind the selected icon; a tap replaces it through getFocusMask or with the map
     * focus bitmap.
     */
    protected Bitmap                mFocusBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_disconnected_focus_prefix);
    /**
     * Drawn for every icon whose type is not 0, in place of a status icon.
     */
    protected Bitmap                mLinkBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_emap_prefix);
    /**
     * Holds bitmaps under three kinds of keys: status types 0 to 3 for plain cameras, those types
     * plus the PTZ, fisheye or focus offsets, and raw event ids.
     */
    protected Map<Integer, Bitmap>  mMapIconBitmap = new HashMap<>();

    //Event
    protected Map<String, QVREventEntry> mMapEvent = new HashMap<>();

    /**
     * Set by LoadEmapInfo; drawing and hit testing return early while it is null.
     */
    protected EmapInfo           mEmapInfo;
    protected GestureDetector    mGestureDetector;
    protected ScaleGestureDetector mScaleDetector;
    /**
     * Icon-list key of the selected icon, compared against entry keys in isFocus; the empty string
     * means nothing is selected.
     */
    protected String             mFocusGUID = "";
    private   float              mLastTouchX;
    private   float              mLastTouchY;
    private boolean              mShouldUpdate = false;
    /**
     * Copied from the bitmap size and used only to work out the scaled content size for pan
     * limits.
     */
    protected int                mOriginalWidth = 0;
    protected int                mOriginalHeight = 0;
    /**
     * The fit-to-view scale from updateMatrix; zooming out below it snaps back to the fit, and
     * isInitSize compares against it.
     */
    protected float              mMinScaleX = 1.0f;
    protected float              mMinScaleY = 1.0f;

    /**
     * Maps bitmap pixels to view pixels; in 3D mode m3DMatrix is concatenated after it.
     */
    Matrix                       mMatrix = new Matrix();

    // 3D rendering
    protected boolean                mIs3DMode      = false;
    /**
     * Yaw, pitch, distance and rotation go back to 0, 45, 8 and 0 both in set3DMode and on a
     * double tap in 3D.
     */
    protected float                  mYaw           = 0f;
    protected float                  mPitch         = 45f;
    /**
     * Passed to Camera.setLocation as a negative z; a pinch divides it by the scale factor and
     * clamps it between MIN_DISTANCE and MAX_DISTANCE.
     */
    protected float                  mCameraDistance= 8.0f;
    protected float                  mRotation      = 0f;
    protected Camera                 mCamera        = new Camera();
    protected Matrix                 m3DMatrix      = new Matrix();
    private static final float       ROTATE_SENSITIVITY = 0.3f;
    private static final float       MIN_PITCH = 5f, MAX_PITCH = 85f;
    private static final float       MIN_YAW   = -90f, MAX_YAW   =  90f;
    /**
     * MAX_DISTANCE also caps the zoom ratio used to size icons in the flat view and in hit
     * testing.
     */
    private static final float       MIN_DISTANCE =  4f, MAX_DISTANCE = 20f;
    /**
     * Angle between the two pointers at the previous move, so each move applies only the change
     * since then.
     */
    private float                    mLastRotationAngle = 0f;
    /**
     * True only while exactly two pointers rotate the 3D view; it stops one-finger panning from
     * acting during the rotation.
     */
    private boolean                  mIsMultiTouch      = false;

    /**
     * Milliseconds an event icon stays after its receive time; after that the next draw removes
     * the event.
     */
    public static final int TIMEOUT_EVENT_ICON = 10000;
    static final String TAG = "EmapView";
    //Channel Status
    static final int CHANNEL_PTZ_ICON_NORMAL        = 100;
    /**
     * PTZ keys are a plain camera status type (0 to 3) plus 100, which is how getIconImage reaches
     * them; for example idle status 2 becomes 102.
     */
    static final int CHANNEL_PTZ_ICON_ERROR         = 101;
    static final int CHANNEL_PTZ_ICON_IDLE          = 102;
    static final int CHANNEL_PTZ_ICON_CONNECTING    = 103;

    /**
     * Fisheye keys use the same status types with an offset of 110.
     */
    static final int CHANNEL_FISHEYE_ICON_NORMAL        = 110;
    static final int CHANNEL_FISHEYE_ICON_ERROR         = 111;
    static final int CHANNEL_FISHEYE_ICON_IDLE          = 112;
    static final int CHANNEL_FISHEYE_ICON_CONNECTING    = 113;

    /**
     * Focus keys are status type plus 200 for channels; 210 is the focus ring for targets that are
     * not channels.
     */
    static final int CHANNEL_FOCUS_ICON_NORMAL        = 200;
    static final int CHANNEL_FOCUS_ICON_ERROR         = 201;
    static final int CHANNEL_FOCUS_ICON_IDLE          = 202;
    static final int CHANNEL_FOCUS_ICON_CONNECTING    = 203;
    static final int CHANNEL_FOCUS_ICON_MAP           = 210;

    //Channel Event
    static final int CHANNEL_EVENT_ICON_MOTION_DETECTION        = 0x20010001;
    /**
     * Event ids are used directly as keys into mMapIconBitmap; addEvent ignores any event whose id
     * has no bitmap here.
     */
    static final int CHANNEL_EVENT_ICON_ALARM_INPUT             = 0x20020001;
    static final int CHANNEL_EVENT_ICON_IVA_CROSSLINE           = 0x20060001;
    static final int CHANNEL_EVENT_ICON_IVA_AUDIO_DETECTION     = 0x20060002;
    static final int CHANNEL_EVENT_ICON_IVA_TAMPERING_DETECTION = 0x20060003;
    static final int CHANNEL_EVENT_ICON_IVA_PASSIVE             = 0x20060004;
    static final int CHANNEL_EVENT_ICON_IVA_AUTOTRACKING        = 0x20060005;
    static final int CHANNEL_EVENT_ICON_IVA_INTRUSION           = 0x20060006;
    static final int CHANNEL_EVENT_ICON_URL                     = 0x24010001;
    static final int CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DETECTED       = 0x20060007;
    static final int CHANNEL_EVENT_ICON_VEHICLE_LICENSE_ALLOWED        = 0x20060008;
    static final int CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DENIED         = 0x20060009;
    static final int CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DETECTED_NEW   = 0x200C0001;
    static final int CHANNEL_EVENT_ICON_VEHICLE_LICENSE_ALLOWED_NEW    = 0x200C0002;
    static final int CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DENIED_NEW     = 0x200C0003;

    /* Temperature Event */
    static final int CHANNEL_EVENT_ICON_TEMPERATURE_WARRNING_UPPER    = 0x200A0002;
    /**
     * Temperature event ids follow the same rule: they only show if init registered a bitmap for
     * them.
     */
    static final int CHANNEL_EVENT_ICON_TEMPERATURE_WARRNING_LOWER    = 0x200A0004;
    static final int CHANNEL_EVENT_ICON_TEMPERATURE_WARRNING__FIRE    = 0x200A0009;

    /**
     * Receives the tapped icon's type, its target GUID and that channel's stored event or null; a
     * tap on empty space sends 0, an empty GUID and null.
     */
    public interface MapDelegateInterface{
        public void OnUpdateTapIcon(int Type, String TargetGuid, QVREventEntry eventEntry);
    }
    /**
     * Null means nobody is told about taps or event changes; most call sites check it first.
     */
    MapDelegateInterface mDelegate = null;

    public void setDelegate(MapDelegateInterface delegate) {
        mDelegate = delegate;
    }

    /**
     * Builds the draw loop: draw if a redraw was requested, sleep, then request a periodic redraw,
     * until cancelled or replaced.
     */
    private Thread CreateThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // A new thread clears the cancel flag that surfaceDestroyed left set, so a
                // recreated surface can draw again.
                bCancelDrawThread = false;
                final Thread self = Thread.currentThread();
                // The identity check also ends a thread once threadUpdateView points elsewhere, so
                // a thread replaced by surfaceCreated or nulled by surfaceDestroyed stops even if
                // it misses the flag.
                while (!bCancelDrawThread && threadUpdateView == self) {
                    try {
                        try {
                            if (mShouldUpdate) {
                                // Cleared before the draw, so a request that arrives during
                                // drawEmap leads to another draw.
                                mShouldUpdate = false;
                                drawEmap();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sleeps 1 s while events are stored so their ten-second expiry shows
                        // within about a second, and 5 s otherwise; triggerUpdate interrupts this
                        // sleep, the catch below swallows it, and the loop then draws at once.
                        Thread.sleep(mMapEvent.size() == 0 ? 5000 : 1000, 0);
                        // Reached only after a full sleep, so the map is redrawn at least every 1
                        // or 5 seconds even with no input.
                        mShouldUpdate = true;
                    } catch (InterruptedException ex) {
                    }
                }
            }
        });
    }
    /**
     * Set by surfaceDestroyed and checked at the top of each loop pass.
     */
    private boolean bCancelDrawThread = false;
    private SurfaceHolder holder = null;
    /**
     * Volatile because the UI thread replaces or clears it while the draw thread compares itself
     * against it.
     */
    protected volatile Thread threadUpdateView = null;

    /**
     * Decodes every icon bitmap once, then wires the gesture detectors and the surface callback;
     * each constructor calls it.
     */
    protected void init() {
        //Camera
        mMapIconBitmap.put(0, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_camera_connected_prefix));
        // Keys 0 to 3 are the values getChannelConnectionStatusIconType returns for plain cameras.
        mMapIconBitmap.put(2, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_camera_idle_prefix));
        mMapIconBitmap.put(3, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_loading_prefix));
        mMapIconBitmap.put(1, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_camera_disconnected_dark_prefix));
        //PTZ Camera
        mMapIconBitmap.put(CHANNEL_PTZ_ICON_NORMAL, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_ptz_connected_prefix));
        mMapIconBitmap.put(CHANNEL_PTZ_ICON_IDLE,   BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_ptz_idle_prefix));
        mMapIconBitmap.put(CHANNEL_PTZ_ICON_CONNECTING,   BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_loading_prefix));
        mMapIconBitmap.put(CHANNEL_PTZ_ICON_ERROR,  BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_ptz_disconnected_dark_prefix));
        //Fish Eye Camera
        mMapIconBitmap.put(CHANNEL_FISHEYE_ICON_NORMAL, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_fisheye_connected_prefix));
        mMapIconBitmap.put(CHANNEL_FISHEYE_ICON_IDLE,   BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_fisheye_idle_prefix));
        mMapIconBitmap.put(CHANNEL_FISHEYE_ICON_CONNECTING,   BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_loading_prefix));
        mMapIconBitmap.put(CHANNEL_FISHEYE_ICON_ERROR,  BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_fisheye_disconnected_dark_prefix));
        //Focus Camera
        mMapIconBitmap.put(CHANNEL_FOCUS_ICON_NORMAL, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_connected_focus_prefix));
        mMapIconBitmap.put(CHANNEL_FOCUS_ICON_IDLE, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_idle_focus_prefix));
        mMapIconBitmap.put(CHANNEL_FOCUS_ICON_CONNECTING, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_connecting_focus_prefix));
        mMapIconBitmap.put(CHANNEL_FOCUS_ICON_ERROR, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_disconnected_focus_prefix));
        mMapIconBitmap.put(CHANNEL_FOCUS_ICON_MAP, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_camera_emap_focus_prefix));

        //Event Icon
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_MOTION_DETECTION, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_motion_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_ALARM_INPUT, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_alarm_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_IVA_CROSSLINE, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_cross_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_IVA_AUDIO_DETECTION, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_audio_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_IVA_TAMPERING_DETECTION, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_tampering_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_IVA_PASSIVE, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_pir_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_IVA_AUTOTRACKING, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_autotracking_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_IVA_INTRUSION, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_intrusion_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_URL, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_url_dark_prefix));

        mMapIconBitmap.put(CHANNEL_EVENT_ICON_TEMPERATURE_WARRNING_UPPER, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_temperature_higher_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_TEMPERATURE_WARRNING_LOWER, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_temperature_lower_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_TEMPERATURE_WARRNING__FIRE, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_fire_dark_prefix));

        mMapIconBitmap.put(CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DETECTED, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_vehicle_license_plate_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_VEHICLE_LICENSE_ALLOWED, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_vehicle_license_plate_allowed_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DENIED, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_vehicle_license_plate_denied_dark_prefix));

        mMapIconBitmap.put(CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DETECTED_NEW, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_vehicle_license_plate_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_VEHICLE_LICENSE_ALLOWED_NEW, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_vehicle_license_plate_allowed_dark_prefix));
        mMapIconBitmap.put(CHANNEL_EVENT_ICON_VEHICLE_LICENSE_DENIED_NEW, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_emap_event_vehicle_license_plate_denied_dark_prefix));


        // The scale detector calls this view's onScale; the gesture detector handles taps, double
        // taps and long presses.
        mScaleDetector = new ScaleGestureDetector(getContext(), this);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        holder = getHolder();
        holder.addCallback(this);
    }

    public boolean is3DMode() { return mIs3DMode; }
    /**
     * Entering 3D refits the base matrix and resets the camera angles; leaving only refits, and
     * the old angle values stay but drawEmap ignores them.
     */
    public void set3DMode(boolean is3DMode) {
        mIs3DMode = is3DMode;
        if (is3DMode) {
            updateMatrix();
            mYaw = 0f; mPitch = 45f; mCameraDistance = 8f; mRotation = 0f;
        } else {
            updateMatrix();
        }
        triggerUpdate();
    }

    /** Android Camera：rotateX=Pitch, rotateY=Yaw */
    private void update3DMatrix() {
        // The view centre is the fallback pivot while only the placeholder bitmap is set.
        float cx = getWidth()  / 2f;
        float cy = getHeight() / 2f;
        // The pivot is the bitmap centre as mMatrix currently places it, so tilt and spin happen
        // around the map even after panning; a 2000x1000 bitmap at scale 0.5 offset by (0,150)
        // gives a pivot of (500,400).
        if (mBitmap != null && mBitmap.getWidth() > 1) {
            float[] pt = new float[]{ mBitmap.getWidth()/2f, mBitmap.getHeight()/2f };
            mMatrix.mapPoints(pt);
            cx = pt[0]; cy = pt[1];
        }
        // Saving and restoring keeps each frame's rotations from adding onto the previous frame's;
        // every call rebuilds from the current angles.
        mCamera.save();
        // Pitch turns about X, yaw about Y and the finger rotation about Z, applied in that order.
        mCamera.setLocation(0f, 0f, -mCameraDistance);
        mCamera.rotateX(mPitch);
        mCamera.rotateY(mYaw);
        mCamera.rotateZ(mRotation);
        mCamera.getMatrix(m3DMatrix);
        mCamera.restore();
        // Moving the pivot to the origin before the camera transform and back after it centres the
        // projection on (cx, cy) instead of the view's top-left corner.
        m3DMatrix.preTranslate(-cx, -cy);
        m3DMatrix.postTranslate(cx, cy);
    }

    /**
     * With no draw thread yet only the flag is set; a thread started later draws on its first pass
     * because the flag is already true.
     */
    public void triggerUpdate() {
        mShouldUpdate = true;
        try {
            if (threadUpdateView != null) {
                threadUpdateView.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public QEmapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QEmapView(Context context) {
        super(context);
        init();
    }

    /**
     * Reads android:src as a resource id and loads it before init; the bitmap maps and matrix
     * already exist from field initialisers, and triggerUpdate only sets the flag because no
     * thread is running.
     */
    public QEmapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int imageResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (imageResource != 0)
            setImageResource(imageResource, true);
        init();
    }

    public void setImageResource(int resource_id, boolean isBackground){
        try{
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource_id);
            setImageBitmap(bitmap, isBackground);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setImageResource(int resource_id){
        setImageResource(resource_id,true);
    }

    /**
     * The lock is the one drawEmap holds, so the draw thread never sees the new bitmap with the
     * old fit matrix; isBackground false stores the image without asking for a redraw, and any
     * exception is swallowed.
     */
    public void setImageBitmap(Bitmap bitmap, boolean isBackground){
        try{
            synchronized (this) {
                mBitmap = bitmap;
                setOriginalBitmapSize(mBitmap.getWidth(), mBitmap.getHeight());
                updateMatrix();
            }
            if(isBackground)
                triggerUpdate();
        }catch (Exception ex){

        }
    }

    /**
     * Returns a bitmap created from mBitmap while the lock is held, or null if creation throws.
     */
    public Bitmap getImageBitmap(){
        Bitmap bitmap = null;
        try {
            synchronized (this) {
                bitmap = Bitmap.createBitmap(mBitmap);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return bitmap;
    }

    public void setOriginalBitmapSize(int originalWidth, int originalHeight) {
        if( originalWidth != mOriginalWidth || originalHeight != mOriginalHeight ){
            mOriginalWidth = originalWidth;
            mOriginalHeight = originalHeight;
        }
    }

    /**
     * Without a bitmap the event is not consumed; otherwise every event is consumed. Raw screen
     * coordinates are used here because panning only needs differences between them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mBitmap == null) { Log.e(TAG,"Bitmap error"); return false; }
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Detectors see the event first, so isInProgress below already reflects a pinch that this
        // event started.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        // Masking drops the pointer index bits so POINTER_DOWN and POINTER_UP match for any
        // pointer.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = x;
                mLastTouchY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastTouchX = 0;
                mLastTouchY = 0;
                mIsMultiTouch = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Rotation starts only when the second finger lands in 3D mode; a third finger
                // does not start it.
                if (mIs3DMode && ev.getPointerCount() == 2) {
                    mLastRotationAngle = getTwoFingerAngle(ev);
                    mIsMultiTouch = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mIsMultiTouch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Two-Finger Rotation
                if (mIs3DMode && mIsMultiTouch && ev.getPointerCount() == 2) {
                    // The change is wrapped into -180..180 so crossing the atan2 seam does not
                    // spin the map: last 170 and current -170 give -340, which becomes 20, and
                    // mRotation drops by 20.
                    float currentAngle = getTwoFingerAngle(ev);
                    float deltaAngle   = currentAngle - mLastRotationAngle;
                    if (deltaAngle > 180f)  deltaAngle -= 360f;
                    if (deltaAngle < -180f) deltaAngle += 360f;
                    mRotation -= deltaAngle;
                    mLastRotationAngle = currentAngle;
                    triggerUpdate();
                }
                // Panning is skipped while a pinch is active; in 3D one finger always pans, while
                // in the flat view panning only works once zoomed in past the fit scale.
                if (!mScaleDetector.isInProgress()) {
                    float dx = x - mLastTouchX;
                    float dy = y - mLastTouchY;
                    if (mIs3DMode) {
                        if (!mIsMultiTouch) {
                            applyTransToMatrix(dx, dy);
                            triggerUpdate();
                        }
                    } else {
                        if (!isInitSize()) {
                            applyTransToMatrix(dx, dy);
                            triggerUpdate();
                        }
                    }
                }
                // Stored after handling so the next move measures its delta from this point.
                mLastTouchX = x;
                mLastTouchY = y;
                break;
        }
        return true;
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1, in the atan2 range of -180 to 180.
     */
    private float getTwoFingerAngle(MotionEvent ev) {
        double dx = ev.getX(1) - ev.getX(0);
        double dy = ev.getY(1) - ev.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mIs3DMode) {
            float sf = detector.getScaleFactor();
            // Spreading the fingers (factor above 1) lowers the distance: 8 / 2 gives 4, the
            // minimum, while 8 / 0.25 gives 32, clamped to 20.
            mCameraDistance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, mCameraDistance / sf));
            triggerUpdate();
            return true;
        }
        // In the flat view the scale is applied about the gesture focus so the point under the
        // fingers stays put.
        boolean done = applyScaleToMatrix(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        if (done)
            triggerUpdate();
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) { }

    /**
     * Inner class so the tap handlers can reach the view's matrix, detectors, focus state and
     * delegate.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap during a pinch is ignored so the zoom is not reset mid-gesture.
            if(mScaleDetector.isInProgress())
                return false;
            // A double tap refits the image and, in 3D, also resets the camera to its start angles
            // and distance.
            if (mIs3DMode) {
                mYaw = 0f; mPitch = 45f; mCameraDistance = 8f; mRotation = 0f;
            }
            updateMatrix();
            triggerUpdate();
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            //Long press
            if (isLongClickable() && !mScaleDetector.isInProgress()) {
                // Sets the pressed state before performLongClick so any long-click listener sees
                // the view as pressed.
                setPressed(true);

                performLongClick();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            try {
                // View-relative coordinates are passed; getInfoFromPoint maps them into map space
                // itself.
                EmapIconInfo info = getInfoFromPoint((int) ev.getX(), (int) ev.getY());
                if (info != null){
                    mFocusGUID = info.getGUID();
                    // Channel icons (type 0) get a status or error ring from getFocusMask; any
                    // other type gets the map focus ring.
                    if (info.getType() == 0) {
                        mFocusBitmap = getFocusMask(info.getTargetGUID());
                    } else {
                        mFocusBitmap = mMapIconBitmap.get(CHANNEL_FOCUS_ICON_MAP);
                    }

                    if(mDelegate != null){
                        QVREventEntry eventEntry = null;
                        // mMapEvent is locked on itself because the draw thread and server
                        // notifications also read and change it.
                        synchronized (mMapEvent) {
                            if(mMapEvent.containsKey(info.getTargetGUID()))
                                eventEntry = mMapEvent.get(info.getTargetGUID());
                        }
                        mDelegate.OnUpdateTapIcon(info.getType(), info.getTargetGUID(), eventEntry);
                    }
                }else{
                    // A tap that hits no icon clears the selection and sends an empty target with
                    // no event.
                    mFocusGUID = "";
                    mDelegate.OnUpdateTapIcon(0, "", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            triggerUpdate();
            return super.onSingleTapUp(ev);
        }
    }

    /**
     * Min scales are reset first, so an early return or failure leaves them at 1.0.
     */
    protected void updateMatrix() {
        int view_width = this.getWidth();
        int view_height = this.getHeight();
        mMinScaleX = 1.0f;
        mMinScaleY = 1.0f;

        // prepare Matrix
        if( mBitmap==null || view_width==0 || view_height==0 ){
            // Fitting needs a laid-out view; before surfaceChanged the size is zero and the matrix
            // is left as it was.
            Log.e(TAG,"Bitmap error");
            return;
        }

        // Fit image
        int original_width = mBitmap.getWidth();
        int original_height = mBitmap.getHeight();
        try {
            RectF bitmap_rect = new RectF(0, 0, original_width, original_height);
            RectF view_rect = new RectF(0, 0, view_width, view_height);
            // CENTER keeps aspect ratio and centres the image: a 2000x1000 bitmap in a 1000x800
            // view gets scale 0.5, a height of 500 and a y offset of 150.
            mMatrix.setRectToRect(bitmap_rect, view_rect, Matrix.ScaleToFit.CENTER);
            float[] value = new float[9];
            mMatrix.getValues(value);
            // Scale X and Y are equal under CENTER, and they become the lower zoom limit.
            mMinScaleX = value[0];
            mMinScaleY = value[4];

        }catch(OutOfMemoryError e) {
            Log.d("QEmapView","PrepareMatrix: Out Of Memory Error");
        }catch(Exception e) {
            Log.d("QEmapView","PrepareMatrix: Exception");
        }
    }

    /**
     * The scale is first tried on a copy; if either result falls below the fit scale the matrix is
     * refitted instead of being clamped. It returns true in every case.
     */
    protected boolean applyScaleToMatrix(float scale, float focusX, float focusY) {
        Matrix tryMatrix = new Matrix();
        tryMatrix.set(mMatrix);
        tryMatrix.postScale(scale, scale, focusX, focusY);
        float[] values = new float[9];
        tryMatrix.getValues(values);
        float newScaleX = values[Matrix.MSCALE_X];
        float newScaleY = values[Matrix.MSCALE_Y];
        synchronized (this) {
            if (mMinScaleX > newScaleX || mMinScaleY > newScaleY) {
                updateMatrix();
            } else {
                mMatrix.postScale(scale, scale, focusX, focusY);
            }
        }
        return true;
    }

    /**
     * Keeps content smaller than the view fully inside it by trimming the step, and drops the
     * whole step on an axis where larger content would leave a gap at an edge.
     */
    protected boolean applyTransToMatrix(float dx, float dy) {
        Matrix currentMatrix = new Matrix();
        currentMatrix.set(mMatrix);
        float[] values = new float[9];
        currentMatrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        // Content size comes from the stored original size times the current scale, not from the
        // bitmap object.
        float current_width = values[Matrix.MSCALE_X] * mOriginalWidth;
        float current_height = values[Matrix.MSCALE_Y] * mOriginalHeight;
        float max_trans_x = 0.0f;
        float max_trans_y = 0.0f;

        // Content 600 wide in a 1000-wide view at transX 200 with dx 300 would end at 1100, so dx
        // is trimmed to 200 to put the right edge at 1000.
        if (current_width < this.getWidth()) {
            max_trans_x = 0.0f;
            if (transX + dx < max_trans_x) dx = -transX;
            if (transX + dx + current_width > getWidth()) dx = getWidth() - transX - current_width;
        } else {
            // Content 1500 wide in a 1000-wide view allows transX from -500 to 0; at transX -100 a
            // dx of -450 would reach -550, so dx becomes 0.
            max_trans_x = current_width - getWidth();
            if (transX + dx > 0 || transX + dx < -max_trans_x) dx = 0;
        }
        if (current_height < this.getHeight()) {
            max_trans_y = 0.0f;
            if (transY + dy < max_trans_y) dy = -transY;
            if (transY + dy + current_height > getHeight()) dy = getHeight() - transY - current_height;
        } else {
            max_trans_y = current_height - getHeight();
            if (transY + dy > 0 || transY + dy < -max_trans_y) dy = 0;
        }
        synchronized (this) {
            mMatrix.postTranslate(dx, dy);
        }
        // onTouchEvent sets the last touch point to the current one right after this returns.
        mLastTouchX = 0;
        mLastTouchY = 0;
        return true;
    }

    /**
     * Exact float comparison works right after updateMatrix because the min scales are copied from
     * that same matrix.
     */
    protected boolean isInitSize() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        float current_x = values[Matrix.MSCALE_X];
        float current_y = values[Matrix.MSCALE_Y];
        if (current_x == mMinScaleX && current_y == mMinScaleY)
            return true;
        return false;
    }

    /**
     * Draws at (0,0) because the canvas already carries mMatrix or the combined 3D matrix.
     */
    private void DrawEmapBackground(Canvas canvas){
        int view_width = this.getWidth();
        int view_height = this.getHeight();

        if( mBitmap==null || view_width==0 || view_height==0 || canvas == null){
            Log.e(TAG,"Bitmap error");
            return;
        }
        {
            try{
                canvas.drawBitmap(mBitmap,0,0,null);
            } catch (OutOfMemoryError e) {
                Log.d("QEmapView", "PrepareDisplayBitmap: Out Of Memory Error");
            } catch (Exception e) {
                Log.d("QEmapView", "PrepareDisplayBitmap: Exception");
            }
        }
    }
    /**
     * Runs on the draw thread; lockCanvas returns null while the surface is not ready, and then
     * nothing is drawn.
     */
    public void drawEmap() {
        Canvas canvas = null;
        try {
            // Every frame starts from black so areas outside the image, or revealed by tilting, do
            // not keep old pixels.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                if (mIs3DMode) {
                    // In 3D the background is drawn through the combined matrix, then the canvas
                    // is reset so DrawEmapIcon3D can place icons at projected screen points and
                    // keep them upright.
                    synchronized (this) {
                        update3DMatrix();
                        Matrix combined = new Matrix(mMatrix);
                        combined.postConcat(m3DMatrix);
                        canvas.setMatrix(combined);
                        DrawEmapBackground(canvas);
                        canvas.setMatrix(new Matrix());
                        DrawEmapIcon3D(canvas, combined);
                    }
                } else {
                    // In the flat view icons are drawn in map coordinates under the same matrix as
                    // the background.
                    synchronized (this) {
                        canvas.setMatrix(mMatrix);
                        DrawEmapBackground(canvas);
                        DrawEmapIcon(canvas);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // A locked canvas must always be posted back, even after an exception, or the surface
            // stays locked.
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Draws flat-view icons at their map positions with sizes divided by the zoom so they keep
     * about their bitmap size on screen.
     */
    private void DrawEmapIcon(Canvas canvas){
        int view_width = this.getWidth();
        int view_height = this.getHeight();

        if( mBitmap==null || view_width==0 || view_height==0 || canvas == null || mEmapInfo == null){
            Log.e(TAG,"Bitmap error");
            return;
        }

        // Icon entries are keyed by the icon's own GUID, which is what mFocusGUID stores.
        Map<String, EmapIconInfo> MapIcons = mEmapInfo.getIconList();
        int image_width = mBitmap.getWidth();
        int image_height = mBitmap.getHeight();

        // Draw Icon
        float matrix_value[] = new float[9];
        mMatrix.getValues(matrix_value);
        // Zoom ratio is the smaller scale capped at 20; a 64-pixel icon at zoom 2 is drawn 32 map
        // pixels wide, which the canvas matrix turns back into 64 screen pixels.
        float zoom_ratio = Math.min(MAX_DISTANCE, Math.min(matrix_value[Matrix.MSCALE_X], matrix_value[Matrix.MSCALE_Y]));
        float focus_icon_drawing_width = mFocusBitmap.getWidth() / zoom_ratio;
        float focus_icon_drawing_height = mFocusBitmap.getHeight() / zoom_ratio;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        boolean isFocuSChanged = false;
        for (Map.Entry<String, EmapIconInfo> entry : MapIcons.entrySet()) {
            // Draw Each Icon
            EmapIconInfo itemInfo = entry.getValue();
            // Skips icons whose target is neither a known channel nor a known e-map, and e-map
            // targets whose isAssessRight is false.
            if(itemInfo == null || (mQVRServiceManager.getChannel(itemInfo.getTargetGUID()) == null && mQVRServiceManager.getEmap(itemInfo.getTargetGUID()) == null) )
                continue;
            else if (mQVRServiceManager.getEmap(itemInfo.getTargetGUID()) != null && !mQVRServiceManager.getEmap(itemInfo.getTargetGUID()).isAssessRight())
                continue;

            float xPos, yPos;
            Bitmap channel_image = null;
            // Channel icons (type 0) show their connection status; other types use the link
            // bitmap.
            if(itemInfo.getType() == 0)
                channel_image = getIconImage(itemInfo.getTargetGUID());
            else
                channel_image = mLinkBitmap;
            float icon_drawing_width = 0; float icon_drawing_height = 0;
            try{
                //check event icon, should update main icon bitmap.
                synchronized (mMapEvent){
                    // A channel with a live event shows the event icon instead of its status icon.
                    if(itemInfo.getType() == 0 ){
                        if(mMapEvent.containsKey(itemInfo.getTargetGUID())){
                            QVREventEntry eventEntry = mMapEvent.get(itemInfo.getTargetGUID());
                            // An event received at time t is shown while now is before t + 10000
                            // ms and an icon exists for its id.
                            if(eventEntry.getReceiveTime() + TIMEOUT_EVENT_ICON > getCurrentTimestamp() &&
                                    mMapIconBitmap.containsKey(eventEntry.getEventId())){
                                channel_image = mMapIconBitmap.get(eventEntry.getEventId());
                            }else{
                                Log.d(TAG, String.format("Remove Event:%s with Time: %s",
                                        eventEntry.GetEventTitle(getContext()),eventEntry.GetEventTimeString("HH:mm:ss")));
                                // Expired events, and events whose id has no bitmap, are removed
                                // here; if the selected icon lost its event the delegate is told
                                // after the loop.
                                mMapEvent.remove(itemInfo.getTargetGUID());
                                if(mFocusGUID.compareTo(itemInfo.getGUID()) == 0)
                                    isFocuSChanged = true;
                            }
                        }
                    }
                }
                // Icon X and Y are multiplied by the bitmap size, so 0.25 on a 2000-pixel-wide
                // image gives x = 500.
                xPos = (float) (image_width * itemInfo.getX());
                yPos = (float) (image_height * itemInfo.getY());
                icon_drawing_width = channel_image.getWidth() / zoom_ratio;
                icon_drawing_height = channel_image.getHeight() / zoom_ratio;
                // The focus ring is drawn before the icon so the icon sits on top of it.
                if (isFocus(entry.getKey())) {
                    Bitmap focus_image = mFocusBitmap;
                    int focus_image_width = mFocusBitmap.getWidth();
                    int focus_image_height = mFocusBitmap.getHeight();
                    Rect picSrc =  new Rect(0, 0, focus_image_width, focus_image_height);
                    Rect picDes =  new Rect(	(int)(xPos-focus_icon_drawing_width/2),
                            (int)(yPos-focus_icon_drawing_height/2),
                            (int) (xPos+focus_icon_drawing_width/2),
                            (int) (yPos+focus_icon_drawing_height/2) );
                    canvas.drawBitmap(focus_image,picSrc,picDes,null);
                }
                int icon_width = channel_image.getWidth();
                int icon_height = channel_image.getHeight();
                Rect picSrc =  new Rect(0, 0, icon_width, icon_height);
                // The destination is centred on the icon position, with edges truncated to whole
                // map pixels.
                Rect picDes =  new Rect(	(int)(xPos-icon_drawing_width/2),
                        (int)(yPos-icon_drawing_height/2),
                        (int) (xPos+icon_drawing_width/2),
                        (int) (yPos+icon_drawing_height/2) );
                canvas.drawBitmap(channel_image,picSrc,picDes,null);

            }catch(OutOfMemoryError e) {
                Log.d("QEmapView","PrepareDisplayBitmap: Out Of Memory Error");
            }catch(Exception e) {
                Log.d("QEmapView","PrepareDisplayBitmap: Exception");
            }
        }
        try{
            // After the loop the delegate gets the selected icon's target with a null event so it
            // can drop the expired one.
            if(isFocuSChanged && mDelegate != null){
                EmapIconInfo info = mEmapInfo.getEmapIcon(mFocusGUID);
                mDelegate.OnUpdateTapIcon(0, info.getTargetGUID(), null);
            }
        }catch (Exception ex){ex.printStackTrace();}
    }

    // Icons stand upright over their map positions, projected through the combined matrix
    private void DrawEmapIcon3D(Canvas canvas, Matrix combined) {
        // Draws after the canvas matrix is reset, so all positions and sizes here are in screen
        // pixels.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0 || mEmapInfo == null) return;
        Map<String, EmapIconInfo> iconMap = mEmapInfo.getIconList();
        int imgW = mBitmap.getWidth(), imgH = mBitmap.getHeight();

        // Holds each icon's projected ground point, depth scale and list key so icons can be
        // sorted before drawing.
        class IconRenderInfo {
            EmapIconInfo info; float sx, sy; float depthScale; String key;
            IconRenderInfo(EmapIconInfo i, float x, float y, float ds, String k) {
                info=i; sx=x; sy=y; depthScale=ds; key=k;
            }
        }
        // Icons are projected first and drawn later, because draw order depends on the projected
        // positions.
        List<IconRenderInfo> toDraw = new ArrayList<>();
        for (Map.Entry<String, EmapIconInfo> e : iconMap.entrySet()) {
            EmapIconInfo ii = e.getValue();
            if (ii == null) continue;
            if (mQVRServiceManager.getChannel(ii.getTargetGUID()) == null
                    && mQVRServiceManager.getEmap(ii.getTargetGUID()) == null) continue;
            if (mQVRServiceManager.getEmap(ii.getTargetGUID()) != null)
                if (!mQVRServiceManager.getEmap(ii.getTargetGUID()).isAssessRight()) continue;

            // Map-pixel ground position, computed the same way as in the flat view and then
            // projected.
            float bx = (float) imgW * (float) ii.getX();
            float by = (float) imgH * (float) ii.getY();
            // screen = combined * local
            float[] pBase = {bx, by};       combined.mapPoints(pBase);
            // A second point 10 map pixels to the right measures how much the projection stretches
            // map distance at this spot.
            float[] pNear = {bx+10, by};    combined.mapPoints(pNear);
            float scrdx = pNear[0]-pBase[0];
            float scrdy = pNear[1]-pBase[1];
            float screenScale = (float)Math.hypot(scrdx, scrdy);
            // Depth scale is screen length per map pixel, clamped to 0.3..2.0: a 10-pixel step
            // that projects to 15 screen pixels gives 1.5.
            float ds = Math.max(0.3f, Math.min(2.0f, screenScale / 10f));
            toDraw.add(new IconRenderInfo(ii, pBase[0], pBase[1], ds, e.getKey()));
        }

        // Painter's algorithm: 屏幕 Y 小（前） 大=後
        Collections.sort(toDraw, new Comparator<IconRenderInfo>() {
            // Sorted by ascending screen y, so icons lower on screen are drawn later and cover
            // those higher up.
            public int compare(IconRenderInfo a, IconRenderInfo b) {
                return Float.compare(a.sy, b.sy);
            }
        });

        // 畫筆
        Paint ovalFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Colours are ARGB ints; the shadow fill is translucent black.
        ovalFill.setColor(0x50000000);  ovalFill.setStyle(Paint.Style.FILL);

        Paint pinLinePt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinLinePt.setColor(0xCCBBBBBB); pinLinePt.setStrokeWidth(2f);
        pinLinePt.setStrokeCap(Paint.Cap.ROUND);

        Paint pinDotPt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinDotPt.setColor(0xCCDDDDDD);  pinDotPt.setStyle(Paint.Style.FILL);

        boolean isFocuSChanged = false;

        for (IconRenderInfo ri : toDraw) {
            EmapIconInfo itemInfo = ri.info;
            float xPos = ri.sx, yPos = ri.sy, ds = ri.depthScale;
            String entryKey = ri.key;

            Bitmap iconBmp = null;
            // Chooses the status or link bitmap, then applies the same event swap and expiry rule
            // as the flat view.
            try {
                iconBmp = (itemInfo.getType() == 0)
                        ? getIconImage(itemInfo.getTargetGUID()) : mLinkBitmap;
                synchronized (mMapEvent) {
                    if (itemInfo.getType() == 0) {
                        if (mMapEvent.containsKey(itemInfo.getTargetGUID())) {
                            QVREventEntry ee = mMapEvent.get(itemInfo.getTargetGUID());
                            if (ee.getReceiveTime()+TIMEOUT_EVENT_ICON > getCurrentTimestamp()
                                    && mMapIconBitmap.containsKey(ee.getEventId()))
                                iconBmp = mMapIconBitmap.get(ee.getEventId());
                            else {
                                mMapEvent.remove(itemInfo.getTargetGUID());
                                if (mFocusGUID.compareTo(itemInfo.getGUID()) == 0)
                                    isFocuSChanged = true;
                            }
                        }
                    }
                }
                // Skips the icon when no bitmap exists for its status key; the catch below handles
                // other failures per icon.
                if (iconBmp == null) continue;

                // Icons are square, 1.2 times the bitmap width times the depth scale: a 64-pixel
                // bitmap at depth 1 gives 76.8.
                float iconW = iconBmp.getWidth() * 1.2f * ds;
                float iconH = iconW;

                // 地面圓影
                float sR = iconW * 0.5f;
                // The shadow is an oval as wide as the icon and 0.36 as tall, centred on the
                // ground point.
                float shadowRx = sR * 1.0f;
                float shadowRy = sR * 0.36f;
                canvas.drawOval(xPos-shadowRx, yPos-shadowRy, xPos+shadowRx, yPos+shadowRy, ovalFill);

                // 連接線
                float pinLen = 60f * ds;
                // The pin rises 60 pixels times the depth scale from the ground point, and the
                // icon's bottom edge rests on its top.
                float pinTopY = yPos - pinLen;
                canvas.drawLine(xPos, yPos, xPos, pinTopY, pinLinePt);
                canvas.drawCircle(xPos, pinTopY, 3f*ds, pinDotPt);

                // Icon
                float iconTop  = pinTopY - iconH;
                float iconLeft = xPos - iconW/2f;

                // The focus ring is 1.5 times the icon width, centred on the icon's centre, and is
                // drawn first so the icon stays on top.
                if (isFocus(entryKey)) {
                    float fW = iconW * 1.5f;
                    canvas.drawBitmap(mFocusBitmap,
                            new Rect(0,0, mFocusBitmap.getWidth(), mFocusBitmap.getHeight()),
                            new RectF(xPos-fW/2f, iconTop+iconH/2f-fW/2f, xPos+fW/2f, iconTop+iconH/2f+fW/2f), null);
                }
                canvas.drawBitmap(iconBmp,
                        new Rect(0,0, iconBmp.getWidth(), iconBmp.getHeight()),
                        new RectF(iconLeft, iconTop, iconLeft+iconW, iconTop+iconH), null);

            } catch (Exception ex) { ex.printStackTrace(); }
        }

        // Same delegate refresh as the flat view, sent once after all icons.
        try {
            if (isFocuSChanged && mDelegate != null) {
                EmapIconInfo info = mEmapInfo.getEmapIcon(mFocusGUID);
                mDelegate.OnUpdateTapIcon(0, info.getTargetGUID(), null);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    /**
     * Registers for server updates with status code 3, the code notifyServerUpdate accepts, and
     * starts a fresh draw thread for this surface.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mQVRServiceManager.registerListener(this, 3);
            threadUpdateView = CreateThread();
            // The thread is newly built, so it is always started here when creation succeeds.
            if (threadUpdateView != null && !threadUpdateView.isAlive())
                threadUpdateView.start();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The view size is known or has changed, so the fit matrix is rebuilt under the draw lock and
     * a redraw is requested.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        try {
            synchronized (this) {
                updateMatrix();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Redraw request is made outside the lock and even if refitting failed.
        triggerUpdate();
    }

    /**
     * Stops drawing before the surface goes away and stops server callbacks until a surface exists
     * again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (threadUpdateView != null) {
                // The flag and the interrupt together end the loop at once instead of after its
                // current sleep.
                bCancelDrawThread = true;
                threadUpdateView.interrupt();
            }
            // Clearing the reference also ends the old loop through its identity check.
            threadUpdateView = null;
            mQVRServiceManager.unregisterListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Time source for event expiry, compared with getReceiveTime() plus TIMEOUT_EVENT_ICON.
     */
    protected long getCurrentTimestamp(){ return System.currentTimeMillis(); }

    /**
     * The info is set before events are seeded because addEvent matches events against its icon
     * list; it returns false if any step throws.
     */
    public boolean LoadEmapInfo(EmapInfo emapInfo){
        try {
            mEmapInfo = emapInfo;
            // Events from the previous map are dropped before the current event list is replayed.
            clearEvents();
            for (QVREventEntry eventEntry : mQVRServiceManager.getEventList())
                addEvent(eventEntry);
            // The request runs asynchronously; its answer arrives in notifyGetEmapImageUri tagged
            // with this map's GUID.
            mQVRServiceManager.getEmapImageUri(emapInfo.getGUID(), emapInfo.getHash(),this);
            triggerUpdate();
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Needs LoadEmapInfo first; with no map loaded mEmapInfo is null and this throws.
     */
    public String getName(){ return mEmapInfo.getName(); }

    /**
     * Returns the icon nearest a tap point, or null, using the same filters and sizes as drawing
     * in the current mode.
     */
    protected EmapIconInfo getInfoFromPoint(int coord_x, int coord_y) {
        EmapIconInfo ret_icon = null;
        int view_width = this.getWidth();
        int view_height = this.getHeight();

        // prepare Matrix
        if( mBitmap==null || view_width==0 || view_height==0 || mEmapInfo == null){
            Log.e(TAG,"Bitmap error");
            return null;
        }

        Map<String, EmapIconInfo> MapIcons = mEmapInfo.getIconList();
        int image_width = mBitmap.getWidth();
        int image_height = mBitmap.getHeight();

        // Translate to Emap coord
        float coord_xy_map[] = new float[2];
        // The flat-view test runs in map pixels, so the tap point is mapped back through the
        // inverse display matrix.
        coord_xy_map[0] = coord_x;
        coord_xy_map[1] = coord_y;

        Matrix dispMatrix;
        // In 3D the display matrix uses m3DMatrix from the latest drawEmap, so hits match what is
        // on screen.
        if (mIs3DMode) {
            dispMatrix = new Matrix(mMatrix);
            dispMatrix.postConcat(m3DMatrix);
        } else {
            dispMatrix = mMatrix;
        }
        Matrix inverseMatrix = new Matrix();
        // If the matrix cannot be inverted the point stays in view coordinates.
        if (dispMatrix.invert(inverseMatrix)) {
            inverseMatrix.mapPoints(coord_xy_map);
        }

        float matrix_value[] = new float[9];
        dispMatrix.getValues(matrix_value);
        // Same capped zoom ratio as DrawEmapIcon, so the hit radius follows the drawn ring size.
        float zoom_ratio = Math.min(MAX_DISTANCE, Math.min(matrix_value[Matrix.MSCALE_X], matrix_value[Matrix.MSCALE_Y]));
        float focus_icon_drawing_width	= mFocusBitmap.getWidth()/zoom_ratio;
        float focus_icon_drawing_height = mFocusBitmap.getHeight()/zoom_ratio;
        // Squared hit radius from the focus ring size in map pixels plus 1: a 64x64 ring at zoom 1
        // gives 8193, about 90.5 pixels.
        double dist_x =	Math.pow(focus_icon_drawing_width,2) + Math.pow(focus_icon_drawing_height,2) + 1.0;

        Log.v("Touch", "xPos:"+coord_xy_map[0]+" , yPos="+coord_xy_map[1]);
        double dist_3d = Double.MAX_VALUE;
        // Every eligible icon is checked, and the best hit so far narrows the range for later
        // ones.
        for (Map.Entry<String, EmapIconInfo> entry : MapIcons.entrySet()) {
            EmapIconInfo itemInfo = entry.getValue();
            if(itemInfo == null || (mQVRServiceManager.getChannel(itemInfo.getTargetGUID()) == null && mQVRServiceManager.getEmap(itemInfo.getTargetGUID()) == null) )
                continue;
            else if (mQVRServiceManager.getEmap(itemInfo.getTargetGUID()) != null && !mQVRServiceManager.getEmap(itemInfo.getTargetGUID()).isAssessRight())
                continue;
            // pick the nearest icon within the focus icon range
            try {
                // The 3D test compares raw view coordinates with each icon's projected box, not
                // the inverse-mapped point.
                if (mIs3DMode) {
                    // In 3D the icon is drawn upright above its projected ground point, on a pin,
                    // with the same sizes as in DrawEmapIcon3D.
                    float[] pBase = { (float) (image_width * itemInfo.getX()), (float) (image_height * itemInfo.getY()) };
                    // Projection and depth scale repeat DrawEmapIcon3D's so the hit box matches
                    // the drawn icon.
                    float[] pNear = { pBase[0] + 10, pBase[1] };
                    dispMatrix.mapPoints(pBase);
                    dispMatrix.mapPoints(pNear);
                    float ds = Math.max(0.3f, Math.min(2.0f, (float) Math.hypot(pNear[0] - pBase[0], pNear[1] - pBase[1]) / 10f));
                    Bitmap iconBmp = (itemInfo.getType() == 0) ? getIconImage(itemInfo.getTargetGUID()) : mLinkBitmap;
                    if (iconBmp == null) continue;
                    float half = iconBmp.getWidth() * 1.2f * ds / 2f;
                    float cx = pBase[0];
                    // The icon centre lies above the ground point by the pin length plus half the
                    // icon height.
                    float cy = pBase[1] - 60f * ds - half;
                    double vec3d = Math.pow(cx - coord_x, 2) + Math.pow(cy - coord_y, 2);
                    // A hit must fall inside the square icon box and lie closer to its centre than
                    // any earlier hit.
                    if (Math.abs(cx - coord_x) <= half && Math.abs(cy - coord_y) <= half && vec3d < dist_3d) {
                        dist_3d = vec3d;
                        ret_icon = itemInfo;
                    }
                    continue;
                }
                double xPos = (image_width * itemInfo.getX());
                double yPos = (image_height * itemInfo.getY());
                double vec = Math.pow(xPos - coord_xy_map[0], 2)+ Math.pow(yPos - coord_xy_map[1], 2);
                // The threshold shrinks to each closer distance, so the nearest icon within the
                // radius wins.
                if ( dist_x > vec ){
                    dist_x = vec;
                    ret_icon = itemInfo;
                }
            }catch(OutOfMemoryError e) {
                Log.d("QEmapView","PrepareDisplayBitmap: Out Of Memory Error");
            }catch(Exception e) {
                Log.d("QEmapView","PrepareDisplayBitmap: Exception");
            }
        }
        return ret_icon;
    }

    /**
     * Builds the status key from the channel's status type plus a PTZ or fisheye offset; an
     * unknown GUID falls back to key 0.
     */
    protected Bitmap getIconImage(String guid)
    {
        QVRChannelEntry channel = mQVRServiceManager.getChannel(guid);
        int icon;
        if(channel != null)
            icon = channel.getChannelConnectionStatusIconType();
        else
            icon = 0;
        // PTZ takes precedence over fisheye; a PTZ channel with status 1 maps to 101.
        if( channel != null && channel.isPTZSupport() )
            icon += CHANNEL_PTZ_ICON_NORMAL;
        else if (channel != null && channel.isFisheye())
            icon += CHANNEL_FISHEYE_ICON_NORMAL;
        // Returns null when no bitmap is registered for the computed key.
        return mMapIconBitmap.get(icon);
    }

    /**
     * Picks the ring shown behind a selected channel icon.
     */
    protected Bitmap getFocusMask(String guid)
    {
        // Any stored event for the channel, expired or not, gives the error focus ring.
        synchronized (mMapEvent){
            if(mMapEvent.containsKey(guid))
                return mMapIconBitmap.get(CHANNEL_FOCUS_ICON_ERROR);
        }
        QVRChannelEntry channel = mQVRServiceManager.getChannel(guid);
        // A target that is not a known channel gets the map focus ring.
        if(channel == null)
            return mMapIconBitmap.get(CHANNEL_FOCUS_ICON_MAP);
        int icon;
        icon = channel.getChannelConnectionStatusIconType();
        // Status type plus 200 selects the matching focus ring, so status 2 gives 202.
        icon += CHANNEL_FOCUS_ICON_NORMAL;
        return mMapIconBitmap.get(icon);
    }

    /**
     * Stores an event for a channel that has an icon on this map and reports whether anything
     * changed; it needs mEmapInfo set.
     */
    public boolean addEvent(QVREventEntry eventEntry){
        try {
            // Events whose id has no registered icon are ignored and return false.
            if(eventEntry != null && mMapIconBitmap.containsKey(eventEntry.getEventId())){
                boolean isChanged = false;
                for (Map.Entry<String, EmapIconInfo> entry : mEmapInfo.getIconList().entrySet()) {
                    EmapIconInfo itemInfo = entry.getValue();
                    // The first icon whose target is the event's channel decides; icons for other
                    // channels are skipped.
                    if(itemInfo != null && itemInfo.getTargetGUID().compareTo(eventEntry.getChannelGUID()) == 0){
                        //Add in Event list
                        synchronized (mMapEvent){
                            // Keeps the newest event per channel; an equal receive time replaces
                            // the stored one.
                            if(mMapEvent.get(eventEntry.getChannelGUID()) == null ||
                                    mMapEvent.get(eventEntry.getChannelGUID()).getReceiveTime() <= eventEntry.getReceiveTime()) {
                                Log.d(TAG, String.format("Add Event:%s with Time: %s",
                                        eventEntry.GetEventTitle(getContext()),eventEntry.GetEventTimeString("HH:mm:ss")));
                                mMapEvent.put(eventEntry.getChannelGUID(), eventEntry);
                                isChanged = true;
                            } else {
                                // A newer event is already kept for this channel
                                isChanged = false;
                                continue;
                            }
                        }
                        // Stops after storing, so one event is stored once even if several icons
                        // target the same channel.
                        break;
                    }
                }
                try{
                    // If the selected icon targets this channel the delegate gets the new event at
                    // once.
                    if(mDelegate != null && mFocusGUID.length() > 0 && isChanged){
                        EmapIconInfo focusInfo = mEmapInfo.getEmapIcon(mFocusGUID);
                        if(focusInfo != null && focusInfo.getTargetGUID().compareTo(eventEntry.getChannelGUID()) == 0)
                            mDelegate.OnUpdateTapIcon(0, eventEntry.getChannelGUID(), eventEntry);
                    }
                }catch (Exception ex){ex.printStackTrace();}
                return isChanged;
            }
        }catch (Exception ex){ex.printStackTrace();}
        return false;
    }

    /**
     * Compares the selected key with an icon-list key; equal strings mean the icon is selected.
     */
    protected boolean isFocus(String guid)
    {
        if( mFocusGUID.compareTo(guid)==0)
            return true;
        return false;
    }

    /**
     * Returns the event's bitmap, or null if its id is not registered.
     */
    public Bitmap getEventIcon(int eventId){
        try{
            if(mMapIconBitmap.containsKey(eventId))
                return mMapIconBitmap.get(eventId);
        }catch (Exception ex){ex.printStackTrace();}

        return null;
    }

    /**
     * Ignores answers for a map that is no longer loaded, and shows a failure toast when the URI
     * is null.
     */
    public void notifyGetEmapImageUri(String guid, String uri) {
        try{
            if (mEmapInfo == null || !mEmapInfo.getGUID().equals(guid))
                return;
            if( uri == null ){
                Toast.makeText(getContext(), R.string.emap_load_failed, Toast.LENGTH_LONG).show();
                return;
            }
            Object glideResource;
            if (uri.startsWith("file://")) {
                File localFile = new File(Uri.parse(uri).getPath());
                glideResource = localFile;
            } else {
                glideResource = mQVRServiceManager.getServerUrlWrapper(uri);
            }
            // The map hash is the cache signature, so a changed map hash reloads instead of
            // reusing the cached bitmap; the decoder option names SVG or raster format.
            GlideApp.with(this)
                    .asBitmap().load(glideResource)
                    .signature(new ObjectKey(mEmapInfo.getHash()))
                    .apply(GlideOptions.option(QVRProEmapDecoder.FORMAT_QVRPRO_EMAP, mEmapInfo.isSVG()?"EMAP_SVG":"EMAP"))
                    .into(new Target<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Checked again because the load is asynchronous and another map may
                            // have been loaded meanwhile.
                            if (mEmapInfo == null || !mEmapInfo.getGUID().equals(guid))
                                return;
                            setImageBitmap(resource, true);
                            setVisibility(VISIBLE);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Toast.makeText(getContext(), R.string.emap_load_failed, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        // SVG maps are decoded at a fixed 800x600; other images use the current
                        // view size.
                        @Override
                        public void getSize(SizeReadyCallback cb) {
                            if (mEmapInfo.isSVG())
                                cb.onSizeReady(800, 600);
                            else
                                cb.onSizeReady(getWidth(), getHeight());
                        }

                        @Override
                        public void removeCallback(SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(Request request) {

                        }

                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only status code 3 is handled, matching registerListener in surfaceCreated.
     */
    @Override
    public void notifyServerUpdate(int statusCode, Object data, String emapGUID) {
        boolean isChanged = false;
        // Events are handled only while a map is loaded, since addEvent needs its icon list.
        if(statusCode == 3 && data instanceof ArrayList && mEmapInfo != null){
            ArrayList<QVREventEntry> events = (ArrayList<QVREventEntry>)data;
            for(QVREventEntry eventEntry : events)
                if(eventEntry.needToDisplay()){
                    // Only events that report needToDisplay are stored, and one redraw follows if
                    // any were accepted.
                    if(addEvent(eventEntry))
                        isChanged = true;
                }
            if(isChanged)
                triggerUpdate();
        }
    }

    /**
     * Locks mMapEvent so clearing cannot overlap a draw or addEvent.
     */
    public void clearEvents(){ synchronized (mMapEvent) { mMapEvent.clear(); } }

    /**
     * Completed tasks need no handling here.
     */
    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {

    }
}
