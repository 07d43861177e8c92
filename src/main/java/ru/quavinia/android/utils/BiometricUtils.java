/*
 * Wraps one androidx BiometricPrompt and its prompt settings, so that a screen can start biometric
 * authentication with a single call. The constructor builds the prompt on the activity's main
 * executor, so every callback reaches the listener on the main thread. It builds the prompt info
 * once from string resources. After that, authenticate may be called any number of times with the
 * same settings.
 */
package ru.quavinia.android.utils;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the androidx biometric prompt and hands its callbacks to the listener. Made in the
 * activity's onCreate, as BiometricPrompt requires.
 */
public class BiometricUtils {

    /**
     * Receives the prompt's three outcomes unchanged. Failed means a biometric was read but not
     * recognised and the prompt stays open. Error ends the prompt, including when the user presses
     * the negative button.
     */
    public interface BiometricListener {
        void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result);

        void onAuthenticationError(int errorCode, @NonNull CharSequence errString);

        void onAuthenticationFailed();
    }

    private final BiometricPrompt biometricPrompt;
    private final BiometricPrompt.PromptInfo promptInfo;

    public BiometricUtils(FragmentActivity activity, BiometricListener listener) {
        biometricPrompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        listener.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        listener.onAuthenticationSucceeded(result);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        listener.onAuthenticationFailed();
                    }
                });
        // The builder requires a negative button text when device credentials are not allowed,
        // which is why the cancel text is set here.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(ru.quavinia.dating.R.string.biometric_title))
                .setNegativeButtonText(activity.getString(ru.quavinia.dating.R.string.cancel))
                .build();
    }

    public void authenticate() {
        biometricPrompt.authenticate(promptInfo);
    }
}
