/*
 * Drives the APA live thread over TCP port 43770 once EchoMain is running. Commands are 32-byte
 * blocks with a code at offset 8 and an argument at offset 12. Frames come back as a 32-byte
 * header followed by the JPEG: length at 0, view at 8, width at 12, height at 16. The tests cover
 * one client streaming and switching views, reasserting the panorama parameters after they are
 * cleared, and the drop monitor's gap and window events, which are reached through reflection.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.bydauto.panorama.BYDAutoPanoramaDevice;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApaLiveTest {
    /**
     * The tests read panorama parameter PANO_PARAM_IDS[3] through this instance.
     */
    private static final BYDAutoPanoramaDevice PANORAMA = BYDAutoPanoramaDevice.getInstance(null);

    @Test
    public void clientGetsCroppedJpegFramesOfTheActiveView() throws Exception {
        startApa();
        Socket old = connect();
        Socket client = connect();
        // When the second client connects, the first one's stream ends, so read returns -1.
        assertEquals(-1, old.getInputStream().read());
        // The test relies on code 1 choosing the view and on code 2 with argument 1 starting
        // frames and with 0 stopping them.
        command(client, 1, 3);
        command(client, 2, 1);
        DataInputStream in = new DataInputStream(client.getInputStream());
        Bitmap image = frame(in, 3);
        assertEquals(1120, image.getWidth());
        assertEquals(720, image.getHeight());
        command(client, 1, 4);
        frame(in, 4);
        command(client, 2, 0);
        client.setSoTimeout(1000);
        // frame() skips frames of other views, so this passes only if no frame at all arrives for
        // a full second after the stop.
        assertThrows(SocketTimeoutException.class, () -> frame(in, 0));
        client.close();
    }

    @Test
    public void reassertReappliesTheCurrentView() throws Exception {
        startApa();
        Socket client = connect();
        command(client, 1, 2);
        // After view 2 is chosen, the parameter reads 90. It is then zeroed by hand, and the
        // reassert request must write 90 back from the current view.
        KeyEventMonitorTest.waitFor(() -> PANORAMA.get(BYDAutoPanoramaDevice.PANO_PARAM_IDS[3]) == 90);
        PANORAMA.setPanoParams(0, 0, 0, 0, 0);
        APALiveThread2.requestReassertAlwaysShow();
        KeyEventMonitorTest.waitFor(() -> PANORAMA.get(BYDAutoPanoramaDevice.PANO_PARAM_IDS[3]) == 90);
    }

    @Test
    public void dropMonitorReportsGapsAndSlowWindows() throws Exception {
        // Reads the private _irDropMonitor, then resets it so that the tick counts start from
        // zero.
        APALiveThread2.DropMonitor monitor = field(startApa(), "_irDropMonitor");
        monitor.reset();
        // Ticks 1 to 3 come quickly. The 120 ms pause makes tick 4 a "gap". Ticks 5 to 29 report
        // nothing. After the 1300 ms pause, tick 30 closes a "window" that counts all 30 ticks
        // since the reset.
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
        // The APA thread starts asynchronously, so the test waits for the static instance to be
        // published.
        KeyEventMonitorTest.waitFor(() -> APALiveThread2._instance != null);
        return APALiveThread2._instance;
    }

    private static Socket connect() throws Exception {
        // Tries up to 50 times, 100 ms apart, about 5 seconds in all, before it gives up.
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
        // All bytes other than the code and the argument stay zero.
        byte[] cmd = new byte[32];
        IntCodec.write(code, cmd, 8);
        IntCodec.write(argument, cmd, 12);
        socket.getOutputStream().write(cmd);
    }

    /** Reads frames until one of the view; checks its header's size against the JPEG's. */
    private static Bitmap frame(DataInputStream in, int view) throws Exception {
        byte[] header = new byte[32], jpeg;
        do {
            in.readFully(header);
            // The length at header offset 0 sizes the JPEG read. Frames of other views are still
            // read in full, which keeps the stream aligned on headers.
            in.readFully(jpeg = new byte[IntCodec.read(header, 0)]);
        } while (IntCodec.read(header, 8) != view);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The header's width at 12 and height at 16 must match the decoded JPEG.
        assertEquals(IntCodec.read(header, 12), image.getWidth());
        assertEquals(IntCodec.read(header, 16), image.getHeight());
        return image;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // The field is looked up on APALiveThread2 itself, and the unchecked cast returns it as
        // the caller's type.
        Field f = APALiveThread2.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
