/*
 * Runs the live camera preview path. An ImageReader callback converts each image to NV21, crops a
 * natively computed number of left columns, compresses the rest to JPEG and publishes it as the
 * latest frame for socket senders to read. The frame sits in one volatile reference, so a reader
 * always gets a whole frame, and the frame carries the view it was captured for so stale views can
 * be filtered out. DropMonitor instances measure pacing on the capture side and, when one is set,
 * on the send side. The thread body, socket setup, view switching and preview control are native.
 */
package velsavo.com.echo;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.app.log.Logger;
import com.nmmedit.protect.NativeUtil;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

public class APALiveThread2 extends Thread {
    private final String _strDataDir;
    private final Context _context;
    private EchoApaViewControl _viewControl;
    private EchoCameraSource _camera = null;
    private final Object _lock_camera = new Object();
    private boolean _bIsPreviewActive = false;
    private long _nLastStopPreviewTime = 0;
    private ImageReader _imageReader = null;
    private HandlerThread _irThread = null;
    private Handler _irHandler = null;
    /**
     * Set by the constructor, so it refers to the most recently constructed instance.
     */
    public static volatile APALiveThread2 _instance = null;
    /**
     * The socket of the current client; CommandReceiver and FrameSender stop once it no longer
     * matches their own socket.
     */
    volatile Socket _sendSocket = null;

    final ViewSelection _viewSelection = new ViewSelection();
    /**
     * Held by CommandReceiver while it dispatches a command, so a command runs only if its socket
     * is still current.
     */
    final Object _sendSocketLock = new Object();
    private int _irFrameCount = 0;
    private long _previewStartMs = 0;
    private int _nApaCropOverride = -1;

    /** Tracks frame pacing: reports slow 30-frame windows and single gaps of 100 ms or more. */
    static final class DropMonitor {
        static final class DropEvent {
            final String kind;
            final int frames;
            final long gapMs;
            final float fps;
            final long timestampMs;
            DropEvent(String kind, int frames, long gapMs, float fps, long timestampMs) {
                this.kind = kind;
                this.frames = frames;
                this.gapMs = gapMs;
                this.fps = fps;
                this.timestampMs = timestampMs;
            }
        }
        /**
         * A value of 0 means no frame has been seen since the last reset.
         */
        private long lastFrameMs;
        private int frameCount;
        private long windowStartMs;

        private DropMonitor() {}

        void reset() {
            frameCount = 0;
            windowStartMs = 0;
            lastFrameMs = 0;
        }
        /**
         * Returns a "window" event when a 30-frame window took more than 1250 ms, or a "gap" event
         * when one interval within a window was 100 ms or more; otherwise it returns null. For
         * example, 30 frames over 1500 ms give fps 30*1000/1500 = 20.
         */
        DropEvent tick() {
            long now = System.currentTimeMillis();
            // The first tick after a reset reports a gap of 0, so it can never produce a gap
            // event.
            long gap = lastFrameMs > 0 ? now - lastFrameMs : 0;
            lastFrameMs = now;
            if (windowStartMs == 0)
                windowStartMs = now;
            frameCount++;

            DropEvent event = null;
            if (frameCount >= 30) {
                long elapsed = now - windowStartMs;
                float expectedMs = 1000f;
                // A window of 30 frames is expected to take 1000 ms; only windows longer than 1250
                // ms are reported.
                if (elapsed > expectedMs * 1.25f) {
                    float fps = frameCount * 1000f / elapsed;
                    event = new DropEvent("window", frameCount, elapsed, fps, gap);
                }
                // The window restarts after 30 frames whether or not it was slow.
                frameCount = 0;
                windowStartMs = now;
            } else if (gap >= 100 && frameCount > 2) {
                float fps = 1000f / gap;
                event = new DropEvent("gap", frameCount, gap, fps, gap);
            }
            return event;
        }
    }
    private final DropMonitor _irDropMonitor = new DropMonitor();
    /**
     * Null unless set elsewhere; FrameSender skips send-side pacing while it is null.
     */
    DropMonitor _sendDropMonitor;
    /**
     * A shared stop flag polled by the server, receiver and sender loops.
     */
    public static volatile boolean IsStoped = false;

    /**
     * Written only by the capture callback; readers compare array identity to detect a new frame.
     */
    volatile JpegFrame _latestFrame;
    private volatile int _latestOutW;
    private volatile int _latestOutH;

