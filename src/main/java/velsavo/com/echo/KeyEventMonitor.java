/*
 * Key input watcher state: a listener for key codes and errors, a volatile isRunning flag polled
 * by the KeyEventMonitor$1 worker, and the getevent Process that worker starts.
 */
package velsavo.com.echo;

import com.nmmedit.protect.NativeUtil;

import java.io.BufferedReader;

public class KeyEventMonitor {

	public interface KeyEventListener {
		void onKeyEvent(String keyCode);
		void onError(String error);
	}

	static {
		NativeUtil.classesInit0(1);
	}

	private static final String[] TARGET_KEYS = {"0072", "0073", "0074"};
	
	volatile boolean isRunning = false;
	private KeyEventListener listener;
	Process process;
	
	public KeyEventMonitor(KeyEventListener listener) {
		this.listener = listener;
	}

	public native void start();

	public native void stop();

	final native void cleanup(BufferedReader reader);
	native String findKeyDevice();
	final native void parseLine(String line);

}
