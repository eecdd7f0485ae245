/*
 * Checks that AvmCollect uploads a camera frame once per speed tier, and only for allowed
 * vehicles. An EchoHttpService on port 43811 stores uploads in a temporary folder, and L1.json is
 * pointed at its policy, health and upload URLs. After one real upload triggered by a Speed
 * command, several calls must add no upload: a repeat in the same tier, a refused VIN, collection
 * disabled, the busy flag set, and an upload sent to a URL that rejects it. At the end exactly one
 * upload folder may exist.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static velsavo.com.echo.KeyEventMonitorTest.waitFor;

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
public class AvmCollectTest {
    @Test
    public void framesAreUploadedOncePerTierForAllowedVehicles() throws Exception {
        File service = Files.createTempDirectory("service").toFile();
        // The arguments are the port, the storage folder and a comma-separated list of VINs.
        EchoHttpService.main(new String[]{"43811", service.getPath(), "LVTEST0000001,LVOK"});
        configure("http://127.0.0.1:43811/collect/upload");
        new File(AvmCollect.collectDir()).mkdirs();
        // Empties the collect folder, then adds a file dated 2000-01-01 that the first run must
        // remove, as checked after it.
        for (File f : new File(AvmCollect.collectDir()).listFiles()) f.delete();
        File old = new File(AvmCollect.collectDir(), "2000-01-01_LVOK_0.jpg");
        old.createNewFile();
        // This property supplies the VIN that the vehicle device reports.
        System.setProperty("bydauto.bodywork.101", "LVTEST0000001");
        AvmCollect.setEnabled(true);

        AVMGpuCameraThread avm = EchoTestSupport.avm();
        try (Socket client = EchoTestSupport.avmClient()) {
            // Speed 95 starts a collection. The service stores it under uploads/1 as image.jpg
            // plus vin, deviceId and mark files.
            EchoTestSupport.send(client, AVMGpuCameraThread.CommandType.Speed.ordinal(), EchoTestSupport.intBody(95));
            File upload = new File(service, "uploads/1");
            waitFor(() -> new File(upload, "image.jpg").exists());
            assertEquals("LVTEST0000001", Files.readString(new File(upload, "vin").toPath()));
            assertEquals(AvmCollect.deviceIdFromVin("LVTEST0000001"), Files.readString(new File(upload, "deviceId").toPath()));
            assertEquals("mark.LVTEST0000001.2", Files.readString(new File(upload, "mark").toPath()));
            EchoTestSupport.send(client, AVMGpuCameraThread.CommandType.Speed.ordinal(), EchoTestSupport.intBody(-1));
        }
        waitFor(() -> !AvmCollect.sBusy);
        assertFalse(old.exists());

        // An 8 x 8 NV21 image takes 8 * 8 * 3 / 2 = 96 bytes.
        byte[] jpeg = avm.convertNv21ToJpeg(new byte[96], 8, 8, new android.graphics.Rect(0, 0, 8, 8));
        collect(jpeg, "LVTEST0000001", 120);   // same tier, same day
        collect(jpeg, "LVNO", 15);             // refused by the policy
        AvmCollect.setEnabled(false);
        AvmCollect.onSpeedFrame(jpeg, "LVOK", "d", 15);
        AvmCollect.setEnabled(true);
        // The flag is set under sLock, so this tryCollect finds the collector busy and uploads
        // nothing.
        synchronized (AvmCollect.sLock) { AvmCollect.sBusy = true; }
        AvmCollect.tryCollect(jpeg, "LVOK", "d", 15);
        synchronized (AvmCollect.sLock) { AvmCollect.sBusy = false; }
        // Uploads now go to the policy URL, so the service rejects them. No upload folder is
        // added, and the state file must not record mark.LVOK.0.
        configure("http://127.0.0.1:43811/collect/policy");
        collect(jpeg, "LVOK", 15);             // the service rejects the upload
        assertEquals(1, new File(service, "uploads").list().length);
        assertFalse(Files.readString(new File(AvmCollect.statePath()).toPath()).contains("mark.LVOK.0="));
    }

    private static void collect(byte[] jpeg, String vin, double kph) throws Exception {
        AvmCollect.tryCollect(jpeg, vin, AvmCollect.deviceIdFromVin(vin), kph);
        // Each attempt finishes before the next one starts, because the test waits for the busy
        // flag to clear.
        waitFor(() -> !AvmCollect.sBusy);
    }

    private static void configure(String uploadUrl) throws Exception {
        File file = new File(RunAVMCameraThread.BASE_DIR + "L1.json");
        file.getParentFile().mkdirs();
        // Merges the collect URLs into any existing L1.json so that its other settings stay.
        JSONObject json = file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
        json.put("collectPolicyUrl", "http://127.0.0.1:43811/collect/policy")
                .put("collectHealthUrl", "http://127.0.0.1:43811/collect/health").put("collectUploadUrl", uploadUrl);
        Files.writeString(file.toPath(), json.toString());
    }
}
