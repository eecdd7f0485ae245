/*
 * Host gap: YuvImage.compressToJpeg returns false under Robolectric. This shadow converts the NV21
 * rectangle to ARGB and compresses it with Bitmap.compress. Used by the tests and the launcher.
 */
package velsavo.com.echo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    /**
     * Assumes NV21 rows exactly width bytes long and ignores the format and strides; Android also
     * handles YUY2 and rejects a rect outside the image.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int uv = w * h + (y / 2) * w + (x & ~1);
                int l = nv21[y * w + x] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | clamp(l + 1.402 * v) << 16
                        | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
