/*
 * Runs a realtime voice session over one OkHttp WebSocket, sending JSON control events and
 * tag-prefixed binary media, and turning server events into Listener callbacks. connect, reconnect
 * and restartSession all go through openSocket, which builds the URL and starts a socket whose
 * listener carries a generation number. The handshake runs onOpen → attach_session →
 * session_attached → session.update → session.updated → enterReady. Interpretation mode skips
 * session.update and calls enterInterpretReady straight after session_attached. Media is sent, and
 * downlink audio passed on, only in READY. Volatile fields are shared by the caller's thread,
 * OkHttp's callback thread and the main-looper handler that runs the tool-ack and close timeouts.
 */
package com.renroza.live;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MOSS-Live Realtime 协议客户端（Android）。
 *
 * 职责：管理 WebSocket 连接、收发服务端事件（文本 JSON）与二进制媒体帧（PCM/JPEG，
 * 带首字节 tag），将各类回调分发给 {@link Listener}。音频采集/播放、视频采集、工具执行
 * 由调用方处理，本类只负责协议封装。
 */
public class MossLiveClient {

    // ─── 常量 ───
    private static final String TAG = "MossLive";

    // 连接状态机
    private static final int STATE_IDLE = 0;
    /**
     * openSocket and onOpen set CONNECTING, session_attached sets ATTACHED, enterReady or
     * enterInterpretReady set READY, and close, closeSocket, onClosed and onFailure set CLOSED.
     * Only READY lets media frames out and downlink audio in.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_ATTACHED = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_CLOSED = 4;

    /** 系统提示：天气类话题强制使用 get_weather 工具。 */
    private static final String TOOL_HINT =
            "当用户询问天气（某地天气、气温、冷热、是否下雨、要不要带伞）时，必须先调用 get_weather 工具"
                    + "获取实时数据，再依据返回结果回答；工具返回错误时如实说明失败原因，不要编造温度或天气现象。";

    // ─── 回调接口 ───
    /**
     * 客户端事件回调；默认空实现，按需覆写。
     * 回调均在 OkHttp 的 IO 线程触发，调用方如需操作 UI 请自行切回主线程。
     */
    public interface Listener {
        // 连接与握手
        default void onSocketOpen() {}
        /**
         * Each value comes from field(), so a value the server leaves out arrives as an empty
         * string rather than null.
         */
        default void onSessionAttached(String sessionId, String memoryScope, String delegation) {}
        default void onSessionReady() {}
        /**
         * Fires when session.updated carries an error; the client then stays ATTACHED and never
         * reaches READY.
         */
        default void onConfigError(String message) {}

        // 转写
        default void onUserTranscript(String text, boolean done) {}
        /**
         * turnId falls back to source_turn when the event has no turn_id.
         */
        default void onAssistantTranscript(String text, boolean done, String runId, String turnId) {}

        // 音频生命周期
        default void onAudioContext(String chunkId, String runId, String turnId) {}
        default void onSpeechStarted() {}
        default void onSpeechStopped() {}
        default void onAudioStarted(String runId, String sourceTurn) {}

        /** 收到一帧下行音频（48kHz PCM） */
        default void onAudioFrame(byte[] pcm48k) {}

        default void onAudioDone(String runId, String turnId) {}
        /**
         * status is "completed" when the event leaves it out or leaves it empty.
         */
        default void onResponseEnded(String status, String runId, String turnId) {}
        default void onResponseInterrupted(String text, String runId, String turnId) {}
        default void onPlaybackStop(String runId, String turnId) {}

        // 工具
        default void onFunctionCall(String callId, String name, String arguments) {}
        /**
         * Fires after the server echoes conversation.item.created for a function_call_output, and
         * after response.create has been sent for that call_id.
         */
        default void onFunctionCallOutputAccepted(String callId) {}

        // 错误与收尾
        default void onProtocolError(String code, String message) {}
        /**
         * Fires on every session.closed before the socket is closed; usageJson is the usage object
         * as text, or an empty string when there is none.
         */
        default void onSessionClosed(String usageJson) {}
        /**
         * reconnectAllowed is read only from data.reconnect and is false when data is missing.
         */
        default void onServerClosing(int code, String reason, boolean reconnectAllowed) {}

        /** 服务端发送 session.closed 结束会话（非用户主动关闭） */
        default void onServerSessionEnded(String usageJson, boolean reconnectAllowed) {}

        /** WebSocket 连接断开，abnormal=非用户主动关闭的意外断开 */
        default void onDisconnected(int code, String reason, boolean abnormal) {}
    }

