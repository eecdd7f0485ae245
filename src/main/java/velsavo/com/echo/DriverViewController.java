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
import java.io.IOException;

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

    private native void initializeState() throws Exception;

    native JSONObject state() throws Exception;

    private native JSONObject legacy() throws Exception;

    private native void saveLegacy(JSONObject data) throws Exception;

    native void legacyRebuilt() throws Exception;

    native JSONObject command(String action) throws Exception;

    private native JSONObject legacyPreview(JSONObject data) throws Exception;

    private native JSONObject preview(JSONObject data) throws Exception;

    private native void apply(JSONObject data) throws Exception;

    private native void activate(String mode, double[] controls, int legacyViewCount) throws Exception;

    private native void refresh(String newSession) throws Exception;

    private native File image(String versionId) throws Exception;

    native void session(String value);

    native long gpuGeneration();

    private native boolean compatible();

    private native String effective() throws Exception;

    private native int[] size(int index, boolean source) throws Exception;

    private native double[] controlsFor(String mode) throws Exception;

    private native void metadata(int[] ids);

    private native void validateSource(JSONObject descriptor) throws Exception;

    native byte[] frame(int id, byte[] source, int left, int top, int fullWidth, int fullHeight, boolean horizontal, int currentViewCount, long deadline) throws Exception;

    native GpuViewMap.DecodedFrame gpuMapping(int index) throws Exception;

    private native boolean hasLegacy() throws Exception;

    static native JSONObject read(AtomicFile file) throws Exception;

    static native void write(AtomicFile file, JSONObject data) throws Exception;

    static native boolean validSourceDescriptor(String descriptor, int sourceWidth, int sourceHeight, int recordedViewCount);

    private static native void validateLegacy(String raw) throws Exception;

    static native double[] controls(JSONArray values) throws Exception;

    static native double[] defaultControls();

    static native void require(boolean condition, String message) throws IOException;

    private static native boolean nonzero(String value);

    static native boolean validDownloadSession(String first, String second);

    static native String identity(String value);

    private static native boolean validMode(String mode);
}
