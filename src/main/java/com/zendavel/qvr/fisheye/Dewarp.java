/*
 * Wraps a native fisheye dewarping library behind an integer handle that the constructor obtains
 * from Init and that every later native call receives. Procress sizes one reusable output bitmap
 * from the native recommended size whenever the input dimensions change, then dewarps each frame
 * into it. The PTZ, coordinate-conversion and ROI methods forward to native code while holding the
 * object's monitor, which serialises them with frame processing and with Close. Close releases the
 * handle once and zeroes it, and finalize calls Close.
 */
package com.zendavel.qvr.fisheye;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

public class Dewarp {
    public static final String TAG = "Dewarp";

    static {
        try {
            // A load failure is only logged, so the class still initialises, but any native method
            // called afterwards throws UnsatisfiedLinkError.
            System.loadLibrary("dewarp-jni");

            Log.i(TAG, "Decoder load native library: " + Build.SUPPORTED_ABIS[0]);

        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load native library: " + e.getMessage());
        }
    }

    private native int Init(int nMountType, int nViewType, float fCameraCoverage, float fPanMax, float fTiltMax, float fZoomMax);

    private native int Procress(int nHandle, Bitmap bitmapin, Bitmap bitmapout);

    private native float[] CvtXYToVCamPanTilt(int nHandle, float x, float y);

    private native float[] GetPTZ(int nHandle);

    private native int SetRelativePTZ(int nHandle, float fPanRatio, float fTiltRatio, float fZoomRatio);

    private native int SetAbsolutePTZ(int nHandle, float fPan, float fTilt, float fZoom);

    private native float[] GetVCamROI(int nHandle);

    private native Integer[] GetRecommendOutputVideoSize(int nInputFrameWidth, int nInputFrameHeight, int nMountType, int nViewType);

    private native int Release(int nHandle);

    public static native int ParseVideoFrameReservedData(byte[] reservedData);

    private Bitmap mOutBitmap = null;
    /**
     * Zero marks "no valid handle": it stays zero when Init returns a non-positive value, and
     * Close resets it to zero after releasing.
     */
    private int nHandle = 0;
    /**
     * The -1 sentinels make the first frame's size always differ, so the first Procress call
     * always sizes the output bitmap.
     */
    protected int mInputWidth = -1;
    protected int miInputHeight = -1;
    protected MountType mMountType;
    protected ViewType mViewType;

    public Dewarp(MountType mountType, ViewType viewType, float fCameraCoverage, float fPanMax, float fTiltMax, float fZoomMax) {
        // Enum ordinals are passed as the native integers, so reordering the constants of either
        // enum changes what the native side receives.
        int nHandle = Init(mountType.ordinal(), viewType.ordinal(), fCameraCoverage, fPanMax, fTiltMax, fZoomMax);

        if (nHandle > 0) {
            this.nHandle = nHandle;
        }

        this.mMountType = mountType;
        this.mViewType = viewType;
        Log.d(TAG, "MountType:" + mountType.name());
    }

    public enum ViewType {
        VT_VCAM,
        VT_DUAL_PANORAMA,
        VT_FULL_PANORAMA,
        VT_QUAD_VCAM,
        VT_UNKNOWN,
    }

    public enum MountType {
        MT_WALL,
        MT_CEILING,
        MT_TABLE,
        MT_UNKNOWN,
    }

    /**
     * Dewarps the given frame; the output bitmap is recreated whenever the input size changes.
     *
     * @param bitmapIn input frame
     * @return the dewarped bitmap, or null on failure
     */
    public Bitmap Procress(Bitmap bitmapIn) {
        if (bitmapIn == null) {
            return null;
        }

        // Example: the first 1920x1080 frame differs from -1x-1, so the size is recorded and a
        // bitmap allocated; later frames of the same size reuse it.
        if (bitmapIn.getWidth() != mInputWidth || bitmapIn.getHeight() != miInputHeight) {
            mInputWidth = bitmapIn.getWidth();
            miInputHeight = bitmapIn.getHeight();

            try {

                // If this call throws, the exception is printed and mOutBitmap keeps its previous
                // value, while the new input size is already recorded, so frames of that size do
                // not retry.
                Integer ROI[] = GetRecommendOutputVideoSize(mInputWidth, miInputHeight, mMountType.ordinal(), mViewType.ordinal());
                mOutBitmap = Bitmap.createBitmap(ROI[0], ROI[1] + 1, Bitmap.Config.ARGB_8888);
                Log.d(TAG, String.format("Dewarp RecommendOutputVideoSize W:%d H:%d", ROI[0], ROI[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mOutBitmap == null) {
            return null;
        }


        try {
            synchronized (this) {
                // A negative native status returns null; on success the same shared bitmap is
                // returned each time and the next call overwrites its contents.
                if (Procress(nHandle, bitmapIn, mOutBitmap) >= 0)
                    return mOutBitmap;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public PTZParam CvtXYToVCamPanTilt(float x, float y) {
        try {
            synchronized (this) {
                float val[] = CvtXYToVCamPanTilt(nHandle, x, y);
                // Only the first two values, pan and tilt, are used; zoom is set to 0.
                PTZParam param = new PTZParam(val[0], val[1], 0.0f);
                return param;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, including a native result too short to index, falls through to an
        // all-zero result.
        return new PTZParam(0.0f, 0.0f, 0.0f);
    }

    public PTZParam GetPTZ() {
        try {
            synchronized (this) {
                float val[] = GetPTZ(nHandle);
                PTZParam param = new PTZParam(val[0], val[1], val[2]);
                return param;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new PTZParam(0.0f, 0.0f, 0.0f);
    }

    public int SetRelativePTZ(float pan, float tilt, float zoom) {
        synchronized (this) {
            // Unlike the getters, exceptions here propagate; the native status code is returned
            // unchanged.
            return SetRelativePTZ(nHandle, pan, tilt, zoom);
        }
    }

    public int SetAbsolutePTZ(float pan, float tilt, float zoom) {
        synchronized (this) {
            return SetAbsolutePTZ(nHandle, pan, tilt, zoom);
        }
    }

    public float[] GetVCamROI() {
        float val[] = null;

        try {
            synchronized (this) {
                val = GetVCamROI(nHandle);
            }

            // Even indexes are multiplied by the input width and odd indexes by the height, e.g.
            // [0.25, 0.5] with 1920x1080 becomes [480, 540]; before any frame both factors are -1.
            if (val != null) {
                for (int i = 0; i < val.length; i++) {
                    if (i % 2 == 0) {
                        val[i] *= mInputWidth;
                    } else {
                        val[i] *= miInputHeight;
                    }
                }

                return val;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result or an exception yields a two-element zero array.
        return new float[2];
    }

    public int getInputWidth() {
        return mInputWidth;
    }

    public int getInputHeight() {
        return miInputHeight;
    }

    public void Close() {
        synchronized (this) {
            // The check and the zeroing make repeated Close calls release the handle only once.
            if (nHandle > 0) {
                Release(nHandle);
                nHandle = 0;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native handle at collection time when the caller never called Close.
        Close();

        if (mOutBitmap != null && !mOutBitmap.isRecycled()) {
            mOutBitmap = null;
            System.gc();
        }

        super.finalize();
    }
}
