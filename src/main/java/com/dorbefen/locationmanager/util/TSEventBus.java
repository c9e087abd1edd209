/*
 * Delivers named events to subscribed listeners on the emitting thread: on registers a listener
 * under a new random id, off removes it by that id, and emit calls each listener of an event in
 * the order it subscribed.
 */
package com.dorbefen.locationmanager.util;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's in-process bus keyed by event name; delivery is synchronous on the emitting thread. */
public final class TSEventBus {
    public interface Listener {
        void onEvent(Object data);
    }

    public static final TSEventBus INSTANCE = new TSEventBus();

    /** event name -> (subscription id -> listener), in subscription order. */
    public final Map<String, Map<String, Listener>> listeners = new ConcurrentHashMap<>();

    public static TSEventBus get() {
        return INSTANCE;
    }

    /** @return the subscription id, for {@link #off(String)}. */
    public String on(String event, Listener listener) {
        String id = UUID.randomUUID().toString();
        // Each event gets its own synchronized LinkedHashMap, created once, so its listeners keep
        // their subscription order.
        listeners.computeIfAbsent(event, k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(id, listener);
        return id;
    }

    public void off(String id) {
        // The id does not say which event it belongs to, so every event's map is searched, and an
        // unknown id changes nothing.
        for (Map<String, Listener> m : listeners.values()) {
            m.remove(id);
        }
    }

    public void emit(String event, Object data) {
        Map<String, Listener> m = listeners.get(event);
        if (m == null) return;
        List<Listener> snapshot;
        synchronized (m) {
            // Copying under the map's lock lets listeners subscribe or unsubscribe while the copy
            // is being delivered.
            snapshot = new ArrayList<>(m.values());
        }
        for (Listener l : snapshot) {
            try {
                l.onEvent(data);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error("TSEventBus: listener of " + event + " threw"), e);
            }
        }
    }
}
