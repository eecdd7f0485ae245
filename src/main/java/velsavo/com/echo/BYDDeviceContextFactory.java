/*
 * Declares native methods: create builds an EchoContextBase from a base Context and package name,
 * and isUi70 tests a model string.
 */
package velsavo.com.echo;

import android.content.Context;

import com.nmmedit.protect.NativeUtil;

final class BYDDeviceContextFactory {
    static { NativeUtil.classesInit0(2); }

    static native EchoContextBase create(Context base, String packageName);

    static native boolean isUi70(String model);
}
