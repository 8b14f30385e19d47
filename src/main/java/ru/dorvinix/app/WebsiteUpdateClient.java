/*
 * Checks the site for a release and downloads its APK. latest() fetches the release JSON, capped
 * at 16 KiB, and builds an UpdatePolicy from it. download() streams the APK to a file while
 * hashing it and enforces the declared size. verify() later rechecks that file's size and hash,
 * its package name and version code, and whether its signing certificates equal the installed
 * app's. cancel() can run on another thread: it sets the shared volatile flag and disconnects the
 * connection held in active, and both request methods check that flag.
 */
package ru.dorvinix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class WebsiteUpdateClient {
    /**
     * Holds the connection in flight so cancel() can disconnect it and unblock a pending read.
     */
    private volatile HttpsURLConnection active;
    volatile boolean cancelled;
    interface Progress { void update(int percent); }
    /**
     * Non-private and non-final, so a subclass can replace how connections are created.
     */
    HttpsURLConnection open(String value) throws Exception { return (HttpsURLConnection) new URL(value).openConnection(); }
    void cancel() {
        // The flag is set before disconnecting, so a read loop woken by the broken connection sees
        // the cancellation.
        cancelled = true;
        HttpsURLConnection current = active;
        if (current != null) current.disconnect();
    }
    private HttpsURLConnection connect(String value) throws Exception {
        if (cancelled) throw new IOException("cancelled");
        HttpsURLConnection connection = open(value); active = connection;
        try {
            connection.setConnectTimeout(12000); connection.setReadTimeout(30000);
            // With redirects off, any 3xx response fails the 200 check below instead of being
            // followed elsewhere.
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ExampleShop-Android-Updater");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP");
            return connection;
        } catch (Exception failure) { connection.disconnect(); active = null; throw failure; }
    }
    UpdatePolicy latest() throws Exception {
        HttpsURLConnection connection = null;
        try {
            connection = connect(UpdatePolicy.ORIGIN + "/api/mobile/release");
            String type = connection.getContentType();
            // "application/json; charset=utf-8" passes because only the part before the first
            // semicolon is compared.
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) throw new IOException("JSON required");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[2048]; int read;
                // The size is checked before writing, so a body over 16384 bytes aborts before any
                // excess is stored.
                while ((read = stream.read(buffer)) != -1) { if (cancelled || body.size() + read > 16384) throw new IOException("limit"); body.write(buffer, 0, read); }
            }
            return new UpdatePolicy(new JSONObject(body.toString("UTF-8")));
        } finally { if (connection != null) connection.disconnect(); active = null; }
    }
    // Streams the APK to the target file while hashing it; the file is deleted on any failure.
    void download(UpdatePolicy policy, File target, Progress progress) throws Exception {
        HttpsURLConnection connection = null;
        try {
            connection = connect(policy.url);
            long advertised = connection.getContentLengthLong();
            // An unknown length (-1) is allowed, and the read loop still enforces the limit.
            if (advertised >= 0 && advertised != policy.bytes) throw new IOException("size");
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            long total = 0; int lastPercent = -1;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before writing, so bytes beyond the declared
                    // size never reach the file.
                    if (cancelled || total > policy.bytes) throw new IOException("limit");
                    hash.update(buffer, 0, read); output.write(buffer, 0, read);
                    // For 1,000,000 declared bytes, a first chunk of 16384 gives 1 percent.
                    int percent = (int) (total * 100 / policy.bytes);
                    // Starting from -1, the first report comes at 4 percent, and later ones only
                    // after a rise of at least 5 points.
                    if (percent >= lastPercent + 5) { lastPercent = percent; progress.update(percent); }
                }
            }
            // Cancellation is checked again because cancel() may arrive after the last read.
            if (total != policy.bytes || !hex(hash.digest()).equals(policy.sha256) || cancelled) throw new IOException("verification");
        } catch (Throwable failure) {
            // Catching Throwable ensures a partial or unverified file is deleted on any failure.
            if (connection != null) connection.disconnect(); active = null; target.delete(); throw failure;
        }
        if (connection != null) connection.disconnect(); active = null;
    }
    /**
     * Masking with 255 turns byte -1 into "ff", and the lowercase output matches the policy's hash
     * pattern.
     */
    static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255)); return out.toString(); }
    static void verify(Context context, File apk, UpdatePolicy policy) throws Exception {
        // Recomputes everything from the file itself, so a file that changed after download() is
        // rejected.
        if (apk.length() != policy.bytes) throw new IOException("size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) { byte[] buffer = new byte[16384]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        if (!hex(digest.digest()).equals(policy.sha256)) throw new IOException("hash");
        PackageManager packages = context.getPackageManager();
        // API 28 and later read signing certificates, while older releases read the legacy
        // signatures.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        long archiveCode = packageInfo == null ? -1 : Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        long installedCode = Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode() : installed.versionCode;
        // The archive must be this package and exactly the policy's version code, and the
        // installed code must still be lower.
        if (packageInfo == null || !UpdatePolicy.PACKAGE.equals(packageInfo.packageName) || archiveCode != policy.code || installedCode >= policy.code) throw new IOException("package/version");
        if (!matchingSigningKeys(packageInfo, installed)) throw new IOException("signing key");
    }
    static boolean matchingSigningKeys(PackageInfo archive, PackageInfo installed) throws Exception {
        Set<String> expected = signers(archive), actual = signers(installed);
        // Empty sets fail even when both sides are empty, so unreadable signers never count as a
        // match.
        return !expected.isEmpty() && expected.equals(actual);
    }
    // SHA-256 fingerprints of the package's signing certificates.
    private static Set<String> signers(PackageInfo info) throws Exception {
        // On API 28 and later, a null signingInfo gives an empty set, which matchingSigningKeys
        // rejects.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
            ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> fingerprints = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures) fingerprints.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return fingerprints;
    }
}
