// Stand-in for the maker's common library (com.lanmetro.common.library): sends the LAN search datagram and receives answers.
package com.lanmetro.common.library.search.udpsearch;

import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.debugtools.DebugLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Broadcasts the search datagram (QCL_Protocols) and hands every datagram received back to an
 * event, until stopped. The targets are the broadcast address plus the hosts of the system
 * property "qcl.udp.search.hosts" (comma separated); the port is "qcl.udp.search.port" or
 * QCL_Protocols.UDP_SEARCH_PORT.
 */
public class QCL_UDPControllPoint {
    private volatile DatagramSocket mSocket;
    private Thread mReceiveThread;

    /** Opens the socket, sends the search datagram and starts receiving on a thread. */
    public synchronized void asyncStart(final QCL_PacketReceivedEvent event) {
        asyncStop();
        try {
            final DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            mSocket = socket;
            mReceiveThread = new Thread("QCL_UDPControllPoint") {
                @Override
                public void run() {
                    byte[] buffer = new byte[4096];
                    while (!socket.isClosed()) {
                        try {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                            if (event != null) {
                                event.fire(new QCL_PacketReceivedEventParam(data, packet.getAddress().toString()));
                            }
                        } catch (Exception e) {
                            if (!socket.isClosed()) {
                                DebugLog.log("QCL_UDPControllPoint receive: " + e);
                            }
                        }
                    }
                }
            };
            mReceiveThread.setDaemon(true);
            mReceiveThread.start();
            sendSearch();
        } catch (SocketException e) {
            DebugLog.log(e);
        }
    }

    /** Sends the search datagram again to every target. */
    public void sendSearch() {
        DatagramSocket socket = mSocket;
        if (socket == null) {
            return;
        }
        byte[] data = QCL_Protocols.buildSearchPacket();
        int port = Integer.getInteger("qcl.udp.search.port", QCL_Protocols.UDP_SEARCH_PORT);
        for (String host : getTargets()) {
            try {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            } catch (Exception e) {
                DebugLog.log("QCL_UDPControllPoint send to " + host + ": " + e);
            }
        }
    }

    /** The addresses the search datagram goes to. */
    public static ArrayList<String> getTargets() {
        ArrayList<String> targets = new ArrayList<>();
        targets.add("255.255.255.255");
        String extra = System.getProperty("qcl.udp.search.hosts", "");
        for (String host : extra.split(",")) {
            if (!host.trim().isEmpty()) {
                targets.add(host.trim());
            }
        }
        return targets;
    }

    /** Closes the socket; the receive thread ends. */
    public synchronized void asyncStop() {
        DatagramSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            socket.close();
        }
        mReceiveThread = null;
    }
}
