// One request to the stand-in server: its path, query, body and session.
package ru.dorvinix.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class Call {
    /** An error answer: status, the `error` text and, where a form field is at fault, `fields`. */
    static final class Fail extends RuntimeException {
        final int status; final JSONObject fields;
        Fail(int status, String error) { this(status, error, null); }
        Fail(int status, String error, JSONObject fields) { super(error); this.status = status; this.fields = fields; }
    }

    static final String COOKIE = "session";

    final HttpExchange exchange;
    final State state;
    final String method, path;
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] raw;
    private JSONObject json;

    Call(HttpExchange exchange, State state, byte[] raw) {
        this.exchange = exchange; this.state = state; this.raw = raw;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int at = pair.indexOf('=');
            String key = decode(at < 0 ? pair : pair.substring(0, at)), value = at < 0 ? "" : decode(pair.substring(at + 1));
            query.putIfAbsent(key, value);
        }
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    boolean post() { return "POST".equals(method); }

    String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    /** The JSON body of a POST, or an empty object. */
    JSONObject body() {
        if (json == null) {
            String type = header("Content-Type");
            json = raw.length > 0 && type != null && type.startsWith("application/json")
                ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        }
        return json;
    }

    /** A parameter from the query or, failing that, the JSON body, as text; "" when absent. */
    String param(String name) {
        if (query.containsKey(name)) return query.get(name);
        Object value = body().opt(name);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }

    int number(String name, int fallback) {
        try { return Integer.parseInt(param(name)); } catch (NumberFormatException e) { return fallback; }
    }

    /** The session token the Cookie header carries, or null. */
    String token() {
        String header = header("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE.equals(pair[0])) return pair[1];
        }
        return null;
    }

    /** The signed-in account, or null. */
    JSONObject accountOrNull() { return state.sessionAccount(token()); }

    /** The signed-in account; 401 without a valid session. */
    JSONObject account() {
        JSONObject account = accountOrNull();
        if (account == null) throw new Fail(401, "Войдите в аккаунт");
        return account;
    }

    /** Opens a session for the account and sends its cookie. */
    void signIn(JSONObject account) {
        String token = state.openSession(account);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }

    static JSONObject field(String name, String message) { return new JSONObject().put(name, message); }
}
