/*
 * Stand-in for the car's vehicle SDK: the feature ids the project sets and reads.
 */
package android.hardware.bydauto;

public final class BYDAutoFeatureIds {
    public static final int SET_NAVI_SCREEN_STATUS_SET = 0x1001;

    public static final class Instrument {
        public static final int INSTRUMENT_NAVI_TYPE_SET = 0x2001;
    }
}
