/*
 * The project's wrapper of the car's bodywork device: VIN and model.
 */
package velsavo.com.echo;

import android.hardware.bydauto.AbsBYDAutoDevice;

final class BydBodyworkDevice extends AbsBYDAutoDevice {
    static final int VIN = 101, MODEL_CODE = 102;

    BydBodyworkDevice() {
        super("bodywork");
    }
}
