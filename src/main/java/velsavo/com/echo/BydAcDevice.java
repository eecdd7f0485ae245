/*
 * The project's wrapper of the car's ac device: the main temperature.
 */
package velsavo.com.echo;

import android.hardware.bydauto.AbsBYDAutoDevice;

final class BydAcDevice extends AbsBYDAutoDevice {
    static final int MAIN_TEMPERATURE = 401;

    BydAcDevice() {
        super("ac");
    }
}
