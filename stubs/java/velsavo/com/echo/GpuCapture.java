/*
 * Stand-in for the GPU capture renderer on the car: every 100 ms it ticks the listener and hands
 * the sink one plain frame per configured target {source, width, height}: every byte equals the
 * source code's low byte, NV21-sized for sources below 2000 and RGBA-sized from 2000; source 1011
 * comes as the pair 1011 then 1012 with one timestamp and generation. Camera event 1002 pauses it
 * and any other event resumes it.
 */
package velsavo.com.echo;

import java.util.Arrays;

final class GpuCapture {
    interface CaptureListener {
        void onCameraFrameTick(long generation);

        void onCaptureFailed(Throwable error);
    }

    interface FrameSink {
        void onGpuFrame(int source, byte[] data, int width, int height, long timestamp, long generation);
    }

    private final CaptureListener listener;
    private final FrameSink sink;
    private volatile int[][] targets = new int[0][];
    private volatile boolean running, paused;

    GpuCapture(CaptureListener listener, FrameSink sink) {
        this.listener = listener;
        this.sink = sink;
    }

    void setTargets(int[][] targets) {
        this.targets = targets;
    }

    void start() {
        running = true;
        new Thread(this::deliver, "GpuCapture").start();
    }

    void stop() {
        running = false;
    }

    void onCameraEvent(int event) {
        paused = event == 1002;
    }

    private void deliver() {
        for (long generation = 1; running; generation++) {
            try {
                Thread.sleep(100);
                if (paused) continue;
                listener.onCameraFrameTick(generation);
                long now = System.currentTimeMillis();
                for (int[] t : targets) {
                    byte[] data = new byte[t[0] < 2000 ? t[1] * t[2] * 3 / 2 : t[1] * t[2] * 4];
                    Arrays.fill(data, (byte) t[0]);
                    sink.onGpuFrame(t[0], data, t[1], t[2], now, generation);
                    if (t[0] == 1011) sink.onGpuFrame(1012, data, t[1], t[2], now, generation);
                }
            } catch (Throwable e) {
                listener.onCaptureFailed(e);
                return;
            }
        }
    }
}
