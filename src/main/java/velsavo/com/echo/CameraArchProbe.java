/*
 * Camera architecture detection with only native methods. Results come back as ProbeResult objects
 * whose arch defaults to "none", detail to empty and supported to false.
 */
package velsavo.com.echo;

import com.app.log.Logger;
import com.nmmedit.protect.NativeUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public final class CameraArchProbe {
    static {
        NativeUtil.classesInit0(5);
    }

    public static ProbeResult detect() {
        ProbeResult result = probePanoSdkFile();
        if (!result.supported) {
            ProbeResult boot = probeBootLog();
            if (boot.supported || "none".equals(result.arch))
                result = boot;
        }
        logProbe("L1BG_CameraArchProbe", result);
        return result;
    }

    private static List<String> lines(String property, String defaultPath) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty(property, defaultPath)));
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static ProbeResult probePanoSdkFile() {
        ProbeResult result = new ProbeResult();
        for (String line : lines("echo.probe.panoSdk", "/vendor/etc/pano_sdk.conf")) {
            if (line.startsWith("arch=")) {
                result.arch = line.substring(5).trim();
                result.detail = "pano sdk file";
            }
            result.supported |= line.trim().equals("gpu_capture=1");
        }
        return result;
    }

    private static ProbeResult probeBootLog() {
        ProbeResult result = new ProbeResult();
        for (String line : lines("echo.probe.bootLog", "/proc/bootlog")) {
            int at = line.indexOf("PanoArch:");
            if (at >= 0) {
                result.arch = line.substring(at + 9).trim().split("\\s+")[0];
                result.detail = "boot log: " + line.trim();
                result.supported = line.contains("gpu");
            }
        }
        return result;
    }

    private static void logProbe(String tag, ProbeResult result) {
        Logger.tag(tag).info("Camera arch : " + result.arch + ", supported : " + result.supported + ", " + result.detail);
    }

    public static class ProbeResult {
        public String arch = "none";
        public String detail = "";
        public boolean supported;
    }
}
