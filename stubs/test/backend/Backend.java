// Stand-in for the app's backend at Config.BACKEND_HOST, which can't be had here. It serves HTTPS on
// this machine's port 443 with the self-signed certificate in stubs/backend.p12 (stubs/hosts points
// the host name here, and the JVM that runs the app trusts that file):
//  - POST /rest/v1/rpc/native_pull, set_native_fcm_token and unregister_native_device;
//  - the realtime websocket /realtime/v1/websocket, which answers joins and heartbeats and rings a
//    device's topic when a row is added for it.
// Every call must carry the API key. Tokens and rows are kept in memory, by device key; rows are
// added through addRow, as the shop's dashboard adds them on the real backend.
package backend;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend extends Dispatcher {
    private static final String KEYSTORE = "stubs/backend.p12", PASSWORD = "stand-in";
    private static Backend running;

    private final String apiKey;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();         // device -> push token
    private final Map<String, List<JSONObject>> rows = new ConcurrentHashMap<>();  // device -> its rows
    private final Map<WebSocket, String> joined = new ConcurrentHashMap<>();       // socket -> channel
    private final AtomicLong lastRow = new AtomicLong();

    private Backend(String apiKey) { this.apiKey = apiKey; }

    /** Starts the stand-in on port 443, once per class loader, accepting apiKey. */
    public static synchronized Backend start(String apiKey) throws Exception {
        if (running != null) return running;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        Backend b = new Backend(apiKey);
        server.setDispatcher(b);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return running = b;
    }

    @Override public MockResponse dispatch(RecordedRequest req) {
        String path = req.getRequestUrl().encodedPath();
        boolean realtime = path.equals("/realtime/v1/websocket");
        if (!apiKey.equals(realtime ? req.getRequestUrl().queryParameter("apikey") : req.getHeader("apikey")))
            return answer(401, "{\"message\":\"Invalid API key\"}");
        if (realtime) return new MockResponse().withWebSocketUpgrade(new Realtime());
        try {
            JSONObject in = new JSONObject(req.getBody().readUtf8());
            String device = in.optString("p_token");
            switch (path) {
                case "/rest/v1/rpc/native_pull": {
                    JSONArray items = new JSONArray();
                    for (JSONObject row : rows.getOrDefault(device, List.of()))
                        if (row.getLong("id") > in.getLong("p_after")) items.put(row);
                    return answer(200, new JSONObject().put("ok", true).put("items", items).toString());
                }
                case "/rest/v1/rpc/set_native_fcm_token":
                    tokens.put(device, in.getString("p_fcm"));
                    return answer(200, "true");
                case "/rest/v1/rpc/unregister_native_device":
                    tokens.remove(device);
                    rows.remove(device);
                    return answer(200, "null");
                default:
                    return answer(404, "{\"message\":\"no function at " + path + "\"}");
            }
        } catch (JSONException e) {
            return answer(400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static MockResponse answer(int code, String json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json);
    }

    /** Adds a row for a device, as the shop's dashboard does, and rings the device's topic. */
    public long addRow(String device, String title, String body, String url) throws Exception {
        long id = lastRow.incrementAndGet();
        rows.computeIfAbsent(device, d -> new CopyOnWriteArrayList<>())
            .add(new JSONObject().put("id", id).put("title", title).put("body", body).put("url", url));
        String channel = channel(device);
        String ring = message(channel, "broadcast", new JSONObject().put("event", "ring")
            .put("payload", new JSONObject().put("id", id)), JSONObject.NULL);
        joined.forEach((ws, c) -> { if (c.equals(channel)) ws.send(ring); });
        return id;
    }

    /** The push token the device registered, or null. */
    public String token(String device) { return tokens.get(device); }

    /** Whether a realtime socket has joined the device's topic. */
    public boolean listening(String device) throws Exception { return joined.containsValue(channel(device)); }

    /** "realtime:" and the device's topic: "eras-dev-" and the hex SHA-256 of "topic:" + key. */
    private static String channel(String device) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(("topic:" + device).getBytes(StandardCharsets.UTF_8));
        return "realtime:eras-dev-" + String.format("%064x", new BigInteger(1, h));
    }

    private static String message(String topic, String event, JSONObject payload, Object ref) throws JSONException {
        return new JSONObject().put("topic", topic).put("event", event).put("payload", payload).put("ref", ref).toString();
    }

    /** One realtime connection: it answers joins and heartbeats with an ok reply. */
    private final class Realtime extends WebSocketListener {
        @Override public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject m = new JSONObject(text);
                String event = m.optString("event"), topic = m.optString("topic");
                if ("phx_join".equals(event)) joined.put(ws, topic);
                else if (!"heartbeat".equals(event)) return;
                ws.send(message(topic, "phx_reply", new JSONObject().put("status", "ok")
                    .put("response", new JSONObject()), m.opt("ref")));
            } catch (JSONException ignored) {}
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            joined.remove(ws);
            ws.close(1000, null);
        }

        @Override public void onFailure(WebSocket ws, Throwable t, okhttp3.Response r) { joined.remove(ws); }
    }
}
