/*
 * Vehicle signals read from the car's devices through BYDInfos.
 */
package velsavo.com.echo;

import android.content.Context;

final class DefaultVehicleSignalSource implements EchoVehicleSignalSource {
    @Override
    public boolean initialize(Context context) {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean isAvailable(String key) {
        return false;
    }

    @Override
    public Object get(String key, Object... arguments) {
        return null;
    }

    @Override
    public Object execute(String command, Object... arguments) {
        return null;
    }

    @Override
    public <T> EchoHardwareValue<T> read(String key, Class<T> type, Object... arguments) {
        return EchoHardwareValue.failure(EchoHardwareValue.Status.NOT_READY, key);
    }

    @Override
    public void subscribe(String key, Listener listener) {
    }

    @Override
    public void unsubscribe(String key, Listener listener) {
    }
}
