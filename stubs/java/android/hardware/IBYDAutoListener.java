/*
 * Stand-in for the car's vehicle SDK: a listener that a device calls on every change of a value.
 */
package android.hardware;

import android.hardware.bydauto.BYDAutoEventValue;

public interface IBYDAutoListener {
    void onChanged(int featureId, BYDAutoEventValue value);
}
