/*
 * Maps four push-state flags to one of three routes, with LOGIN as the fallback in both branches.
 */
package com.zendavel.qvr.fcm;

/**
 * Routing decision for a push, computed from a few boolean flags.
 */
public enum PushRoute {
    LOGIN,
    SWITCH_FRAGMENT,
    SWAP_THEN_RESUME;

    public static PushRoute forPush(final boolean loggedIn,
                                    final boolean loggedInRequestIsSwitch,
                                    final boolean requestIsSwitch,
                                    final boolean swapPreservesSwitch) {
        // When logged in, only loggedInRequestIsSwitch counts; otherwise requestIsSwitch wins
        // first, then swapPreservesSwitch picks SWAP_THEN_RESUME over LOGIN.
        if (loggedIn) {
            return loggedInRequestIsSwitch ? SWITCH_FRAGMENT : LOGIN;
        }
        if (requestIsSwitch) {
            return SWITCH_FRAGMENT;
        }
        return swapPreservesSwitch ? SWAP_THEN_RESUME : LOGIN;
    }
}
