/*
 * Stand-in for the maker's device-icon library (com.zendavel.deviceicon): callbacks of the icon
 * store.
 */
package com.zendavel.deviceicon.imp;

public interface IDeviceIcon {

    /** Told when the stored icons changed (after an update). */
    interface DataChangeCallback {
        void onDeviceIconDataChanged();
    }
}
