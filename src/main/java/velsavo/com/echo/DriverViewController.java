/*
 * Keeps driver view settings and source descriptors in two atomically replaced JSON files under
 * root, together with in-memory state such as mode, view count, tier and control values. Field
 * initializers run first, then the constructor normalizes order, derives uuid, creates both file
 * handles and finally calls initializeState. Later calls such as state, command, preview, frame
 * and gpuMapping work on that state, and session and refresh take a new session value.
 */
package velsavo.com.echo;

import android.util.AtomicFile;

import com.velsavo.adas.GpuViewMap;
import com.nmmedit.protect.NativeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverViewController {
    private static final String SETTINGS_FILE = "DriverViewSettings.json";
    private static final String SOURCE_FILE = "DriverViewSource.json";
    static final String MODE_LEGACY = "legacy_custom";

    static {
        NativeUtil.classesInit0(11);
    }

    /**
     * Four entries, one per label.
     */
    static final String[] SUFFIXES = {"LB", "RB", "LF", "RF"};
    /**
     * IDS and TYPES are parallel six-entry arrays: index 0 pairs 2 with 2, and index 2 pairs 32
     * with 4.
     */
    static final int[] IDS = {2, 1, 32, 16, 4, 64};
    static final int[] TYPES = {2, 1, 4, 3, 0, 5};
    private final File root;
    private final AtomicFile settingsFile;
    private final AtomicFile sourceFile;
    private final String vehicle;
    private final String dilink;
    private final String order;
    private final boolean pc;
    private final int sourceWidth;
    private final int sourceHeight;
    private final JSONObject defaults = new JSONObject();
    private String session;
    private final String uuid;
    private JSONObject source;
    private JSONObject saved;
    /**
     * These defaults apply until initializeState runs at the end of the constructor: legacy mode,
     * not available, four views and tier 2.
     */
    private String current = MODE_LEGACY;
    private String message = "车型推荐尚未下载，可检查适配";
    private boolean available;
    private int viewCount = 4;
    private int tier = 2;
    private int tiers;
    private int version;
    private long generation = System.currentTimeMillis();
    /**
     * Filled by the native defaultControls during field initialization, which runs before the
     * constructor body, so root, session and the files are not yet set.
     */
    private double[] activeControls = defaultControls();

    DriverViewController(File root, boolean pc, String session, String vehicle, String dilink, String order, int recordedWidth, int recordedHeight) throws Exception {
        this.root = root;
        this.pc = pc;
        this.session = session;
        this.vehicle = vehicle;
        this.dilink = dilink;
        // Null becomes an empty string. Otherwise the value is trimmed and each run of whitespace
        // collapses to one space, so "  A\t B  " becomes "A B".
        this.order = order == null ? "" : order.trim().replaceAll("\\s+", " ");
        sourceWidth = recordedWidth;
        sourceHeight = recordedHeight;
        // Computed once from the initial session, and stays final even when the session value
        // changes later.
        uuid = identity(session);
        // AtomicFile writes to a separate file and replaces the target on commit, so a failed
        // write leaves the previous JSON readable.
        settingsFile = new AtomicFile(new File(root, SETTINGS_FILE));
        sourceFile = new AtomicFile(new File(root, SOURCE_FILE));
        // Runs last so that every final field is assigned before it runs; any exception it throws
        // fails construction.
        initializeState();
    }

    private void initializeState() throws Exception {
        saved = read(settingsFile);
        source = read(sourceFile);
        available = compatible();
        if (available) {
            version = source.getInt("version");
            tiers = source.optInt("tiers", 1);
            message = "车型推荐版本 " + version;
        }
        tier = saved.optInt("tier", tier);
        String mode = saved.optString("mode", MODE_LEGACY);
        activate(validMode(mode) ? mode : MODE_LEGACY, null, legacy().optInt("viewCount", 4));
    }

    JSONObject state() throws Exception {
        return new JSONObject().put("ok", true).put("mode", current).put("available", available).put("message", message)
                .put("viewCount", viewCount).put("tier", tier).put("version", version).put("controls", new JSONArray(activeControls));
    }

    private JSONObject legacy() throws Exception {
        JSONObject legacy = saved.optJSONObject("legacy");
        return legacy != null ? legacy : new JSONObject().put("viewCount", 4).put("controls", new JSONArray(defaultControls()));
    }

    private void saveLegacy(JSONObject data) throws Exception {
        validateLegacy(data.toString());
        saved.put("legacy", new JSONObject().put("viewCount", data.optInt("viewCount", 4)).put("controls", data.getJSONArray("controls")));
        write(settingsFile, saved);
    }

    void legacyRebuilt() throws Exception {
        message = "传统视图已重建";
        if (MODE_LEGACY.equals(current))
            activate(MODE_LEGACY, null, legacy().optInt("viewCount", 4));
    }

    JSONObject command(String action) throws Exception {
        JSONObject request = new JSONObject(action);
        switch (request.optString("action")) {
            case "state":
                return state();
            case "recommend":
                refresh(request.optString("session", session));
                return state();
            case "preview":
                return MODE_LEGACY.equals(request.optString("mode", current)) ? legacyPreview(request) : preview(request);
            case "apply":
                apply(request);
                return state();
            case "session":
                session(request.getString("session"));
                return state();
            default:
                throw new IOException("unknown action " + request.optString("action"));
        }
    }

    private JSONObject legacyPreview(JSONObject data) throws Exception {
        JSONObject legacy = data.has("controls") ? data : legacy();
        validateLegacy(legacy.toString());
        return preview(new JSONObject(legacy.toString()).put("mode", MODE_LEGACY));
    }

    private JSONObject preview(JSONObject data) throws Exception {
        String mode = data.optString("mode", current);
        require(validMode(mode), "invalid mode " + mode);
        double[] values = data.has("controls") ? controls(data.getJSONArray("controls")) : controlsFor(mode);
        JSONArray sizes = new JSONArray();
        int count = MODE_LEGACY.equals(mode) ? data.optInt("viewCount", 4) : viewCount;
        for (int i = 0; i < count; i++)
            sizes.put(new JSONArray().put((int) (sourceWidth / 2 / values[0]) & ~1).put((int) (sourceHeight / 2 / values[0]) & ~1));
        return new JSONObject().put("ok", true).put("preview", true).put("mode", mode).put("controls", new JSONArray(values)).put("sizes", sizes);
    }

    private void apply(JSONObject data) throws Exception {
        String mode = data.optString("mode", current);
        require(validMode(mode), "invalid mode " + mode);
        if (MODE_LEGACY.equals(mode)) {
            if (data.has("controls"))
                saveLegacy(data);
            activate(mode, null, legacy().optInt("viewCount", 4));
            return;
        }
        require(compatible(), "no recommendation for this vehicle");
        double[] values = data.has("controls") ? controls(data.getJSONArray("controls")) : controlsFor(mode);
        saved.put("mode", mode).put("controls", new JSONArray(values));
        write(settingsFile, saved);
        activate(mode, values, 0);
    }

    private void activate(String mode, double[] controls, int legacyViewCount) throws Exception {
        current = mode;
        activeControls = controls != null ? controls : controlsFor(mode);
        viewCount = MODE_LEGACY.equals(mode) ? legacyViewCount : source.optInt("viewCount", 4);
        if (!MODE_LEGACY.equals(saved.optString("mode", MODE_LEGACY)) || !MODE_LEGACY.equals(mode)) {
            saved.put("mode", mode);
            write(settingsFile, saved);
        }
        generation = System.currentTimeMillis();
    }

    private void refresh(String newSession) throws Exception {
        session(newSession);
        String url = new AvmConfig(RunAVMCameraThread.BASE_DIR + "L1.json", false).getString("driverViewUrl", "");
        JSONObject offer = DriverViewClient.version(url, session, vehicle, dilink, order, sourceWidth, sourceHeight);
        if (!validDownloadSession(session, offer.optString("session"))) {
            message = "下载会话无效";
            throw new IOException(message);
        }
        JSONObject descriptor = new JSONObject(new String(DriverViewClient.download(url, session, offer), "UTF-8"));
        try {
            validateSource(descriptor);
        } catch (IOException e) {
            message = "车型推荐不适配: " + e.getMessage();
            throw e;
        }
        Files.write(image(descriptor.getString("image")).toPath(), DriverViewClient.get(url, session, "/driverview/image?id=" + descriptor.getString("image"), 10000));
        write(sourceFile, descriptor);
        initializeState();
    }

    private File image(String versionId) throws Exception {
        require(versionId.matches("[\\w.-]+"), "invalid image " + versionId);
        root.mkdirs();
        return new File(root, versionId);
    }

    void session(String value) {
        session = value;
    }

    long gpuGeneration() {
        return generation;
    }

    private boolean compatible() {
        return source != null && validSourceDescriptor(source.toString(), sourceWidth, sourceHeight, source.optInt("viewCount", 4));
    }

    private String effective() throws Exception {
        return MODE_LEGACY.equals(current) || !compatible() ? MODE_LEGACY : current;
    }

    private int[] size(int index, boolean source) throws Exception {
        require(index >= 0 && index < viewCount, "invalid view " + index);
        double zoom = source ? 1 : activeControls[0];
        return new int[]{(int) (sourceWidth / 2 / zoom) & ~1, (int) (sourceHeight / 2 / zoom) & ~1};
    }

    private double[] controlsFor(String mode) throws Exception {
        if (MODE_LEGACY.equals(mode))
            return controls(legacy().getJSONArray("controls"));
        JSONArray values = saved.optJSONArray("controls");
        if (values == null && source != null)
            values = source.optJSONArray("controls");
        return values != null ? controls(values) : defaultControls();
    }

    private void metadata(int[] ids) {
        for (int i = 0; i < ids.length; i++)
            ids[i] = i < viewCount ? IDS[i] : 0;
    }

    private void validateSource(JSONObject descriptor) throws Exception {
        require(validSourceDescriptor(descriptor.toString(), sourceWidth, sourceHeight, descriptor.optInt("viewCount")), "descriptor does not fit " + sourceWidth + "x" + sourceHeight);
    }

    byte[] frame(int id, byte[] source, int left, int top, int fullWidth, int fullHeight, boolean horizontal, int currentViewCount, long deadline) throws Exception {
        int index = indexOf(id);
        require(index >= 0 && index < currentViewCount, "view " + id + " not shown");
        int[] out = size(index, false), part = size(index, true);
        int x0 = left + (index % 2) * part[0] + (part[0] - out[0]) / 2 + (int) activeControls[1], y0 = top + (index / 2 % 2) * part[1] + (part[1] - out[1]) / 2 + (int) activeControls[2];
        byte[] nv21 = new byte[out[0] * out[1] * 3 / 2];
        for (int y = 0; y < out[1]; y++) {
            for (int x = 0; x < out[0]; x++) {
                int sx = Math.max(0, Math.min(fullWidth - 2, x0 + (horizontal ? out[0] - 1 - x : x))), sy = Math.max(0, Math.min(fullHeight - 1, y0 + y));
                nv21[y * out[0] + x] = source[sy * fullWidth + sx];
                int uv = fullWidth * fullHeight + sy / 2 * fullWidth + (sx & ~1);
                nv21[out[0] * out[1] + y / 2 * out[0] + (x & ~1) + (x & 1)] = source[uv + (x & 1)];
            }
        }
        require(System.currentTimeMillis() <= deadline, "frame deadline passed");
        return nv21;
    }

    /** The index of a view id in IDS, or -1. */
    static int indexOf(int id) {
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i] == id)
                return i;
        return -1;
    }

    GpuViewMap.DecodedFrame gpuMapping(int index) throws Exception {
        int[] out = size(index, false);
        GpuViewMap.DecodedFrame map = GpuViewMap.driver(index, out[0], out[1]);
        require(map != null, "no view map for view " + index);
        return map;
    }

    private boolean hasLegacy() throws Exception {
        return saved.has("legacy");
    }

    static JSONObject read(AtomicFile file) throws Exception {
        return file.getBaseFile().exists() ? new JSONObject(new String(file.readFully(), "UTF-8")) : new JSONObject();
    }

    static void write(AtomicFile file, JSONObject data) throws Exception {
        file.getBaseFile().getParentFile().mkdirs();
        FileOutputStream out = file.startWrite();
        try {
            out.write(data.toString().getBytes("UTF-8"));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    static boolean validSourceDescriptor(String descriptor, int sourceWidth, int sourceHeight, int recordedViewCount) {
        try {
            JSONObject d = new JSONObject(descriptor);
            return d.getInt("version") > 0 && d.getInt("width") == sourceWidth && d.getInt("height") == sourceHeight
                    && d.getInt("viewCount") == recordedViewCount && recordedViewCount >= 1 && recordedViewCount <= IDS.length
                    && nonzero(d.getString("image")) && controls(d.getJSONArray("controls")).length == 4;
        } catch (Exception e) {
            return false;
        }
    }

    private static void validateLegacy(String raw) throws Exception {
        JSONObject legacy = new JSONObject(raw);
        int count = legacy.optInt("viewCount", 4);
        require(count >= 1 && count <= IDS.length, "invalid view count " + count);
        controls(legacy.getJSONArray("controls"));
    }

    static double[] controls(JSONArray values) throws Exception {
        require(values.length() == 4, "controls need zoom, x, y and rotation");
        double[] controls = new double[4];
        for (int i = 0; i < 4; i++)
            controls[i] = values.getDouble(i);
        require(controls[0] >= 1 && controls[0] <= 4, "zoom must be 1 to 4");
        return controls;
    }

    static double[] defaultControls() {
        return new double[]{1, 0, 0, 0};
    }

    static void require(boolean condition, String message) throws IOException {
        if (!condition)
            throw new IOException(message);
    }

    private static boolean nonzero(String value) {
        return value != null && !value.isEmpty() && !value.equals("0");
    }

    static boolean validDownloadSession(String first, String second) {
        return nonzero(first) && first.equals(second);
    }

    static String identity(String value) {
        return UUID.nameUUIDFromBytes(String.valueOf(value).getBytes()).toString();
    }

    private static boolean validMode(String mode) {
        return MODE_LEGACY.equals(mode) || "recommended".equals(mode);
    }
}
