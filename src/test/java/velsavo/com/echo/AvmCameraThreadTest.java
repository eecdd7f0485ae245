/*
 * Tests AVMGpuCameraThread through its command socket and its fields. It covers command replies
 * and Exit, the filling of the view buffers and data dumps, the camera self tests writing their
 * files, and an injected speed overriding the vehicle speed until it expires. Each test takes the
 * running thread from EchoTestSupport.avm() and a client from avmClient(). Replies are read as
 * text of the form "type payload".
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static velsavo.com.echo.EchoTestSupport.intBody;
import static velsavo.com.echo.EchoTestSupport.read;
import static velsavo.com.echo.EchoTestSupport.send;
import static velsavo.com.echo.KeyEventMonitorTest.waitFor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.bydauto.BYDAutoEventValue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvmCameraThreadTest {
    /**
     * Toast replies begin with this ordinal.
     */
    private static final int TOAST = AVMGpuCameraThread.ResultType.Toast.ordinal();

    @Test
    public void commandSocketAnswersAndStopsOnExit() throws Exception {
        AVMGpuCameraThread avm = EchoTestSupport.avm();
        Socket client = EchoTestSupport.avmClient();
        send(client, AVMGpuCameraThread.CommandType.RegisterSendback.ordinal(), new byte[0]);
        // Code 99 matches no command. The GetCameraInfo reply still arrives afterwards, so an
        // unknown code does not end the session.
        send(client, 99, new byte[0]);
        send(client, AVMGpuCameraThread.CommandType.GetCameraInfo.ordinal(), new byte[0]);
        String info = read(client);
        assertTrue(info.startsWith(AVMGpuCameraThread.CommandType.GetCameraInfo.ordinal() + " "));
        // The reply is the ordinal, a space, then JSON. substring(2) holds only while that ordinal
        // is a single digit.
        JSONObject json = new JSONObject(info.substring(2));
        assertEquals(1, json.getInt("cameraId"));
        assertEquals(1280, json.getInt("width"));
        avm.SendToast("hello");
        assertEquals(TOAST + " hello", read(client));
        send(client, AVMGpuCameraThread.CommandType.SetTurningState.ordinal(), intBody(1));
        // The command is handled on the AVM thread, so the test polls until the field changes.
        waitFor(() -> avm._nTurningState == 1);

        // Exit must close the socket, seen as read returning -1, and end the thread within 3
        // seconds.
        send(client, AVMGpuCameraThread.CommandType.Exit.ordinal(), new byte[0]);
        assertEquals(-1, client.getInputStream().read());
        avm.join(3000);
        assertTrue(!avm.isAlive());
    }

    @Test
    public void cameraFramesFillTheViewBuffersAndDumps() throws Exception {
        AVMGpuCameraThread avm = EchoTestSupport.avm();
        int frames = avm._nAVMFrameCount;
        // The test waits for more than two new frames so that the view buffers have been filled.
        // The back buffer is a 1280 x 720 NV21 image of 1280 * 720 * 3 / 2 = 1382400 bytes, and
        // the front buffer stays null.
        waitFor(() -> avm._nAVMFrameCount > frames + 2);
        assertEquals(1280 * 720 * 3 / 2, avm._YUV_Back.length);
        assertNotNull(avm._YUV_Left);
        assertEquals(null, avm._YUV_Front);
        try (Socket client = EchoTestSupport.avmClient()) {
            send(client, AVMGpuCameraThread.CommandType.DumpData.ordinal(), new byte[0]);
            File dump = new File(RunAVMCameraThread.BASE_DIR + "Dump/");
            // The dump is finished once the flag is cleared and the Dump folder holds at least
            // three files.
            waitFor(() -> !avm._bShouldDumpData && dump.list() != null && dump.list().length >= 3);
        }
    }

    @Test
    public void cameraSelfTestsWriteTheirImages() throws Exception {
        AVMGpuCameraThread avm = EchoTestSupport.avm();
        File yuv = new File(RunAVMCameraThread.LOG_DIR, "yuv_1_6.dat");
        // Deleting the file first makes the length check count only this run's output.
        yuv.delete();
        assertEquals(1, avm.AutoTestCameraID(1, 6));
        // 1280 * 720 * 2 - 2 = 1843198 bytes.
        assertEquals(1280 * 720 * 2 - 2, yuv.length());
        assertEquals(1280, image(RunAVMCameraThread.LOG_DIR + "AVM_1_6.jpg").getWidth());
        assertTrue(avm.TestCameraByID_5(30, 1280 * 720));
        assertEquals(720, image(RunAVMCameraThread.BASE_DIR + "Calibration/AVM_0.jpg").getHeight());
        assertEquals(1, avm.AutoTestCameraID_5());
    }

    private static Bitmap image(String path) throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void injectedSpeedHoldsUntilItExpires() throws Exception {
        AVMGpuCameraThread avm = EchoTestSupport.avm();
        // Clearing the flag lets the speed device's value reach _fSpeed again.
        avm._bSpeedInjected = false;
        BYDAutoEventValue speed = new BYDAutoEventValue();
        speed.intValue = 37;
        BYDInfos.Inst().getBYDSpeed().set(new int[]{BydSpeedDevice.SPEED}, speed);
        waitFor(() -> avm._fSpeed == 37);
        try (Socket client = EchoTestSupport.avmClient()) {
            // Speed 80 sent by command overrides the vehicle's 37.
            send(client, AVMGpuCameraThread.CommandType.Speed.ordinal(), intBody(80));
            waitFor(() -> avm._fSpeed == 80);
        }
        speed.intValue = 38;
        BYDInfos.Inst().getBYDSpeed().set(new int[]{BydSpeedDevice.SPEED}, speed);
        // The vehicle speed changes to 38 while the injection is unexpired, so _fSpeed stays 80.
        // Once the expiry is set 1 ms in the past, the next call falls back to the vehicle's 38.
        avm.expireInjectedSpeed();
        assertEquals(80, avm._fSpeed, 0);
        avm._nSpeedInjectExpire = System.currentTimeMillis() - 1;
        avm.expireInjectedSpeed();
        assertEquals(38, avm._fSpeed, 0);
    }
}
