/*
 * Tracks at most one connection, owned by the newest request id. A caller takes an id from
 * begin(), registers with attach(), checks current() before using results and releases with
 * finish().
 */
package ru.dorvinix.app;

import java.net.HttpURLConnection;

// Each begin() starts a new generation; stale requests are detected and their connections dropped.
final class RequestLifecycle {
    private long generation;
    private HttpURLConnection active;

    long begin() {
        long id;
        HttpURLConnection previous;
        synchronized (this) {
            id = ++generation;
            previous = active;
            active = null;
        }
        // Disconnecting outside the lock keeps current() and attach() from waiting on it.
        if (previous != null) previous.disconnect();
        return id;
    }

    void cancel() { begin(); }

    synchronized boolean current(long id) { return id == generation; }

    boolean attach(long id, HttpURLConnection connection) {
        synchronized (this) {
            if (id == generation) {
                active = connection;
                return true;
            }
        }
        // A superseded request's connection is closed here rather than kept.
        connection.disconnect();
        return false;
    }

    void finish(HttpURLConnection connection) {
        synchronized (this) {
            if (active == connection) active = null;
        }
        if (connection != null) connection.disconnect();
    }
}
