// Stand-in for the maker's login library (com.lanmetro.base.wrapper): shows the system biometric prompt.
package com.lanmetro.base.wrapper.qid;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Shows the system biometric prompt for a fragment.
 */
public class QBW_QidBiometricManager {

    public void showBiometricPrompt(Fragment fragment, BiometricPrompt.PromptInfo promptInfo, BiometricPrompt.AuthenticationCallback callback) {
        BiometricPrompt prompt = new BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), callback);
        prompt.authenticate(promptInfo);
    }
}
