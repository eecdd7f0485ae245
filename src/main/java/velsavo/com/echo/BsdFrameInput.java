/*
 * Cuts the left and right BSD inputs from a camera frame: the left and right halves of the NV21
 * frame, each scaled (nearest pixel) to a size x size NV21 picture.
 */
package velsavo.com.echo;

final class BsdFrameInput {
    boolean fill(byte[] nv21, int w, int h, byte[] left, byte[] right, int size) {
        if (w < 4 || h < 2 || nv21.length < w * h * 3 / 2 || left.length < size * size * 3 / 2 || right.length < left.length)
            return false;
        scale(nv21, w, h, 0, left, size);
        scale(nv21, w, h, w / 2, right, size);
        return true;
    }

    private static void scale(byte[] src, int w, int h, int x0, byte[] dst, int size) {
        for (int y = 0; y < size; y++) {
            int sy = y * h / size;
            for (int x = 0; x < size; x++) {
                int sx = x0 + x * (w / 2) / size;
                dst[y * size + x] = src[sy * w + sx];
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int s = w * h + (sy / 2) * w + (sx & ~1), d = size * size + (y / 2) * size + x;
                    dst[d] = src[s];
                    dst[d + 1] = src[s + 1];
                }
            }
        }
    }
}
