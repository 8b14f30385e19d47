/*
 * Keeps a lock state as JSON encrypted with AES-GCM under an Android Keystore key, in a private
 * preferences file. create builds a fresh state with a random salt and PIN hash, write encrypts
 * and stores it, read decrypts it back, and matches checks a PIN against the stored salt and hash.
 * The key is created on first use and is found by its alias afterwards.
 */
package ru.dorvinix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class PinStore {
    private final SharedPreferences prefs;

    PinStore(Context context) {
        prefs = context.getSharedPreferences("device-lock", Context.MODE_PRIVATE);
    }

    /**
     * Creates the AES key in the Android Keystore on the first call; later calls load the same key
     * by alias, so every read and write shares it.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("kupi.lock.storage")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "kupi.lock.storage",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("kupi.lock.storage", null);
    }

    JSONObject read() throws Exception {
        String value = prefs.getString("state", null);
        if (value == null) return null;
        // The stored form is "<Base64 IV>:<Base64 ciphertext>"; the limit of 2 splits at the first
        // colon only.
        String[] parts = value.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption uses a 128-bit tag; tampered data or a different key makes doFinal throw
        // rather than return bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, decode(parts[0])));
        return new JSONObject(new String(cipher.doFinal(decode(parts[1])), StandardCharsets.UTF_8));
    }

    void write(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one for each write, and it is stored
        // ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encrypted = encode(cipher.getIV()) + ":" + encode(
                cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8))
        );
        // commit is synchronous, so a failed disk write surfaces as an exception instead of being
        // lost.
        if (!prefs.edit().putString("state", encrypted).commit()) {
            throw new Exception("Storage unavailable");
        }
    }

    void clear() {
        prefs.edit().clear().commit();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Keystore errors are swallowed; the preferences were already cleared above.
            store.deleteEntry("kupi.lock.biometric");
        } catch (Exception ignored) {}
    }

    static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    static byte[] digest(String value, byte[] salt) throws Exception {
        return PinRules.derive(value, salt);
    }

    static JSONObject create(String account, String value) throws Exception {
        if (!PinRules.valid(value)) throw new IllegalArgumentException("PIN must have four digits");
        // 32 random salt bytes, twice the minimum that PinRules.derive accepts.
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        return new JSONObject()
                .put("account", account)
                .put("salt", encode(salt))
                .put("hash", encode(digest(value, salt)))
                .put("attempts", 0)
                .put("biometric", false);
    }

    static boolean matches(JSONObject state, String value) throws Exception {
        return PinRules.matches(value, decode(state.getString("salt")), decode(state.getString("hash")));
    }
}
