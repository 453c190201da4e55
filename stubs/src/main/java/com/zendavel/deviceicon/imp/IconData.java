/*
 * Stand-in for the maker's device-icon library (com.zendavel.deviceicon): the icon of one device
 * model, as SVG text.
 */
package com.zendavel.deviceicon.imp;

public class IconData {
    private final String mModelName;
    private final String mSvg;

    public IconData(String modelName, String svg) {
        mModelName = modelName;
        mSvg = svg;
    }

    /** The icon as SVG text. */
    public String getSvg() {
        return mSvg;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IconData && String.valueOf(mModelName).equals(String.valueOf(((IconData) o).mModelName))
                && String.valueOf(mSvg).equals(String.valueOf(((IconData) o).mSvg));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mModelName).hashCode() * 31 + String.valueOf(mSvg).hashCode();
    }
}
