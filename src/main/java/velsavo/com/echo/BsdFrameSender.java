/*
 * Sends the left and right BSD inputs to the phone and turns its results into PhoneResult alarms.
 * A result is {frame id, side, target} as little-endian ints; one that comes later than
 * PHONE_RESULT_TIMEOUT_MS after its frame, or for a frame not sent, is dropped.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class BsdFrameSender {
    private final AVMGpuCameraThread thread;
    private final Map<Integer, Long> pending = new ConcurrentHashMap<>();
    private final AtomicInteger frameIds = new AtomicInteger();

    BsdFrameSender(AVMGpuCameraThread thread) {
        this.thread = thread;
    }

    void send(PhoneLink link, byte[] left, byte[] right, int size) {
        for (int side = 0; side < 2; side++) {
            int id = frameIds.incrementAndGet();
            pending.put(id, System.currentTimeMillis());
            if (!link.send(id, side, size, size, side == 0 ? left : right)) pending.remove(id);
        }
    }

    void handleResult(byte[] data) {
        Long sentAt = pending.remove(IntCodec.read(data, 0));
        if (sentAt == null || System.currentTimeMillis() - sentAt > AVMGpuCameraThread.PHONE_RESULT_TIMEOUT_MS) {
            Logger.tag(AVMGpuCameraThread.TAG).info("Phone result dropped : frame " + IntCodec.read(data, 0));
            return;
        }
        if (IntCodec.read(data, 8) == 0) return;
        int flags = IntCodec.read(data, 4) == 0 ? AVMGpuCameraThread.BSD_DETECT_LEFT | AVMGpuCameraThread.PHONE_BSD_L
                : AVMGpuCameraThread.BSD_DETECT_RIGHT | AVMGpuCameraThread.PHONE_BSD_R;
        thread.sendResult(AVMGpuCameraThread.ResultType.PhoneResult, thread.turning(flags));
    }

    void reset() {
        pending.clear();
    }
}
