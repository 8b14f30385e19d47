package ru.dorvinix.app;

import java.io.File;

/**
 * Clears what killed downloads left in the update folder. Only once per process: a download
 * thread of an earlier MainActivity in this process may still be writing its .part file.
 */
final class UpdateDownloadCache {
    private static boolean started;

    private UpdateDownloadCache() {}

    /** Never throws: it runs on MainActivity's start path outside any try. */
    static synchronized void processStart(File directory) {
        if (started) return;
        started = true;
        try {
            File[] files = directory == null ? null : directory.listFiles();
            // package.apk is left for NativeUpdates to judge.
            if (files != null) for (File file : files) if (file.getName().endsWith(".part")) file.delete();
        } catch (RuntimeException ignored) {
            // An unreadable folder only leaves stale files behind.
        }
    }
}
