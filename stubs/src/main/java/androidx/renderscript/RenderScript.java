/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript), which no Maven
 * registry serves (it ships only with the SDK build-tools): the members the app calls, each
 * delegating to the platform's android.renderscript.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    final android.renderscript.RenderScript mRs;

    private RenderScript(android.renderscript.RenderScript rs) {
        mRs = rs;
    }

    /** Creates a RenderScript context. */
    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }

    /** Frees the native resources. */
    public void destroy() {
        mRs.destroy();
    }
}
