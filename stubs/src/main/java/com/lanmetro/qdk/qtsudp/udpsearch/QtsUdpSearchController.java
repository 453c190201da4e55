// Stand-in for the maker's LAN search library (com.lanmetro.qdk.qtsudp): searches the LAN for NAS and lists the answers.
package com.lanmetro.qdk.qtsudp.udpsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEvent;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEventParam;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNASType;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Sends the LAN search datagram sendCount times, a second apart, and after each new answer posts
 * the list of devices found so far (message what 0, obj an ArrayList of QtsUdpRemoteNAS) to the
 * handler. Devices the listener skips are left out.
 */
public class QtsUdpSearchController {
    /** The screen that shows the search. */
    public interface QtsUdpSearchControllerInterface {
        boolean SkipThisDevice(QtsUdpRemoteNAS qtsUdpRemoteNAS);

        default void notifyServerUpdate(int i, Object object, String s) {
        }
    }

    public static final int MSG_UPDATE_SERVER_LIST = 0;

    private final Handler mHandler;
    private final int mSendCount;
    private final int mSearchType;
    private QtsUdpSearchControllerInterface mListener;
    private QCL_UDPControllPoint mControlPoint;
    private final LinkedHashMap<String, QtsUdpRemoteNAS> mFound = new LinkedHashMap<>();
    private volatile boolean mRunning = false;

    public QtsUdpSearchController(Context context, int sendCount, int searchType, int filter, Handler handler) {
        this(context, sendCount, searchType, handler);
    }

    public QtsUdpSearchController(Context context, int sendCount, int searchType, Handler handler) {
        mSendCount = Math.max(1, sendCount);
        mSearchType = searchType;
        mHandler = handler;
        if (context instanceof QtsUdpSearchControllerInterface) {
            mListener = (QtsUdpSearchControllerInterface) context;
        }
    }

    public void setQtsUdpSearchControllerInterface(QtsUdpSearchControllerInterface listener) {
        mListener = listener;
    }

    /** Starts the search; answers arrive on the handler until stopSearchNAS. */
    public synchronized void startSearchNAS() {
        stopSearchNAS();
        synchronized (mFound) {
            mFound.clear();
        }
        mRunning = true;
        final QCL_UDPControllPoint point = new QCL_UDPControllPoint();
        mControlPoint = point;
        point.asyncStart(new QCL_PacketReceivedEvent() {
            @Override
            public void fire(QCL_PacketReceivedEventParam args) {
                onPacket(args);
            }
        });
        Thread resend = new Thread("QtsUdpSearchController") {
            @Override
            public void run() {
                for (int i = 1; i < mSendCount && mRunning; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mRunning && mControlPoint == point) {
                        point.sendSearch();
                    }
                }
            }
        };
        resend.setDaemon(true);
        resend.start();
    }

    /** Ends the search. */
    public synchronized void stopSearchNAS() {
        mRunning = false;
        if (mControlPoint != null) {
            mControlPoint.asyncStop();
            mControlPoint = null;
        }
    }

    /** Kind of the device that answered. */
    public QtsUdpRemoteNASType GetRemoteNASType(QtsUdpRemoteNAS nas) {
        return nas != null ? nas.getType() : QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_UNKNOWN;
    }

    private void onPacket(QCL_PacketReceivedEventParam args) {
        if (!mRunning) {
            return;
        }
        String address = args.getLocalAddress();
        String ip = address.substring(address.indexOf('/') + 1);
        QtsUdpRemoteNAS nas = QtsUdpRemoteNAS.fromAnswer(args.getByteArrayData(), ip);
        if (nas == null) {
            return;
        }
        QtsUdpSearchControllerInterface listener = mListener;
        if (listener != null && listener.SkipThisDevice(nas)) {
            return;
        }
        ArrayList<QtsUdpRemoteNAS> list;
        synchronized (mFound) {
            String key = nas.getMacAddress().isEmpty() ? ip : nas.getMacAddress();
            if (mFound.containsKey(key)) {
                return;
            }
            mFound.put(key, nas);
            list = new ArrayList<>(mFound.values());
        }
        DebugLog.log("QtsUdpSearchController found " + nas.getName() + " at " + ip);
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_SERVER_LIST, list);
            mHandler.sendMessage(msg);
        }
    }
}
