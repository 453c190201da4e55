package com.zendavel.qvr.service;

/**
 * Notification interface for multi-server callers; reports the server
 * UUID and name along with each update.
 */
public interface QVRMultiServerNotifyInterface
        extends QVRServiceManager.QVRServiceManagerNotifyInterface {
    /**
     * The UUID and name identify the originating server, letting one listener handle updates from
     * several servers.
     */
    void notifyServerUpdate(int updateType, Object data,
                            String serverUUID, String serverName);
}
