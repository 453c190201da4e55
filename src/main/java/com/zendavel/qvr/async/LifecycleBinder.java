package com.zendavel.qvr.async;

import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Cancels a {@link QVRRequest} when the owning {@link LifecycleOwner}
 * reaches {@code DESTROYED}.
 * <p>
 * Cancel is <em>cooperative</em>: work already running may finish, but its
 * result is not delivered.
 */
public final class LifecycleBinder {

    private LifecycleBinder() { }

    /**
     * Tie {@code request} to {@code owner}. Must be called on the main thread.
     * If the owner is already destroyed the request is cancelled immediately.
     */
    @MainThread
    public static void bind(@NonNull QVRRequest<?> request, @NonNull LifecycleOwner owner) {
        // Lifecycle observers may only be added on the main thread, so calls from other threads
        // fail here before anything is registered.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("LifecycleBinder.bind must be called on the main thread");
        }
        Lifecycle lifecycle = owner.getLifecycle();
        // An observer added after DESTROYED would never receive onDestroy, so the request is
        // cancelled directly instead.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            request.cancel();
            return;
        }
        lifecycle.addObserver(new AutoCancelObserver(request));
    }

    private static final class AutoCancelObserver implements DefaultLifecycleObserver {
        private final QVRRequest<?> request;

        AutoCancelObserver(QVRRequest<?> request) {
            this.request = request;
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            request.cancel();
            // Removes itself after cancelling, so the owner's lifecycle no longer holds the
            // request.
            owner.getLifecycle().removeObserver(this);
        }
    }
}
