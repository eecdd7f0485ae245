/*
 * Hands vehicle events to the listeners subscribed to their key.
 */
package velsavo.com.echo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps, for each key, the listeners to call. dispatch calls them in the order they were added, on
 * whatever thread dispatches.
 */
final class EventDispatcher {
    /**
     * The lists are copy-on-write, so dispatch walks a snapshot and a listener added or removed
     * meanwhile counts from the next dispatch; a listener added twice is called twice.
     */
    private final Map<String, List<EchoVehicleSignalSource.Listener>> listeners = new ConcurrentHashMap<>();

    void add(String key, EchoVehicleSignalSource.Listener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    void remove(String key, EchoVehicleSignalSource.Listener listener) {
        List<EchoVehicleSignalSource.Listener> list = listeners.get(key);
        if (list != null) list.remove(listener);
    }

    void dispatch(String key, Object value, long timestampMs) {
        List<EchoVehicleSignalSource.Listener> list = listeners.get(key);
        if (list == null) return;
        for (EchoVehicleSignalSource.Listener listener : list) {
            listener.onChanged(key, value, timestampMs);
        }
    }
}
