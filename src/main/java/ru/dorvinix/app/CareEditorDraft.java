/*
 * Holds a callback that snapshots the editor's state; on persist, it writes that JSON as UTF-8 to
 * one fixed file and remembers that a draft was saved. persist does nothing until start has
 * supplied a callback. clear drops the callback, the flag and the file, and the static read turns
 * the file back into JSON, or null when the reader returns nothing.
 */
package ru.dorvinix.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CareEditorDraft {
    private static final String FILE = "draft.bin";

    interface Capture {
        JSONObject snapshot() throws Exception;
    }

    interface Writer {
        void write(String filename, byte[] data) throws Exception;
    }

    interface Reader {
        byte[] read(String filename) throws Exception;
    }

    interface Cleanup {
        void remove(String filename);
    }

    private Capture capture;
    private boolean preserved;

    void start(Capture capture) {
        this.capture = capture;
    }

    boolean active() {
        return capture != null;
    }

    boolean preserved() {
        return preserved;
    }

    /**
     * Only resets the flag; the callback and any written file stay.
     */
    void cancel() {
        preserved = false;
    }

    void persist(Writer writer) throws Exception {
        if (capture == null) return;
        byte[] data = capture.snapshot().toString().getBytes(StandardCharsets.UTF_8);
        writer.write(FILE, data);
        preserved = true;
    }

    void clear(Cleanup cleanup) {
        preserved = false;
        capture = null;
        cleanup.remove(FILE);
    }

    static JSONObject read(Reader reader) throws Exception {
        byte[] data = reader.read(FILE);
        return data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
