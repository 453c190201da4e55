package com.zendavel.qvr.fisheye;

/**
 * Pan, tilt and zoom of a dewarped fisheye view (the virtual camera of {@link Dewarp}). It carries
 * the view's position from one fragment to the next when live and playback switch.
 */
public class PTZParam {
    public float pan;
    public float tilt;
    public float zoom;

    /** A view at the origin: no pan, tilt or zoom. */
    public PTZParam() {
        this(0.0f, 0.0f, 0.0f);
    }

    public PTZParam(float pan, float tilt, float zoom) {
        this.pan = pan;
        this.tilt = tilt;
        this.zoom = zoom;
    }
}
