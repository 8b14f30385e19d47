// Stand-in for the device's fingerprint sensor (not the real one): Robolectric's BiometricPrompt
// answers without the CryptoObject that the app's key is used through. This keeps the prompt that
// authenticate shows, with its CryptoObject; a finger presented on the sensor (presentFinger, as a
// run or a test touches it) succeeds with that same CryptoObject on the prompt's executor, and a
// cancelled prompt answers with an error.
package ru.dorvinix.stub.android;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {
    private static Runnable shown;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        Runnable prompt = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
        shown = prompt;
        cancel.setOnCancelListener(() -> {
            if (shown != prompt) return;
            shown = null;
            executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Отменено"));
        });
    }

    /** A recognised finger on the sensor: the prompt shown succeeds. */
    public static void presentFinger() {
        Runnable prompt = shown;
        if (prompt == null) throw new IllegalStateException("No biometric prompt is shown");
        shown = null;
        prompt.run();
    }
}
