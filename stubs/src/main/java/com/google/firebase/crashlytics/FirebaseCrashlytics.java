// Stand-in for Firebase Crashlytics (crash-report upload, a cloud service): the served library needs
// a configured Firebase project and its component registry, which this build does not have.
package com.google.firebase.crashlytics;

/**
 * Crash reporting as the app switches it: one instance that only keeps whether collection is on.
 * Nothing is collected or uploaded.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean mCollectionEnabled = false;

    /** The one instance. */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Turns crash collection on or off (the user's data-collection consent). */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
