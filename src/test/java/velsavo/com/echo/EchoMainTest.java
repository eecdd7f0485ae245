/*
 * Starts EchoMain once for the class with vehicle values given as system properties. It checks
 * text queries answered through EchoTestSupport.query, the navigation screen, keep-alive and AC
 * commands, and vehicle signal subscriptions and read statuses. It also checks that hardware
 * sources can be installed only before the first lookup, and that system values fall back to the
 * given defaults.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.hardware.bydauto.BYDAutoEventValue;
import android.hardware.bydauto.BYDAutoFeatureIds;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EchoMainTest {
    @BeforeClass
    public static void startMain() throws Exception {
        // The emulated vehicle devices read these properties, so they must be set before EchoMain
        // starts.
        System.setProperty("bydauto.bodywork.101", "LVTEST0000001");
        System.setProperty("bydauto.bodywork.102", "7");
        System.setProperty("bydauto.speed.201", "42.56");
        System.setProperty("bydauto.light.301", "1");
        EchoTestSupport.startMain();
    }

    @Test
    public void answersVehicleInfoQueries() throws Exception {
        assertEquals("10107", EchoTestSupport.query("Ver"));
        assertEquals("LVTEST0000001", EchoTestSupport.query("VIN"));
        assertEquals("7", EchoTestSupport.query("ModelName"));
        // 42.56 is answered with one decimal place, as 42.6.
        assertEquals("42.6", EchoTestSupport.query("Speed"));
        assertEquals("1", EchoTestSupport.query("LT"));
        // Only the left turn light property is set, so only LT reads 1.
        assertEquals("LT:1,RT:0,LB:0,HB:0", EchoTestSupport.query("AT"));
        assertEquals("", EchoTestSupport.query("Unknown"));
    }

    @Test
    public void runsNavigationAndAcCommands() throws Exception {
        BYDInfos infos = BYDInfos.Inst();
        assertEquals("SetNaviScreen:0", EchoTestSupport.query("NAVI_SCREEN"));
        // NAVI_SCREEN writes status 2, and NAVI_SCREEN_OFF writes status 1.
        assertEquals(2, infos._bydAutoSetting.get(BYDAutoFeatureIds.SET_NAVI_SCREEN_STATUS_SET));
        assertEquals("SetNaviScreenOff:0", EchoTestSupport.query("NAVI_SCREEN_OFF"));
        assertEquals(1, infos._bydAutoSetting.get(BYDAutoFeatureIds.SET_NAVI_SCREEN_STATUS_SET));
        assertEquals("NaviKeepAlive started", EchoTestSupport.query("NAVI_SCREEN_KEEP"));
        Thread worker = infos._naviKeepAliveThread;
        // A second keep-alive request reports that it is running and keeps the same worker thread.
        assertEquals("NaviKeepAlive already running", EchoTestSupport.query("NAVI_SCREEN_KEEP"));
        assertSame(worker, infos._naviKeepAliveThread);
        Thread.sleep(400);
        // Within 400 ms the worker has written status 2 again over the 1 set by NAVI_SCREEN_OFF.
        assertEquals(2, infos._bydAutoSetting.get(BYDAutoFeatureIds.SET_NAVI_SCREEN_STATUS_SET));
        assertEquals("3", EchoTestSupport.query("NAVI_TYPE"));
        assertEquals("NaviKeepAlive stopped", EchoTestSupport.query("NAVI_SCREEN_STOP"));
        // After stop, the worker must end within one second.
        worker.join(1000);
        assertEquals(false, worker.isAlive());
        assertEquals("SetMainTemperature:0", EchoTestSupport.query("AC_SET_TEMP_20"));
        assertEquals(20, infos.getBYDAc().get(BydAcDevice.MAIN_TEMPERATURE));
    }

    @Test
    public void deviceChangesReachSubscribersAndReadsGiveStatuses() {
        EchoVehicleSignalSource vehicle = EchoHardware.inst().vehicle();
        List<String> seen = new ArrayList<>();
        // Records key=value and whether the timestamp was positive.
        EchoVehicleSignalSource.Listener listener = (key, value, at) -> seen.add(key + "=" + value + (at > 0));
        vehicle.subscribe("vehicle.acceleratorDepth", listener);
        BYDAutoEventValue value = new BYDAutoEventValue();
        value.intValue = 55;
        BYDInfos.Inst().getBYDSpeed().set(new int[]{BydSpeedDevice.ACCELERATOR}, value);
        vehicle.unsubscribe("vehicle.acceleratorDepth", listener);
        BYDInfos.Inst().getBYDSpeed().set(new int[]{BydSpeedDevice.ACCELERATOR}, value);
        // The change made after unsubscribe is not delivered, so exactly one entry is seen.
        assertEquals(List.of("vehicle.acceleratorDepth=55true"), seen);

        assertEquals(55, (int) vehicle.read("vehicle.acceleratorDepth", Integer.class).value);
        // An unknown key gives NOT_SUPPORTED, and the VIN read as an Integer gives TYPE_MISMATCH.
        // A fresh DefaultVehicleSignalSource is NOT_READY, and an unparseable property gives
        // FAILED.
        assertEquals(EchoHardwareValue.Status.NOT_SUPPORTED, vehicle.read("vehicle.none", Integer.class).status);
        assertEquals(EchoHardwareValue.Status.TYPE_MISMATCH, vehicle.read("vehicle.vin", Integer.class).status);
        assertEquals(EchoHardwareValue.Status.NOT_READY, new DefaultVehicleSignalSource().read("vehicle.gear", Integer.class).status);
        System.setProperty("bydauto.speed.202", "not-a-number");
        assertEquals(EchoHardwareValue.Status.FAILED, vehicle.read("vehicle.brakeDepth", Integer.class).status);
    }

    @Test
    public void sourcesAreTakenOnlyBeforeFirstLookup() throws Exception {
        Constructor<EchoHardware> constructor = EchoHardware.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // The private constructor gives a fresh EchoHardware whose sources are not yet fixed.
        EchoHardware hardware = constructor.newInstance();
        EchoSystemValueSource system = new DefaultSystemValueSource();
        hardware.installSources(new DefaultCameraProvider(), new DefaultVehicleSignalSource(), system);
        // system() is the first lookup, and once it has run, installSources must throw.
        assertSame(system, hardware.system());
        assertThrows(IllegalStateException.class,
                () -> hardware.installSources(new DefaultCameraProvider(), new DefaultVehicleSignalSource(), system));
    }

    @Test
    public void systemValuesFallBackToTheDefault() {
        EchoSystemValueSource system = new DefaultSystemValueSource();
        // The setting is written through Robolectric's application content resolver.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "echo_setting", "on");
        assertEquals("on", system.getSetting("echo_setting", "off"));
        assertEquals("off", system.getSetting("echo_missing", "off"));
        assertEquals("dflt", system.getProperty("echo.missing.property", "dflt"));
        // The output of "echo hello" comes back as hello, while "true" prints nothing and gives
        // null.
        assertEquals("hello", system.getPropertyFromCommand("echo hello"));
        assertNull(system.getPropertyFromCommand("true"));
    }
}
