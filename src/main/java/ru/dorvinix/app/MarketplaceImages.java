package ru.dorvinix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Loads catalog and upload images off the UI thread, decoded within a size. Only the latest load
 * per view lands: a view reused for the next photo never shows a late earlier one.
 */
final class MarketplaceImages {
    /** Cards and logos; the detail album asks for more. */
    private static final int DEFAULT_SIZE = 720;
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private final Activity activity;
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /** Public images only: the user's own uploads are private and never cached. */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /** The ticket of the latest load per view; touched on the UI thread only. */
    private final Map<ImageView, Object> latest = new WeakHashMap<>();
    private volatile long generation;

    MarketplaceImages(Activity activity) { this.activity = activity; }

    /**
     * Takes an absolute URL on the shop host or a bare path and returns the path, or null. The
     * whole string must name a stored image, so a query, another host or another name yields null.
     */
    static String publicPath(String source) {
        if (source == null) return null;
        String path = source.startsWith(MarketplaceClient.ORIGIN + "/") ? source.substring(MarketplaceClient.ORIGIN.length()) : source;
        return path.matches("/api/uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(webp|jpg|png)") ? path : null;
    }

    void load(ImageView view, String source) { load(view, source, DEFAULT_SIZE); }

    void load(ImageView view, String source, int maxSize) { start(view, source, maxSize, false); }

    /** The signed-in user's own uploads, which may be unpublished: sent with the session cookie. */
    void loadOwned(ImageView view, String source, int maxSize) { start(view, source, maxSize, true); }

    private void start(ImageView view, String source, int maxSize, boolean owned) {
        Object ticket = new Object();
        latest.put(view, ticket);
        view.setImageDrawable(null);
        String path = publicPath(source);
        if (path == null || workers.isShutdown()) return;
        String key = maxSize + " " + path;
        Bitmap cached = owned ? null : cache.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The cookie is read here on the UI thread, as every caller of cookie() does.
        String cookie = owned ? MarketplaceClient.cookie() : null;
        long started = generation;
        workers.execute(() -> {
            if (started != generation) return;
            Bitmap bitmap;
            try { bitmap = decode(fetch(path, cookie), maxSize); } catch (Exception unavailable) { return; }
            activity.runOnUiThread(() -> {
                if (started != generation || latest.get(view) != ticket) return;
                if (!owned) cache.put(key, bitmap);
                view.setImageBitmap(bitmap);
            });
        });
    }

    private static byte[] fetch(String path, String cookie) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(MarketplaceClient.ORIGIN + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg");
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200) throw new IOException("Image unavailable");
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/")) throw new IOException("Not an image");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    if (buffer.size() + count > MAX_BYTES) throw new IOException("Image too large");
                    buffer.write(chunk, 0, count);
                }
            }
            return buffer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Halves the decode until the longer side fits maxSize, so a large photo never fills memory. */
    private static Bitmap decode(byte[] data, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Invalid image");
        return bitmap;
    }

    /** Loads still running land nowhere: the views they were for are being discarded. */
    void clear() { generation++; latest.clear(); }

    void close() { clear(); workers.shutdownNow(); cache.evictAll(); }
}