    /**
     * Reused across callbacks and reset before each compression; toByteArray copies the contents,
     * so a published frame never aliases this buffer.
     */
    private final ByteArrayOutputStream _jpegBos = new ByteArrayOutputStream(256 * 1024);

    static final class JpegFrame {
        final byte[] jpeg;
        final ViewSelection.ViewInfo view;
        final int outWidth;
        final int outHeight;

        JpegFrame(byte[] jpeg, ViewSelection.ViewInfo view, int outWidth, int outHeight) {
            this.jpeg = jpeg;
            this.view = view;
            this.outWidth = outWidth;
            this.outHeight = outHeight;
        }
    }

    /**
     * acquireLatestImage discards older queued images, so a slow callback skips frames instead of
     * falling behind.
     */
    private final ImageReader.OnImageAvailableListener _irListener = reader -> {
        Image img = null;
        try {
            // The view is read before the image is acquired, so the frame is tagged with the
            // selection that was current at capture time.
            ViewSelection.ViewInfo view = _viewSelection.current();
            img = reader.acquireLatestImage();
            if (img == null || view == null) return;

            int w = img.getWidth();
            int h = img.getHeight();
            Image.Plane[] planes = img.getPlanes();
            // NV21 conversion needs at least two planes; frames with fewer planes or a zero size
            // are logged and skipped.
            if (w <= 0 || h <= 0 || planes.length < 2) {
                Logger.get("L1BG_APALiveThread2").info("Skip frame: w=" + w + " h=" + h + " planes=" + planes.length);
                return;
            }
            _irFrameCount++;
            byte[] nv21 = ImageConverter.instance().toNv21(img);
            if (nv21 == null) {
                // Native extraction is the fallback when the converter returns null; if both fail,
                // the frame is dropped.
                nv21 = extractNV21(w, h, planes);
            }
            if (nv21 == null) return;

            int leftCut = ComputeCropLeft(w);
            // Keeps columns from leftCut to w, so the output is w - leftCut wide; for example, w
            // 1280 and leftCut 160 give 1120.
            Rect clip = new Rect(leftCut, 0, w, h);
            _jpegBos.reset();
            YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            yuv.compressToJpeg(clip, 80, _jpegBos);

            // The view may have changed while compressing; drop the stale frame.
            if (!_viewSelection.isActive(view)) return;
            _latestFrame = new JpegFrame(_jpegBos.toByteArray(), view, w - leftCut, h);
            _latestOutW = w - leftCut;
            _latestOutH = h;

            // Only frames that were actually published are counted for pacing.
            DropMonitor.DropEvent gap = _irDropMonitor.tick();
            if (gap != null)
                logFrameDrop("IR", _irFrameCount, gap);
        }
        catch(Exception e) {
            Logger.get("L1BG_APALiveThread2").warn("IR callback error: " + e);
        }
        finally {
            // Every acquired image is closed, even on error, because ImageReader stops delivering
            // images once its maximum number are held open.
            if (img != null)
                img.close();
        }
    };

    static {
        NativeUtil.classesInit0(4);
    }

    /**
     * Registers this instance as _instance and prepares the camera loader; a failed preload is
     * only logged, and the native library path is added either way.
     */
    public APALiveThread2(String strDataDir, Context ctx) {
        _strDataDir = strDataDir;
        _context = ctx;
        _instance = this;
        if (!EchoHardware.inst().camera().preload(null))
            Logger.get("L1BG_APALiveThread2").warn("BMMCamera_Loader.findClasses failed");
       EchoHardware.inst().camera().addNativeLibraryPath(strDataDir);
    }

    private native boolean LoadPanoramaDevice();
    private native int GetAPACameraID();
    public static native void requestReassertAlwaysShow();
    @Override
    public native void run();
    private native void StartSocketServer();
    private native void SendToast(String msg);
    private static native int[] GetPanoParams(int round);
    private static native int readApaCameraIdFromJson();

    /**
     * Package-visible overload that CommandReceiver calls for the switch-view command.
     */
    final native void SwitchView(int selectedViewId);

    private native void SwitchView(int selectedViewId, boolean preview);
    private native void StartSendThread(Socket sock);
    final native void HandleClient(Socket sock);
    final native void CloseClient(Socket sock);
    final native void SetAPACameraPreview(boolean enable);
    final native void logFrameDrop(String kind, int frameCount, DropMonitor.DropEvent gap);
    private native int ComputeCropLeft(int imageWidth);
    private native byte[] extractNV21(int w, int h, Image.Plane[] planes);
    public native void reassertAlwaysShowView();
}
