/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.svg): the Glide model for
 * the device icon of a model name.
 */
package com.lanmetro.glidelib.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DeviceIconModelNameWrapper implements Key {
    private final String mModelName;
    private final String mType;

    /**
     * @param modelName the device's model name (lower case)
     * @param type      the icon variant ("" for the default one)
     */
    public DeviceIconModelNameWrapper(String modelName, String type) {
        mModelName = modelName == null ? "" : modelName;
        mType = type == null ? "" : type;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getType() {
        return mType;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("deviceicon|" + mModelName + "|" + mType).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceIconModelNameWrapper && mModelName.equals(((DeviceIconModelNameWrapper) o).mModelName)
                && mType.equals(((DeviceIconModelNameWrapper) o).mType);
    }

    @Override
    public int hashCode() {
        return mModelName.hashCode() * 31 + mType.hashCode();
    }
}
