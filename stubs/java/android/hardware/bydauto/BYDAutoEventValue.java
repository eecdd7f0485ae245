/*
 * Stand-in for the car's vehicle SDK: one value of a feature.
 */
package android.hardware.bydauto;

public class BYDAutoEventValue {
    public int intValue;
}
