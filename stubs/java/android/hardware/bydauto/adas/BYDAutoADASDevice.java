/*
 * Stand-in for the car's vehicle SDK: the adas device, one per process.
 */
package android.hardware.bydauto.adas;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoADASDevice extends AbsBYDAutoDevice {
    private static final BYDAutoADASDevice INSTANCE = new BYDAutoADASDevice();

    private BYDAutoADASDevice() {
        super("adas");
    }

    public static BYDAutoADASDevice getInstance(Context context) {
        return INSTANCE;
    }
}
