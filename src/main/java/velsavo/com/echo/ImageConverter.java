/*
 * Converts YUV_420_888 images whose chroma is already interleaved as in NV21 (pixel stride 2, rows
 * without padding) by copying; gives null for any other layout or format.
 */
package velsavo.com.echo;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

final class ImageConverter {
    private static final ImageConverter INSTANCE = new ImageConverter();

    static ImageConverter instance() {
        return INSTANCE;
    }

    byte[] toNv21(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int w = image.getWidth(), h = image.getHeight();
        if (image.getFormat() != ImageFormat.YUV_420_888 || planes.length != 3 || planes[0].getRowStride() != w
                || planes[0].getPixelStride() != 1 || planes[2].getPixelStride() != 2 || planes[2].getRowStride() != w)
            return null;
        ByteBuffer y = planes[0].getBuffer().duplicate(), v = planes[2].getBuffer().duplicate();
        if (y.remaining() < w * h || v.remaining() < w * h / 2 - 1)
            return null;
        byte[] nv21 = new byte[w * h * 3 / 2];
        y.get(nv21, 0, w * h);
        v.get(nv21, w * h, w * h / 2 - 1);
        ByteBuffer u = planes[1].getBuffer();
        nv21[nv21.length - 1] = u.get(u.position() + w * h / 2 - 2);
        return nv21;
    }
}
