// The release manifest and APK download that the app's updater reads. The manifest is computed
// from the newest APK in the release folder: its version from the file name, its version code from
// `aapt dump badging`, its size and SHA-256 from the bytes.
package ru.dorvinix.stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Release {
    private static final Pattern NAME = Pattern.compile("example-shop-([0-9.]+)\\.apk");

    private Release() {}

    static void register(Server server) {
        server.route("/api/mobile/release", call -> manifest(server.state));
        server.route("/downloads/", call -> download(server.state, call));
    }

    private static File newest(State state) throws Exception {
        File newest = null; long code = -1;
        File[] files = state.releases.toFile().listFiles();
        if (files != null) for (File file : files) {
            if (!NAME.matcher(file.getName()).matches()) continue;
            long fileCode = badging(file, "versionCode");
            if (fileCode > code) { code = fileCode; newest = file; }
        }
        if (newest == null) throw new Call.Fail(404, "Нет выпуска");
        return newest;
    }

    /** A number that `aapt dump badging` reports for the APK: versionCode, or sdkVersion for its minSdk. */
    private static long badging(File apk, String name) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher code = Pattern.compile("\\b" + name + "[:=]'([0-9]+)'").matcher(out);
        if (!code.find()) throw new IllegalStateException("no " + name + " in " + apk);
        return Long.parseLong(code.group(1));
    }

    private static JSONObject manifest(State state) throws Exception {
        File apk = newest(state);
        Matcher name = NAME.matcher(apk.getName()); name.matches();
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 255));
        return new JSONObject().put("apiVersion", 1).put("channel", "website").put("packageName", "ru.dorvinix.app")
            .put("versionCode", badging(apk, "versionCode")).put("minSdk", badging(apk, "sdkVersion")).put("version", name.group(1))
            .put("apk", new JSONObject().put("bytes", bytes.length).put("sha256", sha.toString())
                .put("url", "https://shop.example/downloads/" + apk.getName()));
    }

    private static Server.Reply download(State state, Call call) throws Exception {
        String fileName = call.path.substring("/downloads/".length());
        File apk = new File(state.releases.toFile(), fileName);
        if (!NAME.matcher(fileName).matches() || !apk.isFile()) throw new Call.Fail(404, "Не найдено");
        return new Server.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }
}
