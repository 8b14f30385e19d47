package ru.dorvinix.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON requests to the shop's API with generation-based cancellation. A new begin() aborts the
 * request still in flight, so the single worker thread of a screen is never held by a stale one.
 */
class MarketplaceClient {
    static final String ORIGIN = "https://shop.example";
    /**
     * Set-Cookie values travel inside the returned JSON under this key, because the JSON is the
     * only thing handed on to acceptCookies.
     */
    private static final String SET_COOKIES = "\u0000setCookies";
    /** Catalog answers carry long option lists (breeds, regions), so the cap is well above AvatarClient's. */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private final RequestLifecycle lifecycle = new RequestLifecycle();

    /** An error answer: the status and the server's own text, shown to the user as is. */
    static class Failure extends Exception {
        final int status;
        final JSONObject fields;

        Failure(int status, String message) { this(status, message, null); }

        Failure(int status, String message, JSONObject fields) {
            super(message);
            this.status = status;
            this.fields = fields;
        }
    }

    long begin() { return lifecycle.begin(); }

    boolean current(long generation) { return lifecycle.current(generation); }

    void cancel() { lifecycle.cancel(); }

    HttpsURLConnection open(String apiPath) throws IOException {
        return (HttpsURLConnection) new URL(ORIGIN + apiPath).openConnection();
    }

    /** GET when body is null, else a POST of the JSON. Blocking; called on worker threads only. */
    JSONObject request(String apiPath, JSONObject body, String cookie, long generation) throws Exception {
        HttpsURLConnection connection = null;
        try {
            if (!current(generation)) throw new IOException("Cancelled");
            connection = open(apiPath);
            if (!lifecycle.attach(generation, connection)) throw new IOException("Cancelled");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed; a 3xx is rejected below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) throw new IOException("Unexpected redirect");
            String type = connection.getContentType();
            boolean json = type != null && type.split(";", 2)[0].trim().equalsIgnoreCase("application/json");
            // A 401 ends the session even when its body is not JSON.
            if (!json) {
                if (code == 401) throw new Failure(401, "Войдите снова.");
                throw new IOException("Invalid response");
            }
            JSONObject result = json(connection, code, MAX_BYTES, () -> current(generation));
            if (code >= 400) throw new Failure(code, result.optString("error", "Не удалось выполнить запрос. Попробуйте позже."), result.optJSONObject("fields"));
            // Header names are case-insensitive, but the JDK's header map is not (it holds "Set-cookie").
            List<String> setCookies = null;
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) setCookies = header.getValue();
            if (setCookies != null && !setCookies.isEmpty()) result.put(SET_COOKIES, new JSONArray(setCookies));
            return result;
        } finally {
            lifecycle.finish(connection);
        }
    }

    /**
     * The JSON body of an answer, from the error stream for a status of 400 or more so the
     * server's message can be shown. It is read within the cap and only while live() holds.
     */
    static JSONObject json(HttpsURLConnection connection, int code, int cap, BooleanSupplier live) throws IOException, JSONException {
        JSONObject result;
        try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (input == null) throw new IOException("Empty response");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) {
                if (!live.getAsBoolean() || text.size() + count > cap) throw new IOException("Cancelled or response too large");
                text.write(chunk, 0, count);
            }
            result = new JSONObject(text.toString("UTF-8"));
        }
        if (!live.getAsBoolean()) throw new IOException("Cancelled");
        return result;
    }

    /** The Cookie header for the shop, or null when there is none. */
    static String cookie() { return CookieManager.getInstance().getCookie(ORIGIN); }

    /**
     * A tag of the session that may travel in an Intent: a digest of the cookie string, never
     * the secret itself. Equal cookies give equal tags.
     */
    static String cookieScope(String cookie) {
        if (cookie == null) return "";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(cookie.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", value & 255));
            }
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Stores the cookies that came with the response before the screen reads it, then calls back
     * exactly once on the UI thread: true when stored or when there was nothing to store.
     */
    static void acceptCookies(JSONObject response, ValueCallback<Boolean> done) {
        Handler main = new Handler(Looper.getMainLooper());
        Object values = response == null ? null : response.remove(SET_COOKIES);
        if (!(values instanceof JSONArray) || ((JSONArray) values).length() == 0) {
            main.post(() -> done.onReceiveValue(true));
            return;
        }
        JSONArray cookies = (JSONArray) values;
        CookieManager manager = CookieManager.getInstance();
        boolean[] stored = { true };
        int[] left = { cookies.length() };
        for (int i = 0; i < cookies.length(); i++) {
            manager.setCookie(ORIGIN, cookies.optString(i), saved -> {
                // Each callback arrives on the UI thread; the last one reports.
                stored[0] &= Boolean.TRUE.equals(saved);
                if (--left[0] == 0) {
                    manager.flush();
                    done.onReceiveValue(stored[0]);
                }
            });
        }
    }
}
