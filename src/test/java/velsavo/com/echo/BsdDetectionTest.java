/*
 * Drives blind-spot detection end to end with a synthetic camera frame file and the AVM command
 * socket. frame() writes an NV21 image whose two halves have chosen colors and points
 * carcamera.frameFile at it. expect() reads replies until the wanted one arrives. The test runs
 * compute source 0 locally, source 1 with a PhoneStandIn process, and source 2 over a USB link on
 * port 43790 that receives control text and JPEG frames. It then checks FCP and ends back on
 * source 0 with the frame property cleared.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static velsavo.com.echo.EchoTestSupport.intBody;
import static velsavo.com.echo.EchoTestSupport.send;

import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BsdDetectionTest {
    /**
     * All synthetic frames are 1280 x 720.
     */
    private static final int W = 1280, H = 720;
    private static final int BSD = AVMGpuCameraThread.ResultType.BSDResult.ordinal(), TOAST = 1,
            FCP = AVMGpuCameraThread.ResultType.FCP.ordinal(), PHONE = AVMGpuCameraThread.ResultType.PhoneResult.ordinal();

    @Test
    public void alarmsFromEachComputeSourceAndFcp() throws Exception {
        System.setProperty("echo.probe.panoSdk", "/absent");
        AVMGpuCameraThread avm = EchoTestSupport.restartAvm();
        Socket client = EchoTestSupport.avmClient();
        command(client, AVMGpuCameraThread.CommandType.RegisterSendback, 0);
        command(client, AVMGpuCameraThread.CommandType.SetComputeSource, 0);
        command(client, AVMGpuCameraThread.CommandType.SetBSDFunction, 1);
        frame(76, 85, 255, 128, 128, 128);             // red on the left
        // The body of the left alarm must read as int 2.
        expect(client, BSD + " 2");
        command(client, AVMGpuCameraThread.CommandType.SetTurningState, 1);
        frame(128, 128, 128, 76, 85, 255);             // red on the right
        // With the turning state set to 1, the right alarm must read 0x104, which is 260 as a
        // decimal int.
        expect(client, BSD + " " + 0x104);
        frame(128, 128, 128, 128, 128, 128);
        Thread.sleep(300);
        // A neutral grey frame follows. The 300 ms pause and the "none" check confirm that the
        // alarms stop.
        expect(client, "none");

        command(client, AVMGpuCameraThread.CommandType.SetComputeSource, 1);
        frame(200, 128, 128, 128, 128, 128);           // bright on the left, for the phone
        // PhoneStandIn runs in its own JVM from target/classes, so the main classes must be
        // compiled first.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                PhoneStandIn.class.getName()).start();
        expect(client, TOAST + " 手机算力已连接");
        expect(client, PHONE + " " + (0x1002 | 0x100));
        avm._phoneSender.handleResult(new byte[]{(byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0});
        phone.destroy();
        expect(client, TOAST + " 手机算力已断开");

        command(client, AVMGpuCameraThread.CommandType.SetComputeSource, 2);
        Socket usb = new Socket("localhost", 43790);
        // The profile JSON is forwarded to the USB peer as a CTL1 packet. A BSD1 frame 416 pixels
        // wide follows.
        send(client, AVMGpuCameraThread.CommandType.RefreshBSDProfile.ordinal(), "{\"zone\":3}".getBytes());
        assertEquals("CTL1 {\"zone\":3}", control(usb));
        String bsd = packet(usb);
        assertEquals("BSD1 416", bsd.substring(0, 8));
        usb.close();
        // A fresh USB connection is sent the current profile again before anything else.
        usb = new Socket("localhost", 43790);
        assertEquals("CTL1 {\"zone\":3}", control(usb));
        usb.close();

        command(client, AVMGpuCameraThread.CommandType.SetBSDFunction, 0);
        command(client, AVMGpuCameraThread.CommandType.Speed, 0);
        // _nRunFCP is set directly. With both halves at Y 230, an FCP result of 1 must come back.
        avm._nRunFCP = 1;
        frame(230, 128, 128, 230, 128, 128);
        expect(client, FCP + " 1");
        avm._nRunFCP = 0;
        command(client, AVMGpuCameraThread.CommandType.SetComputeSource, 0);
        // The thread applies the source change asynchronously, so the test waits before it clears
        // the frame property.
        KeyEventMonitorTest.waitFor(() -> avm._nComputeSource == 0);
        System.clearProperty("carcamera.frameFile");
    }

    private static void command(Socket client, AVMGpuCameraThread.CommandType type, int arg) throws Exception {
        send(client, type.ordinal(), intBody(arg));
    }

    /** Writes the camera's frame: (y, u, v) on the left half, (yr, ur, vr) on the right. */
    private static void frame(int y, int u, int v, int yr, int ur, int vr) throws Exception {
        // NV21 is W * H luma bytes followed by interleaved V, U pairs at half resolution, each
        // chroma row W bytes long. In that region, an offset modulo W below W / 2 lies in the left
        // half; for example, offset 640 starts the right half.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) nv21[i] = (byte) (i % W < W / 2 ? y : yr);
        for (int i = W * H; i < nv21.length; i += 2) {
            boolean left = (i - W * H) % W < W / 2;
            nv21[i] = (byte) (left ? v : vr);
            nv21[i + 1] = (byte) (left ? u : ur);
        }
        File file = new File(RunAVMCameraThread.BASE_DIR, "frame.nv21");
        Files.write(file.toPath(), nv21);
        // Points the camera source at the file just written.
        System.setProperty("carcamera.frameFile", file.getPath());
    }

    /** Reads until the message "type value" (a text for toasts, else the int body) comes; "none"
     *  reads until nothing more comes within 400 ms and fails on a BSD alarm after the first. */
    private static void expect(Socket client, String expected) throws Exception {
        // "none" waits 400 ms per read, and anything else waits up to 5 seconds.
        client.setSoTimeout(expected.equals("none") ? 400 : 5000);
        for (int i = 0; ; i++) {
            String message;
            try {
                message = EchoTestSupport.read(client);
            } catch (SocketTimeoutException e) {
                if (expected.equals("none")) return;
                throw e;
            }
            // Toast replies are compared as text. Other replies take their type from the first
            // character and an int from the body's first four bytes. ISO-8859-1 turns each
            // character back into one byte.
            String value = message.startsWith(TOAST + " ") ? message
                    : message.charAt(0) + " " + IntCodec.read(message.substring(2).getBytes("ISO-8859-1"), 0);
            if (value.equals(expected)) return;
            // In "none" mode, messages 0 to 3 are passed over, and a fifth message fails the test.
            if (expected.equals("none") && i > 3) throw new AssertionError("alarm without target: " + value);
        }
    }

    /** The next control packet; frames may come before it. */
    private static String control(Socket usb) throws Exception {
        String p;
        while ((p = packet(usb)).startsWith("BSD1")) ;
        return p;
    }

    /** A USB packet: a control line as "CTL1 text", a frame as "BSD1 width" after its JPEG decodes. */
    private static String packet(Socket usb) throws Exception {
        DataInputStream in = new DataInputStream(usb.getInputStream());
        // A 48-byte head holds the magic at 0, the body length at 8 and, for frames, the width at
        // 12.
        byte[] head = new byte[48];
        in.readFully(head);
        String magic = new String(head, 0, 4);
        byte[] body = new byte[IntCodec.read(head, 8)];
        in.readFully(body);
        if (magic.equals("CTL1")) return magic + " " + new String(body);
        // A frame's head width must match its decoded JPEG.
        assertEquals(IntCodec.read(head, 12), BitmapFactory.decodeByteArray(body, 0, body.length).getWidth());
        return magic + " " + IntCodec.read(head, 12);
    }
}
