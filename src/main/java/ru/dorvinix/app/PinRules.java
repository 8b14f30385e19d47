/*
 * Validates four-digit PINs and turns them into PBKDF2 hashes that are compared in constant time.
 */
package ru.dorvinix.app;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinRules {
    static boolean valid(String value) {
        // matches requires the whole string to fit, so "1234" passes while "12345" or "12a4" fail.
        return value != null && value.matches("[0-9]{4}");
    }

    static byte[] derive(String value, byte[] salt) throws Exception {
        if (!valid(value) || salt.length < 16) {
            throw new IllegalArgumentException("Invalid PIN or salt");
        }

        // 120,000 PBKDF2-HMAC-SHA256 iterations yield a 256-bit key, which is 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt, 120_000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    static boolean matches(String value, byte[] salt, byte[] expected) throws Exception {
        // Checking valid first returns false for a malformed PIN instead of letting derive throw.
        return valid(value) && MessageDigest.isEqual(expected, derive(value, salt));
    }
}
