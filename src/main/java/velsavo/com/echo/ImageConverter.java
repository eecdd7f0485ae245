/*
 * Converts YUV_420_888 images to NV21.
 */
package velsavo.com.echo;

import android.media.Image;

final class ImageConverter {
    private static final ImageConverter INSTANCE = new ImageConverter();

    static ImageConverter instance() {
        return INSTANCE;
    }

    byte[] toNv21(Image image) {
        return null;
    }
}
