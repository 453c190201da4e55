/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript), which no Maven
 * registry serves (it ships only with the SDK build-tools): the members the app calls, each
 * delegating to the platform's android.renderscript.
 */
package androidx.renderscript;

public class Allocation {
    public static final int USAGE_SCRIPT = android.renderscript.Allocation.USAGE_SCRIPT;

    final android.renderscript.Allocation mAllocation;

    private Allocation(android.renderscript.Allocation allocation) {
        mAllocation = allocation;
    }

    /** Creates an allocation of the type. */
    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(android.renderscript.Allocation.createTyped(rs.mRs, type.mType, usage));
    }

    public void copyFrom(byte[] d) {
        mAllocation.copyFrom(d);
    }

    public void copyTo(byte[] d) {
        mAllocation.copyTo(d);
    }

    /** Frees the native resources. */
    public void destroy() {
        mAllocation.destroy();
    }
}
