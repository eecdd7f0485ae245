/*
 * A frame queue of the GPU path: submit and submitPair copy what they are given, and the queue's
 * own thread hands frames to its consumer, reporting a consumer's throw to onFailed. When full the
 * oldest frame gives way; close stops the thread and drops what waits.
 */
package velsavo.com.echo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Separates frame producers from a consumer that may be slow. submit and submitPair clone the
 * caller's arrays, so callers may reuse their buffers at once. A queue of four frames feeds the
 * one worker thread that the constructor starts. When the queue is full, the oldest waiting frame
 * is dropped for the new one, so the consumer keeps up with the latest frames. A consumer
 * exception goes to onFailed, and the loop carries on with the next frame.
 */
final class GpuQueue {
    interface QueueConsumer {
        void onFrame(GpuYuvFrame frame) throws Exception;

        void onFailed(Throwable error);
    }

    static final class GpuYuvFrame {
        final int source, width, height;
        final byte[] data, second;
        final long timestamp, generation;

        GpuYuvFrame(int source, byte[] data, byte[] second, int width, int height, long timestamp, long generation) {
            this.source = source;
            this.data = data;
            this.second = second;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.generation = generation;
        }
    }

    /**
     * Capacity four: a fifth frame arriving before any is taken evicts the oldest.
     */
    private final BlockingQueue<GpuYuvFrame> frames = new ArrayBlockingQueue<>(4);
    private final QueueConsumer consumer;
    private volatile boolean closed;

    GpuQueue(String name, QueueConsumer consumer) {
        this.consumer = consumer;
        new Thread(this::loop, "GpuQueue-" + name).start();
    }

    void submit(int source, byte[] data, int width, int height, long timestamp, long generation) {
        offer(new GpuYuvFrame(source, data.clone(), null, width, height, timestamp, generation));
    }

    void submitPair(int source, byte[] first, byte[] second, int width, int height, long timestamp, long generation) {
        offer(new GpuYuvFrame(source, first.clone(), second.clone(), width, height, timestamp, generation));
    }

    /**
     * Synchronized so that no other producer can refill the queue between the poll and the second
     * offer. With that, the only other taker is the worker, which only frees space, so the new
     * frame is always kept.
     */
    private synchronized void offer(GpuYuvFrame frame) {
        if (closed) return;
        if (!frames.offer(frame)) {
            frames.poll();
            frames.offer(frame);
        }
    }

    private void loop() {
        try {
            while (!closed) {
                // The timed poll lets the loop see closed within about 100 ms even when no frames
                // arrive, since close does not interrupt the thread.
                GpuYuvFrame frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame == null) continue;
                try {
                    consumer.onFrame(frame);
                } catch (Throwable e) {
                    consumer.onFailed(e);
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    void close() {
        closed = true;
        // A frame the worker has already taken may still be delivered after close returns.
        frames.clear();
    }
}
