/*
 * Wraps a Context so that getApplicationContext returns the wrapper itself rather than the base's
 * application context.
 */
package velsavo.com.echo;

import android.content.Context;

final class DeviceContextImpl extends EchoContextBase {
    DeviceContextImpl(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
