/*
 * Static native calls to a driver-view service addressed by URL and session id. They cover
 * downloads by JSON request or by path with a timeout, a JSON version lookup by vehicle, dilink,
 * order and size, and a source query for a recorded size. Every call may throw.
 */
package velsavo.com.echo;

import com.nmmedit.protect.NativeUtil;

import org.json.JSONObject;

final class DriverViewClient {
    static {
        NativeUtil.classesInit0(3);
    }

    static native byte[] download(String url, String sessionId, JSONObject request) throws Exception;

    static native byte[] get(String url, String sessionId, String path, int timeout) throws Exception;

    static native JSONObject version(String url, String sessionId, String vehicle, String dilink, String order, int width, int height) throws Exception;

    static native String sourceQuery(String url, String sessionId, String vehicle, int recordedWidth, int recordedHeight) throws Exception;
}
