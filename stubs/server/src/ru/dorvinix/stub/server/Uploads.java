// Part of the stand-in server: the files the profile editor uploads (POST /api/mobile/uploads).
// The body is the raw file. Photos (JPEG, PNG, WebP, up to 40 MB) are kept as WebP (see WebP.java),
// PDFs (up to 1 MB) as they are; both under /api/uploads/<uuid>.webp|.pdf, served by StoredFiles.
// X-Upload-Purpose is "cover" for a profile cover, empty for any other file.
package ru.dorvinix.stub.server;

import org.json.JSONObject;

final class Uploads {
    static final int MAX_PDF = 1024 * 1024;

    private Uploads() {}

    static void register(Server server) {
        server.route("/api/mobile/uploads", call -> upload(server.state, call));
    }

    /** The Content-Type of a request without its parameters, lower case; "" when absent. */
    static String type(Call call) {
        String type = call.header("Content-Type");
        return type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static JSONObject upload(State state, Call call) throws Exception {
        if (!call.post()) throw new Call.Fail(405, "Метод не поддерживается");
        JSONObject account = call.account();
        String purpose = call.header("X-Upload-Purpose") == null ? "" : call.header("X-Upload-Purpose").trim();
        if (!purpose.isEmpty() && !purpose.equals("cover")) throw new Call.Fail(400, "Неизвестное назначение файла.");
        String type = type(call);
        String path;
        if (type.equals("application/pdf")) {
            if (purpose.equals("cover")) throw new Call.Fail(415, "Для обложки выберите фотографию.");
            if (!pdf(call.raw)) throw new Call.Fail(415, "Файл не похож на PDF.");
            if (call.raw.length > MAX_PDF) throw new Call.Fail(413, "PDF должен быть не больше 1 МБ.");
            path = StoredFiles.store(state, "/api/uploads/", "pdf", account.getString("id"), "application/pdf", call.raw);
        } else if (type.startsWith("image/")) {
            byte[] webp = WebP.fromUpload(call.raw, type);
            path = StoredFiles.store(state, "/api/uploads/", "webp", account.getString("id"), "image/webp", webp);
        } else {
            throw new Call.Fail(415, "Выберите фотографию JPEG, PNG или WebP или документ PDF.");
        }
        return new JSONObject().put("ok", true).put("url", path);
    }

    static boolean pdf(byte[] data) {
        return data.length >= 5 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F' && data[4] == '-';
    }
}
