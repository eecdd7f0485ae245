/*
 * Holds the shared state and native entry points for collecting JPEG frames by speed and uploading
 * them; all logic beyond the fields is native. sLock and sBusy are shared with CollectTask, which
 * clears sBusy when a run ends, even if the run fails. Persistent state moves between the native
 * methods as a Properties object.
 */
package velsavo.com.echo;

import com.nmmedit.protect.NativeUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class AvmCollect {

    static {
        NativeUtil.classesInit0(0);
    }

    static final Object sLock = new Object();
    /**
     * Guarded by sLock; CollectTask resets it to false in its finally block.
     */
    static boolean sBusy = false;
    private static long sLastTryMs = 0;
    /**
     * Three speed values in ascending order.
     */
    static final int[] SPEED_TIERS = new int[]{10, 40, 90};
    private static volatile boolean sEnabled = true;

    private static native Properties loadState();
    private static native void saveState(Properties p);
    static native String markKey(String vin, int tier);
    static native int tierOf(double speed);

    public static native boolean isEnabled();

    public static native void setEnabled(boolean enabled);

    public static native String statePath();
    public static native String collectDir();

    public static native boolean shouldTryCollect(double kph);

    public static native void onSpeedFrame(byte[] jpegBytes, String vinOnly, String deviceId, double kph);

    public static native void tryCollect(byte[] jpegBytes, String vinOnly, String deviceId, double kph);

    public static native String makeKey(String vinOnly, String deviceId);

    private static native Boolean queryPolicy(String key);

    static native boolean ensureGate(Properties p, String key, double kph);

    private static native void cleanupStaleLocal(Properties p, String vin);

    private static native String readAll(InputStream is);

    private static native boolean isUploadOk(String body);

    private static native boolean ensureNeedCollect(Properties p, String key);

    private static native boolean removeStaleMark(Properties p, String key, String mark);

    private static native void writeFormField(DataOutputStream out, String name, String value, String boundary) throws Exception;

    private static native boolean uploadFile(File jpegFile, String key, String vinOnly, String deviceId, String mark, String healthUrl);

    static native void runCollect(byte[] jpegCopy, String vinOnly, String deviceId,
                                  String key, String mark, int tier);

    public static native String deviceIdFromVin(String vinOnly);

    public static native String periodNow();

    public static native String todayStr();

    private static native void deleteIfNotToday(File f, String exclude);

    private static native void deleteQuiet(File f);
}
