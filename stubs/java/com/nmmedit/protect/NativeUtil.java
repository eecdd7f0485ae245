/*
 * Stand-in for the protector's runtime: the protected classes now hold their Java bodies, so
 * classesInit0 has nothing left to register.
 */
package com.nmmedit.protect;

public final class NativeUtil {
    private NativeUtil() {
    }

    public static void classesInit0(int index) {
    }
}
