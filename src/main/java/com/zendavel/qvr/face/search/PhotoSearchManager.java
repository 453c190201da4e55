package com.zendavel.qvr.face.search;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.qvrasynctask.QueryAiPhotoTask;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads a photo to QTS iVA (the QueryAiPhoto gesture) so its faces can be matched against the
 * profile gallery, and hands back the inference result asynchronously.
 *
 * <p>QueryAiPhoto is fire-and-forget: the command task only acknowledges receipt and the actual
 * inference result is broadcast later as a qvrservice notification. The task completes well before
 * the result arrives, so this manager keeps a per-search {@code cmd_id} and listens for the iVA
 * info notification (type 20480) carrying the same id.
 */
public class PhotoSearchManager {

    private static final String TAG = "PhotoSearchManager";

    /** Max longest-side (px) to downscale to before encoding. */
    private static final int MAX_DIMENSION = 1280;
    private static final int JPEG_QUALITY = 85;
    /**
     * How long to wait for a result. The timer is restarted once the upload is acknowledged, so
     * this is an idle timeout, not a total budget.
     */
    public static final long TIMEOUT_MS = 30_000L;

    /** Byte encoding runs off the main thread so large photos don't block the UI. */
    private static final ExecutorService ENCODE_EXECUTOR =
            Executors.newSingleThreadExecutor();

    public interface Callback {
        /**
         * Faces matched registered profiles and/or unrecognized strangers.
         *
         * @param cmdId         the search id
         * @param profileNames  registered profile names for the picker
         * @param strangerIds   stranger ids for the unrecognized-face section
         */
        void onMatches(String cmdId, List<String> profileNames, List<String> strangerIds);

        /** The result came back with no faces at all (neither known nor unknown). */
        void onNoMatches(String cmdId);

        /**
         * The search failed: encoding failed, the upload was rejected server-side, or the
         * inference result carried a non-zero {@code error_code}.
         *
         * @param messageRes string resource describing the failure for the user
         */
        void onError(int messageRes);

        /**
         * No terminal iVA result arrived before the timeout window elapsed. Distinct from
         * {@link #onError(int)} so the caller can present it differently.
         */
        void onTimeout();
    }

    private final QVRServiceManager mServiceManager;
    /**
     * Results, errors and the timeout are all posted to this main-looper handler, so the
     * mCommandId checks and every Callback method run on the main thread.
     */
    private final android.os.Handler mMainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** Id of the search currently awaiting a result; only matching iVA notifications are honored. */
    private String mCommandId;
    private Callback mCallback;
    private QVRServiceManager.QVRServiceManagerNotifyInterface mIvaListener;
    /**
     * A single instance, so removeCallbacks(mTimeoutRunnable) disarms exactly the pending
     * deadline, whoever armed it.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            fireTimeout();
        }
    };

    public PhotoSearchManager() {
        this(QVRServiceManager.getInstance());
    }

    /**
     * Lets code in this package supply its own service manager instead of the shared instance.
     */
    PhotoSearchManager(QVRServiceManager serviceManager) {
        mServiceManager = serviceManager;
    }

    /**
     * Encode {@code bitmap} as a JPEG and upload it to QTS for face matching.
     *
     * @param bitmap decoded picture to match against the gallery
     * @param cb     receives the asynchronous result; always invoked on the main thread
     * @return the random search command id
     */
    public String search(Bitmap bitmap, Callback cb) {
        // Clears the previous listener, deadline, callback and id first, so late answers for the
        // old search fail every id comparison below.
        cancel(); // only one search at a time
        mCommandId = CommonFunctions.genRandomString();
        mCallback = cb;
        // Registered before the upload starts, so a notification that arrives right after the
        // acknowledgement is not missed.
        registerIvaListener();
        // Arm the idle timeout now so a stalled encode or upload still gives up.
        mMainHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);

