/*
 * Stand-in for the car's vehicle SDK: the setting device, one per process.
 */
package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoSettingDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSettingDevice INSTANCE = new BYDAutoSettingDevice();

    private BYDAutoSettingDevice() {
        super("setting");
    }

    public static BYDAutoSettingDevice getInstance(Context context) {
        return INSTANCE;
    }
}
