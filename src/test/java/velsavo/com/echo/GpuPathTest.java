package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velsavo.com.echo.EchoTestSupport.read;
import static velsavo.com.echo.EchoTestSupport.send;
import static velsavo.com.echo.KeyEventMonitorTest.waitFor;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpuPathTest {
    @Test
    public void probeReadsItsFiles() throws Exception {
        File pano = File.createTempFile("pano", ".conf"), boot = File.createTempFile("boot", ".log");
        System.setProperty("echo.probe.panoSdk", pano + ".absent");
        System.setProperty("echo.probe.bootLog", boot + ".absent");
        assertEquals("none", CameraArchProbe.detect().arch);
        Files.writeString(boot.toPath(), "[1.2] PanoArch: mt8666 (cpu)\n");
        System.setProperty("echo.probe.bootLog", boot.getPath());
        CameraArchProbe.ProbeResult cpu = CameraArchProbe.detect();
        assertEquals("mt8666", cpu.arch);
        assertFalse(cpu.supported);
        Files.writeString(pano.toPath(), "arch=gles3\ngpu_capture=1\n");
        System.setProperty("echo.probe.panoSdk", pano.getPath());
        assertTrue(CameraArchProbe.detect().supported);
    }

    @Test
    public void gpuFramesReachTheirConsumersAndDisplayRequestsAnswer() throws Exception {
        File pano = File.createTempFile("pano", ".conf");
        Files.writeString(pano.toPath(), "arch=gles3\ngpu_capture=1\n");
        System.setProperty("echo.probe.panoSdk", pano.getPath());
        AVMGpuCameraThread gpu = EchoTestSupport.restartAvm();
        waitFor(() -> gpu._gpuActive && gpu._YUV_BSD_L[0] == (byte) 1001 && gpu._YUV_BSD_R[0] == (byte) 1002);

        gpu._gpuYuvQueue.submit(1001, new byte[3], 1, 1, 1, 1);
        waitFor(() -> gpu._gpuYuvFailure.contains("BSD frame 1001 has 3 bytes"));
        gpu._gpuPixelQueue.submit(1001, new byte[3], 1, 1, 1, 1);
        waitFor(() -> ShadowLog.getLogsForTag(AVMGpuCameraThread.TAG).stream().anyMatch(l -> l.msg.startsWith("GPU_COMPAT_PIXEL_FAILED")));

        try (Socket client = EchoTestSupport.avmClient()) {
            int type = AVMGpuCameraThread.CommandType.DriverView.ordinal();
            send(client, type, "{\"gpuDisplay\":{\"view\":2,\"show\":true}}".getBytes());
            JSONObject shown = new JSONObject(read(client).substring(3));
            assertTrue(shown.getBoolean("shown"));
            assertEquals(640, shown.getInt("width"));
            send(client, type, "{\"gpuDisplay\":{\"view\":3}}".getBytes());
            assertFalse(new JSONObject(read(client).substring(3)).getBoolean("ok"));
            send(client, type, "{\"gpuDisplay\":{\"view\":2,\"show\":false}}".getBytes());
            assertFalse(new JSONObject(read(client).substring(3)).getBoolean("shown"));
        }
    }
}
