/*
 * Downloads one private chat attachment over HTTPS from a fixed host, after narrowing the given
 * source to an allowed chat path. fetch checks the path and cookie, opens the connection through
 * open, and registers it with the lifecycle under a ticket from begin so that cancel can abort it.
 * It then checks status, content type and declared length before streaming at most MAX_BYTES into
 * memory. The ticket is rechecked around each blocking step, and the connection is always handed
 * back to the lifecycle in finally.
 */
package ru.dorvinix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Bounded, redirect-free, attempt-checked private chat download. */
class ChatMediaClient {
    static final int MAX_BYTES=2*1024*1024;
    private final RequestLifecycle lifecycle=new RequestLifecycle();

    /**
     * An absolute URL on the fixed host is cut down to its path; any other input must already be a
     * path. Accepted forms are /api/chats/images/<uuid>.jpg or .pdf and
     * /api/chats/voice/<uuid>.webm, .ogg or .m4a, with lowercase hex UUIDs; anything else,
     * including a query string, yields null.
     */
    static String path(String source) {
        if(source==null) return null;
        if(source.startsWith("https://shop.example/")) source=source.substring("https://shop.example".length());
        return source.matches("/api/chats/(images/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(jpg|pdf)|voice/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(webm|ogg|m4a))")?source:null;
    }
    /**
     * Any path not ending in .jpg, .pdf, .webm or .ogg maps to audio/mp4, which among accepted
     * paths means .m4a.
     */
    static String mime(String path){ return path.endsWith(".jpg")?"image/jpeg":path.endsWith(".pdf")?"application/pdf":path.endsWith(".webm")?"audio/webm":path.endsWith(".ogg")?"audio/ogg":"audio/mp4"; }
    long begin(){ return lifecycle.begin(); }
    void cancel(){ lifecycle.cancel(); }
    boolean current(long ticket){ return lifecycle.current(ticket); }
    String acceptedPath(String source){ return path(source); }
    String acceptedMime(String path){ return mime(path); }
    HttpsURLConnection open(String path) throws IOException {
        return(HttpsURLConnection)new URL("https://shop.example"+path).openConnection();
    }
    byte[] fetch(String source,String cookie,long ticket) throws Exception {
        String path=acceptedPath(source);
        if(path==null||cookie==null||cookie.isEmpty()) throw new IOException("Invalid private attachment");
        HttpsURLConnection c=null;
        try{
            if(!current(ticket)) throw new IOException("Cancelled");
            c=open(path);
            if(!lifecycle.attach(ticket,c)) throw new IOException("Cancelled");
            // Redirects are not followed, so a 3xx response fails the status check below.
            c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("Cookie",cookie); c.setRequestProperty("Accept",acceptedMime(path));
            int code=c.getResponseCode();
            if(code!=200) throw new MarketplaceClient.Failure(code,"Вложение недоступно");
            String type=c.getContentType();
            // Only the media type before any parameters is compared, ignoring case, with the type
            // expected for the extension.
            if(type==null||!acceptedMime(path).equalsIgnoreCase(type.split(";",2)[0].trim())) throw new IOException("Invalid attachment type");
            // An unknown length reports -1 and passes this check; the read loop enforces the cap
            // either way.
            if(c.getContentLengthLong()>maximumBytes(path)) throw new IOException("Attachment too large");
            ByteArrayOutputStream buffer=new ByteArrayOutputStream();
            try(InputStream in=c.getInputStream()){
                byte[] part=new byte[8192]; int read;
                while((read=in.read(part))!=-1){ if(!current(ticket)||buffer.size()+read>maximumBytes(path)) throw new IOException("Cancelled or attachment too large"); buffer.write(part,0,read); }
            }
            if(!current(ticket)||buffer.size()==0) throw new IOException("Empty or cancelled attachment");
            return buffer.toByteArray();
        }finally{ lifecycle.finish(c); }
    }

    /**
     * Every path gets the same 2 MiB (2097152 byte) cap.
     */
    int maximumBytes(String path){ return MAX_BYTES; }
}
