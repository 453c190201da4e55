// Stand-in for the maker's login library (com.lanmetro.base.wrapper): types shared by the app's login handlers.
package com.lanmetro.base.wrapper.loginmanager;

/**
 * Types shared by the app's login handlers.
 */
public class QBW_NASLoginHandler {
    /** One way to connect (by host, LAN IP, DDNS, ...) the user can pick. */
    public interface doSelectConnectType {
        void connect();
    }
}
