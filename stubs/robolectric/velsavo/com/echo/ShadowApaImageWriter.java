/*
 * Host gap: Robolectric's ImageWriter has no producer side. This shadow dequeues a writable
 * YUV_420_888 image of the size of the ImageReader that owns the Surface and queues it to that reader.
 */
package velsavo.com.echo;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ImageWriter.class)
public class ShadowApaImageWriter {
    private ImageReader reader;

    /**
     * Ignores maxImages and format: images are never limited and are always YUV_420_888, while
     * Android throws once maxImages images are dequeued.
     */
    @Implementation
    protected static ImageWriter newInstance(Surface surface, int maxImages, int format) {
        ImageWriter writer = Shadow.newInstanceOf(ImageWriter.class);
        ((ShadowApaImageWriter) Shadow.extract(writer)).reader = ShadowApaImageReader.READERS.get(surface);
        return writer;
    }

    @Implementation
    protected Image dequeueInputImage() {
        return new FakeImage(reader.getWidth(), reader.getHeight());
    }

    @Implementation
    protected void queueInputImage(Image image) {
        ((ShadowApaImageReader) Shadow.extract(reader)).queue(image);
    }

    @Implementation
    protected void close() {
        reader = null;
    }

    /** A YUV_420_888 image laid out as NV21: Y, then V and U interleaved (pixel stride 2). */
    static final class FakeImage extends Image {
        private final int w, h;
        private final Plane[] planes;

        FakeImage(int w, int h) {
            this.w = w;
            this.h = h;
            byte[] vu = new byte[w * h / 2];
            planes = new Plane[]{plane(ByteBuffer.allocate(w * h), w, 1),
                plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), w, 2),
                plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), w, 2)};
        }

        private static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            return new Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return pixelStride; }
                public ByteBuffer getBuffer() { return buffer; }
            };
        }

        public int getFormat() { return ImageFormat.YUV_420_888; }
        public int getWidth() { return w; }
        public int getHeight() { return h; }
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public Plane[] getPlanes() { return planes; }
        /**
         * Empty, so the planes stay readable after close, unlike Android, where a closed Image
         * throws IllegalStateException.
         */
        public void close() { }
    }
}
