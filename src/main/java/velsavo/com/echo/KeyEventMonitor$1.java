/*
 * Worker that finds a key input device, runs getevent -l on it with stderr merged into stdout, and
 * passes each line to parseLine while isRunning is true. It stores the started process on the
 * monitor. However the run ends, cleanup receives the reader, which is null if setup failed.
 */
package velsavo.com.echo;

import android.util.Log;

import com.util.log.Logs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class KeyEventMonitor$1 implements Runnable {
    final KeyEventMonitor monitor;

    KeyEventMonitor$1(KeyEventMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        try {
            String keyDevice = this.monitor.findKeyDevice();
            // With no device found, the worker returns before starting a process, and cleanup
            // still runs with a null reader.
            if (keyDevice == null) {
                Logs.of("Echo_KeyEventMonitor").print("Cannot find key device!");
                return;
            }
            ProcessBuilder pb = new ProcessBuilder("getevent", "-l", keyDevice);
            pb.redirectErrorStream(true);
            this.monitor.process = pb.start();
            reader = new BufferedReader(new InputStreamReader(this.monitor.process.getInputStream()));
            // isRunning is checked only between lines, and readLine blocks, so a stop takes effect
            // once the next line arrives or the stream ends.
            while (this.monitor.isRunning) {
                String line = reader.readLine();
                // End of stream, such as getevent exiting, ends the worker.
                if (line == null) {
                    return;
                }
                this.monitor.parseLine(line);
                Logs.of("Echo_KeyEventMonitor").print("Get line : " + line);
            }
            return;
        } catch (Exception e) {
            Logs.of("Echo_KeyEventMonitor").print(Log.getStackTraceString(e));
            Logs.of("Echo_KeyEventMonitor").print("KeyEventMonitor " + e.toString());
        } finally {
            this.monitor.cleanup(reader);
        }
    }
}
