// Stand-in for the maker's login library (com.lanmetro.base.wrapper): callbacks of a running login.
package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Told what a running login does and how it ended.
 */
public interface QBW_LoginStatusListener {
    /** The login now tries the address (or connection kind) type. */
    void notifyConnectionTypeChange(String type);

    /** The login ended with result code ret (see the login handler's LOGIN_* codes). */
    void loginFinished(int ret, QCL_Session session, QBW_CommandResultController commandResultController);

    /** The NAS asks (or no longer asks) for two-step verification. */
    void notifyTwoStepVerification(boolean isTwoStep);

    void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem connectInfo);

    void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem connectInfo);

    /** Battery state reported by a battery-powered device. */
    void notifyBatteryInfo(String batteryLevel, String chargeState);

    /** A message to show while the login runs. */
    default void sendInformation(String msg) {
    }

    /** The server only accepts HTTPS; the profile was switched to it. */
    default void updateServerAsForceSSL(QCL_Server server) {
    }
}
