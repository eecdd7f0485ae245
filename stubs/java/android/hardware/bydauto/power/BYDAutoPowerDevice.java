/*
 * Stand-in for the car's vehicle SDK: the power device, one per process.
 */
package android.hardware.bydauto.power;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoPowerDevice extends AbsBYDAutoDevice {
    private static final BYDAutoPowerDevice INSTANCE = new BYDAutoPowerDevice();

    private BYDAutoPowerDevice() {
        super("power");
    }

    public static BYDAutoPowerDevice getInstance(Context context) {
        return INSTANCE;
    }
}
