// Part of the stand-in server: what the account editors share. The form-field descriptors that the
// app's NativeFormFields draws ({key, label, type, value, limit?, options?}; value is always text,
// never null), the checks of the values the app sends back (every value arrives as text: numbers
// as digits, checkboxes as "yes"/"no", galleries and multi-selects as JSON-array text), the upload
// paths a form may name, and paging of the account lists.
package ru.dorvinix.stub.server;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Forms {
    /** Photos a gallery may hold, as the app's editors allow outside reviews. */
    static final int MAX_PHOTOS = 10;

    private Forms() {}

    /** A record's value as form text: "" when absent or null. */
    static String text(JSONObject record, String key) {
        return record == null || record.isNull(key) ? "" : String.valueOf(record.get(key));
    }

    static JSONObject field(String key, String label, String type, String value) {
        return new JSONObject().put("key", key).put("label", label).put("type", type).put("value", value);
    }

    static JSONObject field(String key, String label, String type, String value, int limit) {
        return field(key, label, type, value).put("limit", limit);
    }

    static JSONObject choice(String key, String label, String type, String value, JSONArray options) {
        return field(key, label, type, value).put("options", options);
    }

    /** Options from alternating ids and names. */
    static JSONArray options(String... pairs) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) out.put(new JSONObject().put("id", pairs[i]).put("name", pairs[i + 1]));
        return out;
    }

    static JSONArray breedOptions(State state) {
        JSONArray out = new JSONArray();
        for (JSONObject breed : state.records("breeds")) out.put(new JSONObject().put("id", breed.getString("slug")).put("name", breed.getString("name")));
        return out;
    }

    static JSONArray regionOptions(State state) {
        JSONArray out = new JSONArray();
        for (Object region : state.list("regions")) out.put(new JSONObject().put("id", region).put("name", region));
        return out;
    }

    static List<String> ids(JSONArray options) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) out.add(options.getJSONObject(i).getString("id"));
        return out;
    }

    /** One page of a list: {items, page, pages}, the page clamped to the list. */
    static JSONObject page(List<JSONObject> all, int requested, int size, Function<JSONObject, JSONObject> shape) {
        int pages = Math.max(1, (all.size() + size - 1) / size), page = Math.min(Math.max(1, requested), pages);
        JSONArray items = new JSONArray();
        for (JSONObject item : all.subList((page - 1) * size, Math.min(page * size, all.size()))) items.put(shape.apply(item));
        return new JSONObject().put("items", items).put("page", page).put("pages", pages);
    }

    /** The record's revision as the editors send it back; a record without one is at 1. */
    static String revision(JSONObject record) { return String.valueOf(record.optLong("revision", 1)); }

    static void touch(JSONObject record) { record.put("revision", record.optLong("revision", 1) + 1); }

    /** Reads and checks a form's values; the messages gather under their field keys. */
    static final class Check {
        private final Call call;
        final JSONObject fields = new JSONObject();

        Check(Call call) { this.call = call; }

        boolean ok() { return fields.isEmpty(); }

        void fail(String key, String message) { if (!fields.has(key)) fields.put(key, message); }

        /** The answer of the editors that read ok, error and fields from a 200. */
        JSONObject refusal() {
            return new JSONObject().put("ok", false).put("error", "Проверьте выделенные поля формы.").put("fields", fields);
        }

        /** The error of the editors that take any 2xx as success. */
        Call.Fail failure() { return new Call.Fail(400, "Проверьте выделенные поля формы.", fields); }

        String text(String key, int limit) {
            String value = call.param(key);
            if (value.length() > limit) fail(key, "Не больше " + limit + " символов");
            return value;
        }

        /** Text that must be there; required names the message for an empty one. */
        String text(String key, int limit, String required) {
            String value = text(key, limit);
            if (value.isEmpty()) fail(key, required);
            return value;
        }

        /** One of the ids; "" when none is chosen, which required (when given) refuses. */
        String choice(String key, Collection<String> ids, String required) {
            String value = call.param(key);
            if (value.isEmpty() ? required != null : !ids.contains(value)) fail(key, required != null ? required : "Выберите значение из списка");
            return value;
        }

        /** Whole digits up to max, or null when empty. */
        Long number(String key, long max, String message) {
            String value = call.param(key);
            if (value.isEmpty()) return null;
            if (!value.matches("[0-9]{1,12}") || Long.parseLong(value) > max) { fail(key, message); return null; }
            return Long.parseLong(value);
        }

        /** A decimal within ±bound, or null when empty. */
        Double decimal(String key, double bound, String message) {
            String value = call.param(key);
            if (value.isEmpty()) return null;
            try {
                double number = Double.parseDouble(value);
                if (Double.isFinite(number) && Math.abs(number) <= bound && value.matches("-?[0-9]+(\\.[0-9]+)?")) return number;
            } catch (NumberFormatException ignored) {
                // Refused below.
            }
            fail(key, message);
            return null;
        }

        /** A yyyy-MM-dd date, or null when empty (refused when required is given). */
        LocalDate date(String key, String required) {
            String value = call.param(key);
            if (value.isEmpty()) { if (required != null) fail(key, required); return null; }
            try { return LocalDate.parse(value); } catch (DateTimeParseException e) { fail(key, "Укажите дату в виде ГГГГ-ММ-ДД"); return null; }
        }

        boolean yes(String key) { return "yes".equals(call.param(key)); }

        /** A multi-select: JSON-array text of ids from the list. */
        JSONArray ids(String key, Collection<String> allowed) {
            JSONArray out = new JSONArray();
            for (Object id : array(key)) {
                if (!allowed.contains(String.valueOf(id))) { fail(key, "Выберите значения из списка"); return new JSONArray(); }
                if (!out.toList().contains(id)) out.put(id);
            }
            return out;
        }

        /**
         * One uploaded file: "" for none, else a path this account uploaded (or the one the record
         * already has). pdf asks for a PDF rather than a photo.
         */
        String upload(String key, JSONObject account, String current, boolean pdf) {
            String value = call.param(key);
            if (value.isEmpty() || value.equals(current)) return value;
            if (!uploaded(account, value, pdf)) fail(key, pdf ? "Загрузите родословную в PDF заново" : "Загрузите фотографию заново");
            return value;
        }

        /** A gallery: JSON-array text of photo paths, each uploaded by this account or already kept. */
        JSONArray photos(String key, JSONObject account, JSONArray current) {
            JSONArray out = new JSONArray();
            for (Object path : array(key)) {
                if (!current.toList().contains(path) && !uploaded(account, String.valueOf(path), false)) { fail(key, "Загрузите фотографии заново"); break; }
                out.put(path);
            }
            if (out.length() > MAX_PHOTOS) fail(key, "Не больше " + MAX_PHOTOS + " фотографий");
            return out;
        }

        private JSONArray array(String key) {
            String value = call.param(key);
            if (value.isEmpty()) return new JSONArray();
            try { return new JSONArray(value); } catch (JSONException e) { fail(key, "Неверный список"); return new JSONArray(); }
        }

        /** A stored upload of this account, of the kind the field takes. */
        private boolean uploaded(JSONObject account, String path, boolean pdf) {
            State.Stored stored = path.matches("/api/uploads/[0-9a-f-]{36}\\.(webp|pdf)") ? call.state.files.get(path) : null;
            return stored != null && stored.owner.equals(account.getString("id")) && stored.type.equals(pdf ? "application/pdf" : "image/webp");
        }
    }
}
