/*
 * Tests the driver-view controller through the DriverView command, which carries a JSON request
 * and a JSON reply over the AVM socket. An EchoHttpService on port 43812 serves a descriptor named
 * after the vehicle type and an image. The checks cover: an empty session is refused, a size
 * mismatch is reported, a matching descriptor downloads its image, preview leaves the mode alone,
 * and apply validates controls and persists across a restart. Last, the controller is read through
 * reflection to check frame() and gpuMapping.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverViewTest {
    @Test
    public void recommendationPreviewApplyAndLegacySurviveRestart() throws Exception {
        AVMGpuCameraThread avm = EchoTestSupport.avm();
        File service = Files.createTempDirectory("dv").toFile(), dir = new File(service, "driverview/images");
        dir.mkdirs();
        File descriptor = new File(service, "driverview/" + avm._strVehicleType + "_1280x720.json");
        Files.writeString(new File(dir, "v3.png").toPath(), "image");
        EchoHttpService.main(new String[]{"43812", service.getPath(), ""});
        File l1 = new File(RunAVMCameraThread.BASE_DIR + "L1.json");
        // Rewrites L1.json with driverViewUrl added and its other keys kept.
        Files.writeString(l1.toPath(), new JSONObject(Files.readString(l1.toPath())).put("driverViewUrl", "http://127.0.0.1:43812").toString());

        Socket client = EchoTestSupport.avmClient();
        Files.writeString(descriptor.toPath(), "{version:3,width:640,height:720,viewCount:4,image:'v3.png',controls:[1,0,0,0]}");
        // An empty session id must produce the error text.
        assertTrue(ask(client, "{action:'recommend',session:''}").getString("error").contains("下载会话无效"));
        ask(client, "{action:'recommend',session:'S1'}");
        // A 640-wide descriptor does not fit the 1280-wide camera, and the state message must
        // report that.
        assertTrue(ask(client, "{action:'state'}").getString("message").contains("不适配"));
        Files.writeString(descriptor.toPath(), "{version:3,width:1280,height:720,viewCount:4,image:'v3.png',controls:[1,0,0,0]}");
        JSONObject state = ask(client, "{action:'recommend',session:'S1'}");
        assertEquals(3, state.getInt("version"));
        assertTrue(state.getBoolean("available"));
        assertTrue(new File(RunAVMCameraThread.BASE_DIR + "DriverView/v3.png").exists());

        // Control 2 previews at a first width of 320. The state's mode is unchanged afterwards, so
        // preview does not apply anything.
        JSONObject preview = ask(client, "{action:'preview',mode:'recommended',controls:[2,0,0,0]}");
        assertEquals(320, preview.getJSONArray("sizes").getJSONArray(0).getInt(0));
        assertEquals(state.getString("mode"), ask(client, "{action:'state'}").getString("mode"));
        ask(client, "{action:'apply',mode:'legacy_custom',viewCount:2,controls:[1.5,0,0,0]}");
        assertEquals(2, ask(client, "{action:'state'}").getInt("viewCount"));
        // Control 9 is refused with an error.
        assertTrue(ask(client, "{action:'apply',mode:'legacy_custom',controls:[9,0,0,0]}").has("error"));
        ask(client, "{action:'apply',mode:'recommended',controls:[2,0,0,0]}");
        client.close();

        // After a restart, the state is reloaded: recommended mode with control 2.0.
        avm = EchoTestSupport.restartAvm();
        client = EchoTestSupport.avmClient();
        state = ask(client, "{action:'state'}");
        assertEquals("recommended", state.getString("mode"));
        assertEquals(2.0, state.getJSONArray("controls").getDouble(0), 0);
        assertEquals(2, ask(client, "{action:'preview',mode:'legacy_custom'}").getJSONArray("sizes").length());

        Field field = AVMGpuCameraThread.class.getDeclaredField("_driverView");
        field.setAccessible(true);
        DriverViewController view = (DriverViewController) field.get(avm);
        byte[] nv21 = new byte[1280 * 720 * 3 / 2];
        // The luma byte at row 90, column 800 is set to 9, and frame() for view 1 must return it
        // as its first output byte.
        nv21[90 * 1280 + 800] = 9;
        assertEquals(9, view.frame(1, nv21, 0, 0, 1280, 720, false, 4, Long.MAX_VALUE)[0]);
        // The same call with 0 as the last argument must throw IOException instead.
        assertThrows(IOException.class, () -> view.frame(1, nv21, 0, 0, 1280, 720, false, 4, 0));
        assertEquals(320, view.gpuMapping(0).width);
        // Leaves the saved mode as legacy_custom for later tests.
        ask(client, "{action:'apply',mode:'legacy_custom'}");
    }

    static JSONObject ask(Socket client, String request) throws Exception {
        EchoTestSupport.send(client, AVMGpuCameraThread.CommandType.DriverView.ordinal(), request.getBytes("UTF-8"));
        // substring(3) drops a three-character prefix, the type and a space, so the reply type is
        // expected to have two digits.
        return new JSONObject(EchoTestSupport.read(client).substring(3));
    }
}
