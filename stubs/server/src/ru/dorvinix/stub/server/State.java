// The stand-in server's state: plain JSON objects in memory, seeded from seed.json. Every request
// runs while holding this object's lock (Server.serve), so no finer locking is needed.
package ru.dorvinix.stub.server;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class State {
    /** A stored file (upload, chat attachment, pedigree) with its exact type. */
    static final class Stored {
        final String owner, type; final byte[] bytes;
        Stored(String owner, String type, byte[] bytes) { this.owner = owner; this.type = type; this.bytes = bytes; }
    }

    final JSONObject data;
    final Path releases;
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Stored> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long sequence = 1000;

    State(JSONObject seed, Path releases) {
        this.data = seed; this.releases = releases;
        for (String key : seed.keySet()) if (seed.get(key) instanceof JSONArray) {
            for (Object item : seed.getJSONArray(key)) {
                String id = item instanceof JSONObject ? ((JSONObject) item).optString("id") : "";
                if (id.matches("[0-9]+")) sequence = Math.max(sequence, Long.parseLong(id));
            }
        }
    }

    /** A named list of records, created empty on first use. */
    JSONArray list(String name) {
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    /** The records of a list that match, in order. */
    List<JSONObject> records(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (Object item : list(name)) out.add((JSONObject) item);
        return out;
    }

    /** The record of a list whose field has that value, or null. */
    JSONObject find(String name, String field, Object value) {
        for (JSONObject record : records(name)) if (String.valueOf(value).equals(String.valueOf(record.opt(field)))) return record;
        return null;
    }

    /** Adds a record with a fresh numeric id. */
    JSONObject add(String name, JSONObject record) {
        if (!record.has("id")) record.put("id", String.valueOf(nextId()));
        list(name).put(record);
        return record;
    }

    void remove(String name, JSONObject record) {
        JSONArray items = list(name);
        for (int i = 0; i < items.length(); i++) if (items.get(i) == record) { items.remove(i); return; }
    }

    long nextId() { return ++sequence; }

    static String uuid() { return UUID.randomUUID().toString(); }

    static String now() { return Instant.now().toString(); }

    String secret(int bytes) {
        byte[] value = new byte[bytes]; random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /** A decimal code of that many digits, as mailed or shown by an authenticator. */
    String code(int digits) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits; i++) out.append(random.nextInt(10));
        return out.toString();
    }

    String openSession(JSONObject account) {
        String token = secret(24);
        sessions.put(token, account.getString("id"));
        return token;
    }

    JSONObject sessionAccount(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : find("accounts", "id", id);
    }

    /** Ends every session of the account but the one given (null ends all). */
    void closeSessions(String accountId, String keep) {
        sessions.entrySet().removeIf(entry -> entry.getValue().equals(accountId) && !entry.getKey().equals(keep));
    }

    /** Writes a line to the server's log, as the real server would send mail. */
    static void log(String line) { System.out.println(line); }
}
