package com.zendavel.qvr.async;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot background task with {@code AsyncTask}-style callbacks:
 * {@link #onPreExecute()}, {@link #doInBackground(Void...)} and then either
 * {@link #onPostExecute(Void)} or the cancel callbacks on the main thread.
 */
public abstract class StreamWorker {

    /**
     * One main-looper Handler shared by all workers; every callback is posted through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mCancelled = new AtomicBoolean(false);
    private final AtomicBoolean mStarted = new AtomicBoolean(false);
    private volatile Thread mWorker;

    /** @param voids ignored. */
    @WorkerThread
    protected abstract Void doInBackground(Void... voids);

    @MainThread
    protected void onPreExecute() { }

    @MainThread
    protected void onPostExecute(Void result) { }

    @MainThread
    protected void onCancelled(Void result) { }

    @MainThread
    protected void onCancelled() { }

    public final StreamWorker executeOnExecutor(@NonNull Executor executor) {
        // One-shot: a second call returns this without posting onPreExecute again.
        if (!mStarted.compareAndSet(false, true)) {
            return this;
        }
        // Posted rather than run inline, so onPreExecute may run after doInBackground has already
        // started.
        MAIN.post(this::onPreExecute);
        executor.execute(() -> {
            // Recorded so cancel(true) can interrupt this thread, and cleared in finally so a
            // later cancel does not interrupt whatever the pooled thread runs next.
            mWorker = Thread.currentThread();
            Void result = null;
            try {
                if (!mCancelled.get()) {
                    result = doInBackground();
                }
            } catch (Throwable t) {
                // Log and complete, so the completion callbacks still run.
                t.printStackTrace();
            } finally {
                mWorker = null;
            }
            // A cancel before this check sends the cancel callbacks instead of onPostExecute, even
            // if doInBackground completed; both onCancelled overloads run, the one taking the
            // result first.
            if (mCancelled.get()) {
                final Void r = result;
                MAIN.post(() -> {
                    onCancelled(r);
                    onCancelled();
                });
            } else {
                final Void r = result;
                MAIN.post(() -> onPostExecute(r));
            }
        });
        return this;
    }

    /**
     * @param mayInterruptIfRunning whether to interrupt the worker thread if
     *        the task is running
     * @return whether this call performed the cancellation.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Returns false when already cancelled, whether or not this call interrupts.
        if (!mCancelled.compareAndSet(false, true)) {
            return false;
        }
        if (mayInterruptIfRunning) {
            Thread t = mWorker;
            if (t != null) {
                t.interrupt();
            }
        }
        return true;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }
}
