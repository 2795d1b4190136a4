/*
 * Posts JSON to the backend's RPC endpoints and returns the raw response body, with pull and
 * unregister wrapping the named functions they call. call blocks, so callers run it off the main
 * thread, and it throws IOException for any status of 400 or more, carrying the error body in the
 * message. topic derives the per-device realtime channel name from the device key.
 */
package ly.eras.delivery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Direct calls to the backend's RPC endpoints.
 *  Plain HttpURLConnection (no extra dependency). */
final class PushApi {
    private PushApi() {}

    static String call(String fn, String jsonBody) throws IOException {
        // fn becomes the last path segment; e.g. native_pull posts to /rest/v1/rpc/native_pull on
        // BACKEND_HOST.
        URL url = new URL("https://" + Config.BACKEND_HOST + "/rest/v1/rpc/" + fn);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("apikey", Config.API_KEY);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            // Closing the output stream finishes the request body before the status is read.
            os.close();

            int code = c.getResponseCode();
            // Error responses are read from the error stream, which can be null, hence the check
            // below.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
            }
            String body = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            if (code >= 400) throw new IOException("backend answered " + code + ": " + body);
            return body;
        } finally {
            // Disconnect runs in finally, so the connection is released on success, on an error
            // status and on exceptions alike.
            c.disconnect();
        }
    }

    /** Fetch notifications added after `after`, for one device key. */
    static String pull(String key, long after) throws IOException {
        // after is written as a bare JSON number; e.g. key k and after 42 give
        // {"p_token":"k","p_after":42}.
        String body = "{\"p_token\":\"" + key + "\",\"p_after\":" + after + "}";
        return call("native_pull", body);
    }

    /** Tell the backend this key is gone. */
    static void unregister(String key) throws IOException {
        call("unregister_native_device", "{\"p_token\":\"" + key + "\"}");
    }

    /** Channel name for a device key: "eras-dev-" plus the hex SHA-256 of "topic:" + key. */
    static String topic(String key) {
        try {
            // SHA-256 yields 32 bytes, so the name is eras-dev- followed by 64 lowercase hex
            // characters.
            byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(("topic:" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("eras-dev-");
            for (byte b : h) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16))
                  .append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
