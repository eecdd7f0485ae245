/*
 * Keyed vehicle signals. get returns raw values, read wraps a typed value with a status, execute
 * runs a named command, and listeners receive the key, value and a millisecond timestamp.
 */
package velsavo.com.echo;

import android.content.Context;

public interface EchoVehicleSignalSource {
    boolean initialize(Context context);

    boolean isInitialized();

    boolean isAvailable(String key);

    Object get(String key, Object... arguments);

    Object execute(String command, Object... arguments);

    <T> EchoHardwareValue<T> read(String key, Class<T> type, Object... arguments);

    void subscribe(String key, Listener listener);

    void unsubscribe(String key, Listener listener);

    interface Listener {
        void onChanged(String key, Object value, long timestampMs);
    }
}
