/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript), which no Maven
 * registry serves (it ships only with the SDK build-tools): the members the app calls, each
 * delegating to the platform's android.renderscript.
 */
package androidx.renderscript;

public class ScriptIntrinsicYuvToRGB {
    private final android.renderscript.ScriptIntrinsicYuvToRGB mScript;

    private ScriptIntrinsicYuvToRGB(android.renderscript.ScriptIntrinsicYuvToRGB script) {
        mScript = script;
    }

    /** Creates the YUV to RGB conversion script. */
    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB(android.renderscript.ScriptIntrinsicYuvToRGB.create(rs.mRs, e.mElement));
    }

    public void setInput(Allocation ain) {
        mScript.setInput(ain.mAllocation);
    }

    public void forEach(Allocation aout) {
        mScript.forEach(aout.mAllocation);
    }

    /** Frees the native resources. */
    public void destroy() {
        mScript.destroy();
    }
}
