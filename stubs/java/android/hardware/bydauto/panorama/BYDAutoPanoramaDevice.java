/*
 * Stand-in for the car's vehicle SDK: the panorama device, one per process.
 */
package android.hardware.bydauto.panorama;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.BYDAutoEventValue;

public final class BYDAutoPanoramaDevice extends AbsBYDAutoDevice {
    private static final BYDAutoPanoramaDevice INSTANCE = new BYDAutoPanoramaDevice();

    private BYDAutoPanoramaDevice() {
        super("panorama");
    }

    public static final int[] PANO_PARAM_IDS = {0x3001, 0x3002, 0x3003, 0x3004, 0x3005};

    public static BYDAutoPanoramaDevice getInstance(Context context) {
        return INSTANCE;
    }

    /** Keeps the five view parameters as the values of PANO_PARAM_IDS. */
    public int setPanoParams(int curve, int solution, int linear, int virtualAngle, int navigationHeight) {
        int[] values = {curve, solution, linear, virtualAngle, navigationHeight};
        BYDAutoEventValue value = new BYDAutoEventValue();
        for (int i = 0; i < values.length; i++) {
            value.intValue = values[i];
            set(new int[]{PANO_PARAM_IDS[i]}, value);
        }
        return 0;
    }
}
