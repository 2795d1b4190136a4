package ly.eras.delivery;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * The backend's realtime socket, joined to one device's topic. It speaks the Phoenix channel
 * protocol: JSON messages with a topic, an event, a payload and a ref.
 */
final class RealtimeSocket {

    interface Listener {
        void onJoined();   // the topic was joined: anything may have been missed before
        void onRing();     // a broadcast to the topic: a new row
        void onBeat();     // a heartbeat was answered
    }

    private static final long HEARTBEAT_MS = 30_000;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final CountDownLatch closed = new CountDownLatch(1);
    private final AtomicInteger ref = new AtomicInteger();
    private volatile WebSocket ws;
    private volatile Throwable failure;

    /** Connects and joins "realtime:" + topic, then blocks until the socket closes or fails. */
    void run(String host, String apiKey, String topic, Listener l) throws IOException, InterruptedException {
        final String channel = "realtime:" + topic;
        Request req = new Request.Builder()
            .url("wss://" + host + "/realtime/v1/websocket?apikey=" + apiKey + "&vsn=1.0.0").build();
        ws = CLIENT.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket s, Response r) { send(s, channel, "phx_join"); }

            @Override public void onMessage(WebSocket s, String text) {
                JSONObject m;
                try { m = new JSONObject(text); } catch (Exception e) { return; }
                String event = m.optString("event"), to = m.optString("topic");
                JSONObject payload = m.optJSONObject("payload");
                if ("phx_reply".equals(event) && payload != null && "ok".equals(payload.optString("status"))) {
                    if (channel.equals(to)) l.onJoined();
                    else if ("phoenix".equals(to)) l.onBeat();
                } else if ("broadcast".equals(event) && channel.equals(to)) {
                    l.onRing();
                }
            }

            @Override public void onClosing(WebSocket s, int code, String reason) { closed.countDown(); }

            @Override public void onFailure(WebSocket s, Throwable t, Response r) {
                failure = t;
                closed.countDown();
            }
        });
        try {
            while (!closed.await(HEARTBEAT_MS, TimeUnit.MILLISECONDS)) send(ws, "phoenix", "heartbeat");
        } finally {
            ws.cancel();
        }
        if (failure != null) throw new IOException("realtime socket failed", failure);
    }

    private void send(WebSocket s, String topic, String event) {
        s.send("{\"topic\":\"" + topic + "\",\"event\":\"" + event + "\",\"payload\":{},\"ref\":\""
            + ref.incrementAndGet() + "\"}");
    }

    /** Ends run() from another thread. */
    void close() {
        closed.countDown();
        WebSocket s = ws;
        if (s != null) s.cancel();
    }
}
