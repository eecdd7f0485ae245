/*
 * Key input watcher state: a listener for key codes and errors, a volatile isRunning flag polled
 * by the KeyEventMonitor$1 worker, and the getevent Process that worker starts.
 */
package velsavo.com.echo;

import com.nmmedit.protect.NativeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class KeyEventMonitor {

	public interface KeyEventListener {
		void onKeyEvent(String keyCode);
		void onError(String error);
	}

	static {
		NativeUtil.classesInit0(1);
	}

	private static final String[] TARGET_KEYS = {"0072", "0073", "0074"};
	private static final String[] TARGET_KEY_NAMES = {"KEY_VOLUMEDOWN", "KEY_VOLUMEUP", "KEY_POWER"};
	
	volatile boolean isRunning = false;
	private KeyEventListener listener;
	Process process;
	
	public KeyEventMonitor(KeyEventListener listener) {
		this.listener = listener;
	}

	public void start() {
		isRunning = true;
		new Thread(new KeyEventMonitor$1(this), "KeyEventMonitor").start();
	}

	public void stop() {
		isRunning = false;
		Process p = process;
		if (p != null)
			p.destroy();
	}

	final void cleanup(BufferedReader reader) {
		isRunning = false;
		try {
			if (reader != null)
				reader.close();
		} catch (IOException ignored) {
		}
		Process p = process;
		process = null;
		if (p != null)
			p.destroy();
	}
	String findKeyDevice() {
		try {
			Process p = new ProcessBuilder("getevent", "-p").redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String device = null, found = null;
			Set<String> keys = new HashSet<>();
			boolean inKeys = false;
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.startsWith("add device")) {
					if (found == null && keys.containsAll(Arrays.asList(TARGET_KEYS)))
						found = device;
					device = line.substring(line.indexOf(':') + 1).trim();
					keys.clear();
				}
				int at = line.indexOf("KEY (0001):");
				if (at >= 0)
					line = line.substring(at + 11);
				inKeys = at >= 0 || (inKeys && line.trim().matches("[0-9a-f ]+"));
				if (inKeys)
					keys.addAll(Arrays.asList(line.trim().split("\\s+")));
			}
			p.waitFor();
			if (found == null && keys.containsAll(Arrays.asList(TARGET_KEYS)))
				found = device;
			return found;
		} catch (Exception e) {
			listener.onError("getevent -p failed: " + e);
			return null;
		}
	}
	final void parseLine(String line) {
		String[] parts = line.trim().split("\\s+");
		if (parts.length >= 3 && (parts[0].equals("EV_KEY") || parts[0].equals("0001"))) {
			for (int i = 0; i < TARGET_KEYS.length; i++) {
				if ((parts[1].equals(TARGET_KEYS[i]) || parts[1].equals(TARGET_KEY_NAMES[i]))
						&& (parts[2].equals("DOWN") || parts[2].equals("00000001")))
					listener.onKeyEvent(TARGET_KEYS[i]);
			}
		} else if (line.toLowerCase(Locale.ROOT).matches(".*(could not|error|failed).*")) {
			listener.onError(line);
		}
	}

}
