/*
 * Stand-in for the GPU capture renderer on the car: it delivers frames for the targets the
 * project configures through the listener and sink it is handed.
 */
package velsavo.com.echo;

final class GpuCapture {
    interface CaptureListener {
        void onCameraFrameTick(long generation);

        void onCaptureFailed(Throwable error);
    }

    interface FrameSink {
        void onGpuFrame(int source, byte[] data, int width, int height, long timestamp, long generation);
    }

    void onCameraEvent(int event) {
    }
}
