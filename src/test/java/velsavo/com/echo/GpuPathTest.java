/*
 * Covers two parts of the GPU capture path. The first is CameraArchProbe.detect, which reads the
 * files named by the properties echo.probe.panoSdk and echo.probe.bootLog. The second is a
 * restarted AVM thread with GPU capture on. That thread fills the BSD buffers, reports frames of
 * the wrong size, and answers gpuDisplay requests over the AVM socket.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velsavo.com.echo.KeyEventMonitorTest.waitFor;

import com.velsavo.adas.GpuViewMap;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpuPathTest {
    @Test
    public void probeReadsItsFiles() throws Exception {
        File pano = File.createTempFile("pano", ".conf"), boot = File.createTempFile("boot", ".log");
        // The ".absent" names point at files that do not exist, so detect sees neither file and
        // reports "none".
        System.setProperty("echo.probe.panoSdk", pano + ".absent");
        System.setProperty("echo.probe.bootLog", boot + ".absent");
        assertEquals("none", CameraArchProbe.detect().arch);
        // A boot-log arch marked "(cpu)" gives arch mt8666 but not supported. A pano config with
        // arch=gles3 and gpu_capture=1 then makes it supported.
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
        // The property is set before the restart, so the AVM thread started there can read it.
        System.setProperty("echo.probe.panoSdk", pano.getPath());
        AVMGpuCameraThread gpu = EchoTestSupport.restartAvm();
        // (byte) 1001 is 1001 - 4 × 256 = -23, and (byte) 1002 is -22.
        waitFor(() -> gpu._gpuActive && gpu._YUV_BSD_L[0] == (byte) 1001 && gpu._YUV_BSD_R[0] == (byte) 1002);

        // The frame claims 1 × 1 but carries 3 bytes. The YUV queue records the size in
        // _gpuYuvFailure, and the pixel queue logs GPU_COMPAT_PIXEL_FAILED under
        // AVMGpuCameraThread.TAG.
        gpu._gpuYuvQueue.submit(1001, new byte[3], 1, 1, 1, 1);
        waitFor(() -> gpu._gpuYuvFailure.contains("BSD frame 1001 has 3 bytes"));
        gpu._gpuPixelQueue.submit(1001, new byte[3], 1, 1, 1, 1);
        waitFor(() -> ShadowLog.getLogsForTag(AVMGpuCameraThread.TAG).stream().anyMatch(l -> l.msg.startsWith("GPU_COMPAT_PIXEL_FAILED")));

        try (Socket client = EchoTestSupport.avmClient()) {
            // With controls [1,0,0,0], showing view 2 reports width 640. With controls [2,0,0,0],
            // view 2's decoded map, read by reflection, reaches height 180.
            DriverViewTest.ask(client, "{action:'apply',mode:'legacy_custom',controls:[1,0,0,0]}");
            JSONObject shown = DriverViewTest.ask(client, "{gpuDisplay:{view:2,show:true}}");
            assertTrue(shown.getBoolean("shown"));
            assertEquals(640, shown.getInt("width"));
            DriverViewTest.ask(client, "{action:'apply',mode:'legacy_custom',controls:[2,0,0,0]}");
            waitFor(() -> ReflectionHelpers.<Map<Integer, GpuViewMap.DecodedFrame>>getField(gpu, "_gpuDisplayMaps").get(2).height == 180);
            // After viewCount 2 is applied, a request for view 32 is not ok, and hiding view 2
            // reports not shown.
            DriverViewTest.ask(client, "{action:'apply',mode:'legacy_custom',viewCount:2,controls:[2,0,0,0]}");
            assertFalse(DriverViewTest.ask(client, "{gpuDisplay:{view:32}}").getBoolean("ok"));
            assertFalse(DriverViewTest.ask(client, "{gpuDisplay:{view:2,show:false}}").getBoolean("shown"));
        }
    }
}
