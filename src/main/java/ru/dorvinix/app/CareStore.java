package ru.dorvinix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The care notebook of one account: a JSON root with "pets" and "events" plus named binary files,
 * each encrypted with AES-GCM under a key kept in the Android Keystore.
 */
final class CareStore implements CareRepository.Storage {
    private static final String KEY = "kupi.care.storage";
    private static final String ROOT = "notebook.bin";
    private final Context context;
    private final String scope;
    private final File directory;

    /**
     * The folder is named after a digest, so an account's e-mail never appears in a file name.
     */
    static String scope(String account) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    CareStore(Context context, String scope) {
        this.context = context.getApplicationContext();
        this.scope = scope;
        // Outside backups: the key that opens these files is never restored on another device.
        this.directory = new File(new File(this.context.getNoBackupFilesDir(), "care"), scope);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("care-store", Context.MODE_PRIVATE);
    }

    /**
     * Remembered across processes, so the reminder receiver finds the store after a reboot or an
     * update without the app lock being opened.
     */
    void activate() throws Exception {
        if (!prefs(context).edit().putString("active", scope).commit()) {
            throw new IOException("Storage unavailable");
        }
    }

    static CareStore active(Context context) {
        String scope = prefs(context).getString("active", null);
        return scope == null ? null : new CareStore(context, scope);
    }

    /**
     * Only the active mark and the reminders go; the notebook stays for the account's next unlock.
     */
    static void deactivate(Context context) {
        try {
            // Under refresh's monitor: a refresh running now finishes before the alarm is
            // cancelled below, and a later one finds no store.
            synchronized (CareStore.class) {
                prefs(context).edit().remove("active").commit();
            }
            CareReminders.cancel(context);
        } catch (Exception ignored) {
        }
    }

    @Override public JSONObject load() throws Exception {
        byte[] data = read(ROOT);
        JSONObject root = data == null ? new JSONObject() : new JSONObject(new String(data, StandardCharsets.UTF_8));
        // Callers read both arrays without checks, including before the first save.
        if (root.optJSONArray("pets") == null) root.put("pets", new JSONArray());
        if (root.optJSONArray("events") == null) root.put("events", new JSONArray());
        return root;
    }

    void save(JSONObject root) throws Exception {
        write(ROOT, root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Held on the same monitor as CareReminders.refresh, so a reminder mark and an edit never
     * overwrite each other. A change that throws leaves the stored root as it was.
     */
    @Override public void update(CareRepository.Change change) throws Exception {
        synchronized (CareStore.class) {
            JSONObject root = load();
            change.apply(root);
            save(root);
        }
    }

    byte[] read(String name) throws Exception {
        File file = file(name);
        if (!file.isFile()) return null;
        byte[] stored = Files.readAllBytes(file.toPath());
        // Stored as one byte of IV length, the IV, then the ciphertext with its 128-bit tag.
        int length = stored[0];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 1, length));
        cipher.updateAAD(label(name));
        return cipher.doFinal(stored, 1 + length, stored.length - 1 - length);
    }

    void write(String name, byte[] data) throws Exception {
        File target = file(name);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher picks a fresh IV for every write, as the Keystore requires.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(label(name));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(cipher.getIV().length);
        output.write(cipher.getIV());
        output.write(cipher.doFinal(data));
        synchronized (CareStore.class) {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
            // Written aside and renamed, so a crash never leaves a half-written notebook.
            File temporary = new File(directory, name + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                output.writeTo(stream);
                stream.getFD().sync();
            }
            if (!temporary.renameTo(target)) {
                temporary.delete();
                throw new IOException("Storage unavailable");
            }
        }
    }

    @Override public void removeFile(String name) {
        try {
            synchronized (CareStore.class) {
                file(name).delete();
            }
        } catch (Exception ignored) {
        }
    }

    private File file(String name) throws IOException {
        // Names come from records and intents; none may leave the account's folder.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")) {
            throw new IOException("Invalid file name");
        }
        return new File(directory, name);
    }

    /**
     * Binds each blob to its account and name, so a file copied under another name or into
     * another account's folder does not decrypt.
     */
    private byte[] label(String name) {
        return (scope + "/" + name).getBytes(StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        synchronized (CareStore.class) {
            // No user authentication: the reminder receiver decrypts while the app is locked.
            if (!store.containsAlias(KEY)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(
                        KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
        }
        return (SecretKey) store.getKey(KEY, null);
    }
}
