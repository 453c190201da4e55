/*
 * Exposes a QVR station's session and its station information.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

import com.zendavel.qdk.qtshttp.QtsHttpSession;

public interface IQtsHttpQVRStation {
    public QtsHttpSession getSession();
    public QVRStationInfo getStationInformation();
}
