/*
 * The project's wrapper of the car's speed device: speed in km/h, pedal depths and gear.
 */
package velsavo.com.echo;

import android.hardware.bydauto.AbsBYDAutoDevice;

final class BydSpeedDevice extends AbsBYDAutoDevice {
    static final int SPEED = 201, BRAKE = 202, ACCELERATOR = 203, GEAR = 204;

    BydSpeedDevice() {
        super("speed");
    }
}
