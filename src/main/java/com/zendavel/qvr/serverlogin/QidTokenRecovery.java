package com.zendavel.qvr.serverlogin;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zendavel.cloud.CloudResult;
import com.zendavel.cloud.QnapCloud;
import com.zendavel.cloud.QnapCloudApiWrapper;
import com.zendavel.cloud.QnapCloudCredentialModel;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.lanmetro.base.wrapper.qid.QBW_QidBiometricManager;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

/**
 * Recovers a QID account whose access token is no longer valid by exchanging the refresh
 * token stored in {@link QnapCloudCredentialModel}, instead of sending the user through a web
 * sign-in. The web sign-in is only requested when there is no usable refresh token, the refresh
 * fails, or a recovery for the same qid already succeeded within {@link #RETRY_WINDOW_MS}.
 * <p>
 * For a credential whose refresh behavior is "biometric", the refresh is only made after a
 * successful {@link BiometricPrompt}.
 */
public final class QidTokenRecovery {

    private static final String TAG = "QidTokenRecovery";
    private static final String FRAGMENT_TAG = "QidTokenRecovery.BiometricGate";

    /** Minimum spacing between two automatic recoveries of the same qid. */
    static final long RETRY_WINDOW_MS = 60_000L;

    /** Time of the last successful recovery per qid; guarded by the class lock. */
    private static final Map<String, Long> sLastRecoveryMs = new HashMap<>();

    enum Plan { SILENT_REFRESH, BIOMETRIC_REFRESH, WEB_LOGIN }

    private QidTokenRecovery() {}

    /** Runs recovery, calling exactly one of the callbacks. */
    public static void attempt(FragmentActivity activity, String qid, Runnable onRecovered, Runnable onWebLoginNeeded) {
        // onWebLoginNeeded is invoked without a null check, so it must be non-null; here it runs
        // on the caller's thread.
        if (activity == null) {
            onWebLoginNeeded.run();
            return;
        }
        activity.runOnUiThread(() -> attemptOnMain(activity, qid, onRecovered, onWebLoginNeeded));
    }

    private static void attemptOnMain(FragmentActivity activity, String qid, Runnable onRecovered, Runnable onWebLoginNeeded) {
        // runOnUiThread may defer the run, so honor a teardown that may have landed in between.
        if (activity.isFinishing() || qid == null || qid.isEmpty()) {
            onWebLoginNeeded.run();
            return;
        }
        Context appContext = activity.getApplicationContext();
        new QVRRequest<Plan>() {
            @Override protected Plan doWork() {
                // The credential read runs here on the worker rather than on the main thread.
                QnapCloud.Credential credential = QnapCloud.Companion
                        .getCredentialModel(appContext).getCredential(qid);
                boolean biometricAvailable = BiometricManager.from(appContext)
                        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        == BiometricManager.BIOMETRIC_SUCCESS;
                return plan(credential.getRefreshToken(), credential.getRefreshBehavior(),
                        true, biometricAvailable, isThrottled(qid, System.currentTimeMillis()));
            }
            @Override protected void onDone(Plan plan) {
                DebugLog.log(TAG + " - plan for " + qid + ": " + plan);
                switch (plan) {
                    case SILENT_REFRESH:
                        refresh(appContext, qid, onRecovered, onWebLoginNeeded);
                        break;
                    case BIOMETRIC_REFRESH:
                        // promptThenRefresh checks the activity again, since it may have been
                        // saved or finishing while doWork ran.
                        promptThenRefresh(activity, appContext, qid, onRecovered, onWebLoginNeeded);
                        break;
                    case WEB_LOGIN:
                    default:
                        onWebLoginNeeded.run();
                        break;
                }
            }
            @Override protected void onError(Exception e) {
                DebugLog.log(e);
                onWebLoginNeeded.run();
            }
        }.execute();
    }