    /**
     * 客户端配置。
     */
    public static class Config {
        /**
         * Sent as a Bearer token in the Authorization header of the upgrade request.
         */
        public String apiKey = "";
        /**
         * A null or blank value falls back to the default; a query string already in it is kept
         * and extended.
         */
        public String baseUrl = Constants.DEFAULT_BASE_URL;
        public String model = Constants.DEFAULT_MODEL;
        /**
         * Trimmed and added as the user parameter in realtime mode only, and left out when blank.
         */
        public String userId = "";
        /**
         * Passed unchanged in attach_session on every connect.
         */
        public String memoryScope = Constants.MEMORY_SESSION;

        public String personaName = Constants.DEFAULT_PERSONA_NAME;
        public String personaPrompt = Constants.DEFAULT_PERSONA_PROMPT;
        public String instructions = Constants.DEFAULT_INSTRUCTIONS;
        /**
         * Used only when building the interpretation URL.
         */
        public String voiceId;
        /**
         * A non-empty array also adds TOOL_HINT to the instructions in session.update.
         */
        public JSONArray tools; // null => 空数组
        /**
         * Copied into videoEnabled only in the constructor; later changes go through
         * setCameraEnabled.
         */
        public boolean cameraEnabled = false;

        /** 即时翻译模式：走 /interpret，不发人格与工具配置 */
        public boolean interpretation = false;
        /** 即时翻译目标语言代码 */
        public String targetLang = Constants.DEFAULT_TARGET_LANG;
        /** 即时翻译源语言（空串 = 省略该参数） */
        public String sourceLang = "";
        /** 双向翻译模式 */
        public boolean bidirectional = false;
    }

    // ─── 字段 ───
    private final Config config;
    /**
     * One client serves every socket this instance opens across reconnects and restarts.
     */
    private final OkHttpClient httpClient;
    private Listener listener;

    /**
     * Written from the caller's thread and from OkHttp callbacks, so it is volatile and every
     * check reads it fresh.
     */
    private volatile int state = STATE_IDLE;
    /**
     * Gates uplink audio; enterReady and enterInterpretReady set it to true, replacing any value
     * stored before READY.
     */
    private volatile boolean micEnabled = false;
    private volatile boolean videoEnabled = false;
    private volatile boolean screenEnabled = false;
    /**
     * True only after close(); connect, reconnect and restartSession reset it. It decides whether
     * a disconnect counts as abnormal and whether session.closed counts as server-ended.
     */
    private volatile boolean userClosed = false;
    /**
     * Holds the elapsedRealtime of the last session_attached; 0 means not attached, and openSocket
     * resets it.
     */
    private volatile long attachedAtMs = 0L;
    /**
     * Set when session.closed arrives without a user close; it stops listenerDispatchClosed from
     * also reporting a disconnect.
     */
    private volatile boolean serverEnded = false;
    /**
     * Set from session.closing and handed to onServerSessionEnded; openSocket clears it so the
     * flag does not carry into a new socket.
     */
    private volatile boolean closingReconnectAllowed = false;
    private String lastUsageJson = "";

    /** socket 代次：每次建立连接 +1，过期回调丢弃。 */
    private volatile int generation = 0;

    /** 当前会话 ID（attach 后由服务端赋值，重连携带） */
    private String sessionId = "";

    /** 服务端协商结果 delegation */
    private String delegation = "";

    /** 工具调用已分发过的 call_id，防止重复分发 */
    private final Set<String> dispatchedCalls = Collections.synchronizedSet(new HashSet<>());

    /** 已回传但尚未收到 conversation.item.created 确认的 call_id — 由 watchdog 主动续答 */
    private final Set<String> awaitingAck = Collections.synchronizedSet(new HashSet<>());

    /** 已触发过 response.create 的 call_id — 避免重复续答 */
    private final Set<String> responseRequested = Collections.synchronizedSet(new HashSet<>());

    /**
     * Delayed tasks posted here (the tool-ack watchdog and the interpretation close timeout) run
     * on the main thread, not on OkHttp's thread.
     */
    private final Handler watchdog = new Handler(Looper.getMainLooper());

    /** 即时翻译关闭时等待 session.closed 的超时兜底 */
    private Runnable interpretCloseTimeout;

    /**
     * Assigned in openSocket and again in onOpen, and nulled by closeSocket; sendJson and
     * sendBinary drop anything sent while it is null.
     */
    private WebSocket socket;

