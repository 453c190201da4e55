/*
 * Lets a caller log in to a QVR station type through a dedicated QVRStation, while other station
 * types use the inherited login path. The constructor sets defaults (plain and SSL ports, agent
 * name, 30-second timeout, system API v1) and fills a shared static list once. Each login variant
 * builds a fresh QVRStation from those fields and applies the API root override. It then fetches
 * the entry point, sets the forwarded IP, logs in and records API version V1. openQVRStation hands
 * back that station only after a successful login, and closeQVRStation logs it out and drops it,
 * so login must come before open.
 */
package com.zendavel.qvr.qtshttp;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystemApiVersion;
import com.zendavel.qvr.qtshttp.qvrstation.IQtsHttpQVRStation;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.qtshttp.qvrstation.QtsHttpQVRStationApiVersion;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

import java.util.ArrayList;

public class QvrHttpServer extends QtsHttpServer {
    //常數
    public static final ArrayList<String> mQPKGCheckerList = new ArrayList<>();
    /**
     * Stays null until setApiRootOverride is called; each login passes it to the new QVRStation
     * before fetchQVREntry.
     */
    protected String mApiRootOverride = null;

    //私用的server
    protected QVRStation mQVRStation;
    //記錄LOGIN的結果
    protected QtsHttpQVRStationApiVersion mQVRVersion;

    /**
     * Every value set here is copied into each QVRStation built at login, so changes to ports,
     * agent name or timeout must happen between construction and login to reach the station; 30000
     * ms is 30 seconds.
     */
    public QvrHttpServer(QtsHttpServerInfo _serverInfo, Context context) {
        super(_serverInfo, context);
        if (mQPKGCheckerList.isEmpty()){
            mQPKGCheckerList.add("QVREliteServer");
            mQPKGCheckerList.add("QVRProServer");
            mQPKGCheckerList.add("QVRPro");
            mQPKGCheckerList.add("QVRGuard");
        }
        //紀錄serverInfo
        mServerInfo = _serverInfo;
        //設定預設的port
        mSystemPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        mSystemSSLPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT;

        //設定預設的agent名稱
        mAgentName = "QVR_HTTP";
        //設定timeout預設的時間
        mTimeOutMilliseconds = 30000;

        //設定使用的SystemVersion.
        mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;

        mContext = context;
    }

    /**
     * Only logins started after this call see the new value; a station already built keeps the
     * override it was given.
     */
    public void setApiRootOverride(String path) {
        mApiRootOverride = path;
    }

    //支援利用QVRStation登入
    public void login(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        //先判斷要用哪一個Server
        switch (stationType) {
            // The station is stored before login runs, so if login throws, mQVRStation still
            // points to it while mQVRVersion keeps its earlier value. mSystem is taken over only
            // when no system session exists yet, so an existing one is kept.
            case QTS_HTTP_STATION_TYPE_QVRPRO_STATION:
                //直接登入QVR Station
                QVRStation qvrStation = new QVRStation(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                mQVRStation = qvrStation;
                if (mSystem == null) {
                    mSystem = mQVRStation;
                }

                qvrStation.setApiRootOverride(mApiRootOverride);
                qvrStation.fetchQVREntry();
                qvrStation.setXForwardIp(mXForwardIp);
                qvrStation.login(cancelController);
                // Reached only when login returned without throwing; openQVRStation accepts only
                // this version.
                mQVRVersion = QtsHttpQVRStationApiVersion.QTS_HTTP_QVR_STATION_API_V1;

                // A successful login can still end in this exception, and by then mQVRStation and
                // mQVRVersion are already set, so callers must treat it as a failure even though
                // the station holds a session.
                if (qvrStation.isSurveillanceServer() == false) {
                    throw new QtsHttpStationNotEnabledException();
                }
                break;
            default:
                super.login(stationType, cancelController);
        }
    }

    /**
     * Same sequence as login, except the credentials are the qnapID and password passed in rather
     * than those held in mServerInfo.
     */
    public void loginWithQnapId(QtsHttpStationType stationType, String qnapID, String password, QtsHttpCancelController cancelController) throws Exception {

        //先判斷要用哪一個Server
        switch (stationType) {
            case QTS_HTTP_STATION_TYPE_QVRPRO_STATION: {
                QVRStation qvrStation = new QVRStation(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                mQVRStation = qvrStation;
                if (mSystem == null) {
                    mSystem = mQVRStation;
                }
                qvrStation.setApiRootOverride(mApiRootOverride);
                qvrStation.fetchQVREntry();
                qvrStation.setXForwardIp(mXForwardIp);
                qvrStation.loginWithQnapId(qnapID, password, cancelController);
                mQVRVersion = QtsHttpQVRStationApiVersion.QTS_HTTP_QVR_STATION_API_V1;

                if (qvrStation.isSurveillanceServer() == false) {
                    throw new QtsHttpStationNotEnabledException();
                }
                return;
            }
            default: {
                super.loginWithQnapId(stationType, qnapID, password, cancelController);
                return;
            }
        }
    }

    /**
     * Uses the inherited m2stepVerifyType and m2stepVerifyString, which must be filled before this
     * call. Unlike the other two logins, it does not check isSurveillanceServer.
     */
    public void loginBy2Step(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        switch (stationType){
            case QTS_HTTP_STATION_TYPE_QVRPRO_STATION: {
                QVRStation qvrStation = new QVRStation(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                mQVRStation = qvrStation;
                if (mSystem == null) {
                    mSystem = mQVRStation;
                }
                qvrStation.setApiRootOverride(mApiRootOverride);
                qvrStation.fetchQVREntry();
                qvrStation.setXForwardIp(mXForwardIp);
                qvrStation.loginBy2Step(m2stepVerifyType, m2stepVerifyString, cancelController);
                mQVRVersion = QtsHttpQVRStationApiVersion.QTS_HTTP_QVR_STATION_API_V1;
                return;
            }
            default:
                super.loginBy2Step(stationType, cancelController);
                return;
        }
    }

    //QVR Station 相關函式
    public void setQVRStationPortNum(int portNum) throws Exception {
        // The QVR station and the system share one port setting, so changing either changes both.
        setSystemPortNum(portNum);
    }

    public long getQVRStationPortNum() throws Exception {
        // Returns long while the setter takes int, so callers reading the port must narrow it
        // themselves.
        return getSystemPortNum();
    }

    public void setQVRStationSSLPortNum(int SSLPortNum) throws Exception {
        setSystemSSLPortNum(SSLPortNum);
    }

    public long getQVRStationSSLPortNum() throws Exception {
        return getSystemSSLPortNum();
    }

    /**
     * Throws QtsHttpNotAuthorizedException when there is no station, when it reports that it is
     * not logged in, or when the recorded version is not V1; otherwise it returns the stored
     * station itself, not a copy.
     */
    public IQtsHttpQVRStation openQVRStation() throws Exception {
        if (mQVRStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mQVRStation.isLogin() == false){
            throw new QtsHttpNotAuthorizedException();
        }

        if (mQVRStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mQVRVersion) {
            case QTS_HTTP_QVR_STATION_API_V1:
                return mQVRStation;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
    }

    /**
     * The cast means only a QVRStation can be passed; any other implementation throws
     * ClassCastException. If logout throws, mQVRStation stays set. The field is cleared whatever
     * station was given, while mQVRVersion and mSystem keep their values.
     */
    public void closeQVRStation(IQtsHttpQVRStation iStation) throws Exception {
        QVRStation _iStation = (QVRStation) iStation;
        _iStation.logout();
        mQVRStation = null;
    }
}
