/*
 * Tests KeyEventMonitor. Each test writes getevent-style lines into the file named by
 * GETEVENT_INPUT. It then checks the key codes and errors the monitor passes to its listener, and
 * checks that the worker and process end.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyEventMonitorTest {
    /**
     * new File(null) throws, so every test fails at construction when GETEVENT_INPUT is unset.
     */
    private final File input = new File(System.getenv("GETEVENT_INPUT"));
    /**
     * Copy-on-write lists because the monitor's thread adds while the test thread reads.
     */
    private final List<String> keys = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final KeyEventMonitor monitor = new KeyEventMonitor(new KeyEventMonitor.KeyEventListener() {
        @Override
        public void onKeyEvent(String keyCode) {
            keys.add(keyCode);
        }

        @Override
        public void onError(String error) {
            errors.add(error);
        }
    });

    @Test
    public void targetKeyPressesReachTheListenerUntilStopped() throws Exception {
        // Only three codes are expected. The volume-down DOWN gives 0072, the volume-up DOWN gives
        // 0073, and the raw line gives 0074. The UP, KEY_A and SYN lines give none, and the
        // read-error line gives the one error.
        Files.writeString(input.toPath(), "EV_KEY       KEY_VOLUMEDOWN       DOWN\n"
                + "EV_KEY       KEY_VOLUMEDOWN       UP\n"
                + "EV_KEY       KEY_A                DOWN\n"
                + "EV_SYN       SYN_REPORT           00000000\n"
                + "EV_KEY       KEY_VOLUMEUP         DOWN\n"
                + "0001 0074 00000001\n"
                + "read error: No such device\n");
        monitor.start();
        // Waiting for the error, the last line, ensures every earlier line was handled before the
        // keys are compared.
        waitFor(() -> errors.size() == 1);
        assertEquals(List.of("0072", "0073", "0074"), keys);
        // The process is taken before stop, since it is later checked as null once the monitor
        // ends.
        Process process = monitor.process;
        monitor.stop();
        waitFor(() -> !process.isAlive());
        assertFalse(monitor.isRunning);
    }

    @Test
    public void workerStopsWithoutKeyDeviceAndWhenGeteventEnds() throws Exception {
        // With no input file, the monitor logs "Cannot find key device!" and its worker ends.
        input.delete();
        monitor.start();
        waitFor(() -> ShadowLog.getLogsForTag("Echo_KeyEventMonitor").stream()
                .anyMatch(l -> l.msg.equals("Cannot find key device!")));
        waitFor(() -> !monitor.isRunning);

        // An empty file lets the process start. Destroying it stands for getevent ending, after
        // which isRunning is false and process is null.
        Files.writeString(input.toPath(), "");
        monitor.start();
        waitFor(() -> monitor.process != null);
        monitor.process.destroy();
        waitFor(() -> !monitor.isRunning && monitor.process == null);
        assertTrue(keys.isEmpty());
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then asserts once more. A condition that never
     * holds fails with AssertionError, and one that throws fails at once.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
