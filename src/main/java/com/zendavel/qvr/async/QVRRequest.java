package com.zendavel.qvr.async;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot background request.
 *
 * <p>{@link #doWork()} runs on an IO executor; on success
 * {@link #onDone(Object)} is posted to the main thread, on failure
 * {@link #onError(Exception)}. Cancel is cooperative (see {@link #cancel()}).
 */
public abstract class QVRRequest<R> {

    /**
     * Holder class delays creating the main-looper Handler until the no-argument constructor first
     * needs it.
     */
    private static final class MainHandlerHolder {
        static final Executor INSTANCE;

        static {
            Handler h = new Handler(Looper.getMainLooper());
            // Each callback is posted to the main looper and runs in posting order.
            INSTANCE = h::post;
        }
    }

    protected final QtsHttpCancelController mControl = new QtsHttpCancelController();
    private final Executor mDefaultIoExecutor;
    private final Executor mMainExecutor;
    private final AtomicBoolean mCancelled = new AtomicBoolean(false);
    private final AtomicBoolean mStarted = new AtomicBoolean(false);
    private volatile Future<?> mFuture;

    public QVRRequest() {
        this(QVRServiceManager.FULL_TASK_EXECUTOR, MainHandlerHolder.INSTANCE);
    }

    /** Executors injected directly. */
    QVRRequest(Executor ioExecutor, Executor mainExecutor) {
        this.mDefaultIoExecutor = ioExecutor;
        this.mMainExecutor = mainExecutor;
    }

    /** Off-main work. */
    @WorkerThread
    protected abstract R doWork() throws Exception;

    /** Main thread, once on success. Not invoked if the request was cancelled. */
    @MainThread
    protected abstract void onDone(R result);

    /** Main thread, once on failure. Not invoked if the request was cancelled. */
    @MainThread
    protected void onError(Exception e) {
        DebugLog.log(e);
    }

    public final QVRRequest<R> execute() {
        return executeOn(mDefaultIoExecutor);
    }

    public final QVRRequest<R> executeOn(@NonNull Executor executor) {
        // Only the first call schedules work; later execute or executeOn calls just return this.
        if (mStarted.compareAndSet(false, true)) {
            // Only an ExecutorService yields a Future that cancel() can interrupt; with a plain
            // Executor mFuture stays null and cancel relies on the flag and mControl.
            if (executor instanceof ExecutorService) {
                mFuture = ((ExecutorService) executor).submit(this::runOnce);
            } else {
                executor.execute(this::runOnce);
            }
            if (mCancelled.get() && mFuture != null) {
                // cancel() raced ahead of the executor picking the task up.
                mFuture.cancel(true);
            }
        }
        return this;
    }

    /**
     * Cancellation is checked before doWork, after it, and again on the main thread, so a cancel
     * at any point before the callback runs suppresses it.
     */
    private void runOnce() {
        R result = null;
        Exception failure = null;
        try {
            if (!mCancelled.get()) {
                result = doWork();
            }
        } catch (Exception e) {
            failure = e;
        }
        // A cancel during doWork drops both the result and the failure.
        if (mCancelled.get()) {
            return;
        }
        final R finalResult = result;
        final Exception finalFailure = failure;
        mMainExecutor.execute(() -> {
            if (mCancelled.get()) {
                return;
            }
            if (finalFailure != null) {
                onError(finalFailure);
            } else {
                onDone(finalResult);
            }
        });
    }

    /**
     * Cancel this request. Cooperative: the server call may still complete,
     * but {@link #onDone(Object)}/{@link #onError(Exception)} are no longer
     * invoked on the main thread.
     */
    public final void cancel() {
        // compareAndSet makes cancel idempotent: only the first call signals mControl and
        // interrupts the Future.
        if (mCancelled.compareAndSet(false, true)) {
            mControl.setCancel();
            Future<?> f = mFuture;
            if (f != null) {
                f.cancel(true);
            }
        }
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }
}
