package ru.dorvinix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

/**
 * Unsent marketplace text of one account, kept in app-private preferences. Drafts can hold private
 * messages and addresses, so they are encrypted with AES-GCM under a Keystore key, as PinStore
 * does for the lock state.
 */
final class MarketplaceDrafts {
    /**
     * UTF-8 bytes of all keys and values. Room for many full chat drafts next to the filter entries
     * every visited catalog address adds, while a write on each screen exit stays small.
     */
    static final int BUDGET = 64 * 1024;
    private static final String KEY = "kupi.marketplace.drafts";

    private final SharedPreferences prefs;
    private final String name;

    MarketplaceDrafts(Context context, String account) throws Exception {
        prefs = context.getSharedPreferences("marketplace-drafts", Context.MODE_PRIVATE);
        // The preference is named by a digest, so the account itself is not written in clear.
        StringBuilder hex = new StringBuilder("drafts-");
        for (byte value : MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", value & 255));
        }
        name = hex.toString();
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    /** Oldest first, as written, so eviction order survives a restart. Nothing stored reads as empty. */
    Map<String, String> read() throws Exception {
        Map<String, String> drafts = new LinkedHashMap<>();
        String value = prefs.getString(name, null);
        if (value == null) return drafts;
        String[] parts = value.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, PinStore.decode(parts[0])));
        // Pairs in an array keep the order that a JSON object would not promise.
        JSONArray pairs = new JSONArray(new String(cipher.doFinal(PinStore.decode(parts[1])), StandardCharsets.UTF_8));
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            drafts.put(pair.getString(0), pair.getString(1));
        }
        return drafts;
    }

    /** Replaces what was stored. A failed write throws, so the caller can warn. */
    void write(Map<String, String> drafts) throws Exception {
        JSONArray pairs = new JSONArray();
        for (Map.Entry<String, String> entry : drafts.entrySet()) {
            pairs.put(new JSONArray().put(entry.getKey()).put(entry.getValue()));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encrypted = PinStore.encode(cipher.getIV()) + ":"
                + PinStore.encode(cipher.doFinal(pairs.toString().getBytes(StandardCharsets.UTF_8)));
        if (!prefs.edit().putString(name, encrypted).commit()) throw new Exception("Storage unavailable");
    }

    void clear() { prefs.edit().remove(name).commit(); }

    /**
     * Keeps the drafts within BUDGET by dropping the oldest entries first. The newest entries are
     * those of the screen the last entry belongs to (its key up to "#"): they are never dropped,
     * and false means they alone exceed the budget. Empty values are kept, since an empty draft
     * deliberately overrides the server's value.
     */
    static boolean trim(Map<String, String> drafts) {
        long size = 0;
        String newest = null;
        for (Map.Entry<String, String> entry : drafts.entrySet()) {
            size += bytes(entry);
            newest = screen(entry.getKey());
        }
        if (size <= BUDGET) return true;
        Iterator<Map.Entry<String, String>> entries = drafts.entrySet().iterator();
        while (size > BUDGET && entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            if (screen(entry.getKey()).equals(newest)) continue;
            size -= bytes(entry);
            entries.remove();
        }
        return size <= BUDGET;
    }

    private static String screen(String key) { return key.split("#", 2)[0]; }

    private static long bytes(Map.Entry<String, String> entry) {
        return entry.getKey().getBytes(StandardCharsets.UTF_8).length
                + (entry.getValue() == null ? 0 : entry.getValue().getBytes(StandardCharsets.UTF_8).length);
    }
}
