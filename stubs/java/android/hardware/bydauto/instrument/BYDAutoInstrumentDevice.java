/*
 * Stand-in for the car's vehicle SDK: the instrument device, one per process.
 */
package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoInstrumentDevice extends AbsBYDAutoDevice {
    private static final BYDAutoInstrumentDevice INSTANCE = new BYDAutoInstrumentDevice();

    private BYDAutoInstrumentDevice() {
        super("instrument");
    }

    public static BYDAutoInstrumentDevice getInstance(Context context) {
        return INSTANCE;
    }
}
