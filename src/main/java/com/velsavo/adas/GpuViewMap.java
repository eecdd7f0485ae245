/*
 * Decodes view-map frames from three native calls into immutable DecodedFrame objects. Each public
 * method passes its arguments to a native method and hands the returned byte array to decode.
 * decode checks the GVM1/GVM2 magic, the dimensions and the exact total length before copying the
 * pixel bytes, and returns null on any failure instead of throwing. The native library loads once,
 * when the class initializes.
 */
package com.velsavo.adas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GPU view-map frames from libL1Detect. Methods return null when the native
 * payload is missing or malformed.
 */
public final class GpuViewMap {
    static { System.loadLibrary("L1Detect"); }
    private GpuViewMap() {}

    /** A decoded view-map frame. */
    public static final class DecodedFrame {
        /**
         * offsetX and offsetY are always 0 for a frame built by decode; only withOffset produces
         * other values.
         */
        public final int srcWidth, srcHeight, width, height, offsetX, offsetY;
        public final long timestamp;
        public final byte[] pixels; // width*height*4 bytes

        private DecodedFrame(int srcWidth, int srcHeight, int width, int height,
                             byte[] pixels, int offsetX, int offsetY, long timestamp) {
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.timestamp = timestamp;
        }

        /**
         * Returns a new frame with the given offsets and timestamp; the pixels array is passed by
         * reference, so both frames share the same bytes.
         */
        public DecodedFrame withOffset(int dx, int dy, long t) {
            return new DecodedFrame(srcWidth, srcHeight, width, height, pixels, dx, dy, t);
        }
    }

    /** Legacy view-map frame, or null. */
    public static DecodedFrame legacy(int carState, int cropW, int cropH) {
        return decode(nativeLegacy(carState, cropW, cropH));
    }

    /** Detection view-map frame, or null. */
    public static DecodedFrame detection(int width, int height, int scope) {
        return decode(nativeDetection(width, height, scope));
    }

    /** Driver view-map frame, or null. */
    public static DecodedFrame driver(int channel, int width, int height) {
        return decode(nativeDriver(channel, width, height));
    }

    /** Bounds-checked decode of the {@code GVM1}/{@code GVM2} framing. */
    private static DecodedFrame decode(byte[] b) {
        // 20 bytes is the smallest valid message: a 4-byte magic plus four little-endian ints.
        if (b == null || b.length < 20 || b[0] != 'G' || b[1] != 'V' || b[2] != 'M'
                || (b[3] != '1' && b[3] != '2'))
            return null;
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(4);
        int srcWidth = buf.getInt(), srcHeight = buf.getInt();
        int width = buf.getInt(), height = buf.getInt();
        boolean v2 = b[3] == '2';
        // GVM2 adds an 8-byte timestamp, so its header is 28 bytes; the four ints were already
        // safe to read because the length is at least 20.
        if (b.length < (v2 ? 28 : 20)) return null;
        long timestamp = v2 ? buf.getLong() : 0;
        // Source size must be 2 to 16383 on each side and output size 1 to 4096, which keeps
        // width*height*4 at most 67,108,864 and within int range.
        if (srcWidth < 2 || srcHeight < 2 || srcWidth > 16383 || srcHeight > 16383
                || width <= 0 || height <= 0 || width > 4096 || height > 4096)
            return null;
        // The length must match exactly, for example GVM2 with width 2 and height 1 needs 28 +
        // 2*1*4 = 36 bytes; a GVM2 timestamp must also be positive.
        if (b.length != (long) (v2 ? 28 : 20) + (long) width * height * 4
                || (v2 && timestamp <= 0))
            return null;
        byte[] pixels = new byte[width * height * 4];
        // The length check above guarantees the remaining bytes equal the pixel array size, so
        // this read consumes the payload exactly.
        buf.get(pixels);
        return new DecodedFrame(srcWidth, srcHeight, width, height, pixels, 0, 0, timestamp);
    }

    private static native byte[] nativeLegacy(int carState, int cropW, int cropH);
    private static native byte[] nativeDetection(int width, int height, int scope);
    private static native byte[] nativeDriver(int channel, int width, int height);
}