    /** True when a recovery for this qid already succeeded inside {@link #RETRY_WINDOW_MS}. */
    static synchronized boolean isThrottled(String qid, long nowMs) {
        // Example: last 1000, now 30000 is throttled; now 61000 is not; now 500 is not.
        Long last = sLastRecoveryMs.get(qid);
        // A negative delta means the clock stepped back; treat it as not throttled.
        return last != null && nowMs - last < RETRY_WINDOW_MS && nowMs >= last;
    }

    /** Stamps a successful recovery so {@link #isThrottled} suppresses repeated recoveries. */
    static synchronized void markRecovered(String qid, long nowMs) {
        // Only a successful refresh is stamped; failures leave the qid free to retry at once.
        sLastRecoveryMs.put(qid, nowMs);
    }

    static synchronized void clearThrottle() {
        sLastRecoveryMs.clear();
    }

    /**
     * Pure decision of which recovery path to take from the stored refresh credential. An empty or
     * absent refresh token means there is nothing to refresh with, so the web sign-in is the only
     * option.
     */
    static Plan plan(String refreshToken, String refreshBehavior, boolean biometricOptIn, boolean biometricAvailable, boolean throttled) {
        // Checked first, so even a valid refresh token goes to web sign-in inside the window.
        if (throttled) {
            return Plan.WEB_LOGIN;
        }
        if (refreshToken == null || refreshToken.isEmpty()) {
            return Plan.WEB_LOGIN;
        }
        // Exact, case-sensitive match; any other behavior, including null, refreshes without a
        // prompt.
        if ("biometric".equals(refreshBehavior)) {
            // A biometric-gated credential can only be refreshed when a prompt can be shown.
            if (!biometricOptIn || !biometricAvailable) {
                return Plan.WEB_LOGIN;
            }
            return Plan.BIOMETRIC_REFRESH;
        }
        return Plan.SILENT_REFRESH;
    }

