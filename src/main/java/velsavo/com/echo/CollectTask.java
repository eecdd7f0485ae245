/*
 * Runs one collection on a worker by calling AvmCollect.runCollect with the values captured at
 * construction. Exceptions are logged with their stack trace and not rethrown. The finally block
 * clears AvmCollect.sBusy under sLock, so a failed run never leaves collection marked busy.
 */
package velsavo.com.echo;

import android.util.Log;

import com.app.log.Logger;

final class CollectTask implements Runnable {
    /**
     * The byte array is kept by reference, not copied.
     */
    final byte[] data;
    final String deviceId, vin, key, mark;
    final int tier;

    CollectTask(byte[] d, String deviceId, String vin, String key, String mark, int tier) {
        this.data = d;
        this.deviceId = deviceId;
        this.vin = vin;
        this.key = key;
        this.mark = mark;
        this.tier = tier;
    }

    @Override
    public void run() {
        try {
            AvmCollect.runCollect(data, vin, deviceId, key, mark, tier);
        } catch (Exception e) {
            Logger.get("L1BG_AvmCollect").info("collect error: " + e.toString());
            Logger.get("L1BG_AvmCollect").info(Log.getStackTraceString(e));
        } finally {
            synchronized (AvmCollect.sLock) { AvmCollect.sBusy = false; }
        }
    }
}
