/*
 * Uploads an image stream as the body of a chunked HTTPS POST and returns the parsed JSON reply.
 * Each upload is tied to a generation from begin(). RequestLifecycle is checked between steps and
 * receives the connection through attach and finish, so cancel() or a newer begin() stops the work
 * with "Cancelled". The image type comes from the leading bytes of the data, not from the URI, and
 * the previous avatar value is sent in a request header. Small package-level methods hold the
 * endpoint, header, type, size limit and result checks, so a subclass can override them.
 */
package ru.dorvinix.app;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class AvatarClient {
    /**
     * Shared by begin, current and cancel, and holds the open connection between attach and
     * finish.
     */
    private final RequestLifecycle lifecycle = new RequestLifecycle();

    long begin() {
        return lifecycle.begin();
    }

    boolean current(long generation) {
        return lifecycle.current(generation);
    }

    void cancel() {
        lifecycle.cancel();
    }

    /**
     * Rejects non-content URIs before opening anything; the stream opened here is closed after the
     * inner upload returns or throws.
     */
    JSONObject upload(ContentResolver resolver, Uri uri, String previous, String cookie,
                      long generation) throws Exception {
        if (!current(generation)) throw new IOException("Cancelled");
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("Выберите фотографию через системный выбор файлов.");
        }
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("Не удалось прочитать фотографию.");
            return upload(input, previous, cookie, generation);
        }
    }

    JSONObject upload(InputStream raw, String previous, String cookie, long generation)
            throws Exception {
        HttpsURLConnection connection = null;
        // Wrapped in a buffered stream because mark and reset need it; the mark limit of 16 covers
        // the 12 sniffed bytes.
        try (InputStream input = new BufferedInputStream(raw)) {
            if (!current(generation)) throw new IOException("Cancelled");
            // Peek at the header bytes to detect the image type, then rewind.
            input.mark(16);
            byte[] sniff = new byte[12];
            int read = 0;
            // A read may return fewer bytes than asked, so the loop repeats until 12 bytes or end
            // of stream. A 5-byte file gives read = 5, which only the JPEG check can match.
            while (read < sniff.length) {
                int count = input.read(sniff, read, sniff.length - read);
                if (count <= 0) break;
                read += count;
            }
            input.reset();
            // The detected type becomes the Content-Type header; null means the data is not one of
            // the three accepted formats.
            String type = inputType(sniff, read, previous);
            if (type == null) throw new IOException("Выберите фотографию JPEG, PNG или WebP.");
            if (!current(generation)) throw new IOException("Cancelled");
            connection = open();
            // attach returns false when the generation is no longer current, and the request is
            // then abandoned before it is configured.
            if (!lifecycle.attach(generation, connection)) throw new IOException("Cancelled");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed; a 3xx reply is rejected after the body is sent.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunked streaming sends the body as it is read, without knowing the total size and
            // without buffering it all.
            connection.setChunkedStreamingMode(16 * 1024);
            connection.setRequestProperty("Origin", "https://shop.example");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty(requestHeader(), headerValue(previous));
            try (OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int total = 0;
                try {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (!current(generation)) throw new IOException("Cancelled");
                        total += count;
                        // The running total is checked before each write. With the 40 MiB limit of
                        // 41,943,040 bytes, a chunk that crosses the limit is never written, and
                        // the request ends with the size message.
                        if (total > inputLimit(type)) {
                            throw new IOException(sizeError(type));
                        }
                        output.write(buffer, 0, count);
                    }
                } finally {
                    Arrays.fill(buffer, (byte) 0);
                }
            }
            // Reading the response code completes the request after the body stream is closed.
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) throw new IOException("Unexpected redirect");
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")) throw new IOException("Invalid response");
            // Error replies carry their JSON in the error stream rather than the input stream.
            try (InputStream body = code >= 400 ? connection.getErrorStream()
                    : connection.getInputStream()) {
                if (body == null) throw new IOException("Empty response");
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = body.read(chunk)) != -1) {
                    // The 64 KiB cap is checked before appending, so the buffer never grows past
                    // it.
                    if (!current(generation) || text.size() + count > 64 * 1024) {
                        throw new IOException("Cancelled or response too large");
                    }
                    text.write(chunk, 0, count);
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                if (!current(generation)) throw new IOException("Cancelled");
                if (code >= 400) {
                    // The status code is kept so that callers can react to 401; the server's
                    // "error" text becomes the message.
                    throw new MarketplaceClient.Failure(code,
                            json.optString("error", "Загрузка не подтверждена"));
                }
                validateResult(json, previous);
                return json;
            }
        } finally {
            // Always runs, including with a null connection when the upload fails before open().
            lifecycle.finish(connection);
        }
    }

    HttpsURLConnection open() throws IOException {
        return (HttpsURLConnection) new URL("https://shop.example/api/mobile/avatar").openConnection();
    }

    String requestHeader() {
        return "X-Avatar-Previous";
    }

    String headerValue(String previous) {
        return previous;
    }

    /**
     * Ignores previous and uses only the sniffed bytes.
     */
    String inputType(byte[] sniff, int read, String previous) {
        return type(sniff, read);
    }

    int inputLimit(String type) {
        return 40 * 1024 * 1024;
    }

    String sizeError(String type) {
        return "Исходное фото должно быть не больше 40 МБ.";
    }

    void validateResult(JSONObject json, String previous) throws IOException {
        if (!json.optBoolean("ok")) throw new IOException("Invalid response");
    }

    /**
     * Compares the leading bytes with the JPEG, PNG and WebP signatures in that order, and
     * requires enough bytes read for each check. For WebP, bytes 4 to 7 are not compared. Returns
     * null when nothing matches.
     */
    static String type(byte[] sniff, int read) {
        if (read >= 3 && (sniff[0] & 0xff) == 0xff && (sniff[1] & 0xff) == 0xd8
                && (sniff[2] & 0xff) == 0xff) return "image/jpeg";
        if (read >= 8 && Arrays.equals(Arrays.copyOf(sniff, 8),
                new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a})) return "image/png";
        if (read >= 12 && sniff[0] == 'R' && sniff[1] == 'I' && sniff[2] == 'F' && sniff[3] == 'F'
                && sniff[8] == 'W' && sniff[9] == 'E' && sniff[10] == 'B' && sniff[11] == 'P')
            return "image/webp";
        return null;
    }
}
