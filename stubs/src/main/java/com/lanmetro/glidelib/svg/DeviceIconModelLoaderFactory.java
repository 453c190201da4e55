/*
 * Stand-in for the maker's Glide helper library (com.lanmetro.glidelib.svg): loads the SVG icon
 * of a device model from the device-icon store (QnapDeviceIcon).
 */
package com.lanmetro.glidelib.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendavel.deviceicon.QnapDeviceIcon;

import java.io.InputStream;

public class DeviceIconModelLoaderFactory implements ModelLoaderFactory<DeviceIconModelNameWrapper, InputStream> {

    @NonNull
    @Override
    public ModelLoader<DeviceIconModelNameWrapper, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<DeviceIconModelNameWrapper, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull DeviceIconModelNameWrapper model, int width, int height, @NonNull Options options) {
                return new LoadData<>(model, new IconDataModelLoaderFactory.SvgFetcher(
                        QnapDeviceIcon.getIconData(model.getModelName(), model.getType())));
            }

            @Override
            public boolean handles(@NonNull DeviceIconModelNameWrapper model) {
                return true;
            }
        };
    }

    @Override
    public void teardown() {
    }
}
