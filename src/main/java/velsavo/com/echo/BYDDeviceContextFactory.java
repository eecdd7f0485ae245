/*
 * Declares native methods: create builds an EchoContextBase from a base Context and package name,
 * and isUi70 tests a model string.
 */
package velsavo.com.echo;

import android.content.Context;

import com.nmmedit.protect.NativeUtil;
import com.util.log.Logs;

import java.util.Locale;

final class BYDDeviceContextFactory {
    static { NativeUtil.classesInit0(2); }

    static EchoContextBase create(Context base, String packageName) {
        Context context = base;
        if (packageName != null && !packageName.equals(base.getPackageName())) {
            try {
                context = base.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            } catch (Exception e) {
                Logs.of("Echo_Main").print("No package context for " + packageName + ": " + e);
            }
        }
        return new DeviceContextImpl(context);
    }

    static boolean isUi70(String model) {
        return model != null && model.replace(" ", "").toUpperCase(Locale.ROOT).contains("UI70");
    }
}