    /**
     * Shows a biometric prompt in a fragment attached to the host activity, and refreshes the token
     * only on success. Errors and cancellation fall through to the web sign-in.
     */
    private static void promptThenRefresh(FragmentActivity activity, Context appContext, String qid,
                                          Runnable onRecovered, Runnable onWebLoginNeeded) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // commitNow throws once state is saved, so that case goes to web sign-in instead.
        if (fragmentManager.isStateSaved() || activity.isFinishing()) {
            onWebLoginNeeded.run();
            return;
        }
        // Remove any earlier gate so the tag is free for the new one.
        Fragment existing = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (existing != null) {
            // The earlier caller still gets exactly one callback: the web sign-in.
            Runnable earlierFail = null;
            if (existing instanceof BiometricGateFragment) {
                BiometricGateFragment earlier = (BiometricGateFragment) existing;
                earlierFail = earlier.mOnFail;
                earlier.mOnPass = null;
                earlier.mOnFail = null;
            }
            fragmentManager.beginTransaction().remove(existing).commitNowAllowingStateLoss();
            if (earlierFail != null) {
                earlierFail.run();
            }
        }
        BiometricGateFragment gate = new BiometricGateFragment();
        // Callbacks are set before the gate is added because onStart reads them; they are plain
        // fields, so a gate recreated by the system has none and removes itself.
        gate.mOnPass = new Runnable() {
            @Override
            public void run() {
                refresh(appContext, qid, onRecovered, onWebLoginNeeded);
            }
        };
        gate.mOnFail = onWebLoginNeeded;
        // commitNow attaches the gate synchronously, before this method returns.
        fragmentManager.beginTransaction().add(gate, FRAGMENT_TAG).commitNow();
    }

    /** Exchanges the stored refresh token for a new access token, then invokes exactly one callback. */
    private static void refresh(Context appContext, String qid, Runnable onRecovered, Runnable onWebLoginNeeded) {
        new QVRRequest<Boolean>() {
            @Override protected Boolean doWork() throws Exception {
                QnapCloudCredentialModel credentialModel = QnapCloud.Companion.getCredentialModel(appContext);
                QnapCloud.Credential credential = credentialModel.getCredential(qid);
                // Read again rather than reused from the plan, since time may have passed during a
                // prompt; an empty token now ends in web sign-in.
                String refreshToken = credential.getRefreshToken();
                if (refreshToken == null || refreshToken.isEmpty()) {
                    return false;
                }
                // await blocks the calling thread, so it must only run inside doWork, never on the
                // main thread.
                QnapCloudApiWrapper api = await((scope, cont) ->
                        new QnapCloud(appContext).getApi(qid, cont));
                CloudResult<Pair<String, String>> result = await((scope, cont) ->
                        api.getCredential().refreshToken(refreshToken, cont));
                if (result instanceof CloudResult.Success) {
                    Pair<String, String> tokens = ((CloudResult.Success<Pair<String, String>>) result).getData();
                    // Keep the stored refresh behavior when there is one.
                    String behavior = credential.getRefreshBehavior();
                    // With no stored behavior the three-argument overload is used.
                    if (behavior == null) {
                        credentialModel.setCloudCredential(qid, tokens.getFirst(), tokens.getSecond());
                    } else {
                        credentialModel.setCloudCredential(qid, tokens.getFirst(), tokens.getSecond(), behavior);
                    }
                    markRecovered(qid, System.currentTimeMillis());
                    DebugLog.log(TAG + " - refreshed access token for " + qid);
                    return true;
                }
                // Other failures leave the stored credential in place, so a later attempt can try
                // again.
                if (result instanceof CloudResult.TokenExpired) {
                    // The refresh token itself has expired: drop the stored credential.
                    DebugLog.log(TAG + " - refresh token expired for " + qid);
                    credentialModel.invalidateCloudCredential(qid);
                }
                return false;
            }
            @Override protected void onDone(Boolean ok) {
                if (Boolean.TRUE.equals(ok)) {
                    onRecovered.run();
                } else {
                    onWebLoginNeeded.run();
                }
            }
            @Override protected void onError(Exception e) {
                DebugLog.log(e);
                onWebLoginNeeded.run();
            }
        }.execute();
    }

    /** Bridges a suspend call to a blocking result on the current (worker) thread. */
    private static <T> T await(Function2<CoroutineScope, Continuation<? super T>, Object> block)
            throws InterruptedException {
        // Blocks the current thread until the block completes on the IO dispatcher; an interrupt
        // surfaces as InterruptedException.
        return BuildersKt.runBlocking(Dispatchers.getIO(), block);
    }

    /**
     * Hosts a one-shot biometric prompt, then runs exactly one of the pass/fail callbacks
     * depending on the prompt result. Cancel and error route to fail.
     */
    public static class BiometricGateFragment extends Fragment {

        Runnable mOnPass;
        Runnable mOnFail;
        private boolean mPrompted;

        @Override
        public void onStart() {
            super.onStart();
            // onStart runs again on each return to the foreground; mPrompted stops a second prompt
            // while the first is pending.
            if (mOnPass == null || mPrompted) {
                // Show the prompt only once; once it has been answered, just detach.
                if (mOnPass == null) {
                    detach();
                }
                return;
            }
            mPrompted = true;
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_auth))
                    .setDescription(getString(R.string.confirm_biometric_session_auth_hint))
                    .setNegativeButtonText(getString(R.string.cancel))
                    .build();
            new QBW_QidBiometricManager().showBiometricPrompt(this, promptInfo, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    finish(true);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    DebugLog.log("QidTokenRecovery - biometric error " + errorCode + ": " + errString);
                    finish(false);
                }

                @Override
                public void onAuthenticationFailed() {
                    // A non-matching attempt; wait for success or a terminal error.
                }
            });
        }

        private void finish(boolean passed) {
            // Callbacks are cleared before running, so a later call to finish runs nothing and
            // exactly one callback fires.
            Runnable next = passed ? mOnPass : mOnFail;
            mOnPass = null;
            mOnFail = null;
            detach();
            if (next != null) {
                next.run();
            }
        }

        private void detach() {
            if (!isAdded()) {
                return;
            }
            // Allows state loss because the prompt result can arrive after the activity's state
            // was saved.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
