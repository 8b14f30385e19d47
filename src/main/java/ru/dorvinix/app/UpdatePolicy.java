/*
 * Turns the site's release JSON into a set of checked, immutable fields. The constructor throws on
 * any field that is missing, has the wrong type or is out of range, so an instance exists only
 * after every check has passed. The APK URL is pinned to the site host, and its path must match
 * the declared version. available() then compares the release with the installed version code and
 * the device SDK.
 */
package ru.dorvinix.app;

import java.net.URI;

import org.json.JSONObject;

final class UpdatePolicy {
    static final String ORIGIN = "https://shop.example";
    static final String PACKAGE = "ru.dorvinix.app";
    /**
     * 80 MiB, which is 83,886,080 bytes.
     */
    static final long MAX_APK = 80L * 1024 * 1024;
    final int code;
    final int minSdk;
    final String version;
    final String url;
    final String sha256;
    final long bytes;
    /**
     * The exact serialized form of the received object.
     */
    final String json;
    UpdatePolicy(JSONObject value) throws Exception {
        json = value.toString();
        // Numeric fields must be real JSON numbers without a fractional part.
        for (String name : new String[] { "apiVersion", "versionCode", "minSdk" }) {
            // 2.5 fails the rint comparison, and the string "3" fails because it is not a Number.
            if (!(value.get(name) instanceof Number) || value.getDouble(name) != Math.rint(value.getDouble(name))) throw new Exception("Invalid number");
        }
        if (value.getInt("apiVersion") != 1 || !"website".equals(value.getString("channel")) || !PACKAGE.equals(value.getString("packageName"))) throw new Exception("Unsupported release");
        long parsedCode = value.getLong("versionCode");
        // Checked as a long first, so 2147483648 is rejected instead of wrapping when cast to int.
        if (parsedCode <= 0 || parsedCode > Integer.MAX_VALUE) throw new Exception("Invalid version");
        code = (int) parsedCode;
        minSdk = value.getInt("minSdk"); version = value.getString("version");
        if (minSdk < 26 || minSdk > 1000 || !version.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")) throw new Exception("Invalid version");
        JSONObject apk = value.getJSONObject("apk");
        bytes = apk.getLong("bytes"); sha256 = apk.getString("sha256"); url = apk.getString("url");
        if (!(apk.get("bytes") instanceof Number) || apk.getDouble("bytes") != Math.rint(apk.getDouble("bytes"))) throw new Exception("Invalid size");
        URI apkUri = new URI(url);
        if (bytes <= 0 || bytes > MAX_APK || !sha256.matches("[a-f0-9]{64}") || !"https".equals(apkUri.getScheme()) || !"shop.example".equals(apkUri.getHost()) || (apkUri.getPort() != -1 && apkUri.getPort() != 443) || apkUri.getUserInfo() != null || apkUri.getRawQuery() != null || apkUri.getRawFragment() != null || !apkUri.getRawPath().equals("/downloads/example-shop-" + version + ".apk")) throw new Exception("Invalid APK");
    }
    /**
     * With code 12, installed 11, minSdk 26 and device 28, this is true, and an installed 12 makes
     * it false.
     */
    boolean available(long installedCode, int deviceSdk) { return code > installedCode && minSdk <= deviceSdk; }
}
