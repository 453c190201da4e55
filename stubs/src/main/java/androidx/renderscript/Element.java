/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript), which no Maven
 * registry serves (it ships only with the SDK build-tools): the members the app calls, each
 * delegating to the platform's android.renderscript.
 */
package androidx.renderscript;

public class Element {
    final android.renderscript.Element mElement;

    private Element(android.renderscript.Element element) {
        mElement = element;
    }

    /** Unsigned 8-bit element. */
    public static Element U8(RenderScript rs) {
        return new Element(android.renderscript.Element.U8(rs.mRs));
    }

    /** RGBA 8888 pixel element. */
    public static Element RGBA_8888(RenderScript rs) {
        return new Element(android.renderscript.Element.RGBA_8888(rs.mRs));
    }
}
