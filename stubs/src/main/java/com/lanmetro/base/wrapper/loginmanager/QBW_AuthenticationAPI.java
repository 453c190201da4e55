// Stand-in for the maker's login library (com.lanmetro.base.wrapper): what a station API offers the session manager.
package com.lanmetro.base.wrapper.loginmanager;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Login, verification and logout of one kind of station; the session manager calls it to get and
 * check sessions. The app's station API implements it.
 */
public interface QBW_AuthenticationAPI {
    /** Logs in trying the addresses of authInfo in turn; a session without sid when it failed. */
    QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController controller);

    QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController controller);

    QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityLoginInfo, QBW_CommandResultController controller);

    QBW_SecurityLoginInfo startSecurityLogin(int verifyMethod, QCL_Server server, QBW_CommandResultController controller);

    QBW_SecurityLoginInfo cancelSecurityLogin(int securityLoginType, String sid, QCL_Server server, QBW_CommandResultController controller);

    /** Logs in again with the second factor kept in the controller (or the normal way). */
    QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController controller, int twoStepVerifyType);

    int getQsyncSid(QCL_Session session, QBW_CommandResultController controller);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController controller);

    boolean isInstallStationVolumeSelectable(QBW_CommandResultController controller);

    boolean installStation(Object volumeInfo, String appName, QBW_CommandResultController controller, QBW_ProgressUpdateCallback progressUpdateCallback);

    boolean installStation(Object volumeInfo, String appName, QBW_CommandResultController controller, Handler progressUpdateCallback);

    boolean enableStation(Object volumeInfo, QBW_CommandResultController controller, QBW_ProgressUpdateCallback progressUpdateCallback);

    boolean enableStation(Object volumeInfo, QBW_CommandResultController controller, Handler progressUpdateCallback);

    boolean logout(QCL_Session session, QBW_CommandResultController controller);

    /** True when the session is still logged in on the server. */
    boolean verify(QCL_Session session, QBW_CommandResultController commandResultController);

    int getStationInstallStatus(QBW_CommandResultController commandResultController);

    boolean enableWebServer(Object target, QBW_CommandResultController controller);

    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController controller);

    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController);

    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController);

    /** Points the station objects of session at its (possibly changed) host and port. */
    void updateQDKServerInfo(QCL_Session session);
}
