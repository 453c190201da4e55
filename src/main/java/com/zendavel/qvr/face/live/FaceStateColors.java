package com.zendavel.qvr.face.live;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zendavel.qvr.R;
import com.zendavel.qvr.face.model.FaceDetection;

/**
 * The standard color for recognition state (registered / stranger / unknown), kept in
 * one place so every widget that shows the state reads the same value. Resolved from
 * resources so the value can be retuned (and themed) without code edits.
 */
public final class FaceStateColors {

    /**
     * Static helpers only; no instances.
     */
    private FaceStateColors() {}

    /** Color resource id for a recognition state. {@code null} / unrecognized → the
     *  neutral unknown color. */
    @ColorRes
    public static int resFor(@Nullable FaceDetection.RecognitionState state) {
        // Null is handled before the switch, which would otherwise throw on a null enum.
        if (state == null) {
            return R.color.face_state_unknown;
        }
        switch (state) {
            case REGISTERED: return R.color.face_state_registered;
            case STRANGER:   return R.color.face_state_unregistered;
            // Every state other than REGISTERED and STRANGER gets the neutral color.
            default:         return R.color.face_state_unknown;
        }
    }

    /** Resolved ARGB color int for a recognition state. */
    @ColorInt
    public static int of(@NonNull Context context, @Nullable FaceDetection.RecognitionState state) {
        // Resolved per call through the context, so theme or configuration overrides apply.
        return ContextCompat.getColor(context, resFor(state));
    }

    /** Maps the binary registered flag onto the state. */
    @NonNull
    public static FaceDetection.RecognitionState stateOf(boolean registered) {
        // Only ever yields REGISTERED or STRANGER; the unknown color is never reached from this
        // path.
        return registered ? FaceDetection.RecognitionState.REGISTERED
                : FaceDetection.RecognitionState.STRANGER;
    }
}
