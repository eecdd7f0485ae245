package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.bydauto.panorama.BYDAutoPanoramaDevice;
import android.media.Image;
import android.media.ImageReader;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApaLiveTest {
    private static final BYDAutoPanoramaDevice PANORAMA = BYDAutoPanoramaDevice.getInstance(null);

    @Test
    public void clientGetsCroppedJpegFramesOfTheActiveView() throws Exception {
        APALiveThread2 apa = startApa();
        Socket old = connect();
        Socket client = connect();
        assertEquals(-1, old.getInputStream().read());
        command(client, 1, 3);
        command(client, 2, 1);
        KeyEventMonitorTest.waitFor(() -> PANORAMA.get(BYDAutoPanoramaDevice.PANO_PARAM_IDS[3]) == 135);

        ImageReader.OnImageAvailableListener listener = field(apa, "_irListener");
        ImageReader reader = ImageReader.newInstance(64, 32, ImageFormat.YUV_420_888, 2);
        DataInputStream in = new DataInputStream(client.getInputStream());
        for (boolean interleaved : new boolean[]{true, false}) {
            ShadowApaImageReader.IMAGES.add(new FakeImage(64, 32, interleaved));
            listener.onImageAvailable(reader);
            byte[] header = new byte[32];
            in.readFully(header);
            assertEquals(3, IntCodec.read(header, 8));
            assertEquals(56, IntCodec.read(header, 12));
            byte[] jpeg = new byte[IntCodec.read(header, 0)];
            in.readFully(jpeg);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(56, image.getWidth());
            assertEquals(32, image.getHeight());
            assertTrue(Math.abs((image.getPixel(20, 10) & 0xff) - 200) < 8);
        }
        command(client, 1, 4);
        client.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, () -> in.readFully(new byte[32]));
        command(client, 2, 0);
        client.close();
    }

    @Test
    public void reassertReappliesTheCurrentView() throws Exception {
        startApa();
        Socket client = connect();
        command(client, 1, 2);
        KeyEventMonitorTest.waitFor(() -> PANORAMA.get(BYDAutoPanoramaDevice.PANO_PARAM_IDS[3]) == 90);
        PANORAMA.setPanoParams(0, 0, 0, 0, 0);
        APALiveThread2.requestReassertAlwaysShow();
        KeyEventMonitorTest.waitFor(() -> PANORAMA.get(BYDAutoPanoramaDevice.PANO_PARAM_IDS[3]) == 90);
    }

    @Test
    public void dropMonitorReportsGapsAndSlowWindows() throws Exception {
        APALiveThread2.DropMonitor monitor = field(startApa(), "_irDropMonitor");
        monitor.reset();
        assertNull(monitor.tick());
        monitor.tick();
        monitor.tick();
        Thread.sleep(120);
        assertEquals("gap", monitor.tick().kind);
        for (int i = 0; i < 25; i++) assertNull(monitor.tick());
        Thread.sleep(1300);
        APALiveThread2.DropMonitor.DropEvent window = monitor.tick();
        assertEquals("window", window.kind);
        assertEquals(30, window.frames);
        assertNull(monitor.tick());
    }

    private static APALiveThread2 startApa() throws Exception {
        EchoTestSupport.startMain();
        KeyEventMonitorTest.waitFor(() -> APALiveThread2._instance != null);
        return APALiveThread2._instance;
    }

    private static Socket connect() throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                Socket socket = new Socket("localhost", 43770);
                Thread.sleep(100);
                return socket;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no APA server");
    }

    private static void command(Socket socket, int code, int argument) throws Exception {
        byte[] cmd = new byte[32];
        IntCodec.write(code, cmd, 8);
        IntCodec.write(argument, cmd, 12);
        socket.getOutputStream().write(cmd);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = APALiveThread2.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** A grey YUV_420_888 image, chroma interleaved as in NV21 or in separate planes. */
    static final class FakeImage extends Image {
        private final int w, h;
        private final Plane[] planes;

        FakeImage(int w, int h, boolean interleaved) {
            this.w = w;
            this.h = h;
            byte[] y = new byte[w * h];
            Arrays.fill(y, (byte) 200);
            byte[] chroma = new byte[interleaved ? w * h / 2 : w * h / 4];
            Arrays.fill(chroma, (byte) 128);
            int stride = interleaved ? 2 : 1;
            planes = new Plane[]{plane(ByteBuffer.wrap(y), w, 1),
                plane(ByteBuffer.wrap(chroma, interleaved ? 1 : 0, chroma.length - (interleaved ? 1 : 0)).slice(), w / 2 * stride, stride),
                plane(ByteBuffer.wrap(chroma, 0, chroma.length - (interleaved ? 1 : 0)).slice(), w / 2 * stride, stride)};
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
        public void close() { }
    }
}
