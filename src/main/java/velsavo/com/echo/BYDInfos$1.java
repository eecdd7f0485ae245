/*
 * Runnable that sends two navigation settings to the vehicle every 150 ms until it is interrupted,
 * a send fails, or it stops being the registered keep-alive thread of its BYDInfos. Each pass
 * checks ownership and sends both values while holding the BYDInfos monitor. A thread that
 * replaces _naviKeepAliveThread under that lock therefore stops the old worker before its next
 * send.
 */
package velsavo.com.echo;

import android.hardware.bydauto.BYDAutoEventValue;
import android.hardware.bydauto.BYDAutoFeatureIds;

import com.util.log.Logs;

class BYDInfos$1 implements Runnable {
    final BYDInfos infos;

    BYDInfos$1(BYDInfos infos) {
        this.infos = infos;
    }

    @Override
    public void run() {
        BYDAutoEventValue data;
        Logs.of("Echo_BYDInfos").print("NaviKeepAlive thread started, interval=150ms");
        int count = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (this.infos) {
                        // When another thread, or null, is registered, this worker quits without
                        // sending.
                        if (this.infos._naviKeepAliveThread != Thread.currentThread()) {
                            break;
                        }
                        data = new BYDAutoEventValue();
                        data.intValue = 2;
                        this.infos._bydAutoSetting.set(new int[]{BYDAutoFeatureIds.SET_NAVI_SCREEN_STATUS_SET}, data);
                        data.intValue = 3;
                        this.infos._bydAutoInstrument.set(new int[]{BYDAutoFeatureIds.Instrument.INSTRUMENT_NAVI_TYPE_SET}, data);
                    }
                    ++count;
                    // Logs once every 20 passes, which is about every 3 seconds (20 × 150 ms) plus
                    // send time.
                    if (count % 20 == 0) {
                        Logs.of("Echo_BYDInfos").print("NaviKeepAlive heartbeat count=" + count);
                    }
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    Logs.of("Echo_BYDInfos").print("NaviKeepAlive error: " + e);
                    break;
                }
            }
        } finally {
            synchronized (infos) {
                // Clears shared state only if this thread is still registered, so a newer worker
                // started in the meantime keeps its registration.
                if (infos._naviKeepAliveThread == Thread.currentThread()) {
                    infos._naviKeepAliveRunning = false;
                    infos._naviKeepAliveThread = null;
                }
            }
            Logs.of("Echo_BYDInfos").print("NaviKeepAlive thread stopped, total count=" + count);
        }
    }
}
