/*
 * Stand-in for the realtime speech model service, for tests on this machine only (127.0.0.1).
 * It is not the service and invents no model answers: it answers the handshake from what it
 * receives (attach_session, session.update, media.mode, conversation.item.create, session.close),
 * keeps every text event and binary frame it received in order, and sends whatever its caller
 * gives it, as the model would. drop() cuts the connection without a close handshake, and
 * rejectSessionUpdates makes it refuse the session configuration.
 */
package com.renroza.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeServer implements Closeable {

    /** 16 kHz, 16-bit mono: 32 bytes of uplink PCM per millisecond. */
    private static final int AUDIO_BYTES_PER_MS = 32;

    private final List<Object> received = new CopyOnWriteArrayList<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sessionCount = new AtomicInteger();
    private volatile WebSocket socket;
    private volatile long audioBytes;
    private volatile int closeCode = -1;
    private volatile String updateError = "";
    private MockWebServer server;
    private int port;

    private final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request);
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                return new MockResponse().setResponseCode(401);
            }
            return new MockResponse().withWebSocketUpgrade(new Listener());
        }
    };

    public void start() throws IOException {
        if (port == 0) {
            // A given port (not 0) makes the server socket reuse the address, so that drop()
            // can serve again at the same address at once.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The address for the app's base_url setting. */
    public String url() {
        return "ws://127.0.0.1:" + port + "/v1/realtime";
    }

    /** Every connection request (path with query, headers), in order. */
    public List<RecordedRequest> requests() {
        return requests;
    }

    /** Received text events, parsed, in order. */
    public List<JSONObject> events() {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : received) {
            if (o instanceof String) {
                try {
                    out.add(new JSONObject((String) o));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    /** Received binary frames, tag byte included, in order. */
    public List<byte[]> frames() {
        List<byte[]> out = new ArrayList<>();
        for (Object o : received) {
            if (o instanceof ByteString) out.add(((ByteString) o).toByteArray());
        }
        return out;
    }

    /** From now on session.update is answered with this error in session.updated's data. */
    public void rejectSessionUpdates(String error) {
        updateError = error;
    }

    /** The code of the last close frame a client sent, or -1 before any. */
    public int closeCode() {
        return closeCode;
    }

    public void send(JSONObject event) {
        socket.send(event.toString());
    }

    public void send(byte[] frame) {
        socket.send(ByteString.of(frame));
    }

    /** Cuts every open connection without a close frame; new connections are served again. */
    public void drop() throws IOException {
        server.shutdown();
        start();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private void reply(WebSocket ws, String action, JSONObject data) {
        try {
            ws.send(new JSONObject().put("action", action).put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            socket = ws;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            received.add(text);
            try {
                JSONObject ev = new JSONObject(text);
                switch (ev.optString("action")) {
                    case "attach_session": {
                        String id = ev.optString("session_id", "");
                        if (!sessions.contains(id)) {
                            id = "sess_" + sessionCount.incrementAndGet();
                            sessions.add(id);
                        }
                        reply(ws, "session_attached", new JSONObject().put("session_id", id)
                                .put("memory_scope", ev.optString("memory_scope")));
                        break;
                    }
                    case "session.update": {
                        JSONArray tools = ev.getJSONObject("session").optJSONArray("tools");
                        JSONArray names = new JSONArray();
                        for (int i = 0; tools != null && i < tools.length(); i++) {
                            names.put(tools.getJSONObject(i).optString("name"));
                        }
                        JSONObject data = new JSONObject().put("tools", names);
                        if (!updateError.isEmpty()) data.put("error", updateError);
                        reply(ws, "session.updated", data);
                        break;
                    }
                    case "media.mode":
                        reply(ws, "media.configured", new JSONObject()
                                .put("binary_protocol", ev.optString("binary_protocol")));
                        break;
                    case "conversation.item.create":
                        reply(ws, "conversation.item.created",
                                new JSONObject().put("item", ev.getJSONObject("item")));
                        break;
                    case "session.close":
                        reply(ws, "session.closed", new JSONObject().put("usage",
                                new JSONObject().put("audio_ms", audioBytes / AUDIO_BYTES_PER_MS)));
                        ws.close(1000, "session closed");
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            received.add(bytes);
            if (bytes.size() > 0 && bytes.getByte(0) == 0x00) audioBytes += bytes.size() - 1;
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            closeCode = code;
            ws.close(code, reason);
        }
    }
}
