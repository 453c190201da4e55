/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript), which no Maven
 * registry serves (it ships only with the SDK build-tools): the members the app calls, each
 * delegating to the platform's android.renderscript.
 */
package androidx.renderscript;

public class Type {
    final android.renderscript.Type mType;

    private Type(android.renderscript.Type type) {
        mType = type;
    }

    /** Builds a Type. */
    public static class Builder {
        private final android.renderscript.Type.Builder mBuilder;

        public Builder(RenderScript rs, Element e) {
            mBuilder = new android.renderscript.Type.Builder(rs.mRs, e.mElement);
        }

        public Builder setX(int value) {
            mBuilder.setX(value);
            return this;
        }

        public Builder setY(int value) {
            mBuilder.setY(value);
            return this;
        }

        public Builder setYuvFormat(int yuvFormat) {
            mBuilder.setYuvFormat(yuvFormat);
            return this;
        }

        public Type create() {
            return new Type(mBuilder.create());
        }
    }
}
