/*
 * The project's wrapper of the car's sensor device.
 */
package velsavo.com.echo;

import android.hardware.bydauto.AbsBYDAutoDevice;

final class BydSensorDevice extends AbsBYDAutoDevice {
    BydSensorDevice() {
        super("sensor");
    }
}
