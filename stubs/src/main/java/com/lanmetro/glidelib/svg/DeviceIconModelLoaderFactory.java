/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.svg): loads the SVG icon
 * of a device model from the device-icon store (QnapDeviceIcon).
 */
package com.lanmetro.glidelib.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendavel.deviceicon.QnapDeviceIcon;

import java.io.InputStream;

public class DeviceIconModelLoaderFactory implements ModelLoaderFactory<DeviceIconModelNameWrapper, InputStream> {

    @NonNull
    @Override
    public ModelLoader<DeviceIconModelNameWrapper, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return IconDataModelLoaderFactory.svgLoader(
                model -> QnapDeviceIcon.getIconData(model.getModelName(), model.getType()));
    }

    @Override
    public void teardown() {
    }
}
