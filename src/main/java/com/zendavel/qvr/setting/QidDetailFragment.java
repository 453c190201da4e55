/*
 * QID account detail screen with a switch that turns biometric sign-in on or off. Code sets the
 * switch; the user never toggles it directly. A tap on its row checks the current state and live
 * BiometricManager status, then confirms disabling, opens the system prompt or explains
 * enrollment. Enabling runs on one worker thread: it fetches a device registration id and
 * exchanges it for a refresh and access token pair, stored with behavior "biometric". Disabling
 * blanks the tokens and removes the local key and prefs. Results come back through mainHandler,
 * and refreshBiometricState re-reads the stored behavior to set the switch.
 */
package com.zendavel.qvr.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.zendavel.cloud.CloudResult;
import com.zendavel.cloud.QnapCloud;
import com.zendavel.cloud.QnapCloudApiWrapper;
import com.zendavel.qvr.R;
import com.zendavel.qvr.serverlogin.QidLoginActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.qid.QBW_QidBiometricManager;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailFragment;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_UrlHelper;
import com.lanmetro.debugtools.DebugLog;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

public class QidDetailFragment extends QBW_QidDetailFragment {
    private static final String TAG = "QidDetailFragment";
    /**
     * Preferences file deleted as part of disabling biometric sign-in.
     */
    private static final String ENCRYPTED_PREF_NAME = "biometric_prefs_secure";
    /**
     * Outcome codes returned by refreshBiometricTokenInternal and acted on in its posted
     * completion.
     */
    private static final int BIOMETRIC_RESULT_SUCCESS = 0;
    private static final int BIOMETRIC_RESULT_FAILURE = 1;
    private static final int BIOMETRIC_RESULT_NEED_RELOGIN = 2;
    /**
     * Receives the result of the forced-biometric login screen. RESULT_OK or code 10 counts as
     * done and re-reads the switch state; any other code is only logged.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result == null) {
                    return;
                }
                int resultCode = result.getResultCode();
                if (resultCode != Activity.RESULT_OK && resultCode != 10) {
                    DebugLog.log("Biometric login canceled, resultCode: " + resultCode);
                    return;
                }
                refreshBiometricState();
            });

    /**
     * Waiting-dialog handler: showLoading sends 1 to show it and 2 to hide it. It is null before
     * init and after onDestroyView.
     */
    private Handler progressHandler;
    /**
     * Created lazily by executeOnWorker and shut down in onDestroyView; one thread, so DB reads
     * and token calls run in submission order.
     */
    private ExecutorService biometricExecutor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once in setupBiometricSection; true also when no biometric is enrolled.
     */
    private boolean biometricFeatureAvailable = false;
    /**
     * Set when an enable or disable starts and cleared in its posted completion, so a second one
     * is ignored meanwhile.
     */
    private boolean isProcessingBiometric = false;

