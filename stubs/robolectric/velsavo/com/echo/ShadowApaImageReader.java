/*
 * Host gap: Robolectric's ImageReader gets no YUV images from its Surface. This shadow knows the
 * reader of each Surface, keeps the newest image that ShadowApaImageWriter queues for it and calls
 * its listener on the listener's handler; acquireLatestImage hands that image out once.
 */
package velsavo.com.echo;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowApaImageReader extends ShadowImageReader {
    static final Map<Surface, ImageReader> READERS = new ConcurrentHashMap<>();
    private final AtomicReference<Image> latest = new AtomicReference<>();
    @RealObject
    private ImageReader real;
    private volatile ImageReader.OnImageAvailableListener listener;
    private volatile Handler handler;

    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, real);
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    void queue(Image image) {
        latest.set(image);
        ImageReader.OnImageAvailableListener l = listener;
        if (l != null) handler.post(() -> l.onImageAvailable(real));
    }

    @Implementation
    protected void close() {
        listener = null;
        latest.set(null);
        READERS.values().remove(real);
        super.close();
    }

    @Implementation
    protected Image acquireLatestImage() {
        return latest.getAndSet(null);
    }
}
