/*
 * Loads geometry payloads asynchronously on three worker threads, keyed by "kind/id". Results are
 * delivered to listeners on the main thread. Successes go into an LRU map of at most 400 entries,
 * and 400/404 answers are remembered as missing. Concurrent requests for one key share a single
 * fetch, their listeners queued in pending. The maps are unsynchronized and are updated inside
 * main-thread posts, so get and clear belong on the main thread.
 */
package com.talnora.operator;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class GeometryCache {
    private static final int LIMIT = 400;
    private static final String MISSING = "Bu kayıt için geometri bulunamadı.";

    interface Listener { void loaded(JSONObject data, String error); }

    private final Api api;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Access-ordered map: each get refreshes an entry, and removeEldestEntry drops the least
     * recently used entry once the size passes 400.
     */
    private final Map<String, JSONObject> loaded = new LinkedHashMap<String, JSONObject>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) { return size() > LIMIT; }
    };
    /**
     * Holds only keys the server reported as absent. Other failures are not recorded, so a later
     * get retries them.
     */
    private final HashSet<String> missing = new HashSet<>();
    private final HashMap<String, ArrayList<Listener>> pending = new HashMap<>();
    private boolean closed;

    GeometryCache(Api api) { this.api = api; }

    void get(String kind, String id, Listener listener) {
        // A closed cache or a blank kind or id answers MISSING at once, synchronously.
        if (closed || kind == null || kind.isEmpty() || id == null || id.isEmpty()) {
            listener.loaded(null, MISSING);
            return;
        }
        String key = kind + "/" + id;
        JSONObject cached = loaded.get(key);
        if (cached != null) { listener.loaded(cached, ""); return; }
        if (missing.contains(key)) { listener.loaded(null, MISSING); return; }
        ArrayList<Listener> listeners = pending.get(key);
        // A fetch for this key is already in flight, so this listener just joins its queue.
        if (listeners != null) { listeners.add(listener); return; }
        ArrayList<Listener> waiting = new ArrayList<>();
        waiting.add(listener);
        pending.put(key, waiting);
        pool.execute(() -> {
            JSONObject payload = null;
            boolean known = false;
            String error = "";
            try {
                payload = api.geometry(kind, id);
            } catch (Api.Failure failure) {
                // 404 and 400 are treated as a definite absence. Any other failure reports its own
                // message or the fallback text, and is not cached.
                known = failure.status == 404 || failure.status == 400;
                error = known ? MISSING : message(failure, "Görünüm yüklenemedi.");
            } catch (Exception e) {
                error = message(e, "Görünüm yüklenemedi.");
            }
            // Copied into single-assignment locals so the posted lambda can capture them.
            JSONObject result = payload;
            boolean confirmedMissing = known;
            String message = error;
            main.post(() -> {
                if (result != null) loaded.put(key, result);
                else if (confirmedMissing) missing.add(key);
                ArrayList<Listener> callbacks = pending.remove(key);
                // After close, the queued listeners are dropped, though the result above is still
                // recorded.
                if (callbacks == null || closed) return;
                for (Listener callback : callbacks) callback.loaded(result, message);
            });
        });
    }

    private static String message(Exception e, String fallback) {
        return e.getMessage() == null || e.getMessage().isEmpty() ? fallback : e.getMessage();
    }

    /**
     * Leaves pending untouched, so fetches already running still store their results after a
     * clear.
     */
    void clear() { loaded.clear(); missing.clear(); }

    void close() {
        closed = true;
        // shutdownNow interrupts fetches that are running. Any result still posted afterwards is
        // discarded by the closed check.
        pool.shutdownNow();
    }
}
