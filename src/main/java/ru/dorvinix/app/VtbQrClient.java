/*
 * Accepts only payment QR paths and treats every response as PNG.
 */
package ru.dorvinix.app;

class VtbQrClient extends ChatMediaClient {
    @Override String acceptedPath(String path) { return path != null && path.matches("/api/payments/vtb/[0-9a-f-]{36}/qr") ? path : null; }
    @Override String acceptedMime(String path) { return "image/png"; }
}
