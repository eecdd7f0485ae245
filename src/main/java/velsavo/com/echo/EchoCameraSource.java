/*
 * Camera source whose previews are addressed by preview id. Surfaces and textures are set, added
 * or removed per id, preview callbacks are turned on or off per id, and startPreview and
 * stopPreview control delivery. Frames reach FrameListener with their payload and size, and other
 * notices reach EventListener as an event code with two integers. close releases the source, and
 * most calls report success as a boolean.
 */
package velsavo.com.echo;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface EchoCameraSource {
    void setFrameListener(FrameListener listener);

    void setEventListener(EventListener listener);

    boolean enablePreviewCallback(int previewId);

    boolean disablePreviewCallback(int previewId);

    boolean setPreviewSurface(Surface surface, int previewId);

    boolean addPreviewSurface(Surface surface, int previewId);

    boolean rmPreviewSurface(Surface surface, int previewId);

    boolean setTexture(SurfaceTexture texture, int previewId);

    boolean addTexture(SurfaceTexture texture, int previewId);

    boolean rmTexture(SurfaceTexture texture, int previewId);

    boolean startPreview();

    boolean stopPreview();

    boolean setCameraFps(int fps);

    int getPreviewWidth();

    int getPreviewHeight();

    void close();

    interface FrameListener {
        void onFrame(EchoCameraSource source, byte[] payload, int width, int height, int format, int size, int previewId, long timestampMs);
    }

    interface EventListener {
        void onEvent(EchoCameraSource source, int event, int first, int second);
    }
}
