/*
 * Camera architecture detection with only native methods. Results come back as ProbeResult objects
 * whose arch defaults to "none", detail to empty and supported to false.
 */
package velsavo.com.echo;

import com.nmmedit.protect.NativeUtil;

public final class CameraArchProbe {
    static {
        NativeUtil.classesInit0(5);
    }

    public static native ProbeResult detect();

    private static native ProbeResult probePanoSdkFile();

    private static native ProbeResult probeBootLog();

    private static native void logProbe(String tag, ProbeResult result);

    public static class ProbeResult {
        public String arch = "none";
        public String detail = "";
        public boolean supported;
    }
}
