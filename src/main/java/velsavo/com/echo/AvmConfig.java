/*
 * The AVM settings kept in L1.json: the file's values over built-in defaults; the file is written
 * with the defaults when the constructor's flag asks for it and it does not exist.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds the AVM settings as one JSON object. Built-in defaults are copied in first, then each
 * top-level key read from L1.json overrides its default. When the file is missing and create is
 * true, the defaults are written out. The getters read the in-memory object under the instance
 * lock, and set changes one key and rewrites the whole file. A read or parse failure keeps
 * whatever was merged so far and only logs a warning.
 */
final class AvmConfig {
    private static final String DEFAULTS = "{\"computeSource\":0,\"avmCameraId\":-1,\"apaCameraId\":-1,"
            + "\"cameraSelfTest\":false,\"camera\":{\"fps\":30,\"previewIndex\":5,\"fisheyeType\":35}}";
    private final File file;
    private final JSONObject json;

    AvmConfig(String path, boolean create) {
        file = new File(path);
        json = new JSONObject();
        try {
            merge(new JSONObject(DEFAULTS));
            if (file.exists()) {
                merge(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } else if (create) {
                save();
            }
        } catch (Exception e) {
            Logger.tag(AVMGpuCameraThread.TAG).warn("L1.json unreadable, defaults used: " + e);
        }
    }

    /**
     * Copies only top-level keys, so a nested object from the file replaces the default one whole;
     * a file holding {"camera":{"fps":15}} leaves camera with no previewIndex.
     */
    private void merge(JSONObject values) throws Exception {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, values.get(key));
        }
    }

    /**
     * Gives defaultValue when the key is absent or cannot be read as a number.
     */
    synchronized int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    synchronized String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    synchronized boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    /**
     * The new value stays in memory even when writing fails, so later reads see it although the
     * file does not.
     */
    synchronized void set(String key, Object value) {
        try {
            json.put(key, value);
            save();
        } catch (Exception e) {
            Logger.tag(AVMGpuCameraThread.TAG).warn("L1.json not saved: " + e);
        }
    }

    /**
     * Creates the parent folders first, then replaces the file's whole content with the object
     * indented by two spaces.
     */
    private void save() throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
