/*
 * Stand-in for the car's vehicle SDK: a device keeps its values in memory by feature id, starts
 * each from the system property "bydauto.<device>.<id>", and calls its listeners on every set.
 */
package android.hardware.bydauto;

import android.hardware.IBYDAutoListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsBYDAutoDevice {
    private final String name;
    private final Map<Integer, String> values = new ConcurrentHashMap<>();
    private final List<IBYDAutoListener> listeners = new CopyOnWriteArrayList<>();

    protected AbsBYDAutoDevice(String name) {
        this.name = name;
    }

    public String getString(int featureId) {
        String value = values.get(featureId);
        return value != null ? value : System.getProperty("bydauto." + name + "." + featureId, "0");
    }

    public int get(int featureId) {
        return Integer.parseInt(getString(featureId).trim());
    }

    public int set(int[] featureIds, BYDAutoEventValue value) {
        for (int id : featureIds) {
            values.put(id, String.valueOf(value.intValue));
            BYDAutoEventValue copy = new BYDAutoEventValue();
            copy.intValue = value.intValue;
            for (IBYDAutoListener listener : listeners) {
                listener.onChanged(id, copy);
            }
        }
        return 0;
    }

    public void registerListener(IBYDAutoListener listener) {
        listeners.add(listener);
    }
}
