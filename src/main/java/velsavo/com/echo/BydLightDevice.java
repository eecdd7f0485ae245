/*
 * The project's wrapper of the car's light device: turn signals and beams.
 */
package velsavo.com.echo;

import android.hardware.bydauto.AbsBYDAutoDevice;

final class BydLightDevice extends AbsBYDAutoDevice {
    static final int TURN_LEFT = 301, TURN_RIGHT = 302, LOW_BEAM = 303, HIGH_BEAM = 304;

    BydLightDevice() {
        super("light");
    }
}