        // The background encode and the posted continuation compare this copy with the live field
        // to detect a cancel or a newer search.
        final String commandId = mCommandId;
        ENCODE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the single encode thread; the caller's bitmap must stay valid until this
                // returns, because encode only reads it and never recycles it.
                final byte[] jpeg = encode(bitmap);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!commandId.equals(mCommandId)) {
                            // Cancelled or superseded while encoding; drop the result.
                            return;
                        }
                        // encode signals any failure with a zero-length array, never null.
                        if (jpeg.length == 0) {
                            deliverError(R.string.face_photo_search_failed);
                            return;
                        }
                        uploadJpeg(jpeg);
                    }
                });
            }
        });
        return commandId;
    }

    /** Drop the in-flight search and stop listening; safe to call when idle. */
    public void cancel() {
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        unregisterIvaListener();
        mCallback = null;
        mCommandId = null;
    }

    /**
     * Called on the main thread only after the id check, so mCommandId is non-null here.
     */
    private void uploadJpeg(byte[] jpeg) {
        final String commandId = mCommandId;
        mServiceManager.queryAiPhoto(jpeg, commandId, new QVRRequestCallback() {
            @Override
            public void notifyTaskComplete(QVRRequest<?> request) {
                // Requests of any other type are ignored and leave the deadline running.
                if (!(request instanceof QueryAiPhotoTask)) {
                    return;
                }
                QueryAiPhotoTask task = (QueryAiPhotoTask) request;
                // Honor this task's result only if its command id still matches the in-flight
                // search; on mismatch keep the existing listener and deadline untouched.
                if (!isAnswerForCurrentSearch(task.getCommandId(), commandId, mCommandId)) {
                    return;
                }
                Map<String, Object> result = task.getResult();
                if (!isUploadSuccess(result)) {
                    // Server rejected the upload. If it returned a recognizable error_message use
                    // it; otherwise fall back to the generic failure or "photo rejected" messages.
                    int fallback = (result == null || result.isEmpty())
                            ? R.string.face_photo_search_failed
                            : R.string.face_photo_search_photo_rejected;
                    deliverError(messageResFor(errorMessageOf(result), fallback));
                    return;
                }
                // Upload accepted; the iVA notification will carry the match result. Disarm the
                // timer here and re-arm it from now so the full window is available while the
                // inference runs on QTS instead of counting down the upload.
                mMainHandler.removeCallbacks(mTimeoutRunnable);
                mMainHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);
            }
        });
    }

    /**
     * @return {@code true} when the submitting id ({@code submittedCmdId}) is non-null and equals
     *         both the task's id ({@code taskCmdId}) and the live in-flight id
     *         ({@code mCommandId}), i.e. the task is the current search's answer.
     */
    static boolean isAnswerForCurrentSearch(String taskCmdId, String submittedCmdId, String mCommandId) {
        // A null submittedCmdId always yields false. Example: submitted "a", task "a", live null
        // (cancelled meanwhile) gives false, so a stale acknowledgement cannot re-arm the timer.
        return submittedCmdId != null
                && submittedCmdId.equals(taskCmdId)
                && submittedCmdId.equals(mCommandId);
    }

    private void registerIvaListener() {
        // Keeps at most one listener registered per manager.
        unregisterIvaListener();
        mIvaListener = new QVRServiceManager.QVRServiceManagerNotifyInterface() {
            @Override
            public void notifyServerUpdate(int type, Object obj, String payloadCmdId) {
                // 20480: iVA info notification
                if (type != 20480) {
                    return;
                }
                handleIvaPayload(obj, payloadCmdId);
            }
        };
        // Registers for the same type that the listener checks above.
        mServiceManager.registerListener(mIvaListener, 20480);
    }

    private void unregisterIvaListener() {
        if (mIvaListener != null) {
            mServiceManager.unregisterListener(mIvaListener);
            mIvaListener = null;
        }
    }

    /**
     * Decode an iVA notification for the current search, discarding frames that don't match.
     *
     * <p>We ignore any payload that:
     * <ul>
     *   <li>arrives after the search was cancelled ({@code mCommandId == null});</li>
     *   <li>uses a non-{@code Map} object (malformed payload);</li>
     *   <li>carries a {@code task_id} - an intermediate frame rather than the terminal
     *       face-profile-matching result.</li>
     * </ul>
     * The inference {@code error_code} is not filtered here; {@link #decodeIvaInfo(Map)} detects a
     * non-zero value and surfaces it to the caller so the user sees the failure instead of a silent
     * timeout.
     *
     * <p>Bound to {@code cmdId} when the notification carries one; empty-cmd notifications fall
     * through to the current-search check and match if a search is still in flight.
     */
    private void handleIvaPayload(Object obj, String cmdId) {
        // cancel() nulls the id, so anything that arrives after cancel or a completed result stops
        // here.
        if (mCommandId == null) {
            // Post-cancel or pre-search frame; not for us.
            return;
        }
        // Only a non-empty id that differs is rejected; a null or empty id is treated as belonging
        // to the current search.
        if (cmdId != null && !cmdId.isEmpty() && !mCommandId.equals(cmdId)) {
            return;
        }
        if (!(obj instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map<String, Object>) obj;
        if (map.get("task_id") != null) {
            // Intermediate (non-terminal) notification.
            return;
        }
        final IVAResult result = decodeIvaInfo(map);
        // Both values are read when the notification arrives and are checked again on the main
        // thread, because a cancel can land between the two.
        final Callback cb = mCallback;
        final String snapshotCmdId = mCommandId;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cb == null || snapshotCmdId == null || !snapshotCmdId.equals(mCommandId)) {
                    // Already cancelled or superseded on the main thread; drop the delivery.
                    return;
                }
                // One-shot: disarm timeout and clear the pending state BEFORE invoking the callback
                // so a re-entrant cancel() is a no-op and the timeout cannot race the deferred post.
                mMainHandler.removeCallbacks(mTimeoutRunnable);
                // cancel() nulls mCallback, so only the local cb is used from here on.
                cancel();
                if (result.failed) {
                    // Inference error_code != 0; surface the server's message instead of letting
                    // the call time out silently, or the generic failure string.
                    cb.onError(messageResFor(result.errorMessage, R.string.face_photo_search_failed));
                    return;
                }
                // Also reached when "profiles" is missing or is not a list; decodeIvaInfo returns
                // empty lists in that case.
                if (result.profileNames.isEmpty() && result.strangerIds.isEmpty()) {
                    cb.onNoMatches(snapshotCmdId);
                    return;
                }
                cb.onMatches(snapshotCmdId, result.profileNames, result.strangerIds);
            }
        });
    }

    /**
     * Decoded iVA face-profile-matching result.
     *
     * <p>Distinguishes a <em>failed</em> inference (non-zero {@code error_code}, carrying the
     * server's {@code error_message}) from an <em>empty-but-successful</em> one (zero
     * {@code error_code} with no profiles); {@link #handleIvaPayload} surfaces the former as a user
     * error instead of timing out silently.
     */
    static final class IVAResult {
        /**
         * When true, the lists stay empty and errorMessage may still be null.
         */
        boolean failed;
        String errorMessage;
        final List<String> profileNames = new ArrayList<>();
        final List<String> strangerIds = new ArrayList<>();
    }

    /**
     * Split an iVA inference result into registered profile names and stranger ids, honoring its
     * {@code error_code}. A non-zero {@code error_code} signals a failed inference and is returned
     * as {@link IVAResult#failed} with the server's {@code error_message}; it must not be rendered
     * as a successful empty result.
     */
    static IVAResult decodeIvaInfo(Map<String, Object> info) {
        IVAResult result = new IVAResult();
        // error_code is checked before profiles, so a failed result never carries names or ids.
        if (isNonZeroErrorCode(info.get("error_code"))) {
            result.failed = true;
            Object msg = info.get("error_message");
            result.errorMessage = (msg == null) ? null : String.valueOf(msg);
            return result;
        }
        Object profiles = info.get("profiles");
        // Missing or non-list profiles count as a successful empty result, not a failure.
        if (!(profiles instanceof List)) {
            return result;
        }
        for (Object entry : (List<?>) profiles) {
            if (!(entry instanceof Map)) {
                continue;
            }
            Map<?, ?> profile = (Map<?, ?>) entry;
            Object type = profile.get("type");
            // The type comparison ignores case. Any other or missing type counts as registered.
            // Duplicates are kept as they come.
            if (type != null && "unregistered".equalsIgnoreCase(String.valueOf(type))) {
                Object strangerId = profile.get("stranger_id");
                if (strangerId != null) {
                    result.strangerIds.add(String.valueOf(strangerId));
                }
            } else {
                Object name = profile.get("profile_name");
                if (name != null && !String.valueOf(name).isEmpty()) {
                    result.profileNames.add(String.valueOf(name));
                }
            }
        }
        return result;
    }

    /**
     * @return {@code true} when this iVA payload reports an inference failure. Only a numeric or
     *         parsable nonzero value is a failure; a missing, zero or unparsable {@code error_code}
     *         is treated as non-failed.
     */
    private static boolean isNonZeroErrorCode(Object errorCode) {
        if (errorCode instanceof Number) {
            // longValue truncates, so 0.5 reads as 0 and is not a failure, while 3.0 is.
            return ((Number) errorCode).longValue() != 0L;
        }
        if (errorCode == null) {
            return false;
        }
        try {
            // Example: " 7 " trims to 7 and is a failure; "abc" throws and is treated as
            // non-failed.
            return Long.parseLong(String.valueOf(errorCode).trim()) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Map a server-provided {@code error_message} to a specific user-facing string; otherwise
     * {@code fallbackRes}. A {@code null} or empty {@code error_message} yields
     * {@code fallbackRes}.
     *
     * <p>Matching is a broad substring heuristic on the lowercased message: "no face" -> no-face;
     * "no profile" -> no-matches. The raw message is logged for diagnostics.
     */
    static int messageResFor(String errorMessage, int fallbackRes) {
        if (errorMessage == null || errorMessage.isEmpty()) {
            return fallbackRes;
        }
        // Logged only when there is a non-empty message to diagnose.
        Log.i(TAG, "server error_message: " + errorMessage);
        // Locale.US keeps lowercasing independent of the device locale, so the ASCII substrings
        // below still match.
        final String lower = errorMessage.toLowerCase(Locale.US);
        // Checked first, so a message containing both phrases maps to no-face.
        if (lower.contains("no face")) {
            return R.string.face_photo_search_no_face;
        }
        if (lower.contains("no profile")) {
            return R.string.face_photo_search_no_matches;
        }
        return fallbackRes;
    }

    /** Extract the upload-ack {@code error_message} from a QueryAiPhoto result, or {@code null}. */
    private static String errorMessageOf(Map<String, Object> result) {
        if (result == null) {
            return null;
        }
        Object msg = result.get("error_message");
        return (msg == null) ? null : String.valueOf(msg);
    }

    /** Deadline expired without a terminal iVA result. Disarms, then notifies the caller. */
    private void fireTimeout() {
        // Captured before cancel() nulls it. This runs from the handler, so onTimeout is called
        // directly on the main thread.
        final Callback cb = mCallback;
        cancel();
        if (cb != null) {
            cb.onTimeout();
        }
    }

    /** One-shot failure delivery; idle state is cleared before {@code onError} like the match path. */
    private void deliverError(final int messageRes) {
        // Captured before cancel(); onError is posted rather than called, so it reaches the caller
        // on the main thread whichever thread called this.
        final Callback cb = mCallback;
        cancel();
        if (cb == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onError(messageRes);
            }
        });
    }

    private static boolean isUploadSuccess(Map<String, Object> result) {
        if (result == null) {
            return false;
        }
        // Accepts a Boolean or its string form in any case; a missing key or any other value
        // counts as failure.
        Object success = result.get("success");
        if (success instanceof Boolean) {
            return (Boolean) success;
        }
        return success != null && "TRUE".equalsIgnoreCase(String.valueOf(success));
    }

    /**
     * Downscale (longest side capped at {@link #MAX_DIMENSION}) and JPEG-compress the bitmap.
     * Returns an empty array on failure rather than throwing, since the caller treats an empty
     * payload as a user-facing error.
     *
     * <p>Intermediate bitmaps are recycled here to relieve memory pressure for large photos.
     */
    static byte[] encode(Bitmap bitmap) {
        // May return the same instance when no resize is needed; the finally block relies on that
        // identity check.
        Bitmap scaled = scaleDown(bitmap, MAX_DIMENSION);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // compress reporting false is mapped to the same empty-array failure as an exception.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return new byte[0];
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "encode failed", e);
            return new byte[0];
        } finally {
            // The downscale may have created a new bitmap; recycle it
            if (scaled != bitmap) {
                scaled.recycle();
            }
            // Caller owns the original bitmap and may still need it.
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        // An image whose longest side equals the cap is returned as is, with no copy.
        if (longest <= maxDimension) {
            return bitmap;
        }
        // Example: 4000x3000 gives ratio 0.32 and a 1280x960 result, keeping the aspect ratio.
        float ratio = (float) maxDimension / longest;
        // The floor of 1 stops extreme aspect ratios from rounding to zero: 10000x2 gives 2 *
        // 0.128 = 0.256, which would round to 0, so 1 is used.
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
