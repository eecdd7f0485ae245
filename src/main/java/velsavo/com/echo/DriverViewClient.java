/*
 * Static native calls to a driver-view service addressed by URL and session id. They cover
 * downloads by JSON request or by path with a timeout, a JSON version lookup by vehicle, dilink,
 * order and size, and a source query for a recorded size. Every call may throw.
 */
package velsavo.com.echo;

import com.nmmedit.protect.NativeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DriverViewClient {
    static {
        NativeUtil.classesInit0(3);
    }

    static byte[] download(String url, String sessionId, JSONObject request) throws Exception {
        HttpURLConnection c = open(url + "/driverview/download", sessionId, 10000);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        return body(c);
    }

    private static HttpURLConnection open(String address, String sessionId, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestProperty("X-Session", sessionId);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        if (c.getResponseCode() != 200)
            throw new IOException("driver view service answered " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String query(Object... pairs) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            q.append(i == 0 ? '?' : '&').append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        return q.toString();
    }

    static byte[] get(String url, String sessionId, String path, int timeout) throws Exception {
        return body(open(url + path, sessionId, timeout));
    }

    static JSONObject version(String url, String sessionId, String vehicle, String dilink, String order, int width, int height) throws Exception {
        return new JSONObject(new String(get(url, sessionId, "/driverview/version" + query("vehicle", vehicle, "dilink", dilink, "order", order, "width", width, "height", height), 10000), StandardCharsets.UTF_8));
    }

    static String sourceQuery(String url, String sessionId, String vehicle, int recordedWidth, int recordedHeight) throws Exception {
        return new String(get(url, sessionId, "/driverview/source" + query("vehicle", vehicle, "width", recordedWidth, "height", recordedHeight), 10000), StandardCharsets.UTF_8);
    }
}
