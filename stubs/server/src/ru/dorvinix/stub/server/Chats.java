// Part of the stand-in server: conversations and their attachments.
//
// State: the "conversations" list. One record per conversation:
//   {kind, id, title, participants: [accountId, …], open: true|false, subject?: target id,
//    createdAt (ISO instant), read?: {accountId: id of the last message that account has read},
//    messages: [{id (numeric, ascending), author: accountId, body, createdAt (ISO instant),
//                imageUrl?, voiceUrl?}]}
// kind and id together name it, as in the app's /messages/<kind>/<id>. Kinds: DOG and KENNEL come
// from "contact" below (id a fresh UUID, subject the dog's or kennel's id); SALE, MATING and
// SERVICE name the request the conversation belongs to (id that request's id; Requests and
// Enquiries open them with start()); SUPPORT is the caller's support chat, pinned above the inbox.
// Only participants may read it; replies and attachments need open to be true.
//
// Endpoints:
//   POST /api/mobile/chat {action:"contact", target:"dog"|"kennel", id} → {href}; one conversation
//     per caller and target, made on first contact. A dog's owner is the owner of its kennel
//     (dogs[].kennelId → kennels[].ownerId).
//   POST /api/mobile/chat {action:"reply", kind, requestId, body} → {ok}; an empty body is refused.
//   POST /api/mobile/chat {action:"read", kind, requestId, before} → {ok}; the caller has read the
//     messages up to that instant (readBefore of the conversation's newest page).
//   GET /api/chats[?before=&id=&cursorKind=] → the inbox: items {kind, id, partner, title, preview,
//     unread} by last activity, newest first, INBOX_PAGE a page; pinnedSupport; next cursor or null.
//   GET /api/chats?kind=&id=[&before=&beforeId=] → title, partner, canReply, readBefore,
//     nextBefore, messages (newest PAGE of them, or those before the cursor); 403/404 without access.
//   POST /api/chats/attachments, multipart/form-data: kind, requestId, body (caption), file
//     (image/jpeg ≤ 900 000 B, application/pdf ≤ 1 MiB, audio/mp4 ≤ 900 000 B) → {ok}. The file
//     becomes a message's imageUrl (/api/chats/images/<uuid>.jpg|.pdf) or voiceUrl
//     (/api/chats/voice/<uuid>.m4a); those are served with their exact types, to participants only.
package ru.dorvinix.stub.server;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chats {
    private static final int PAGE = 30, INBOX_PAGE = 10, MAX_BODY = 2000, MAX_IMAGE = 900_000, MAX_PDF = 1024 * 1024, MAX_VOICE = 900_000;

    private Chats() {}

    static void register(Server server) {
        server.route("/api/mobile/chat", call -> action(server.state, call));
        server.route("/api/chats", call -> conversation(server.state, call));
        server.route("/api/chats/attachments", call -> attach(server.state, call));
        server.route("/api/chats/images/", call -> file(server.state, call));
        server.route("/api/chats/voice/", call -> file(server.state, call));
    }

    static JSONObject find(State state, String kind, String id) {
        for (JSONObject chat : state.records("conversations")) if (chat.getString("kind").equals(kind) && chat.getString("id").equals(id)) return chat;
        return null;
    }

    static boolean participant(JSONObject chat, JSONObject account) {
        for (Object member : chat.getJSONArray("participants")) if (member.equals(account.getString("id"))) return true;
        return false;
    }

    /** The conversation the caller may read: 404 when there is none, 403 when not theirs. */
    private static JSONObject readable(State state, JSONObject account, String kind, String id) {
        JSONObject chat = find(state, kind, id);
        if (chat == null) throw new Call.Fail(404, "Переписка не найдена.");
        if (!participant(chat, account)) throw new Call.Fail(403, "Нет доступа к этой переписке.");
        return chat;
    }

    private static JSONObject action(State state, Call call) {
        if (!call.post()) throw new Call.Fail(405, "Метод не поддерживается");
        JSONObject account = call.account();
        switch (call.param("action")) {
            case "contact": return contact(state, account, call.param("target"), call.param("id"));
            case "reply": return reply(state, account, call);
            case "read": return read(state, account, call);
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    /** Opens a conversation of a request (SALE, SERVICE, …) between the participants. */
    static JSONObject start(State state, String kind, String id, String title, String... participants) {
        JSONObject chat = new JSONObject().put("kind", kind).put("id", id).put("title", title).put("createdAt", State.now())
            .put("participants", new JSONArray(participants)).put("open", true).put("messages", new JSONArray());
        state.list("conversations").put(chat);
        return chat;
    }

    /** Adds a message by the author. */
    static void post(State state, JSONObject chat, JSONObject author, String body) {
        chat.getJSONArray("messages").put(new JSONObject().put("id", String.valueOf(state.nextId())).put("author", author.getString("id"))
            .put("body", body).put("createdAt", State.now()));
    }

    private static JSONObject reply(State state, JSONObject account, Call call) {
        JSONObject chat = readable(state, account, call.param("kind"), call.param("requestId"));
        if (!chat.optBoolean("open", true)) throw new Call.Fail(409, "Переписка закрыта. История сохранена.");
        String body = call.param("body");
        if (body.isEmpty()) throw new Call.Fail(400, "Введите сообщение.", Call.field("body", "Введите сообщение"));
        if (body.codePointCount(0, body.length()) > MAX_BODY) throw new Call.Fail(400, "Сообщение — не длиннее 2000 символов.");
        post(state, chat, account, body);
        return new JSONObject().put("ok", true);
    }

    /** Marks the messages up to the instant read for the caller; a mark never moves back. */
    private static JSONObject read(State state, JSONObject account, Call call) {
        JSONObject chat = readable(state, account, call.param("kind"), call.param("requestId"));
        String before = call.param("before");
        if (before.isEmpty()) return new JSONObject().put("ok", true);
        Instant upTo = instant(before);
        long mark = lastRead(chat, account);
        for (Object item : chat.getJSONArray("messages")) {
            JSONObject message = (JSONObject) item;
            if (!instant(message.getString("createdAt")).isAfter(upTo)) mark = Math.max(mark, Long.parseLong(message.getString("id")));
        }
        if (!chat.has("read")) chat.put("read", new JSONObject());
        chat.getJSONObject("read").put(account.getString("id"), String.valueOf(mark));
        return new JSONObject().put("ok", true);
    }

    private static long lastRead(JSONObject chat, JSONObject account) {
        JSONObject read = chat.optJSONObject("read");
        return read == null ? 0 : Long.parseLong(read.optString(account.getString("id"), "0"));
    }

    /** An ISO instant from the request or the state; 400 when it is not one. */
    private static Instant instant(String value) {
        try { return Instant.parse(value); } catch (DateTimeParseException e) { throw new Call.Fail(400, "Неверная отметка времени."); }
    }

    /** Messages in the order they were written: time, then id. */
    private static final Comparator<JSONObject> WRITTEN = Comparator.comparing((JSONObject message) -> instant(message.getString("createdAt")))
        .thenComparingLong(message -> Long.parseLong(message.getString("id")));

    private static JSONObject contact(State state, JSONObject account, String target, String id) {
        JSONObject kennel;
        String title, kind;
        if (target.equals("dog")) {
            JSONObject dog = state.find("dogs", "id", id);
            kennel = dog == null ? null : state.find("kennels", "id", dog.optString("kennelId"));
            if (kennel == null) throw new Call.Fail(404, "Объявление не найдено.");
            title = "Собака «" + dog.optString("name") + "»";
            kind = "DOG";
        } else if (target.equals("kennel")) {
            kennel = state.find("kennels", "id", id);
            if (kennel == null) throw new Call.Fail(404, "Питомник не найден.");
            title = "Питомник «" + kennel.optString("name") + "»";
            kind = "KENNEL";
        } else {
            throw new Call.Fail(400, "Неизвестный адресат.");
        }
        String owner = kennel.optString("ownerId");
        if (state.find("accounts", "id", owner) == null) throw new Call.Fail(404, "Владелец не найден.");
        if (owner.equals(account.getString("id"))) throw new Call.Fail(400, "Это ваше объявление.");
        Cabinet.contact(state, "kennel", kennel, account);
        JSONObject chat = null;
        for (JSONObject candidate : state.records("conversations")) {
            if (candidate.getString("kind").equals(kind) && id.equals(candidate.optString("subject")) && participant(candidate, account)) chat = candidate;
        }
        if (chat == null) {
            chat = start(state, kind, State.uuid(), title, account.getString("id"), owner).put("subject", id);
        }
        return new JSONObject().put("ok", true).put("href", "/messages/" + kind + "/" + chat.getString("id"));
    }

    private static JSONObject conversation(State state, Call call) {
        JSONObject account = call.account();
        if (call.param("kind").isEmpty()) return inbox(state, account, call);
        JSONObject chat = readable(state, account, call.param("kind"), call.param("id"));
        JSONArray all = chat.getJSONArray("messages");
        // Messages before the cursor (createdAt, id), or all of them on the newest page.
        JSONObject cursor = call.param("before").isEmpty() ? null : new JSONObject().put("createdAt", call.param("before"))
            .put("id", call.param("beforeId").matches("[0-9]{1,18}") ? call.param("beforeId") : String.valueOf(Long.MAX_VALUE));
        List<JSONObject> older = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (cursor == null || WRITTEN.compare(all.getJSONObject(i), cursor) < 0) older.add(all.getJSONObject(i));
        older.sort(WRITTEN);
        List<JSONObject> page = older.subList(Math.max(0, older.size() - PAGE), older.size());
        JSONArray messages = new JSONArray();
        for (JSONObject message : page) {
            JSONObject author = state.find("accounts", "id", message.getString("author"));
            JSONObject shown = new JSONObject().put("mine", author == account).put("name", author == null ? "" : author.optString("name"))
                .put("createdAt", message.getString("createdAt")).put("body", message.optString("body"));
            if (message.has("imageUrl")) shown.put("imageUrl", message.getString("imageUrl"));
            if (message.has("voiceUrl")) shown.put("voiceUrl", message.getString("voiceUrl"));
            messages.put(shown);
        }
        JSONObject first = page.isEmpty() ? null : page.get(0), last = page.isEmpty() ? null : page.get(page.size() - 1);
        return new JSONObject().put("title", chat.optString("title")).put("partner", partner(state, chat, account))
            .put("canReply", chat.optBoolean("open", true))
            .put("readBefore", last == null ? "" : last.getString("createdAt"))
            .put("nextBefore", older.size() > page.size() ? new JSONObject().put("before", first.getString("createdAt")).put("id", first.getString("id")) : JSONObject.NULL)
            .put("messages", messages);
    }

    /** The names of the other participants. */
    private static String partner(State state, JSONObject chat, JSONObject account) {
        List<String> partners = new ArrayList<>();
        for (Object member : chat.getJSONArray("participants")) {
            JSONObject other = state.find("accounts", "id", member);
            if (other != null && other != account) partners.add(other.optString("name"));
        }
        return String.join(", ", partners);
    }

    /** When the conversation last changed: its newest message, or its start. */
    private static Instant activity(JSONObject chat) {
        JSONArray messages = chat.getJSONArray("messages");
        Instant at = Instant.parse(chat.optString("createdAt", "1970-01-01T00:00:00Z"));
        for (int i = 0; i < messages.length(); i++) {
            Instant written = instant(messages.getJSONObject(i).getString("createdAt"));
            if (written.isAfter(at)) at = written;
        }
        return at;
    }

    private static JSONObject inboxItem(State state, JSONObject chat, JSONObject account) {
        JSONArray messages = chat.getJSONArray("messages");
        long read = lastRead(chat, account);
        int unread = 0;
        JSONObject newest = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!message.getString("author").equals(account.getString("id")) && Long.parseLong(message.getString("id")) > read) unread++;
            if (newest == null || WRITTEN.compare(message, newest) > 0) newest = message;
        }
        String preview = newest == null ? "" : !newest.optString("body").isEmpty() ? newest.getString("body")
            : newest.has("voiceUrl") ? "Голосовое сообщение" : newest.has("imageUrl") ? "Вложение" : "";
        if (preview.length() > 120) preview = preview.substring(0, 119) + "…";
        return new JSONObject().put("kind", chat.getString("kind")).put("id", chat.getString("id")).put("partner", partner(state, chat, account))
            .put("title", chat.optString("title")).put("preview", preview).put("unread", unread);
    }

    /** The caller's conversations by last activity, newest first; the support chat is pinned above them. */
    private static JSONObject inbox(State state, JSONObject account, Call call) {
        Comparator<JSONObject> newestFirst = Comparator.comparing(Chats::activity).thenComparing(chat -> chat.getString("kind"))
            .thenComparing(chat -> chat.getString("id")).reversed();
        JSONObject cursor = null;
        if (!call.param("before").isEmpty()) {
            cursor = new JSONObject().put("kind", call.param("cursorKind")).put("id", call.param("id"))
                .put("createdAt", instant(call.param("before")).toString()).put("messages", new JSONArray());
        }
        JSONObject support = null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject chat : state.records("conversations")) {
            if (!participant(chat, account)) continue;
            if (chat.getString("kind").equals("SUPPORT")) { if (support == null || newestFirst.compare(chat, support) < 0) support = chat; continue; }
            if (cursor == null || newestFirst.compare(chat, cursor) > 0) found.add(chat);
        }
        found.sort(newestFirst);
        JSONArray items = new JSONArray();
        for (JSONObject chat : found.subList(0, Math.min(INBOX_PAGE, found.size()))) items.put(inboxItem(state, chat, account));
        JSONObject last = found.size() > INBOX_PAGE ? found.get(INBOX_PAGE - 1) : null;
        return new JSONObject().put("items", items).put("pinnedSupport", support == null ? JSONObject.NULL : inboxItem(state, support, account))
            .put("next", last == null ? JSONObject.NULL
                : new JSONObject().put("before", activity(last).toString()).put("id", last.getString("id")).put("cursorKind", last.getString("kind")));
    }

    private static JSONObject attach(State state, Call call) {
        if (!call.post()) throw new Call.Fail(405, "Метод не поддерживается");
        JSONObject account = call.account();
        Map<String, Part> parts = multipart(call);
        String kind = parts.containsKey("kind") ? parts.get("kind").text() : "", id = parts.containsKey("requestId") ? parts.get("requestId").text() : "";
        JSONObject chat = readable(state, account, kind, id);
        if (!chat.optBoolean("open", true)) throw new Call.Fail(409, "Переписка закрыта. История сохранена.");
        String body = parts.containsKey("body") ? parts.get("body").text().trim() : "";
        if (body.codePointCount(0, body.length()) > MAX_BODY) throw new Call.Fail(400, "Подпись — не длиннее 2000 символов.");
        Part file = parts.get("file");
        if (file == null || file.data.length == 0) throw new Call.Fail(400, "Прикрепите файл.");
        byte[] data = file.data;
        String folder, extension;
        switch (file.type) {
            case "image/jpeg":
                if (!"image/jpeg".equals(WebP.type(data))) throw new Call.Fail(415, "Файл не похож на фото JPEG.");
                if (data.length > MAX_IMAGE) throw new Call.Fail(413, "Фото должно быть не больше 900 КБ.");
                folder = "/api/chats/images/"; extension = "jpg";
                break;
            case "application/pdf":
                if (!Uploads.pdf(data)) throw new Call.Fail(415, "Файл не похож на PDF.");
                if (data.length > MAX_PDF) throw new Call.Fail(413, "PDF должен быть не больше 1 МБ.");
                folder = "/api/chats/images/"; extension = "pdf";
                break;
            case "audio/mp4":
                if (data.length < 12 || !new String(data, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) throw new Call.Fail(415, "Запись не похожа на голосовое сообщение.");
                if (data.length > MAX_VOICE) throw new Call.Fail(413, "Голосовое сообщение должно быть не больше 900 КБ.");
                folder = "/api/chats/voice/"; extension = "m4a";
                break;
            default:
                throw new Call.Fail(415, "Можно отправить фото JPEG, PDF или голосовое сообщение.");
        }
        String path = StoredFiles.store(state, folder, extension, "chat:" + kind + "/" + id, file.type, data);
        JSONObject message = new JSONObject().put("id", String.valueOf(state.nextId())).put("author", account.getString("id"))
            .put("body", body).put("createdAt", State.now()).put(folder.endsWith("voice/") ? "voiceUrl" : "imageUrl", path);
        chat.getJSONArray("messages").put(message);
        return new JSONObject().put("ok", true);
    }

    /** A stored attachment, for the participants of its conversation only; others learn nothing of it. */
    private static Server.Reply file(State state, Call call) {
        JSONObject account = call.account();
        State.Stored stored = state.files.get(call.path);
        String[] owner = stored == null || !stored.owner.startsWith("chat:") ? null : stored.owner.substring(5).split("/", 2);
        JSONObject chat = owner == null ? null : find(state, owner[0], owner[1]);
        if (chat == null || !participant(chat, account)) throw new Call.Fail(404, "Файл не найден");
        return new Server.Reply(200, stored.type, stored.bytes);
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String type = "text/plain";
        byte[] data;

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** The parts of a multipart/form-data body by name; 400 when it is not one. */
    private static Map<String, Part> multipart(Call call) {
        String header = call.header("Content-Type"), boundary = null;
        if (header != null && Uploads.type(call).equals("multipart/form-data")) {
            for (String parameter : header.split(";")) {
                String[] pair = parameter.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("boundary")) boundary = pair[1].replace("\"", "");
            }
        }
        if (boundary == null || boundary.isEmpty()) throw new Call.Fail(400, "Ожидается multipart/form-data.");
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(call.raw, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary;
        Map<String, Part> parts = new HashMap<>();
        int at = text.startsWith(delimiter) ? delimiter.length() : -1;
        while (at >= 0 && !text.startsWith("--", at)) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (end < 0) throw new Call.Fail(400, "Повреждённый запрос.");
            Part part = new Part();
            String name = null;
            for (String line : text.substring(at, headersEnd).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Content-Type")) part.type = value.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
                if (key.equalsIgnoreCase("Content-Disposition")) for (String item : value.split(";")) {
                    String[] pair = item.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("name")) name = pair[1].replace("\"", "");
                }
            }
            part.data = java.util.Arrays.copyOfRange(call.raw, headersEnd + 4, end);
            if (name != null) parts.put(name, part);
            at = end + 2 + delimiter.length();
        }
        if (at < 0) throw new Call.Fail(400, "Повреждённый запрос.");
        return parts;
    }
}
