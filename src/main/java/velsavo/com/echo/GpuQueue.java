/*
 * A frame queue of the GPU path: copies what it is given and hands frames to its consumer on its
 * own thread.
 */
package velsavo.com.echo;

final class GpuQueue {
    interface QueueConsumer {
        void onFrame(GpuYuvFrame frame) throws Exception;

        void onFailed(Throwable error);
    }

    static final class GpuYuvFrame {
    }

    void submit(int source, byte[] data, int width, int height, long timestamp, long generation) {
    }

    void submitPair(int source, byte[] first, byte[] second, int width, int height, long timestamp, long generation) {
    }
}
