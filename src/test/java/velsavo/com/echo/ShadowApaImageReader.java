/*
 * Host gap: Robolectric's ImageReader gives images without YUV planes, so tests queue fake images
 * here and acquireLatestImage hands them out (null when none is queued).
 */
package velsavo.com.echo;

import android.media.Image;
import android.media.ImageReader;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowApaImageReader extends ShadowImageReader {
    static final Queue<Image> IMAGES = new ConcurrentLinkedQueue<>();

    @Implementation
    protected Image acquireLatestImage() {
        return IMAGES.poll();
    }
}
