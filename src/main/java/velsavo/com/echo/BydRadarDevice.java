/*
 * The project's wrapper of the car's radar device.
 */
package velsavo.com.echo;

import android.hardware.bydauto.AbsBYDAutoDevice;

final class BydRadarDevice extends AbsBYDAutoDevice {
    BydRadarDevice() {
        super("radar");
    }
}
