/*
 * Stand-in for the car's vehicle SDK: the panorama device, one per process.
 */
package android.hardware.bydauto.panorama;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoPanoramaDevice extends AbsBYDAutoDevice {
    private static final BYDAutoPanoramaDevice INSTANCE = new BYDAutoPanoramaDevice();

    private BYDAutoPanoramaDevice() {
        super("panorama");
    }

    public static BYDAutoPanoramaDevice getInstance(Context context) {
        return INSTANCE;
    }
}
