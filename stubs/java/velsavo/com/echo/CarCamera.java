/*
 * Stand-in for the car's camera: NV21 frames of a test pattern or a file go to the frame listener
 * and into each preview Surface, with preview events; the README's stand-in table has the details.
 */
package velsavo.com.echo;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageWriter;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CarCamera implements EchoCameraSource {
    private final int id;
    private final int width = Integer.getInteger("carcamera.width", 1280);
    private final int height = Integer.getInteger("carcamera.height", 720);
    private final Set<Integer> callbacks = ConcurrentHashMap.newKeySet();
    final Map<Integer, Set<Object>> targets = new ConcurrentHashMap<>();
    private final Map<Object, ImageWriter> writers = new ConcurrentHashMap<>();
    private volatile FrameListener frameListener;
    private volatile EventListener eventListener;
    private volatile int fps = 30;
    private volatile Thread worker;

    CarCamera(int id) {
        this.id = id;
    }

    static int cameraIdFor(String vehicleModel) {
        return Integer.getInteger("carcamera.id", 1);
    }

    static boolean exists(int id) {
        return Arrays.asList(System.getProperty("carcamera.ids", "1,2").split(",")).contains(String.valueOf(id));
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    @Override
    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    @Override
    public boolean enablePreviewCallback(int previewId) {
        callbacks.add(previewId);
        return true;
    }

    @Override
    public boolean disablePreviewCallback(int previewId) {
        callbacks.remove(previewId);
        return true;
    }

    private boolean target(Object target, int previewId, boolean add, boolean replace) {
        Set<Object> set = targets.computeIfAbsent(previewId, k -> ConcurrentHashMap.newKeySet());
        if (replace) {
            set.forEach(this::closeWriter);
            set.clear();
        }
        if (!add) {
            closeWriter(target);
            return set.remove(target);
        }
        set.add(target);
        return true;
    }

    @Override
    public boolean setPreviewSurface(Surface surface, int previewId) {
        return target(surface, previewId, true, true);
    }

    @Override
    public boolean addPreviewSurface(Surface surface, int previewId) {
        return target(surface, previewId, true, false);
    }

    @Override
    public boolean rmPreviewSurface(Surface surface, int previewId) {
        return target(surface, previewId, false, false);
    }

    @Override
    public boolean setTexture(SurfaceTexture texture, int previewId) {
        return target(texture, previewId, true, true);
    }

    @Override
    public boolean addTexture(SurfaceTexture texture, int previewId) {
        return target(texture, previewId, true, false);
    }

    @Override
    public boolean rmTexture(SurfaceTexture texture, int previewId) {
        return target(texture, previewId, false, false);
    }

    @Override
    public synchronized boolean startPreview() {
        if (worker != null) return true;
        worker = new Thread(this::deliver, "CarCamera" + id);
        worker.start();
        event(1001, width, height);
        return true;
    }

    @Override
    public synchronized boolean stopPreview() {
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
            event(1002, 0, 0);
        }
        return true;
    }

    @Override
    public boolean setCameraFps(int fps) {
        this.fps = Math.max(1, fps);
        return true;
    }

    @Override
    public int getPreviewWidth() {
        return width;
    }

    @Override
    public int getPreviewHeight() {
        return height;
    }

    @Override
    public void close() {
        stopPreview();
        writers.keySet().forEach(this::closeWriter);
    }

    private void closeWriter(Object target) {
        ImageWriter writer = writers.remove(target);
        if (writer != null) writer.close();
    }

    private void write(byte[] nv21) {
        for (Set<Object> set : targets.values()) {
            for (Object target : set) {
                if (!(target instanceof Surface)) continue;
                try {
                    ImageWriter writer = writers.computeIfAbsent(target, s -> ImageWriter.newInstance((Surface) s, 2, ImageFormat.YUV_420_888));
                    Image image = writer.dequeueInputImage();
                    Image.Plane[] planes = image.getPlanes();
                    copy(nv21, 0, 1, planes[0], width, height);
                    copy(nv21, width * height + 1, 2, planes[1], width / 2, height / 2);
                    copy(nv21, width * height, 2, planes[2], width / 2, height / 2);
                    writer.queueInputImage(image);
                } catch (RuntimeException readerGone) {
                    // The Surface's reader is closed: this frame is dropped for it.
                }
            }
        }
    }

    private static void copy(byte[] nv21, int from, int step, Image.Plane plane, int w, int h) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                buffer.put(y * rowStride + x * pixelStride, nv21[from + (y * w + x) * step]);
    }

    private void event(int event, int first, int second) {
        EventListener listener = eventListener;
        if (listener != null) listener.onEvent(this, event, first, second);
    }

    private void deliver() {
        for (int n = 0; worker == Thread.currentThread(); n++) {
            byte[] nv21 = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    nv21[y * width + x] = (byte) ((x + y + n * 8) & 0xff);
            Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
            File chosen = new File(System.getProperty("carcamera.frameFile", ""));
            if (chosen.length() == nv21.length) {
                try {
                    nv21 = Files.readAllBytes(chosen.toPath());
                } catch (Exception ignored) {
                }
            }
            if (n == 0) event(1003, width, height);
            FrameListener listener = frameListener;
            for (int previewId : new HashSet<>(callbacks)) {
                if (listener != null) listener.onFrame(this, nv21, width, height, ImageFormat.NV21, nv21.length, previewId, System.currentTimeMillis());
            }
            write(nv21);
            try {
                Thread.sleep(1000L / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
