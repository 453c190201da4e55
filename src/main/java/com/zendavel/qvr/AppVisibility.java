package com.zendavel.qvr;

/**
 * Counts started activities so that only a real switch between foreground and background is
 * reported, and an activity recreated for a configuration change is not.
 */
final class AppVisibility {
    private int started = 0;
    // Set when the last started activity stopped because of a configuration change;
    // cleared on the next onStarted() so the recreation is not reported as a foreground entry.
    private boolean recreating = false;

    boolean onStarted() {
        // Only the start that raises the count from 0 can report foreground; every later start
        // returns false.
        if (started++ != 0) return false;
        if (recreating) {
            recreating = false;
            return false;
        }
        return true;
    }

    boolean onStopped(boolean configChange) {
        // Only the stop that brings the count back to 0 can report background.
        if (--started != 0) return false;
        if (configChange) {
            recreating = true;
            return false;
        }
        return true;
    }

    // If no activity was started again after a configuration change, the pending recreation
    // is settled as a real background.
    boolean settleRecreation() {
        if (recreating && started == 0) {
            recreating = false;
            return true;
        }
        return false;
    }
}
