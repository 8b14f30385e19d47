package ru.dorvinix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Sends one chat attachment (photo, PDF or voice message) with its caption, with generation-based
 * cancellation like AvatarClient. The caption is Cyrillic text of up to 2000 characters, which no
 * header can carry, so the request is multipart/form-data with the parts kind, requestId, body and
 * file. Nothing is retried: a lost answer must not post the attachment twice.
 */
class ChatAttachmentClient {
    private final RequestLifecycle lifecycle = new RequestLifecycle();

    /**
     * Whether the pair can name a conversation at all. The extras come from an Intent and may be
     * null; kinds are upper-case words (SALE, MATING, SERVICE, …), ids plain tokens or UUIDs.
     */
    static boolean scope(String kind, String id) {
        return kind != null && id != null && kind.matches("[A-Z][A-Z_]{0,31}") && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    long begin() {
        return lifecycle.begin();
    }

    boolean current(long generation) {
        return lifecycle.current(generation);
    }

    void cancel() {
        lifecycle.cancel();
    }

    HttpsURLConnection open() throws IOException {
        return (HttpsURLConnection) new URL("https://shop.example/api/chats/attachments").openConnection();
    }

    JSONObject send(String kind, String id, String text, ChatAttachmentData data, String cookie, long generation)
            throws Exception {
        if (!current(generation)) throw new IOException("Cancelled");
        if (!scope(kind, id) || cookie == null || cookie.isEmpty()) throw new IOException("Invalid conversation");
        String extension = data.mime.equals("image/jpeg") ? "jpg" : data.mime.equals("application/pdf") ? "pdf"
                : data.mime.equals("audio/mp4") ? "m4a" : null;
        if (extension == null) throw new IOException("Unsupported attachment");
        String boundary = "----chat-" + UUID.randomUUID();
        // The parts before the file and the closing after it are small; the file itself is written
        // straight from the caller's array, so no further copy of it is left to wipe.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        part(head, boundary, "kind", null, null, kind);
        part(head, boundary, "requestId", null, null, id);
        part(head, boundary, "body", null, "text/plain; charset=utf-8", text);
        part(head, boundary, "file", "attachment." + extension, data.mime, null);
        byte[] before = head.toByteArray();
        byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        HttpsURLConnection connection = null;
        try {
            if (!current(generation)) throw new IOException("Cancelled");
            connection = open();
            if (!lifecycle.attach(generation, connection)) throw new IOException("Cancelled");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed; any 3xx response is rejected below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode((long) before.length + data.bytes.length + after.length);
            connection.setRequestProperty("Origin", "https://shop.example");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Cookie", cookie);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(before);
                output.write(data.bytes);
                output.write(after);
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) throw new IOException("Unexpected redirect");
            String type = connection.getContentType();
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
                throw new IOException("Invalid response");
            }
            // Caps the response at 64 KiB, as AvatarClient does.
            JSONObject json = MarketplaceClient.json(connection, code, 64 * 1024, () -> current(generation));
            if (code >= 400) {
                throw new MarketplaceClient.Failure(code, json.optString("error", "Вложение не отправлено."));
            }
            if (!json.optBoolean("ok")) throw new IOException("Invalid response");
            return json;
        } finally {
            lifecycle.finish(connection);
        }
    }

    /** One part's boundary and headers, then its text value and line end; a null value leaves the part open for the file. */
    private static void part(ByteArrayOutputStream body, String boundary, String name, String file, String type,
                             String value) throws IOException {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (file != null) head.append("; filename=\"").append(file).append('"');
        head.append("\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        head.append("\r\n");
        body.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        if (value != null) body.write((value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
