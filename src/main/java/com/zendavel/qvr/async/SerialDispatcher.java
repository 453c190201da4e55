package com.zendavel.qvr.async;

import com.zendavel.qvr.service.QVRServiceManager;

import java.util.concurrent.ExecutorService;

/**
 * Named {@link ExecutorService}s from {@link QVRServiceManager} for work that
 * must run in submission order.
 */
public final class SerialDispatcher {

    private SerialDispatcher() { }

    /** Playback commands. */
    public static ExecutorService playbackCommands() {
        // Returns the shared static instance rather than a new one, so shutting it down affects
        // every caller.
        return QVRServiceManager.PLAYBACK_SINGLE_EXECUTOR;
    }

    /** PTZ commands. */
    public static ExecutorService ptzCommands() {
        return QVRServiceManager.SINGLE_PTZ_TASK_EXECUTOR;
    }

    /** Shared serial session executor. */
    public static ExecutorService sharedSession() {
        return QVRServiceManager.SINGLE_TASK_EXECUTOR;
    }
}
