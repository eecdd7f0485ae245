/*
 * Tests GpuViewMap's frame entry points and its private decoder. The first test checks sizes, one
 * sampled pixel, timestamps and the null results for an out-of-range view or an oversized width.
 * The second calls decode through reflection with byte arrays built by frame(). One array is
 * valid, and each of the others breaks one framing rule and must decode to null.
 */
package com.velsavo.adas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpuViewMapTest {
    @Test
    public void framesComeDecodedFromTheEngine() {
        // A 4 x 2 output with 32 pixel bytes means 4 bytes per pixel, so the first row's last
        // pixel starts at byte 3 * 4 = 12. Its low two bytes are read as a little-endian 16-bit
        // value. Legacy frames carry timestamp 0.
        GpuViewMap.DecodedFrame legacy = GpuViewMap.legacy(0, 4, 2);
        assertEquals(1280, legacy.srcWidth);
        assertEquals(4, legacy.width);
        assertEquals(32, legacy.pixels.length);
        assertEquals(0, legacy.timestamp);
        // the last pixel of the first row samples source x 960 (3/4 of 1280), y 0
        assertEquals(960, (legacy.pixels[12] & 0xff) | (legacy.pixels[13] & 0xff) << 8);

        // Unlike legacy frames, driver frames must carry a positive timestamp.
        GpuViewMap.DecodedFrame driver = GpuViewMap.driver(3, 2, 2);
        assertTrue(driver.timestamp > 0);
        assertEquals(640, (driver.pixels[0] & 0xff) | (driver.pixels[1] & 0xff) << 8);
        assertNotNull(GpuViewMap.detection(8, 8, 2));
        // View 9 is refused by driver(), and a width of 5000 is refused by legacy().
        assertNull(GpuViewMap.driver(9, 2, 2));
        assertNull(GpuViewMap.legacy(0, 5000, 1));
    }

    @Test
    public void decodeRefusesWrongFraming() throws Exception {
        // decode is private and static, so it is called through reflection with a null receiver to
        // feed it raw byte arrays.
        Method decode = GpuViewMap.class.getDeclaredMethod("decode", byte[].class);
        decode.setAccessible(true);
        // A GVM2 frame with a 2 x 2 source, a 1 x 1 output, timestamp 5 and 4 zero pixel bytes
        // decodes to exactly those four zero bytes.
        byte[] good = frame("GVM2", 2, 2, 1, 1, 5L, 4);
        assertArrayEquals(new byte[4], ((GpuViewMap.DecodedFrame) decode.invoke(null, good)).pixels);
        // new byte[19] is one byte short of the 20-byte header of magic and four ints.
        byte[][] bad = {
            null,
            new byte[19],
            frame("GVM3", 2, 2, 1, 1, -1, 4),
            frame("GVM2", 2, 2, 1, 1, -1, 0),         // shorter than the GVM2 header
            frame("GVM1", 1, 2, 1, 1, -1, 4),         // source too small
            frame("GVM1", 2, 2, 4097, 1, -1, 4),      // output too large
            frame("GVM1", 2, 2, 1, 1, -1, 8),         // length mismatch
            frame("GVM2", 2, 2, 1, 1, 0L, 4),         // timestamp not positive
        };
        for (byte[] b : bad) {
            // The cast passes null as the single argument rather than as the whole argument array.
            assertNull(decode.invoke(null, (Object) b));
        }
    }

    /**
     * Builds a little-endian frame: 4-byte magic, source width and height, output width and
     * height, then an 8-byte timestamp only when ts >= 0, then pixelBytes zero bytes. A negative
     * ts omits the timestamp, which gives GVM1-style frames and a truncated GVM2. For example,
     * ("GVM2", 2, 2, 1, 1, 5L, 4) allocates 20 + 8 + 4 = 32 bytes.
     */
    private static byte[] frame(String magic, int sw, int sh, int w, int h, long ts, int pixelBytes) {
        ByteBuffer b = ByteBuffer.allocate(20 + (ts >= 0 ? 8 : 0) + pixelBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put(magic.getBytes()).putInt(sw).putInt(sh).putInt(w).putInt(h);
        if (ts >= 0) b.putLong(ts);
        return b.array();
    }
}
