/*
 * Holds the shared state and native entry points for collecting JPEG frames by speed and uploading
 * them; all logic beyond the fields is native. sLock and sBusy are shared with CollectTask, which
 * clears sBusy when a run ends, even if the run fails. Persistent state moves between the native
 * methods as a Properties object.
 */
package velsavo.com.echo;

import com.app.log.Logger;
import com.nmmedit.protect.NativeUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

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
    private static final String TAG = "L1BG_AvmCollect";

    private static Properties loadState() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(statePath())) {
            p.load(in);
        } catch (Exception ignored) {
        }
        return p;
    }
    private static void saveState(Properties p) {
        new File(collectDir()).mkdirs();
        try (OutputStream out = new FileOutputStream(statePath())) {
            p.store(out, "AvmCollect");
        } catch (Exception e) {
            Logger.get(TAG).warn("state not saved: " + e);
        }
    }
    static String markKey(String vin, int tier) {
        return "mark." + vin + "." + tier;
    }
    static int tierOf(double speed) {
        int tier = -1;
        for (int i = 0; i < SPEED_TIERS.length; i++)
            if (speed >= SPEED_TIERS[i]) tier = i;
        return tier;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static String statePath() {
        return collectDir() + "state.properties";
    }
    public static String collectDir() {
        return RunAVMCameraThread.BASE_DIR + "Collect/";
    }

    public static boolean shouldTryCollect(double kph) {
        synchronized (sLock) {
            return sEnabled && !sBusy && tierOf(kph) >= 0 && System.currentTimeMillis() - sLastTryMs >= 1000;
        }
    }

    public static void onSpeedFrame(byte[] jpegBytes, String vinOnly, String deviceId, double kph) {
        if (shouldTryCollect(kph))
            tryCollect(jpegBytes, vinOnly, deviceId, kph);
    }

    public static void tryCollect(byte[] jpegBytes, String vinOnly, String deviceId, double kph) {
        int tier = tierOf(kph);
        synchronized (sLock) {
            if (sBusy || tier < 0)
                return;
            sBusy = true;
            sLastTryMs = System.currentTimeMillis();
        }
        new Thread(new CollectTask(jpegBytes.clone(), deviceId, vinOnly, makeKey(vinOnly, deviceId), markKey(vinOnly, tier), tier), "AvmCollect").start();
    }

    public static String makeKey(String vinOnly, String deviceId) {
        return vinOnly == null || vinOnly.isEmpty() ? deviceId : vinOnly;
    }

    private static Boolean queryPolicy(String key) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(config("collectPolicyUrl") + "?key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            return new JSONObject(readAll(c.getInputStream())).getBoolean("collect");
        } catch (Exception e) {
            Logger.get(TAG).warn("policy query failed: " + e);
            return null;
        }
    }

    private static String config(String key) {
        return new AvmConfig(RunAVMCameraThread.BASE_DIR + "L1.json", false).getString(key, "");
    }

    static boolean ensureGate(Properties p, String key, double kph) {
        Boolean allowed = queryPolicy(key);
        if (allowed != null)
            p.setProperty("policy." + key, allowed.toString());
        return Boolean.parseBoolean(p.getProperty("policy." + key)) && tierOf(kph) >= 0;
    }

    private static void cleanupStaleLocal(Properties p, String vin) {
        File[] files = new File(collectDir()).listFiles();
        for (File f : files == null ? new File[0] : files)
            deleteIfNotToday(f, new File(statePath()).getName());
        for (String key : p.stringPropertyNames())
            if (key.startsWith("mark." + vin + "."))
                removeStaleMark(p, key, periodNow());
    }

    private static String readAll(InputStream is) throws IOException {
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean isUploadOk(String body) {
        try {
            return new JSONObject(body).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean ensureNeedCollect(Properties p, String key) {
        return !periodNow().equals(p.getProperty(key));
    }

    private static boolean removeStaleMark(Properties p, String key, String mark) {
        String period = p.getProperty(key);
        if (period == null || period.equals(mark))
            return false;
        p.remove(key);
        return true;
    }

    private static void writeFormField(DataOutputStream out, String name, String value, String boundary) throws Exception {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static boolean uploadFile(File jpegFile, String key, String vinOnly, String deviceId, String mark, String healthUrl) {
        try {
            if (((HttpURLConnection) new URL(healthUrl).openConnection()).getResponseCode() != 200)
                return false;
            String boundary = "----AvmCollect" + System.nanoTime();
            HttpURLConnection c = (HttpURLConnection) new URL(config("collectUploadUrl")).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
                writeFormField(out, "key", key, boundary);
                writeFormField(out, "vin", vinOnly, boundary);
                writeFormField(out, "deviceId", deviceId, boundary);
                writeFormField(out, "mark", mark, boundary);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + jpegFile.getName()
                        + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(jpegFile.toPath()));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 200 && isUploadOk(readAll(c.getInputStream()));
        } catch (Exception e) {
            Logger.get(TAG).warn("upload failed: " + e);
            return false;
        }
    }

    static void runCollect(byte[] jpegCopy, String vinOnly, String deviceId,
                                  String key, String mark, int tier) {
        new File(collectDir()).mkdirs();
        Properties p = loadState();
        cleanupStaleLocal(p, vinOnly);
        if (ensureNeedCollect(p, mark) && ensureGate(p, key, SPEED_TIERS[tier])) {
            File jpeg = new File(collectDir(), todayStr() + "_" + vinOnly + "_" + tier + ".jpg");
            try {
                Files.write(jpeg.toPath(), jpegCopy);
            } catch (IOException e) {
                Logger.get(TAG).warn("cannot write " + jpeg + ": " + e);
            }
            boolean sent = uploadFile(jpeg, key, vinOnly, deviceId, mark, config("collectHealthUrl"));
            Logger.get(TAG).info("collect " + mark + (sent ? " uploaded" : " not uploaded"));
            if (sent)
                p.setProperty(mark, periodNow());
        }
        saveState(p);
    }

    public static String deviceIdFromVin(String vinOnly) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(vinOnly).getBytes(StandardCharsets.UTF_8));
            return String.format("%016x", new BigInteger(1, hash).shiftRight(192));
        } catch (Exception e) {
            return "";
        }
    }

    public static String periodNow() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    }

    public static String todayStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    private static void deleteIfNotToday(File f, String exclude) {
        if (!f.getName().equals(exclude) && !f.getName().startsWith(todayStr()))
            deleteQuiet(f);
    }

    private static void deleteQuiet(File f) {
        if (!f.delete())
            Logger.get(TAG).warn("cannot delete " + f);
    }
}
