package com.zendavel.qvr.service;

/**
 * High-level UI / lifecycle mode of the app, derived from the number of servers
 * currently connected.
 *
 *   INTRO  — zero connections.
 *   SINGLE — exactly one connected server.
 *   MULTI  — two or more connected servers.
 */
public enum AppMode {
    /**
     * Also the controller's starting mode, before any count has been evaluated.
     */
    INTRO,
    SINGLE,
    MULTI
}
