/*
 * Shared constants for audio formats and frame sizes, one-byte stream tags, image streaming timing
 * and size, preference keys and their defaults, mode and status strings, and selectable language
 * codes. The frame sizes are derived from sample rate, 2 bytes per sample and frame length.
 */
package com.renroza.live;

/** 全局常量与默认值（音频格式、帧通道标签、偏好键、默认取值）。 */
public final class Constants {

    /**
     * Private constructor: only static constants, never instances.
     */
    private Constants() {
    }

    // 音频
    public static final int INPUT_SAMPLE_RATE = 16000;
    public static final int OUTPUT_SAMPLE_RATE = 48000;
    public static final int FRAME_MS = 20;
    /**
     * 16000 samples/s × 2 bytes × 20 ms / 1000 = 640; multiplying before dividing matters, because
     * 20 / 1000 alone is 0 in integer math.
     */
    public static final int INPUT_FRAME_BYTES = INPUT_SAMPLE_RATE * 2 * FRAME_MS / 1000; // 640
    /**
     * Same formula at 48 kHz: 48000 × 2 × 20 / 1000 = 1920 bytes per 20 ms frame.
     */
    public static final int OUTPUT_FRAME_BYTES = OUTPUT_SAMPLE_RATE * 2 * FRAME_MS / 1000; // 1920

    // 二进制帧通道标签
    public static final byte TAG_AUDIO = 0x00;
    public static final byte TAG_CAMERA = 0x01;
    public static final byte TAG_SCREEN = 0x02;

    // 视频流
    public static final long CAMERA_INTERVAL_MS = 1000L;
    public static final long SCREEN_INTERVAL_MS = 1000L;
    /**
     * CameraStreamer pairs this width with a height of 480 as its target resolution.
     */
    public static final int CAMERA_LONG_SIDE = 640;
    public static final int SCREEN_LONG_SIDE = 1024;
    public static final int CAMERA_JPEG_QUALITY = 80;
    public static final int SCREEN_JPEG_QUALITY = 80;

    // 请求码
    public static final int REQ_PERMISSIONS = 1001;

    // 偏好
    public static final String PREFS = "moss_prefs";
    public static final String PREF_API_KEY = "api_key";
    public static final String PREF_BASE_URL = "base_url";
    public static final String PREF_MODEL = "model";
    public static final String PREF_INSTRUCTIONS = "instructions";
    public static final String PREF_MODE = "home_mode";
    public static final String PREF_INTERPRET_SOURCE = "interpret_source";
    public static final String PREF_INTERPRET_TARGET = "interpret_target";
    public static final String PREF_MEMORY_SCOPE = "memory_scope";
    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_CAMERA_DEFAULT = "camera_default";
    public static final String PREF_PERSONA_NAME = "persona_name";
    public static final String PREF_PERSONA_PROMPT = "persona_prompt";

    // 默认值
    public static final String DEFAULT_BASE_URL = "wss://realtime.example/v1/realtime";
    public static final String DEFAULT_MODEL = "moss-live-1.0";
    public static final String DEFAULT_INSTRUCTIONS = "请用简短自然的中文口语回答，不要使用 Markdown、编号或列表。";
    public static final String DEFAULT_TARGET_LANG = "zh";

    // 人设默认值
    public static final String DEFAULT_PERSONA_NAME = "小安";
    public static final String DEFAULT_PERSONA_PROMPT = "你是友好、自然的语音助手，说话简洁口语化。";

    public static final String MODE_CALL = "call";
    public static final String MODE_INTERPRET = "interpret";

    // 连接状态
    public static final String STATUS_IDLE = "idle";
    public static final String STATUS_CONNECTING = "connecting";
    public static final String STATUS_READY = "ready";
    public static final String STATUS_LISTENING = "listening";
    public static final String STATUS_MUTED = "muted";
    public static final String STATUS_THINKING = "thinking";
    public static final String STATUS_SPEAKING = "speaking";
    public static final String STATUS_TOOL = "tool";
    public static final String STATUS_RECONNECTING = "reconnecting";
    public static final String STATUS_ERROR = "error";

    public static final String LANG_AUTO = "";

    /** 记忆范围 */
    public static final String MEMORY_SESSION = "session";
    public static final String MEMORY_USER = "user";

    /** 同声传译可选语言代码。 */
    public static final String[] INTERPRET_LANGS = {
            "zh", "en", "ja",
            "ko",
            "de", "fr", "es", "ru", "it", "pt",
            "tr",
            "el",
            "id", "ms"
    };
}