    // ─── 公共 API ───
    public MossLiveClient(Config config) {
        this.config = config;
        // Camera frames are accepted from READY onward if the config asked for the camera.
        this.videoEnabled = config.cameraEnabled;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)   // 流式连接不设读超时
                .pingInterval(20, TimeUnit.SECONDS) // 定期 ping 保活
                .build();
    }

    /**
     * Every dispatch copies this field into a local first, so a single event always reaches one
     * listener instance.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Opens a new socket without closing a current one; the generation bump makes the earlier
     * socket's later events stale.
     */
    public void connect() {
        userClosed = false;
        openSocket();
    }

    /**
     * 重连：复用 sessionId 走 attach_session({session_id}) 还原会话。
     * 即时翻译模式清空 sessionId，重连即新建会话。
     */
    public void reconnect() {
        // Clearing userClosed means a later drop of the new socket counts as abnormal again.
        userClosed = false;
        if (config.interpretation) {
            sessionId = "";
        }
        // The old socket's close callbacks arrive after openSocket has bumped the generation, so
        // they are ignored and fire no onDisconnected.
        closeSocket(1000, "reconnect");
        openSocket();
    }

    /**
     * Clears sessionId so attach_session leaves out session_id and the server starts a new
     * session, in either mode.
     */
    public void restartSession() {
        userClosed = false;
        sessionId = "";
        closeSocket(1000, "restart session");
        openSocket();
    }

    public long getConnectedDurationMs() {
        // Reads the field once so a reset to 0 between the check and the subtraction cannot
        // produce a huge value; attached at 10,000 ms and now at 25,500 ms gives 15,500.
        long at = attachedAtMs;
        return at != 0 ? SystemClock.elapsedRealtime() - at : 0;
    }

    private void openSocket() {
        // Resets per-connection state before the socket exists, so flags from the previous
        // connection cannot leak into this one.
        state = STATE_CONNECTING;
        attachedAtMs = 0;
        serverEnded = false;
        closingReconnectAllowed = false;
        // sessionId 非空即重连（握手携带）
        boolean isReconnect = sessionId != null && !sessionId.isEmpty();
        String url = buildUrl();
        Log.d(TAG, "连接: " + url + " (重连=" + isReconnect + ")");

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + config.apiKey)
                .build();

        // Pre-increment: the new listener captures the new value, and every older listener's
        // stale() becomes true.
        final int gen = ++generation;
        socket = httpClient.newWebSocket(request, new SocketListener(gen));
    }

    /**
     * 拼接连接 URL。
     * 即时翻译模式（interpretation=true）：base URL 自动补 /interpret path，
     * 拼 ?model=&target=&source=&bidirectional=&voice=；source / bidirectional / voice 仅非空时拼入。
     * 默认实时模式拼 ?model=&user=。
     */
    private String buildUrl() {
        // Trimming here also strips stray whitespace from a configured base before any path or
        // query is added.
        String base = (config.baseUrl != null && !config.baseUrl.trim().isEmpty())
                ? config.baseUrl.trim()
                : Constants.DEFAULT_BASE_URL;
        if (config.interpretation) {
            // 补 /interpret path（容忍 baseUrl 已带或不带 /interpret），再拼查询参数
            int q = base.indexOf('?');
            String query = q >= 0 ? base.substring(q) : "";
            if (q >= 0) base = base.substring(0, q);
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            if (!base.endsWith("/interpret")) base = base + "/interpret";
            // Continues an existing query with '&', or starts a new one with '?'.
            StringBuilder sb = new StringBuilder(base).append(query.isEmpty() ? "?" : query + "&");
            sb.append("model=").append(encode(config.model));
            sb.append("&target=").append(encode(config.targetLang));
            if (config.sourceLang != null && !config.sourceLang.trim().isEmpty()) {
                sb.append("&source=").append(encode(config.sourceLang.trim()));
            }
            // false is never sent; the parameter appears only as bidirectional=1.
            if (config.bidirectional) sb.append("&bidirectional=1");
            if (config.voiceId != null && !config.voiceId.trim().isEmpty()) {
                sb.append("&voice=").append(encode(config.voiceId.trim()));
            }
            return sb.toString();
        }
        // 默认实时模式：?model=&user=
        StringBuilder sb = new StringBuilder(base);
        // Realtime mode keeps the base path as given and only chooses '?' or '&' by whether a
        // query is already present.
        sb.append(base.contains("?") ? '&' : '?');
        sb.append("model=").append(encode(config.model));
        if (config.userId != null && !config.userId.trim().isEmpty()) {
            sb.append("&user=").append(encode(config.userId.trim()));
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty string. URLEncoder uses form encoding, so "zh CN" becomes "zh+CN"; an
     * encoding exception also yields an empty string.
     */
    private static String encode(String value) {
        String v = value == null ? "" : value;
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ─── 发送：文本事件 ───
    private void sendJson(JSONObject event) {
        // Reads the field once so a concurrent closeSocket cannot null it between the check and
        // send; the log line is cut to 300 characters.
        WebSocket s = socket;
        if (s == null) {
            Log.w(TAG, "socket 未就绪，丢弃事件: " + event.optString("action"));
            return;
        }
        String json = event.toString();
        Log.d(TAG, "→ " + (json.length() > 300 ? json.substring(0, 300) + "…" : json));
        s.send(json);
    }

    // ─── 发送：二进制媒体帧 ───
    private void sendBinary(byte[] frame) {
        // Media frames are dropped silently when there is no socket, unlike JSON events, which are
        // logged.
        WebSocket s = socket;
        if (s == null) return;
        Buffer buffer = new Buffer();
        buffer.write(frame);
        s.send(buffer.readByteString());
    }

    // ─── 握手：attach_session / session.update ───
    private void sendAttachSession() {
        // Sent from onOpen; the server's session_attached reply drives the next handshake step.
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "attach_session");
            // A non-empty sessionId asks the server to restore that session; without one the
            // server creates a new one.
            if (sessionId != null && !sessionId.isEmpty()) {
                ev.put("session_id", sessionId);
            }
            ev.put("memory_scope", config.memoryScope);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "attach_session 失败", e);
        }
    }

    /**
     * 即时翻译模式进入 ready：只发 media.mode 与 mic_state，
     * 不发人格/工具/video.state。
     */
    private void enterInterpretReady() {
        // The guard makes a repeated call harmless. Unlike enterReady, this sends no video.state,
        // and no session.update was sent before it.
        if (state == STATE_READY) return;
        state = STATE_READY;

        sendMediaMode();
        // Forces the mic on, replacing any setMicEnabled(false) made before READY.
        micEnabled = true;
        try {
            JSONObject micEvent = new JSONObject();
            micEvent.put("action", "mic_state");
            micEvent.put("enabled", true);
            sendJson(micEvent);
        } catch (Exception e) {
            Log.e(TAG, "mic_state 失败", e);
        }

        Listener l = listener;
        if (l != null) l.onSessionReady();
    }

    /**
     * Instructions "Be brief" with tools configured become "Be brief" + newline + TOOL_HINT. Empty
     * instructions with no tools leave the instructions key out entirely.
     */
    private void sendSessionUpdate() {
        try {
            String personaName = config.personaName == null ? "" : config.personaName;
            String personaPrompt = config.personaPrompt == null ? "" : config.personaPrompt;

            JSONObject persona = new JSONObject();
            persona.put("name", personaName);
            persona.put("aliases", new JSONArray());
            persona.put("prompt", personaPrompt);

            boolean hasTools = config.tools != null && config.tools.length() > 0;
            String instructions = config.instructions != null ? config.instructions.trim() : "";
            // 已启用工具时，把天气工具规则并入 instructions
            if (hasTools) {
                instructions = instructions.isEmpty() ? TOOL_HINT : (instructions + "\n" + TOOL_HINT);
            }

            JSONObject session = new JSONObject();
            session.put("persona", persona);
            if (!instructions.isEmpty()) {
                session.put("instructions", instructions);
            }
            // tools is always present, as an empty array when none are configured.
            session.put("tools", config.tools != null ? config.tools : new JSONArray());

            JSONObject ev = new JSONObject();
            ev.put("action", "session.update");
            ev.put("session", session);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "session.update 失败", e);
        }
    }

    /**
     * Announces the tagged binary framing; both ready paths send it first, before any media frame
     * can go out.
     */
    private void sendMediaMode() {
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "media.mode");
            ev.put("binary_protocol", "tagged-v1");
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "media.mode 失败", e);
        }
    }

    /**
     * source is "camera" or "screen" on every call shown.
     */
    private void sendVideoState(String source, boolean enabled) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "video.state");
            ev.put("source", source);
            ev.put("enabled", enabled);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "video.state 失败", e);
        }
    }

    // ─── 公开控制 ───
    public void setMicEnabled(boolean enabled) {
        // The flag is stored even before READY, but both ready paths then overwrite it with true.
        micEnabled = enabled;
        if (state != STATE_READY) return;
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "mic_state");
            ev.put("enabled", enabled);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "mic_state 失败", e);
        }
    }

    /**
     * Before READY only the flag is stored, and enterReady sends the camera state later if it is
     * on; enterInterpretReady never sends it.
     */
    public void setCameraEnabled(boolean enabled) {
        videoEnabled = enabled;
        if (state == STATE_READY) sendVideoState("camera", enabled);
    }

    public void setScreenEnabled(boolean enabled) {
        screenEnabled = enabled;
        if (state == STATE_READY) sendVideoState("screen", enabled);
    }

    /**
     * Sent in any state; it is dropped only when there is no socket.
     */
    public void setVideoFocus(String source) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "video.stream_focus");
            ev.put("source", source);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "video.stream_focus 失败", e);
        }
    }

    public void sendAudioFrame(byte[] pcm16k) {
        // pcm16k must not be null, since its length is read.
        if (state != STATE_READY || !micEnabled) return;
        if (pcm16k.length == 0) return;
        // 二进制帧：0x00 + 音频数据
        byte[] frame = new byte[1 + pcm16k.length];
        frame[0] = Constants.TAG_AUDIO;
        System.arraycopy(pcm16k, 0, frame, 1, pcm16k.length);
        sendBinary(frame);
    }
    public void sendCameraFrame(byte[] jpeg) {
        // Frames are dropped unless READY and the camera flag is set; an empty JPEG is skipped.
        if (state != STATE_READY || !videoEnabled) return;
        if (jpeg.length == 0) return;
        // 二进制帧：0x01 + JPEG 数据
        byte[] frame = new byte[1 + jpeg.length];
        frame[0] = Constants.TAG_CAMERA;
        System.arraycopy(jpeg, 0, frame, 1, jpeg.length);
        sendBinary(frame);
    }
    public void sendScreenFrame(byte[] jpeg) {
        // Same framing as the camera but with the screen tag, gated by screenEnabled.
        if (state != STATE_READY || !screenEnabled) return;
        if (jpeg.length == 0) return;
        // 二进制帧：0x02 + JPEG 数据
        byte[] frame = new byte[1 + jpeg.length];
        frame[0] = Constants.TAG_SCREEN;
        System.arraycopy(jpeg, 0, frame, 1, jpeg.length);
        sendBinary(frame);
    }

    // ─── 工具：回传结果 & 生命周期 ───
    public void sendFunctionCallOutput(String callId, String output) {
        try {
            // Registered before the send, so an acknowledgment that arrives quickly still finds it
            // and removes it before the watchdog runs.
            awaitingAck.add(callId);

            JSONObject item = new JSONObject();
            item.put("type", "function_call_output");
            item.put("call_id", callId);
            item.put("output", output);

            JSONObject ev = new JSONObject();
            ev.put("action", "conversation.item.create");
            ev.put("item", item);
            sendJson(ev);

            // watchdog：4s 内未收到 conversation.item.created 则主动发 response.create
            watchdog.postDelayed(() -> {
                if (awaitingAck.remove(callId)) {
                    Log.w(TAG, "未收到 conversation.item.created，主动发起续答: " + callId);
                    sendResponseCreateOnce(callId);
                }
            }, 4000);
        } catch (Exception e) {
            Log.e(TAG, "回传工具结果失败", e);
        }
    }

    private void sendResponseCreateOnce(String callId) {
        // 同一 call_id 只续答一次
        if (!responseRequested.add(callId)) return;
        sendResponseCreate(callId);
    }

    private void sendResponseCreate(String callId) {
        try {
            JSONObject response = new JSONObject();
            // call_ids always holds exactly one id.
            response.put("call_ids", new JSONArray().put(callId));

            JSONObject ev = new JSONObject();
            ev.put("action", "response.create");
            ev.put("response", response);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "response.create 失败", e);
        }
    }

    /** 工具调用分发：按 call_id 去重后回调 onFunctionCall。 */
    private void dispatchFunctionCall(String callId, String name, String arguments) {
        // Both response.function_call_arguments.done and the response.done fallback land here, so
        // whichever arrives first fires onFunctionCall and the other is dropped.
        if (callId == null || callId.isEmpty()) return;
        // 防重复：同一 call_id 跳过
        if (!dispatchedCalls.add(callId)) {
            Log.d(TAG, "忽略重复的工具调用: " + callId);
            return;
        }
        Listener l = listener;
        if (l != null) {
            l.onFunctionCall(callId,
                    name == null ? "" : name,
                    arguments == null ? "" : arguments);
        }
    }

    // ─── 播放上报 ───
    public void sendPlaybackChunkCompleted(String chunkId, String runId, String turnId) {
        // A null or empty turnId leaves turn_id out; org.json put with a null value also leaves
        // run_id out.
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "playback.chunk.completed");
            ev.put("chunk_id", chunkId);
            ev.put("run_id", runId);
            if (turnId != null && !turnId.isEmpty()) {
                ev.put("turn_id", turnId);
            }
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "playback.chunk.completed 失败", e);
        }
    }

    /**
     * Same field rules as the chunk report, without chunk_id.
     */
    public void sendPlaybackCompleted(String runId, String turnId) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "playback.completed");
            ev.put("run_id", runId);
            if (turnId != null && !turnId.isEmpty()) {
                ev.put("turn_id", turnId);
            }
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "playback.completed 失败", e);
        }
    }

    /**
     * Adds played_audio_ms to the same run_id and turn_id fields.
     */
    public void sendPlaybackStopped(String runId, String turnId, long playedMs) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "playback.stopped");
            ev.put("run_id", runId);
            if (turnId != null && !turnId.isEmpty()) {
                ev.put("turn_id", turnId);
            }
            ev.put("played_audio_ms", playedMs);
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "playback.stopped 失败", e);
        }
    }

    public void close() {
        userClosed = true;
        // 即时翻译模式：先发 session.close，等 session.closed 再关连接；超时则直接关
        if (config.interpretation && state != STATE_CLOSED) {
            sendSessionClose();
            // Set at once so media sends stop and a second close() skips this branch and closes
            // the socket directly.
            state = STATE_CLOSED;
            // Captures the generation so the timeout closes nothing if a new socket has been
            // opened in the meantime.
            final int gen = generation;
            interpretCloseTimeout = () -> {
                interpretCloseTimeout = null;
                if (gen == generation) {
                    Log.d(TAG, "等待 session.closed 超时，直接关闭连接");
                    closeSocket(1000, "client close");
                }
            };
            // The session.closed handler removes this runnable when the server answers within 5 s.
            watchdog.postDelayed(interpretCloseTimeout, 5000);
            return;
        }
        state = STATE_CLOSED;
        closeSocket(1000, "client close");
    }

    private void sendSessionClose() {
        try {
            JSONObject ev = new JSONObject();
            ev.put("action", "session.close");
            sendJson(ev);
        } catch (Exception e) {
            Log.e(TAG, "session.close 失败", e);
        }
    }

    private void closeSocket(int code, String reason) {
        // The field is nulled before close, so any send after this point is dropped; exceptions
        // from close are swallowed.
        WebSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close(code, reason);
            } catch (Exception ignored) {
            }
        }
        // State becomes CLOSED even when no socket existed.
        state = STATE_CLOSED;
    }

    // ─── 内部：WebSocket 监听 ───
    private class SocketListener extends WebSocketListener {
        /**
         * The generation this listener was created for; stale() compares it with the current one.
         */
        private final int gen;

        SocketListener(int gen) {
            this.gen = gen;
        }

        private boolean stale() {
            return gen != generation;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // A socket that opens after a newer one was requested is closed straight away and
            // sends no attach_session.
            if (stale()) {
                webSocket.close(1000, "stale");
                return;
            }
            Log.d(TAG, "WebSocket 已连接");
            // onOpen can run before newWebSocket has returned to openSocket; attach_session must
            // not find the field still empty.
            socket = webSocket;
            // Puts the state back to CONNECTING for this socket, whatever an earlier socket left
            // behind.
            state = STATE_CONNECTING;
            Listener l = listener;
            if (l != null) l.onSocketOpen();
            sendAttachSession();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text from a stale socket is ignored so an old session cannot change the current
            // state.
            if (stale()) return;
            Log.d(TAG, "← " + (text.length() > 400 ? text.substring(0, 400) + "…" : text));
            handleServerEvent(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (stale()) return;
            // Downlink binary is dropped until READY, which announces the tagged binary protocol.
            // Only audio frames (tag 0x00) are handed over, without their tag byte.
            if (state != STATE_READY) return;
            // The empty check comes before getByte(0); a 961-byte audio frame reaches the listener
            // as 960 bytes of PCM.
            if (bytes.size() == 0 || bytes.getByte(0) != Constants.TAG_AUDIO) return;
            Listener l = listener;
            if (l != null) l.onAudioFrame(bytes.substring(1).toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Only logs; the end of the connection is reported by onClosed or onFailure.
            Log.d(TAG, "连接关闭中: " + code + " " + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (stale()) return;
            Log.d(TAG, "连接已关闭: " + code + " " + reason);
            // The previous state is kept so a close that follows a local close (prev CLOSED) is
            // not reported as abnormal.
            int prev = state;
            state = STATE_CLOSED;
            listenerDispatchClosed(code, reason, prev, !userClosed);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (stale()) return;
            Log.e(TAG, "连接失败", t);
            int prev = state;
            state = STATE_CLOSED;
            // Failures report code -1 and count as abnormal, unless the client had already closed.
            listenerDispatchClosed(-1, t.getMessage() == null ? "" : t.getMessage(), prev, true);
        }
    }

    private void listenerDispatchClosed(int code, String reason, int prevState, boolean abnormal) {
        // 服务端已通过 session.closed 结束会话时，不再重复通知断开
        if (serverEnded) return;
        Listener l = listener;
        if (l != null) l.onDisconnected(code, reason == null ? "" : reason, abnormal && prevState != STATE_CLOSED);
    }

    // ─── 事件分发 ───
    private void handleServerEvent(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            Log.w(TAG, "无法解析服务端消息: " + text);
            return;
        }
        JSONObject data = json.optJSONObject("data");
        // Events are keyed by "action", falling back to "type" when that is missing or empty.
        String action = firstNonEmpty(json.optString("action", ""), json.optString("type", ""));
        Listener l = listener;

        switch (action) {
            case "session_attached": {
                // The server's id replaces the local one, even when it comes back empty, and later
                // reconnects reuse it.
                sessionId = field(json, data, "session_id");
                attachedAtMs = SystemClock.elapsedRealtime();
                String memScope = field(json, data, "memory_scope");
                delegation = field(json, data, "delegation");
                state = STATE_ATTACHED;
                if (l != null) l.onSessionAttached(sessionId, memScope, delegation);
                // The branch picks the next handshake step: interpretation goes straight to READY,
                // realtime waits for session.updated.
                if (config.interpretation) {
                    // 即时翻译：不发 session.update，直接 ready
                    enterInterpretReady();
                } else {
                    sendSessionUpdate();
                }
                break;
            }
            case "session.updated": {
                // A non-empty data.error means the configuration was rejected; READY is not
                // entered.
                String error = data != null ? data.optString("error", "") : "";
                if (!error.isEmpty()) {
                    Log.e(TAG, "会话配置未生效: " + error);
                    if (l != null) l.onConfigError(error);
                    return;
                }
                JSONArray tools = data == null ? null : data.optJSONArray("tools");
                if (tools != null) Log.d(TAG, "服务端已注册工具: " + tools);
                // enterReady's guard makes a repeated session.updated harmless.
                enterReady();
                break;
            }
            case "input.transcript.updated":
                if (l != null) l.onUserTranscript(field(json, data, "text"), false);
                break;
            case "input.transcript.done":
                if (l != null) l.onUserTranscript(field(json, data, "text"), true);
                break;
            case "output.transcript.updated":
                if (l != null) l.onAssistantTranscript(field(json, data, "text"), false,
                        field(json, data, "run_id"), transcriptTurn(json, data));
                break;
            case "output.transcript.done":
                if (l != null) l.onAssistantTranscript(field(json, data, "text"), true,
                        field(json, data, "run_id"), transcriptTurn(json, data));
                break;
            case "input.speech.started":
                if (l != null) l.onSpeechStarted();
                break;
            case "input.speech.stopped":
                if (l != null) l.onSpeechStopped();
                break;
            case "response.audio.started":
                if (l != null) l.onAudioStarted(field(json, data, "run_id"), field(json, data, "source_turn"));
                break;
            case "response.interrupted":
                if (l != null) l.onResponseInterrupted(field(json, data, "text"),
                        field(json, data, "run_id"), field(json, data, "turn_id"));
                break;
            case "response.audio.context":
                if (l != null) l.onAudioContext(field(json, data, "chunk_id"),
                        field(json, data, "run_id"), field(json, data, "turn_id"));
                break;
            case "response.audio.done":
                if (l != null) l.onAudioDone(field(json, data, "run_id"), field(json, data, "turn_id"));
                break;
            case "response.ended":
                // A missing or empty status is reported as "completed".
                if (l != null) l.onResponseEnded(firstNonEmpty(field(json, data, "status"), "completed"),
                        field(json, data, "run_id"), field(json, data, "turn_id"));
                break;
            case "response.audio.stop":
                if (l != null) l.onPlaybackStop(field(json, data, "run_id"), field(json, data, "turn_id"));
                break;
            case "response.function_call_arguments.done":
                // call_id/name/arguments 可在顶层或 data 内
                dispatchFunctionCall(field(json, data, "call_id"),
                        field(json, data, "name"), field(json, data, "arguments"));
                break;
            case "response.done": {
                // 备用路径：从 output 兜底分发（去重已在 dispatchFunctionCall 内）
                JSONObject response = data == null ? null : data.optJSONObject("response");
                JSONArray output = response == null ? null : response.optJSONArray("output");
                if (output != null) {
                    for (int i = 0; i < output.length(); i++) {
                        JSONObject item = output.optJSONObject(i);
                        if (item != null && "function_call".equals(item.optString("type"))) {
                            dispatchFunctionCall(item.optString("call_id", ""),
                                    item.optString("name", ""), item.optString("arguments", ""));
                        }
                    }
                }
                break;
            }
            case "conversation.item.created": {
                JSONObject item = data == null ? null : data.optJSONObject("item");
                // Only function_call_output items count; other created items are ignored.
                if (item != null && "function_call_output".equals(item.optString("type"))) {
                    String callId = item.optString("call_id", "");
                    Log.d(TAG, "工具结果已确认: " + callId);
                    if (callId.isEmpty()) break;
                    // 收到回传确认：取消 watchdog 续答，改为立即续答一次
                    awaitingAck.remove(callId);
                    sendResponseCreateOnce(callId);
                    if (l != null) l.onFunctionCallOutputAccepted(callId);
                }
                break;
            }
            case "response.function_call.cancel_requested": {
                // 仅记录，不取消本地工具执行
                String callId = field(json, data, "call_id");
                String reason = field(json, data, "reason");
                Log.w(TAG, "服务端要求取消工具调用: " + callId + " (" + reason + ")");
                break;
            }
            case "media.configured":
                Log.d(TAG, "媒体配置已生效");
                break;
            case "session.closing": {
                int code = 0;
                // A missing or non-numeric code becomes 0.
                try { code = Integer.parseInt(field(json, data, "code")); } catch (Exception ignored) {}
                String closeReason = field(json, data, "reason");
                // reconnect is read only from data and is false when data is missing.
                closingReconnectAllowed = data != null && data.optBoolean("reconnect", false);
                Log.d(TAG, "服务端即将关闭连接: " + code + " " + closeReason
                        + " reconnect=" + closingReconnectAllowed);
                if (l != null) l.onServerClosing(code, closeReason, closingReconnectAllowed);
                break;
            }
            case "session.closed": {
                JSONObject usage = data == null ? null : data.optJSONObject("usage");
                // Usage is stored as JSON text, or as an empty string when the event carries none.
                lastUsageJson = usage != null ? usage.toString() : "";
                // Cancels the interpretation close timeout so it cannot close a later socket.
                if (interpretCloseTimeout != null) {
                    watchdog.removeCallbacks(interpretCloseTimeout);
                    interpretCloseTimeout = null;
                }
                // 先回调 usage 再关闭连接
                if (l != null) l.onSessionClosed(lastUsageJson);
                // 非用户关闭时标记 serverEnded，避免随后的断开回调重复通知
                serverEnded = !userClosed;
                // The socket is already closed and the state CLOSED by the time
                // onServerSessionEnded runs.
                closeSocket(1000, "session closed");
                if (serverEnded) {
                    if (l != null) l.onServerSessionEnded(lastUsageJson, closingReconnectAllowed);
                }
                break;
            }
            case "error": {
                // A nested data.error object gives both code and message; otherwise only
                // data.message is read and code stays empty.
                String code = "";
                String msg = "";
                if (data != null) {
                    JSONObject err = data.optJSONObject("error");
                    if (err != null) {
                        code = err.optString("code", "");
                        msg = err.optString("message", "");
                    } else {
                        msg = data.optString("message", "");
                    }
                }
                Log.e(TAG, "服务端错误 " + code + ": " + msg);
                if (l != null) l.onProtocolError(code, msg);
                break;
            }
            default:
                // Events not listed above are only logged.
                Log.d(TAG, "忽略事件: " + action);
                break;
        }
    }

    private void enterReady() {
        // The guard keeps a repeated session.updated from resending media.mode or firing
        // onSessionReady twice.
        if (state == STATE_READY) return;
        state = STATE_READY;

        // ready 后再发 media.mode / video.state / mic_state
        sendMediaMode();
        // Camera and screen states chosen before READY are sent here; sources that are off send
        // nothing.
        if (videoEnabled) sendVideoState("camera", true);
        if (screenEnabled) sendVideoState("screen", true);
        // Forces the mic on and tells the server, replacing any earlier setMicEnabled(false).
        micEnabled = true;
        try {
            JSONObject micEvent = new JSONObject();
            micEvent.put("action", "mic_state");
            micEvent.put("enabled", true);
            sendJson(micEvent);
        } catch (Exception e) {
            Log.e(TAG, "mic_state 失败", e);
        }

        Listener l = listener;
        if (l != null) l.onSessionReady();
    }

    private static String transcriptTurn(JSONObject json, JSONObject data) {
        // Returns turn_id, or source_turn when turn_id is empty; both are empty if neither is
        // present.
        String turnId = field(json, data, "turn_id");
        return turnId.isEmpty() ? field(json, data, "source_turn") : turnId;
    }

    /** 取顶层字段优先，缺失再取 data.* */
    private static String field(JSONObject json, JSONObject data, String key) {
        String value = "";
        // A top-level key wins even when its value is empty, and data is consulted only when the
        // key is absent at the top level.
        if (json.has(key)) {
            value = json.optString(key, "");
        } else if (data != null && data.has(key)) {
            value = data.optString(key, "");
        }
        // A value that reads as the text "null", as a JSON null does through optString, becomes
        // "".
        return "null".equals(value) ? "" : value;
    }

    private static String firstNonEmpty(String a, String b) {
        // ("", "completed") gives "completed"; a null second value gives "".
        return (a != null && !a.isEmpty()) ? a : (b == null ? "" : b);
    }
}
