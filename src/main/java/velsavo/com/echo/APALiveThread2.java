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
import java.nio.ByteBuffer;
import java.util.Locale;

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
    private static final String TAG = "L1BG_APALiveThread2";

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
                Logger.get(TAG).info("Skip frame: w=" + w + " h=" + h + " planes=" + planes.length);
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
            Logger.get(TAG).warn("IR callback error: " + e);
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
            Logger.get(TAG).warn("BMMCamera_Loader.findClasses failed");
       EchoHardware.inst().camera().addNativeLibraryPath(strDataDir);
    }

    private boolean LoadPanoramaDevice() {
        _viewControl = EchoHardware.inst().camera().createApaViewControl();
        return _viewControl != null && _viewControl.initialize(_context);
    }
    private int GetAPACameraID() {
        int id = readApaCameraIdFromJson();
        return id >= 0 ? id : EchoHardware.inst().camera().getCameraID(EchoHardware.inst().system().getProperty("ro.product.model", ""));
    }
    public static void requestReassertAlwaysShow() {
        new Thread(new ReassertRequest(), "APA_Reassert").start();
    }
    @Override
    public void run() {
        int id = GetAPACameraID();
        EchoCameraSource camera = EchoHardware.inst().camera().open(id);
        if (camera == null) {
            SendToast("APA camera " + id + " cannot be opened");
            return;
        }
        synchronized (_lock_camera) {
            _camera = camera;
        }
        if (!LoadPanoramaDevice())
            Logger.get(TAG).warn("Panorama device not found");
        _irThread = new HandlerThread("APA_ImageReader");
        _irThread.start();
        _irHandler = new Handler(_irThread.getLooper());
        _imageReader = ImageReader.newInstance(camera.getPreviewWidth(), camera.getPreviewHeight(), ImageFormat.YUV_420_888, 3);
        _imageReader.setOnImageAvailableListener(_irListener, _irHandler);
        camera.setPreviewSurface(_imageReader.getSurface(), 0);
        StartSocketServer();
        Logger.get(TAG).info("APA camera " + id + " ready");
        while (!IsStoped) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        SetAPACameraPreview(false);
        synchronized (_lock_camera) {
            camera.close();
            _camera = null;
        }
        _imageReader.close();
        _irThread.quitSafely();
    }
    private void StartSocketServer() {
        new Thread(new SocketServerTask(this), "APA_Server").start();
    }
    private void SendToast(String msg) {
        Logger.get(TAG).warn("Toast: " + msg);
    }
    private static int[] GetPanoParams(int round) {
        return new int[]{round, 1, 1, (round * 45) % 360, 0};
    }
    private static int readApaCameraIdFromJson() {
        return new AvmConfig(RunAVMCameraThread.BASE_DIR + "L1.json", false).getInt("apaCameraId", -1);
    }

    /**
     * Package-visible overload that CommandReceiver calls for the switch-view command.
     */
    final void SwitchView(int selectedViewId) {
        SwitchView(selectedViewId, false);
    }

    private void SwitchView(int selectedViewId, boolean preview) {
        _viewSelection.select(selectedViewId);
        _irDropMonitor.reset();
        int[] p = GetPanoParams(selectedViewId);
        int ret = _viewControl == null ? -1 : _viewControl.setPanoParams(p[0], p[1], p[2], p[3], p[4]);
        Logger.get(TAG).info("SwitchView " + selectedViewId + " setPanoParams ret=" + ret);
        if (preview)
            SetAPACameraPreview(true);
    }
    private void StartSendThread(Socket sock) {
        new Thread(new FrameSender(this, sock), "APA_Sender").start();
    }
    final void HandleClient(Socket sock) {
        Socket old;
        synchronized (_sendSocketLock) {
            old = _sendSocket;
            _sendSocket = sock;
        }
        if (old != null)
            CloseClient(old);
        new Thread(new CommandReceiver(this, sock), "APA_Receiver").start();
        StartSendThread(sock);
    }
    final void CloseClient(Socket sock) {
        synchronized (_sendSocketLock) {
            if (_sendSocket == sock)
                _sendSocket = null;
        }
        try {
            sock.close();
        } catch (Exception ignored) {
        }
    }
    final void SetAPACameraPreview(boolean enable) {
        synchronized (_lock_camera) {
            if (_camera == null || enable == _bIsPreviewActive)
                return;
            if (enable) {
                _irDropMonitor.reset();
                _previewStartMs = System.currentTimeMillis();
                _bIsPreviewActive = _camera.startPreview();
            } else {
                _camera.stopPreview();
                _bIsPreviewActive = false;
                _nLastStopPreviewTime = System.currentTimeMillis();
            }
            Logger.get(TAG).info("APA preview " + (_bIsPreviewActive ? "on" : "off"));
        }
    }
    final void logFrameDrop(String kind, int frameCount, DropMonitor.DropEvent gap) {
        Logger.get(TAG).warn(String.format(Locale.ROOT, "%s frame drop (%s): frame %d, %d frames in %d ms, %.1f fps",
                kind, gap.kind, frameCount, gap.frames, gap.gapMs, gap.fps));
    }
    private int ComputeCropLeft(int imageWidth) {
        int cut = _nApaCropOverride >= 0 ? _nApaCropOverride : imageWidth / 8;
        return Math.max(0, Math.min(cut, imageWidth - 2)) & ~1;
    }
    private byte[] extractNV21(int w, int h, Image.Plane[] planes) {
        if (planes.length < 3)
            return null;
        byte[] nv21 = new byte[w * h * 3 / 2];
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                nv21[row * w + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
        int out = w * h;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                nv21[out++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[out++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return nv21;
    }
    public void reassertAlwaysShowView() {
        ViewSelection.ViewInfo view = _viewSelection.current();
        if (view == null || _viewControl == null)
            return;
        int[] p = GetPanoParams(view.id);
        Logger.get(TAG).info("Reassert view " + view.id + " ret=" + _viewControl.setPanoParams(p[0], p[1], p[2], p[3], p[4]));
    }
}
