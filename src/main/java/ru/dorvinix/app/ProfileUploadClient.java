/*
 * Adapts AvatarClient to profile uploads. It names the uploads endpoint and a purpose header that
 * carries "cover" only in cover mode. It detects the file type from leading bytes per mode, caps
 * PDFs at 1 MB and checks the shape of the returned URL.
 */
package ru.dorvinix.app;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class ProfileUploadClient extends AvatarClient {
    @Override HttpsURLConnection open() throws IOException { return (HttpsURLConnection) new URL("https://shop.example/api/mobile/uploads").openConnection(); }
    @Override String requestHeader() { return "X-Upload-Purpose"; }
    @Override String headerValue(String mode) { return mode.equals("cover") ? "cover" : ""; }
    @Override String inputType(byte[] head, int used, String mode) {
        // "%PDF-" signature
        if (mode.equals("pdf")) return used >= 5 && head[0] == 0x25 && head[1] == 0x50 && head[2] == 0x44 && head[3] == 0x46 && head[4] == 0x2d ? "application/pdf" : null;
        // In document mode a PDF signature wins; other bytes go to the same image check as photo
        // and cover. Any other mode yields null.
        if (mode.equals("document") && used >= 5 && head[0] == 0x25 && head[1] == 0x50 && head[2] == 0x44 && head[3] == 0x46 && head[4] == 0x2d) return "application/pdf";
        return mode.equals("photo") || mode.equals("cover") || mode.equals("document") ? type(head, used) : null;
    }
    /**
     * 1024 × 1024 = 1,048,576 bytes.
     */
    @Override int inputLimit(String type) { return type.equals("application/pdf") ? 1024 * 1024 : super.inputLimit(type); }
    @Override String sizeError(String type) { return type.equals("application/pdf") ? "PDF должен быть не больше 1 МБ." : super.sizeError(type); }
    @Override void validateResult(JSONObject result, String mode) throws IOException {
        String extension = !mode.equals("pdf") ? (mode.equals("document") ? "(pdf|webp)" : "webp") : "pdf";
        // matches() needs the whole string to fit: "/api/uploads/", 36 hex digits or hyphens, then
        // the extension. A missing url gives "" and fails.
        if (!result.optString("url").matches("/api/uploads/[0-9a-f-]{36}\\." + extension)) throw new IOException("Invalid upload result");
    }
}
