/*
 * Restricts chat media fetches to site upload files and derives each file's MIME type and size
 * limit from its extension.
 */
package ru.dorvinix.app;

class UploadMediaClient extends ChatMediaClient {
    // Accepts an absolute site URL or a site-relative upload path.
    static String uploadPath(String value) {
        if (value == null) return null;
        String path = value.startsWith(UpdatePolicy.ORIGIN + "/") ? value.substring(UpdatePolicy.ORIGIN.length()) : value;
        return path.matches("/api/uploads/[0-9a-f-]{36}\\.(webp|jpg|png|pdf)") ? path : null;
    }
    @Override String acceptedPath(String path) { return uploadPath(path); }
    @Override String acceptedMime(String target) { return target.endsWith(".webp") ? "image/webp" : target.endsWith(".png") ? "image/png" : target.endsWith(".jpg") ? "image/jpeg" : "application/pdf"; }
    /**
     * PDFs are capped at 1 MiB, and every other accepted type at 8 MiB.
     */
    @Override int maximumBytes(String target) { return target.endsWith(".pdf") ? 1024 * 1024 : 8 * 1024 * 1024; }
}