    protected SwitchCompat switchBiometricAuth;
    private View biometricAuthLayout;

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored state whenever the screen returns, for example from device settings
        // or the login screen.
        refreshBiometricState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressHandler != null) {
            // Hides any visible waiting dialog before dropping the handler, so it is not left on
            // screen.
            progressHandler.sendEmptyMessage(2);
            progressHandler = null;
        }
        if (biometricExecutor != null) {
            // shutdownNow interrupts a running cloud call; executeOnWorker makes a new executor if
            // work is submitted later.
            biometricExecutor.shutdownNow();
            biometricExecutor = null;
        }
    }

    @Override
    protected boolean init(ViewGroup container) {
        if (!super.init(container)) {
            return false;
        }

        progressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(this.getActivity(), "", false,
                null);

        switchBiometricAuth = container.findViewById(R.id.switch_biometric_auth);
        biometricAuthLayout = container.findViewById(R.id.biometric_auth_layout);
        TextView tvBiometricAuthDescription = container.findViewById(R.id.tv_biometric_auth_description);
        if(tvBiometricAuthDescription != null)
            tvBiometricAuthDescription.setText(String.format(getString(R.string.biometric_auth_switch_description), getString(R.string.app_name)));

        if (switchBiometricAuth != null) {
            // Made unclickable so tapping it cannot flip it. Its checked state changes only
            // through code, after authentication, a disable or a DB read.
            switchBiometricAuth.setClickable(false);
        }

        setupBiometricSection(container);
        return true;
    }

    private void setupBiometricSection(@NonNull ViewGroup container) {
        BiometricManager biometricManager = BiometricManager.from(getActivity());
        int canAuthenticate = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // NONE_ENROLLED still counts as available, so the row stays visible and a tap can lead the
        // user to enrollment.
        biometricFeatureAvailable = canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
                || canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
        if (biometricAuthLayout != null) {
            biometricAuthLayout.setVisibility(biometricFeatureAvailable ? View.VISIBLE : View.GONE);
            biometricAuthLayout.setOnClickListener(v -> onBiometricSectionClicked());
        }
    }

    private void onBiometricSectionClicked() {
        if (!biometricFeatureAvailable || switchBiometricAuth == null) {
            return;
        }
        // Checked means biometric sign-in is currently stored as enabled, so a tap offers to turn
        // it off.
        if (switchBiometricAuth.isChecked()) {
            showDisableBiometricConfirm();
            return;
        }

        // Queried again at click time because enrollment may have changed since setup.
        BiometricManager biometricManager = BiometricManager.from(getActivity());
        int canAuthenticate = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            popSystemBiometricUI();
        } else if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            showBiometricEnrollmentDialog();
        } else {
            showToast(R.string.fail_to_enable_biometric_auth);
        }
    }

    private void showDisableBiometricConfirm() {
        if (!isAdded()) {
            return;
        }
        // Only the disable button runs disableBiometricAuthentication; cancel has no listener. The
        // app name fills both placeholders of the message.
        QBU_DialogManagerV2.showMessageDialog2(getActivity(),
                getString(R.string.disable_biometric_auth),
                getString(R.string.biometric_auth_turn_off_message, getString(R.string.app_name), getString(R.string.app_name)),
                false, "", null,
                getString(R.string.qbu_disable),
                (dialog, which) -> disableBiometricAuthentication(),
                getString(R.string.cancel), null);
    }

    private void showBiometricEnrollmentDialog() {
        if (!isAdded()) {
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.fail_to_enable_biometric_auth)
                .setMessage(getString(R.string.biometric_auth_require_device_related_function_setup, getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.view_faq, (dialog, which) -> openFaqLink(
                        QCL_UrlHelper.INSTANCE.getBiometricAuthLoginWhatsNewsLink()))
                .show();
    }

    private void openFaqLink(@NonNull String faqLink) {
        try {
            // Throws ActivityNotFoundException when nothing can open the link, which falls back to
            // the failure toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(faqLink)));
        } catch (ActivityNotFoundException e) {
            DebugLog.log(e);
            showToast(R.string.fail_to_enable_biometric_auth);
        }
    }

    private void refreshBiometricState() {
        // With no account loaded there is nothing to read, so the switch keeps its current state.
        if (TextUtils.isEmpty(mQidAccountInfo)) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        executeOnWorker(() -> {
            // The DB read runs off the main thread. The switch is on only when
            // token_refresh_behavior equals "biometric"; a missing row shows it off.
            ContentValues qidInfo = QCL_CloudUtil.getQidInfoFromDB(context, mQidAccountInfo);
            boolean enabled = qidInfo != null
                    && "biometric".equals(
                    qidInfo.getAsString("token_refresh_behavior"));
            mainHandler.post(() -> {
                if (switchBiometricAuth != null) {
                    switchBiometricAuth.setChecked(enabled);
                }
            });
        });
    }

    protected void popSystemBiometricUI() {
        // Only strong biometrics are allowed, matching the availability check. Without
        // device-credential fallback, androidx requires the negative button text.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.turn_on_biometric_auth))
                .setNegativeButtonText(getString(R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        QBW_QidBiometricManager biometricManager = new QBW_QidBiometricManager();
        biometricManager.showBiometricPrompt(this, promptInfo, authenticationCallback);
    }

    protected final BiometricPrompt.AuthenticationCallback authenticationCallback =
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Log.e(TAG, "Authentication error: " + errString + " (" + errorCode + ")");
                    // Cancelling or pressing the negative button closes silently; other errors
                    // show a dialog while attached. Every error turns the switch off.
                    if ((errorCode != BiometricPrompt.ERROR_USER_CANCELED
                            && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                            && isAdded()) {
                        QBU_DialogManagerV2.showMessageDialog(
                                getActivity(),
                                getString(R.string.biometric_auth_setup_not_completed),
                                getString(R.string.biometric_auth_setup_not_completed_description),
                                true,
                                R.string.str_ok,
                                null);
                    }
                    setSwitchChecked(false);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Log.d(TAG, "Authentication failed.");
                    // Called for a rejected attempt while the prompt can stay open; the switch is
                    // kept off and the prompt may still succeed later.
                    setSwitchChecked(false);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Log.d(TAG, "Authentication succeeded.");
                    processBiometricAuthentication(mQidAccountInfo);
                }
            };

    protected void processBiometricAuthentication(String qidAccount) {
        // Empty account, a running enable or disable, or a detached fragment makes the call a
        // no-op, so no second worker task starts.
        if (TextUtils.isEmpty(qidAccount) || isProcessingBiometric || !isAdded()) {
            return;
        }
        isProcessingBiometric = true;
        showLoading(true);
        executeOnWorker(() -> {
            int result = refreshBiometricTokenInternal(qidAccount);
            mainHandler.post(() -> {
                showLoading(false);
                isProcessingBiometric = false;
                // SUCCESS turns the switch on and re-reads the DB. NEED_RELOGIN opens the login
                // screen, whose result re-reads state later. FAILURE turns it off and re-reads the
                // DB.
                if (result == BIOMETRIC_RESULT_SUCCESS) {
                    setSwitchChecked(true);
                    showToast(R.string.biometric_auth_enabled);
                    refreshBiometricState();
                } else if (result == BIOMETRIC_RESULT_NEED_RELOGIN) {
                    Context context = getContext();
                    if (context != null) {
                        // A missing DB row gives an empty site, which is still passed to the login
                        // screen.
                        ContentValues qidInfo = QCL_CloudUtil.getQidInfoFromDB(context, qidAccount);
                        String site = qidInfo != null ? qidInfo.getAsString("qid_site") : "";
                        launchQidLogin(qidAccount, site);
                    } else {
                        setSwitchChecked(false);
                    }
                } else {
                    setSwitchChecked(false);
                    refreshBiometricState();
                }
            });
        });
    }

    private void disableBiometricAuthentication() {
        // Same guards as enabling; the shared flag stops an enable and a disable from overlapping.
        if (TextUtils.isEmpty(mQidAccountInfo) || !isAdded() || isProcessingBiometric) {
            return;
        }
        isProcessingBiometric = true;
        showLoading(true);
        executeOnWorker(() -> {
            boolean success = clearBiometricTokens(mQidAccountInfo);
            mainHandler.post(() -> {
                showLoading(false);
                isProcessingBiometric = false;
                if (success) {
                    setSwitchChecked(false);
                    showToast(R.string.biometric_auth_disabled);
                    refreshBiometricState();
                } else {
                    // On failure the switch is set back on, showing the state from before the
                    // attempt.
                    setSwitchChecked(true);
                }
            });
        });
    }

    private boolean clearBiometricTokens(String qidAccount) {
        try {
            Context context = getContext();
            if (context == null) {
                return false;
            }
            // Stores blank tokens with behavior "default" for this account in the credential
            // model.
            QnapCloud.Companion.getCredentialModel(context).setCloudCredential(qidAccount, "", "", "default");
            // Uses the same argument positions as the enable path, writing blank refresh and
            // access tokens, a blank registration id and behavior "default".
            QCL_CloudUtil.updateQidInfoIntoDB(context, qidAccount, "", "", null, null, null, null, null, "", "default", false);
            // This cleanup swallows its own exceptions, so it never changes the true result.
            clearLocalBiometricPayload(context);
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
    }

    private void clearLocalBiometricPayload(@NonNull Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded, with null parameters, before its aliases can be
            // read or deleted.
            keyStore.load(null);
            if (keyStore.containsAlias("QnapCloudBiometricKey")) {
                keyStore.deleteEntry("QnapCloudBiometricKey");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        try {
            context.deleteSharedPreferences(ENCRYPTED_PREF_NAME);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Runs on the worker and blocks on each cloud call. A null credential or empty access token
     * returns NEED_RELOGIN; an empty device id returns FAILURE. Otherwise it fetches a
     * registration id, exchanges it for a token pair, and on success stores the pair in the DB and
     * the credential model.
     */
    private int refreshBiometricTokenInternal(String qidAccount) {
        try {
            Context context = getContext();
            if (context == null) {
                return BIOMETRIC_RESULT_FAILURE;
            }
            ContentValues qidInfo = QCL_CloudUtil.getQidInfoFromDB(context, qidAccount);
            String site = qidInfo != null ? qidInfo.getAsString("qid_site") : "";
            QnapCloud.Credential credential = QnapCloud.Companion.getCredentialModel(context).getCredential(qidAccount);
            if (credential == null) {
                return BIOMETRIC_RESULT_NEED_RELOGIN;
            }
            String accessToken = credential.getAccessToken();
            String deviceId = QBW_QidHelper.getBiometricUUID(context, qidAccount);
            // The device id is checked first, so a missing id fails even when the access token is
            // also missing.
            if (TextUtils.isEmpty(deviceId)) {
                return BIOMETRIC_RESULT_FAILURE;
            }
            if (TextUtils.isEmpty(accessToken)) {
                return BIOMETRIC_RESULT_NEED_RELOGIN;
            }

            QnapCloudApiWrapper api = getCloudApi(context, qidAccount);
            // Blocks this worker thread until the suspend call finishes on the IO dispatcher.
            CloudResult<String> registrationResult = executeCloudCall((scope, continuation) ->
                    api.getCredential().getDeviceBiometricsRegistrationId(accessToken, deviceId, continuation));
            if (registrationResult == null) {
                showGeneralEnableError();
                return BIOMETRIC_RESULT_FAILURE;
            }
            // Every non-success result gets its own UI from the handler and yields null, which
            // ends here as FAILURE.
            String registrationId = handleBiometricRegistrationResult(registrationResult, qidAccount, site);
            if (TextUtils.isEmpty(registrationId)) {
                return BIOMETRIC_RESULT_FAILURE;
            }

            CloudResult<Pair<String, String>> tokenResult = executeCloudCall((scope, continuation) ->
                    api.getCredential().exchangeBiometricToken(accessToken, deviceId, registrationId, continuation));
            if (tokenResult == null) {
                showGeneralEnableError();
                return BIOMETRIC_RESULT_FAILURE;
            }
            if (!(tokenResult instanceof CloudResult.Success)) {
                DebugLog.log("exchangeBiometricToken failed: " + tokenResult);
                showGeneralEnableError();
                return BIOMETRIC_RESULT_FAILURE;
            }
            // first is stored as the refresh token and second as the new access token.
            Pair<String, String> tokenPair = ((CloudResult.Success<Pair<String, String>>) tokenResult).getData();
            String refreshToken = tokenPair.getFirst();
            String newAccessToken = tokenPair.getSecond();
            // The DB row and credential model both get the new pair with behavior "biometric", the
            // value refreshBiometricState checks.
            QCL_CloudUtil.updateQidInfoIntoDB(context, qidAccount, refreshToken, newAccessToken, null, null, null, null, null, registrationId, "biometric", false);
            QnapCloud.Companion.getCredentialModel(context).setCloudCredential(qidAccount, refreshToken, newAccessToken, "biometric");
            return BIOMETRIC_RESULT_SUCCESS;
        } catch (Exception e) {
            DebugLog.log(e);
            showGeneralEnableError();
            return BIOMETRIC_RESULT_FAILURE;
        }
    }

    /**
     * Returns the registration id only on Success; every other result schedules UI and returns
     * null. Example: InvalidToken with errorMsg {"code":1004027} shows the device-limit dialog.
     * Another InvalidToken or TokenExpired opens the login screen, and any other result shows the
     * failure toast.
     */
    private String handleBiometricRegistrationResult(@NonNull CloudResult<String> registrationResult,
                                                     @NonNull String qidAccount,
                                                     @Nullable String qidSite) {
        if (registrationResult instanceof CloudResult.Success) {
            return ((CloudResult.Success<String>) registrationResult).getData();
        }

        boolean isDeviceLimitError = false;
        if (registrationResult instanceof CloudResult.InvalidToken) {
            CloudResult.InvalidToken invalidToken = (CloudResult.InvalidToken) registrationResult;
            if (!TextUtils.isEmpty(invalidToken.getErrorMsg())) {
                try {
                    JSONObject jsonObject = new JSONObject(invalidToken.getErrorMsg());
                    // optInt returns 0 when "code" is absent; text that is not JSON throws, is
                    // logged, and then takes the login path.
                    int code = jsonObject.optInt("code");
                    isDeviceLimitError = code == 1004027;
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        if (isDeviceLimitError) {
            mainHandler.post(this::showDeviceLimitDialog);
            return null;
        }

        if (registrationResult instanceof CloudResult.InvalidToken
                || registrationResult instanceof CloudResult.TokenExpired) {
            // Posted because this runs on the worker and the launcher must be used on the main
            // thread.
            mainHandler.post(() -> launchQidLogin(qidAccount, qidSite));
            return null;
        }

        showGeneralEnableError();
        return null;
    }

    private void launchQidLogin(String qidAccount, String qidSite) {
        if (!isAdded()) {
            return;
        }
        Context appContext = getContext();
        String emailInfo = appContext != null
                ? QCL_CloudUtil.getEmailInfo(appContext, qidAccount)
                : "";
        Intent loginIntent = new Intent(getActivity(), QidLoginActivity.class);
        loginIntent.putExtra("assignedQid", qidAccount);
        loginIntent.putExtra("qidLoginUrlSite", qidSite);
        loginIntent.putExtra("forceBiometricAuth", true);
        // Shows the stored email when there is one; otherwise the raw account id.
        loginIntent.putExtra("QID Account", TextUtils.isEmpty(emailInfo) ? qidAccount : emailInfo);
        loginLauncher.launch(loginIntent);
    }

    private void showDeviceLimitDialog() {
        if (!isAdded()) {
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.biometric_device_limit_reached)
                .setMessage(R.string.biometric_device_limit_reached_description)
                .setPositiveButton(R.string.view_faq, (dialog, which) -> openFaqLink(QCL_UrlHelper.INSTANCE.getQidBiometricLoginFAQLink()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showGeneralEnableError() {
        // Posted so that worker-thread callers can show the toast safely.
        mainHandler.post(() -> showToast(R.string.fail_to_enable_biometric_auth));
    }

    private void executeOnWorker(@NonNull Runnable task) {
        // Created lazily, so the first task after onDestroyView gets a new executor.
        if (biometricExecutor == null) {
            biometricExecutor = Executors.newSingleThreadExecutor();
        }
        biometricExecutor.execute(task);
    }

    private void showLoading(boolean show) {
        // Ignored once the view is destroyed and the handler has been released.
        if (progressHandler == null) {
            return;
        }
        progressHandler.sendEmptyMessage(show ? 1 : 2);
    }

    private void setSwitchChecked(boolean checked) {
        if (switchBiometricAuth != null) {
            switchBiometricAuth.setChecked(checked);
        }
    }

    private void showToast(int messageResId) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs a suspend block and blocks the calling thread until it returns. An interrupt restores
     * the thread's flag and becomes an IllegalStateException, which refreshBiometricTokenInternal
     * catches.
     */
    private <T> T executeCloudCall(@NonNull Function2<CoroutineScope, Continuation<? super T>, Object> block) {
        try {
            return BuildersKt.runBlocking(Dispatchers.getIO(), block);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Coroutine execution interrupted", e);
        }
    }

    private QnapCloudApiWrapper getCloudApi(@NonNull Context context, @NonNull String qidAccount) {
        try {
            // Builds the API wrapper for this account the same blocking way as executeCloudCall.
            return BuildersKt.runBlocking(Dispatchers.getIO(), (scope, continuation) ->
                    new QnapCloud(context).getApi(qidAccount, continuation));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Coroutine execution interrupted", e);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_qiddetail_fragment;
    }
}
