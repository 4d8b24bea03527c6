/*
 * Runs a live voice screen with two modes, spoken conversation and simultaneous interpretation,
 * and wires microphone capture, PCM playback and camera and screen frames to a streaming session
 * client. startCall checks the API key and permissions, beginCall readies the player and opens the
 * client, and onSessionReady then starts the microphone and, in call mode, the camera. Client
 * callbacks arrive off the main thread, so UI and message-list work is posted to the main Handler
 * while player hand-offs happen on the calling thread. Most callbacks re-check callActive or copy
 * client or player into a local and skip when it is null, so events arriving after endCall are
 * dropped. Abnormal disconnects are retried with growing delays, either by reconnecting or by
 * restarting the session.
 */
package com.renroza.live;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 主界面：MOSS Live 实时通话 / 同声传译客户端。
 */
public class MainActivity extends AppCompatActivity implements
        MossLiveClient.Listener, CameraStreamer.Listener, PcmPlayer.Callback {

    private static final String TAG = "MainActivity";

    /**
     * Request code for the screen-capture consent screen, matched in onActivityResult; runtime
     * permissions use Constants.REQ_PERMISSIONS instead.
     */
    private static final int REQ_SCREEN_CAPTURE = 1002;

    /**
     * Values for pendingAction, recording what to resume once the permission dialog returns:
     * nothing, beginning a call, or turning the camera on mid-call.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_START = 1;
    private static final int ACTION_CAMERA = 2;
    /**
     * Upper bound on consecutive retries in scheduleReconnect; the counter goes back to zero
     * whenever onSessionReady or onServerSessionEnded runs.
     */
    private static final int MAX_RECONNECT = 5;
    /**
     * 3,300,000 ms is 55 minutes; an abnormal drop after a connection has lasted at least this
     * long is treated as the session reaching its cap, and a fresh session is built.
     */
    private static final long SESSION_CAP_THRESHOLD_MS = 3300000L;

    // ── 视图 ──
    private View statusDot, orbRing, orbGlow, cameraCard, tipBanner;
    private TextView statusLabel, heroHint, emptyHint, txtTimer, heroTitle, orbText;
    private PreviewView cameraPreview;
    private RecyclerView messageList;
    private FrameLayout btnCall, btnMic, btnCamera, btnScreen;
    private ImageView iconCall, iconMic, iconCamera, iconScreen, btnSettings, btnFlipCamera;
    private TextView labelMic, labelCall, labelCamera, labelScreen;
    private TextView modeCall, modeInterpret, btnSourceLang, btnTargetLang;
    private View langRow;

    // ── 逻辑 ──
    private final List<ConversationAdapter.Item> messages = new ArrayList<>();
    private ConversationAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;

    private MossLiveClient client;
    private AudioInput audioInput;
    private PcmPlayer player;
    private CameraStreamer cameraStreamer;

    private boolean interpretMode;      // true=同声传译，false=实时通话
    private String sourceLang = Constants.LANG_AUTO; // "" = 自动识别
    private String targetLang = Constants.DEFAULT_TARGET_LANG;

    private boolean callActive;
    private boolean muted;
    private boolean cameraOn;           // 设置开关：是否随通话开启画面
    private boolean cameraStarted;      // CameraStreamer 是否已启动
    private boolean frontCamera = true;
    private boolean screenSharing;      // 屏幕共享是否已成功启动
    private boolean reuseSessionPending; // 下次断线按会话上限处理

    private int pendingAction = ACTION_NONE;
    private int reconnectAttempts;
    /**
     * Non-null while a retry is queued on the main Handler; scheduleReconnect returns early on it
     * so retries do not stack, and endCall removes it.
     */
    private Runnable reconnectRunnable;

    // 流式转写聚合索引（-1 表示当前无活动气泡）
    private int userIndex = -1;
    private int assistantIndex = -1;
    private String assistantRunId = ""; // 同传：按 runId 切分译文气泡

    private long callStartAt;
    private String currentStatus = Constants.STATUS_IDLE;
    private ObjectAnimator pulseAnimator, glowAnimator;

    /**
     * Re-posts itself every second while callActive is true; startTimer seeds callStartAt and
     * stopTimer removes any pending tick.
     */
    private final Runnable timerTick = new Runnable() {
        @Override public void run() {
            if (!callActive) return;
            // Elapsed time is measured from callStartAt, e.g. 125 000 ms gives 125 s, shown as
            // "02:05"; past 99 minutes the minute field simply grows to three digits.
            long seconds = (System.currentTimeMillis() - callStartAt) / 1000;
            txtTimer.setText(String.format(Locale.getDefault(),
                    "%02d:%02d", seconds / 60, seconds % 60));
            main.postDelayed(this, 1000);
        }
    };

    // ─────────────────────────────────────────────
    //  生命周期
    // ─────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The camera switch is read before any UI update so updateCameraUi, called below, shows
        // the stored default.
        cameraOn = prefs().getBoolean(Constants.PREF_CAMERA_DEFAULT, false);
        bindViews();
        setupClicks();

        interpretMode = Constants.MODE_INTERPRET.equals(
                prefs().getString(Constants.PREF_MODE, Constants.MODE_CALL));
        sourceLang = prefs().getString(Constants.PREF_INTERPRET_SOURCE, Constants.LANG_AUTO);
        targetLang = prefs().getString(Constants.PREF_INTERPRET_TARGET,
                Constants.DEFAULT_TARGET_LANG);
        // A stored blank target would leave interpretation without a target language, so it falls
        // back to the default.
        if (targetLang == null || targetLang.trim().isEmpty()) targetLang = Constants.DEFAULT_TARGET_LANG;

        adapter = new ConversationAdapter(messages);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short transcript anchored at the bottom, next to the
        // controls, as new bubbles arrive.
        lm.setStackFromEnd(true);
        messageList.setLayoutManager(lm);
        messageList.setAdapter(adapter);
        adapter.setInterpretation(interpretMode);

        // Each refresh reads the fields loaded above, so these calls must follow the preference
        // reads and adapter setup; applyModeUi also calls adapter.setInterpretation.
        applyModeUi();
        updateCallUi();
        updateMicUi();
        updateCameraUi();
        updateScreenUi();
        refreshTip();
        updateStatus(Constants.STATUS_IDLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed the camera default; a running call keeps its own switch.
        if (!callActive) {
            cameraOn = prefs().getBoolean(Constants.PREF_CAMERA_DEFAULT, false);
            updateCameraUi();
        }
        refreshTip();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the client, audio, camera, screen service, timer and audio mode; with no call
        // running it still resets the views and audio mode.
        endCall(false);
    }

    private void bindViews() {
        statusDot = findViewById(R.id.status_dot);
        statusLabel = findViewById(R.id.status_label);
        heroHint = findViewById(R.id.hero_hint);
        emptyHint = findViewById(R.id.empty_hint);
        txtTimer = findViewById(R.id.txt_timer);
        orbRing = findViewById(R.id.orb_ring);
        orbGlow = findViewById(R.id.orb_glow);
        cameraCard = findViewById(R.id.camera_card);
        cameraPreview = findViewById(R.id.camera_preview);
        tipBanner = findViewById(R.id.tip_banner);
        messageList = findViewById(R.id.message_list);
        btnMic = findViewById(R.id.btn_mic);
        btnCall = findViewById(R.id.btn_call);
        btnCamera = findViewById(R.id.btn_camera);
        iconMic = findViewById(R.id.icon_mic);
        iconCall = findViewById(R.id.icon_call);
        iconCamera = findViewById(R.id.icon_camera);
        btnFlipCamera = findViewById(R.id.btn_flip_camera);
        btnSettings = findViewById(R.id.btn_settings);
        btnScreen = findViewById(R.id.btn_screen);
        iconScreen = findViewById(R.id.icon_screen);
        labelMic = findViewById(R.id.label_mic);
        labelCall = findViewById(R.id.label_call);
        labelCamera = findViewById(R.id.label_camera);
        labelScreen = findViewById(R.id.label_screen);
        modeCall = findViewById(R.id.mode_call);
        modeInterpret = findViewById(R.id.mode_interpret);
        langRow = findViewById(R.id.lang_row);
        btnSourceLang = findViewById(R.id.btn_source_lang);
        btnTargetLang = findViewById(R.id.btn_target_lang);
        heroTitle = findViewById(R.id.hero_title);
        orbText = findViewById(R.id.orb_text);
    }

    private void setupClicks() {
        // The same button starts a call or, during one, asks for confirmation before ending it.
        btnCall.setOnClickListener(v -> {
            if (callActive) confirmEndCall();
            else startCall();
        });
        btnMic.setOnClickListener(v -> toggleMic());
        btnCamera.setOnClickListener(v -> toggleCamera());
        btnFlipCamera.setOnClickListener(v -> flipCamera());
        btnScreen.setOnClickListener(v -> toggleScreenShare());
        btnSettings.setOnClickListener(v -> openSettings());
        findViewById(R.id.btn_tip_settings).setOnClickListener(v -> openSettings());
        modeCall.setOnClickListener(v -> switchMode(false));
        modeInterpret.setOnClickListener(v -> switchMode(true));
        btnSourceLang.setOnClickListener(v -> pickLanguage(true));
        btnTargetLang.setOnClickListener(v -> pickLanguage(false));
    }

    // ─────────────────────────────────────────────
    //  模式切换（实时通话 / 同声传译）
    // ─────────────────────────────────────────────

    private void switchMode(boolean toInterpret) {
        // Picking the mode already shown does nothing; during a call the user must confirm,
        // because the session was configured for the old mode and is ended before switching.
        if (interpretMode == toInterpret) return;
        if (callActive) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.switch_mode_end_first)
                    .setPositiveButton("切换", (d, w) -> {
                        endCall(false);
                        applyMode(toInterpret);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        applyMode(toInterpret);
    }

    /** 切模式写入 home_mode 并刷新界面。 */
    private void applyMode(boolean toInterpret) {
        interpretMode = toInterpret;
        // The mode is persisted so onCreate restores it on the next launch.
        prefs().edit().putString(Constants.PREF_MODE,
                interpretMode ? Constants.MODE_INTERPRET : Constants.MODE_CALL).apply();
        applyModeUi();
    }

    private void applyModeUi() {
        boolean call = !interpretMode;
        modeCall.setBackgroundResource(call ? R.drawable.bg_mode_selected : 0);
        modeInterpret.setBackgroundResource(call ? 0 : R.drawable.bg_mode_selected);
        modeCall.setTextColor(ContextCompat.getColor(this,
                call ? R.color.accent : R.color.text_secondary));
        modeInterpret.setTextColor(ContextCompat.getColor(this,
                call ? R.color.text_secondary : R.color.accent));

        langRow.setVisibility(interpretMode ? View.VISIBLE : View.GONE);
        // The card is shown only during a call in call mode with the camera switch on.
        cameraCard.setVisibility(interpretMode || !cameraOn || !callActive
                ? View.GONE : View.VISIBLE);
        // Camera and screen-share buttons are hidden in interpretation mode, and toggleCamera and
        // toggleScreenShare also refuse there.
        btnCamera.setVisibility(interpretMode ? View.GONE : View.VISIBLE);

        btnScreen.setVisibility(interpretMode ? View.GONE : View.VISIBLE);

        heroTitle.setText(interpretMode
                ? R.string.hero_title_interpret : R.string.hero_title);
        orbText.setText(interpretMode ? "译" : "MOSS");
        emptyHint.setText(interpretMode
                ? R.string.empty_hint_interpret : R.string.empty_hint);
        adapter.setInterpretation(interpretMode);

        updateLanguageUi();
        // Re-applying the current status refreshes its label and hero hint, since the speaking and
        // ready labels and the hints differ between the two modes.
        updateStatus(currentStatus);
        updateCallUi();
    }

    // ─────────────────────────────────────────────
    //  语言选择（源语言 / 目标语言，本地持久化）
    // ─────────────────────────────────────────────

    private void updateLanguageUi() {
        btnSourceLang.setText(languageName(sourceLang));
        btnTargetLang.setText(languageName(targetLang));
    }

    private String languageName(String code) {
        if (code == null || code.isEmpty()) return getString(R.string.lang_auto);
        // Looks up a string resource named "lang_" plus the code, e.g. code "en" uses lang_en; if
        // no such resource exists the raw code is shown.
        int resId = getResources().getIdentifier("lang_" + code, "string", getPackageName());
        return resId == 0 ? code : getString(resId);
    }

    /**
     * Builds a single-choice dialog of languages; changes are blocked during a call because the
     * session's languages are fixed when buildConfig runs.
     */
    private void pickLanguage(boolean isSource) {
        if (callActive) {
            toast(getString(R.string.stop_before_settings));
            return;
        }
        // 源语言列表含"自动识别"项（空值），目标语言列表不含
        String[] codes = isSource
                ? new String[Constants.INTERPRET_LANGS.length + 1]
                : new String[Constants.INTERPRET_LANGS.length];
        // With three entries in INTERPRET_LANGS the source list has four items, auto first at
        // index 0, while the target list has three; checked points at the current choice and stays
        // 0 if no code matches.
        String[] labels = new String[codes.length];
        int checked = 0;
        if (isSource) {
            codes[0] = Constants.LANG_AUTO;
            labels[0] = getString(R.string.lang_auto);
            for (int i = 0; i < Constants.INTERPRET_LANGS.length; i++) {
                codes[i + 1] = Constants.INTERPRET_LANGS[i];
                labels[i + 1] = languageName(codes[i + 1]);
                if (codes[i + 1].equals(sourceLang)) checked = i + 1;
            }
            // A null or empty source means auto detection, so the first item is preselected
            // regardless of the loop.
            if (sourceLang == null || sourceLang.isEmpty()) checked = 0;
        } else {
            for (int i = 0; i < Constants.INTERPRET_LANGS.length; i++) {
                codes[i] = Constants.INTERPRET_LANGS[i];
                labels[i] = languageName(codes[i]);
                if (codes[i].equals(targetLang)) checked = i;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(isSource ? R.string.pick_source_lang : R.string.pick_target_lang)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    String code = codes[which];
                    // Source and target may not be equal; the dialog stays open after the warning
                    // so the user can pick again, and the empty auto code never counts as a clash.
                    if (!code.isEmpty() && code.equals(isSource ? targetLang : sourceLang)) {
                        toast(getString(R.string.lang_same_warning));
                        return;
                    }
                    if (isSource) {
                        sourceLang = code;
                        prefs().edit().putString(Constants.PREF_INTERPRET_SOURCE, code).apply();
                    } else {
                        targetLang = code;
                        prefs().edit().putString(Constants.PREF_INTERPRET_TARGET, code).apply();
                    }
                    updateLanguageUi();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ─────────────────────────────────────────────
    //  通话控制
    // ─────────────────────────────────────────────

    private void startCall() {
        // A blank or whitespace-only key stops the call before any permission prompt and offers
        // the settings screen.
        if (prefs().getString(Constants.PREF_API_KEY, "").trim().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.set_api_key_first)
                    .setMessage("请在设置中填写 MOSS 平台 API Key 后重试。")
                    .setPositiveButton(R.string.go_settings, (d, w) -> openSettings())
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        // Without microphone access the start is parked in pendingAction and resumed from
        // handlePermissionAction once the dialog returns.
        if (!hasAudioPermission()) {
            pendingAction = ACTION_START;
            requestPermissions();
            return;
        }
        beginCall();
    }

    /**
     * Resets per-call state, including retry counters and streaming bubble indexes, before
     * anything can deliver events for the new session.
     */
    private void beginCall() {
        callActive = true;
        muted = false;
        reconnectAttempts = 0;
        reuseSessionPending = false;
        userIndex = -1;
        assistantIndex = -1;
        assistantRunId = "";

        // Each call starts with an empty transcript, so the empty hint is shown again.
        messages.clear();
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(View.VISIBLE);

        enterAudioMode();
        updateCallUi();
        updateMicUi();
        updateStatus(Constants.STATUS_CONNECTING);
        startTimer();

        // 播放器先就绪，再建连接
        player = new PcmPlayer();
        player.setCallback(this);
        // If the player cannot start, the call is torn down at once and no connection is opened.
        if (!player.init()) {
            toast("音频播放器初始化失败");
            endCall(false);
            return;
        }

        // A camera default saved earlier may no longer have permission; the switch is turned off
        // for this call so buildConfig does not ask for video.
        if (!interpretMode && cameraOn && !hasCameraPermission()) {
            cameraOn = false;
            updateCameraUi();
        }

        // The config is taken from preferences at this moment; settings changed later apply to the
        // next call, or to a new client built by the next beginCall.
        MossLiveClient.Config config = buildConfig();
        client = new MossLiveClient(config);
        client.setListener(this);
        client.connect();
    }

    /** 从偏好设置构建会话配置。 */
    private MossLiveClient.Config buildConfig() {
        // Copies stored settings into a new config; the key is trimmed and missing preferences
        // fall back to the built-in defaults.
        SharedPreferences p = prefs();
        MossLiveClient.Config config = new MossLiveClient.Config();
        config.apiKey = p.getString(Constants.PREF_API_KEY, "").trim();
        config.baseUrl = p.getString(Constants.PREF_BASE_URL, "wss://api.mosi.cn/v1/realtime");
        config.model = p.getString(Constants.PREF_MODEL, Constants.DEFAULT_MODEL);
        config.userId = p.getString(Constants.PREF_USER_ID, "");
        config.memoryScope = p.getString(Constants.PREF_MEMORY_SCOPE, Constants.MEMORY_SESSION);
        config.personaName = p.getString(Constants.PREF_PERSONA_NAME,
                Constants.DEFAULT_PERSONA_NAME);
        config.personaPrompt = p.getString(Constants.PREF_PERSONA_PROMPT,
                Constants.DEFAULT_PERSONA_PROMPT);
        config.instructions = p.getString(Constants.PREF_INSTRUCTIONS,
                Constants.DEFAULT_INSTRUCTIONS);

        // Video and tools are only offered in call mode; interpretation gets no tools and carries
        // the language pair, with a null source sent as the empty auto value.
        config.cameraEnabled = cameraOn && !interpretMode;
        // 同声传译不提供工具定义。
        config.tools = interpretMode ? null : MossTools.buildTools();
        config.interpretation = interpretMode;
        if (interpretMode) {
            config.targetLang = targetLang;
            config.sourceLang = sourceLang != null ? sourceLang : "";
        }

        // User-scoped memory needs a user id, so a blank id downgrades the scope to per-session
        // memory.
        if (Constants.MEMORY_USER.equals(config.memoryScope)
                && (config.userId == null || config.userId.trim().isEmpty())) {
            config.memoryScope = Constants.MEMORY_SESSION;
        }
        return config;
    }

    /**
     * The title and message wording depend on the mode; only the positive button ends the call and
     * shows the ended toast.
     */
    private void confirmEndCall() {
        new AlertDialog.Builder(this)
                .setTitle(interpretMode
                        ? R.string.mode_interpret : R.string.end_call)
                .setMessage(interpretMode
                        ? R.string.confirm_end_interpret : R.string.confirm_end_call)
                .setPositiveButton("结束", (d, w) -> endCall(true))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Order matters: callActive is cleared first so posted callbacks and the pending retry stop
     * acting, then the client is closed before capture and playback are released.
     */
    private void endCall(boolean showToast) {
        callActive = false;
        if (reconnectRunnable != null) {
            main.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }

        // 先同步关闭客户端；音频资源在后台线程释放。
        MossLiveClient c = client; client = null;
        // Clearing the client field before closing means the microphone lambda and frame callbacks
        // read null and drop anything captured after this point.
        if (c != null) {
            c.close();
        }
        // The audio objects are detached from the fields here, so a new call can create fresh ones
        // while the old pair is still being stopped and released.
        AudioInput input = audioInput;
        PcmPlayer p = player;
        audioInput = null;
        player = null;
        if (input != null || p != null) {
            // Stopping capture and releasing the player run on a separate thread so endCall
            // returns without waiting on the audio pipeline.
            new Thread(() -> {
                if (input != null) {
                    input.stop();
                }
                if (p != null) p.release();
            }, "moss-cleanup").start();
        }

        // The client is already null here, so passing false only stops the local service; nothing
        // is sent to the server.
        stopScreenShare(false);
        stopCamera();
        restoreAudioMode();
        stopTimer();

        // Clearing the streaming indexes stops late transcript events from writing into old
        // bubbles.
        userIndex = -1;
        assistantIndex = -1;
        assistantRunId = "";

        updateStatus(Constants.STATUS_IDLE);
        updateCallUi();
        updateMicUi();
        updateCameraUi();
        // interpretMode is not changed by endCall, so the toast names the mode the call ran in.
        if (showToast) toast(getString(interpretMode
                ? R.string.interpreting_ended : R.string.call_ended));
    }

    // ─────────────────────────────────────────────
    //  麦克风
    // ─────────────────────────────────────────────

    private void startMic() {
        // Called from onSessionReady after each (re)connect; an existing capture object is kept,
        // so reconnects do not restart the microphone.
        if (audioInput != null) return;
        // The frame callback reads the client field on every frame, so after reconnects or endCall
        // frames go to the current client or are dropped.
        audioInput = new AudioInput(frame -> {
            MossLiveClient c = client;
            if (c != null) c.sendAudioFrame(frame);
        });
        // A capture created after the user muted starts muted.
        audioInput.setMuted(muted);
        // A failed start only shows a toast; the call and playback keep running without microphone
        // input.
        if (!audioInput.start()) {
            toast(getString(R.string.permission_needed));
        }
    }

    /** 通话期间切换到通信音频模式并开启扬声器。 */
    private void enterAudioMode() {
        try {
            // Communication mode with the speakerphone lets session audio play aloud; a failure is
            // logged and the call continues.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        } catch (Exception e) {
            Log.w(TAG, "设置音频模式失败", e);
        }
    }

    private void restoreAudioMode() {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
    }

    /**
     * Mute is applied both locally and through the client, and the status switches between muted
     * and listening to match.
     */
    private void toggleMic() {
        if (!callActive) {
            toast("通话中才能切换麦克风");
            return;
        }
        muted = !muted;
        if (audioInput != null) audioInput.setMuted(muted);
        MossLiveClient c = client;
        if (c != null) c.setMicEnabled(!muted);
        updateMicUi();
        updateStatus(muted ? Constants.STATUS_MUTED : Constants.STATUS_LISTENING);
    }

    // ─────────────────────────────────────────────
    //  摄像头
    // ─────────────────────────────────────────────

    private void toggleCamera() {
        // Outside a call the button flips and persists the default used by the next beginCall;
        // during a call it changes only this call's video, and the preference is not written.
        if (interpretMode) {
            toast("同声传译不支持画面");
            return;
        }
        if (!callActive) {
            // 未通话：仅切换默认开关，下次 beginCall 读取
            cameraOn = !cameraOn;
            prefs().edit().putBoolean(Constants.PREF_CAMERA_DEFAULT, cameraOn).apply();
            updateCameraUi();
            toast(cameraOn ? "下次通话将开启画面" : "下次通话不开启画面");
            return;
        }

        // Turning video on mid-call may need the camera permission first; the request is resumed
        // through the ACTION_CAMERA branch of handlePermissionAction.
        if (!cameraOn) {
            if (!hasCameraPermission()) {
                pendingAction = ACTION_CAMERA;
                requestPermissions();
                return;
            }
            cameraOn = true;
            startCamera();
            MossLiveClient c = client;
            if (c != null) c.setCameraEnabled(true);
        } else {
            cameraOn = false;
            stopCamera();
            MossLiveClient c = client;
            if (c != null) c.setCameraEnabled(false);
        }
        updateCameraUi();
    }

    /**
     * Only works while a call has video on; it flips the lens flag and applies it to the running
     * streamer, or starts one if none exists yet.
     */
    private void flipCamera() {
        if (!callActive || !cameraOn) {
            toast("请先开启摄像头");
            return;
        }
        frontCamera = !frontCamera;
        if (cameraStreamer != null) cameraStreamer.switchCamera(frontCamera);
        else startCamera();
        toast(getString(frontCamera ? R.string.camera_front : R.string.camera_back));
    }

    // ─────────────────────────────────────────────
    //  屏幕共享（仅实时通话模式）
    // ─────────────────────────────────────────────

    private void toggleScreenShare() {
        // Only available in call mode during a call; a second press while sharing stops capture
        // and tells the server.
        if (interpretMode) {
            toast("同声传译不支持屏幕共享");
            return;
        }
        if (!callActive) {
            toast(getString(R.string.screen_share_only_in_call));
            return;
        }
        if (screenSharing) {
            stopScreenShare(true);
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            toast(getString(R.string.screen_share_failed));
            return;
        }
        try {
            // The system consent screen returns through onActivityResult with REQ_SCREEN_CAPTURE.
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN_CAPTURE);
        } catch (Exception e) {
            Log.e(TAG, "请求屏幕共享授权失败", e);
            toast(getString(R.string.screen_share_failed));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Denied or dismissed consent yields a toast; a grant arriving after the call ended is
        // ignored, so no capture service starts.
        if (requestCode != REQ_SCREEN_CAPTURE) return;
        if (resultCode != RESULT_OK || data == null) {
            toast(getString(R.string.screen_share_cancelled));
            return;
        }
        if (!callActive) return;
        startScreenShare(resultCode, data);
    }

    private void startScreenShare(int resultCode, Intent data) {
        try {
            // The consent result is passed to the foreground service along with the frame size,
            // JPEG quality and interval it should capture at.
            Intent intent = new Intent(this, ScreenShareService.class)
                    .setAction(ScreenShareService.ACTION_START)
                    .putExtra("result_code", resultCode)
                    .putExtra("result_data", data)
                    .putExtra("long_side", Constants.SCREEN_LONG_SIDE)
                    .putExtra("quality", Constants.SCREEN_JPEG_QUALITY)
                    .putExtra("interval_ms", Constants.SCREEN_INTERVAL_MS);
            // The static listener is installed before the service starts so the first frames and a
            // self-stop reach this activity; stop events are moved onto the main thread.
            ScreenShareService.setListener(new ScreenShareService.FrameListener() {
                @Override public void onScreenJpeg(byte[] jpeg) {
                    MainActivity.this.onScreenJpeg(jpeg);
                }
                @Override public void onScreenShareStopped() {
                    main.post(MainActivity.this::handleScreenShareStopped);
                }
            });
            ContextCompat.startForegroundService(this, intent);

            // The server is told a screen stream is active and that video focus moves to the
            // screen, replacing camera focus.
            screenSharing = true;
            MossLiveClient c = client;
            if (c != null) {
                c.setScreenEnabled(true);
                c.setVideoFocus("screen");
            }
            updateScreenUi();
            toast(getString(R.string.screen_sharing));
        } catch (Exception e) {
            Log.e(TAG, "启动屏幕共享失败", e);
            toast(getString(R.string.screen_share_failed));
            stopScreenShare(false);
        }
    }

    /** 停止本地采集；notifyServer=true 时通知服务端停止屏幕视频。 */
    private void stopScreenShare(boolean notifyServer) {
        // Clearing the flag first makes handleScreenShareStopped return early if the service
        // reports stopping as a result of this call.
        screenSharing = false;
        try {
            stopService(new Intent(this, ScreenShareService.class));
        } catch (Exception e) {
            Log.w(TAG, "停止屏幕共享服务失败", e);
        }
        // Detaching the static listener means frames still in flight are no longer delivered to
        // this activity.
        ScreenShareService.setListener(null);

        MossLiveClient c = client;
        if (notifyServer && c != null) {
            c.setScreenEnabled(false);
            // Video focus returns to the camera if video is on, otherwise the server chooses
            // automatically.
            c.setVideoFocus(cameraOn ? "camera" : "auto");
        }
        updateScreenUi();
    }

    /**
     * Screen frames are forwarded only while a call and its client exist.
     */
    private void onScreenJpeg(byte[] jpeg) {
        MossLiveClient c = client;
        if (c != null && callActive) c.sendScreenFrame(jpeg);
    }

    /** 采集服务自行停止时，同步 UI 并通知服务端。 */
    private void handleScreenShareStopped() {
        // Runs when the capture service ends on its own; if sharing was already stopped locally
        // the event is ignored, avoiding a second server notice and toast.
        if (!screenSharing) return;
        screenSharing = false;
        updateScreenUi();
        MossLiveClient c = client;
        if (c != null && callActive) {
            c.setScreenEnabled(false);
            c.setVideoFocus(cameraOn ? "camera" : "auto");
        }
        if (callActive) toast("屏幕共享已结束");
    }

    private void updateScreenUi() {
        if (screenSharing) {
            iconScreen.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.accent_blue)));
            btnScreen.setBackgroundResource(R.drawable.bg_control_btn_active);
            labelScreen.setText(R.string.screen_sharing);
            labelScreen.setTextColor(ContextCompat.getColor(this, R.color.accent_blue));
        } else {
            iconScreen.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.text_muted)));
            btnScreen.setBackgroundResource(R.drawable.bg_control_btn);
            labelScreen.setText(R.string.screen_share);
            labelScreen.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        }
    }

    /**
     * The streamer is created once and reused; later stops leave the instance in place, so
     * restarting only calls start with the current lens.
     */
    private void startCamera() {
        cameraCard.setVisibility(View.VISIBLE);
        if (cameraStreamer == null) {
            cameraStreamer = new CameraStreamer(this, cameraPreview, this, this);
        }
        cameraStreamer.start(frontCamera);
        cameraStarted = true;
    }

    /**
     * Also used by endCall, so it must cope with no streamer; the card is hidden either way.
     */
    private void stopCamera() {
        if (cameraStreamer != null) cameraStreamer.stop();
        cameraStarted = false;
        cameraCard.setVisibility(View.GONE);
    }

    @Override
    public void onJpeg(byte[] jpeg) {
        MossLiveClient c = client;
        if (c != null && callActive) c.sendCameraFrame(jpeg);
    }

    // ─────────────────────────────────────────────
    //  MossLiveClient.Listener（WebSocket 线程 → 主线程）
    // ─────────────────────────────────────────────

    @Override
    public void onSessionAttached(String sessionId, String memoryScope, String delegation) {
        Log.d(TAG, "入会成功 session=" + sessionId + " scope=" + memoryScope
                + " delegation=" + delegation);
    }

    @Override
    public void onSessionReady() {
        // Marks a successful (re)connect: the retry counters reset, capture starts if not already
        // running, and the server learns the current mute state.
        main.post(() -> {
            if (!callActive) return;
            reconnectAttempts = 0;
            reuseSessionPending = false;
            startMic();
            MossLiveClient c = client;
            if (c != null) {
                c.setMicEnabled(!muted);
            }
            // 会话就绪后再启动摄像头
            if (!interpretMode && cameraOn && !cameraStarted) startCamera();
            updateStatus(muted ? Constants.STATUS_MUTED : Constants.STATUS_READY);
        });
    }

    @Override
    public void onConfigError(String message) {
        // A rejected configuration is reported as a toast but does not end the call.
        main.post(() -> toast("会话配置未生效：" + message));
    }

    @Override
    public void onUserTranscript(String text, boolean done) {
        // A finished user utterance moves call mode to thinking; interpretation stays in its
        // current status until translated text arrives, and empty partials leave the status alone.
        main.post(() -> {
            if (!callActive) return;
            upsertUser(text, done);
            if (done) {
                if (!interpretMode) updateStatus(Constants.STATUS_THINKING);
            } else if (!text.trim().isEmpty()) {
                updateStatus(Constants.STATUS_LISTENING);
            }
        });
    }

    @Override
    public void onAssistantTranscript(String text, boolean done, String runId, String turnId) {
        main.post(() -> {
            if (!callActive) return;
            // 同声传译：新的 runId 收尾上一条，避免覆盖累积
            if (interpretMode && !runId.isEmpty() && !runId.equals(assistantRunId)) {
                finalizeAssistant();
                assistantRunId = runId;
            }
            upsertAssistant(text, done);
            // final 后置空 runId，避免影响下一轮边界检测
            if (done) assistantRunId = "";
            // Partial assistant text shows the speaking status; the final text does not change
            // status here, leaving that to the response and playback callbacks.
            if (!done) updateStatus(Constants.STATUS_SPEAKING);
        });
    }

    @Override
    public void onAudioContext(String chunkId, String runId, String turnId) {
        // Player hand-offs run directly on the callback thread rather than being posted, so audio
        // ordering does not depend on the main queue.
        PcmPlayer p = player;
        if (p != null) p.enqueueContext(chunkId, runId, turnId);
    }

    @Override
    public void onAudioFrame(byte[] pcm48k) {
        PcmPlayer p = player;
        if (p != null) p.enqueueAudio(pcm48k);
        // A status post is queued only when the status is not already speaking, which avoids
        // queuing a post for every frame once speaking is shown.
        if (!Constants.STATUS_SPEAKING.equals(currentStatus)) {
            main.post(() -> { if (callActive) updateStatus(Constants.STATUS_SPEAKING); });
        }
    }

    @Override
    public void onAudioDone(String runId, String turnId) {
        PcmPlayer p = player;
        // Tells the player that no more audio follows for this run, so it can report completion
        // through onAudioCompleted once the queue drains.
        if (p != null) p.markAudioDone(runId, turnId);
    }

    @Override
    public void onAudioStarted(String runId, String sourceTurn) {
        main.post(() -> { if (callActive) updateStatus(Constants.STATUS_SPEAKING); });
    }

    @Override
    public void onSessionClosed(String usageJson) {
        Log.d(TAG, "收尾回执 usage=" + usageJson);
    }

    @Override
    public void onServerClosing(int code, String reason, boolean reconnectAllowed) {
        Log.w(TAG, "服务端关闭预告 code=" + code + " reason=" + reason
                + " reconnect=" + reconnectAllowed);
        // The notice is logged and shown, but nothing is torn down; the later disconnect callback
        // decides what happens.
        main.post(() -> {
            if (callActive) toast(getString(R.string.server_closing_hint));
        });
    }

    @Override
    public void onServerSessionEnded(String usageJson, boolean reconnectAllowed) {
        Log.d(TAG, "服务端结束会话 usage=" + usageJson + " reconnect=" + reconnectAllowed);
        main.post(() -> {
            if (!callActive) return;
            reconnectAttempts = 0;
            // A server-ended session can be resumed in call mode if the server allows it;
            // reuseSessionPending also makes the following abnormal drop count as a cap hit in
            // onDisconnected.
            reuseSessionPending = !interpretMode && reconnectAllowed;
            updateStatus(Constants.STATUS_RECONNECTING,
                    getString(R.string.status_cap_reconnect));
            toast(getString(R.string.session_cap_reconnect));
            // With reuse pending the retry calls reconnect on the same client; otherwise, or in
            // interpretation, it builds a fresh session.
            scheduleReconnect(!reuseSessionPending);
        });
    }

    @Override
    public void onResponseEnded(String status, String runId, String turnId) {
        main.post(() -> {
            if (!callActive) return;
            finalizeAssistant();
            if ("failed".equals(status)) {
                toast(interpretMode ? "这句译文生成失败" : "本轮回答生成失败");
            }
            // While a tool query is running the tool status is kept, since its result will start
            // another response.
            if (!Constants.STATUS_TOOL.equals(currentStatus)) {
                updateStatus(muted ? Constants.STATUS_MUTED : Constants.STATUS_LISTENING);
            }
        });
    }

    @Override
    public void onResponseInterrupted(String text, String runId, String turnId) {
        PcmPlayer p = player;
        // Queued audio is dropped on the callback thread at once, before the main-thread bubble
        // and status update runs.
        if (p != null) p.stopAll();
        main.post(() -> {
            if (!callActive) return;
            finalizeAssistant();
            updateStatus(muted ? Constants.STATUS_MUTED : Constants.STATUS_LISTENING);
        });
    }

    @Override
    public void onPlaybackStop(String runId, String turnId) {
        // 丢弃本地待播音频，上报实际已播时长
        PcmPlayer p = player;
        // stopAll's return value is used as the played duration sent back with the stop report;
        // with no player it reports 0.
        long playedMs = p == null ? 0 : p.stopAll();
        MossLiveClient c = client;
        if (c != null) c.sendPlaybackStopped(runId, turnId, playedMs);
        main.post(() -> {
            if (callActive) updateStatus(muted ? Constants.STATUS_MUTED : Constants.STATUS_LISTENING);
        });
    }

    @Override
    public void onFunctionCall(String callId, String name, String arguments) {
        Log.d(TAG, "工具调用 " + name + " args=" + arguments);
        MossLiveClient c = client;
        // Runs on the client's callback thread; calls during teardown or with no client are
        // ignored.
        if (c == null || !callActive) return;
        // Only the weather tool is handled; any other name gets an error result so the server's
        // pending call is answered.
        if (!MossTools.TOOL_WEATHER.equals(name)) {
            c.sendFunctionCallOutput(callId, "{\"ok\":false,\"error\":\"unknown tool\"}");
            return;
        }

        String city = "";
        String unit = "celsius";
        try {
            // An empty argument string becomes an empty object; malformed JSON is logged and then
            // fails the city check below, e.g. "{}" yields city "" and unit "celsius".
            JSONObject args = arguments.trim().isEmpty()
                    ? new JSONObject() : new JSONObject(arguments);
            city = args.optString("city", "").trim();
            String rawUnit = args.optString("unit", "");
            if (!rawUnit.isEmpty()) unit = rawUnit;
        } catch (Exception e) {
            Log.w(TAG, "工具参数解析失败: " + arguments);
        }
        if (city.isEmpty()) {
            c.sendFunctionCallOutput(callId, "{\"ok\":false,\"error\":\"缺少城市参数\"}");
            return;
        }

        final String queryCity = city;
        // The status switches to tool with a label naming the city, which keeps it from being
        // reset by onResponseEnded or onAudioCompleted.
        main.post(() -> updateStatus(Constants.STATUS_TOOL,
                getString(R.string.tool_weather_querying, queryCity)));
        // The query completes asynchronously; c is the client captured when the call arrived, used
        // below to tell whether the session that asked still exists.
        WeatherTool.query(queryCity, unit, result -> {
            MossLiveClient cc = client;
            // The weather result can come back after the call has ended or been restarted. It is
            // sent only through the client that asked for it, and dropped otherwise.
            if (cc != c || !callActive) return;
            Log.d(TAG, "天气工具结果: " + result);
            cc.sendFunctionCallOutput(callId, result.toString());
            // The failure toast is posted to the main thread because this callback's thread is not
            // guaranteed to be the main one.
            if (!result.optBoolean("ok")) {
                String reason = result.optString("error", "");
                main.post(() -> toast(getString(R.string.tool_weather_failed)
                        + (reason.isEmpty() ? "" : "：" + reason)));
            }
            // 此处不提前报 ready。
        });
    }

    @Override
    public void onFunctionCallOutputAccepted(String callId) {
        // Once the server accepts the tool output it produces a new reply, so the status leaves
        // the tool state for thinking.
        main.post(() -> { if (callActive) updateStatus(Constants.STATUS_THINKING); });
    }

    @Override
    public void onProtocolError(String code, String message) {
        main.post(() -> {
            Log.e(TAG, "协议错误 " + code + ": " + message);
            // Errors are reported but do not end the call; the message is shown if present,
            // otherwise the code.
            toast("服务端错误：" + (message.isEmpty() ? code : message));
        });
    }

    @Override
    public void onDisconnected(int code, String reason, boolean abnormal) {
        main.post(() -> {
            if (!callActive) return;
            // A normal close ends the call without retrying; only abnormal drops during an active
            // call are retried.
            if (!abnormal) {
                endCall(false);
                return;
            }
            // 连接存活较久或服务端已结束会话：按会话上限处理，重建会话
            MossLiveClient c = client;
            // The drop counts as a session cap if the connection lasted at least 55 minutes or the
            // server had just ended the session with reuse allowed.
            boolean capLikely = c != null && (c.getConnectedDurationMs() >= SESSION_CAP_THRESHOLD_MS
                    || reuseSessionPending);
            // The flag is used once, so a later drop is judged on connection duration alone.
            reuseSessionPending = false;
            if (capLikely) {
                toast(getString(R.string.session_cap_reconnect));
                updateStatus(Constants.STATUS_RECONNECTING,
                        getString(R.string.status_cap_reconnect));
            } else {
                updateStatus(Constants.STATUS_RECONNECTING);
            }
            scheduleReconnect(capLikely);
        });
    }

    @Override
    public void onChunkPlayed(String chunkId, String runId, String turnId) {
        MossLiveClient c = client;
        // Chunk reports need a chunk id; null run or turn ids are sent as empty strings.
        if (c != null && chunkId != null) {
            c.sendPlaybackChunkCompleted(chunkId, runId == null ? "" : runId,
                    turnId == null ? "" : turnId);
        }
    }

    @Override
    public void onAudioCompleted(String runId, String turnId) {
        MossLiveClient c = client;
        if (c != null) c.sendPlaybackCompleted(runId, turnId);
        main.post(() -> {
            // Playback completion shows ready again unless a tool query is still running.
            if (callActive && !Constants.STATUS_TOOL.equals(currentStatus)) {
                updateStatus(muted ? Constants.STATUS_MUTED : Constants.STATUS_READY);
            }
        });
    }

    // ─────────────────────────────────────────────
    //  重连
    // ─────────────────────────────────────────────

    private void scheduleReconnect() {
        scheduleReconnect(false);
    }

    private void scheduleReconnect(boolean freshSession) {
        // Only one retry can be queued; a drop reported while one is pending is ignored.
        if (reconnectRunnable != null) return;
        if (reconnectAttempts >= MAX_RECONNECT) {
            toast("会话恢复失败，请重新开始通话");
            endCall(false);
            return;
        }
        reconnectAttempts++;
        // 同声传译总是重建会话
        final boolean fresh = freshSession || interpretMode;
        // Delay grows linearly: 1.2 s, 2.4 s, 3.6 s, 4.8 s, 6.0 s for attempts one to five; a
        // sixth call without an intervening onSessionReady ends the call.
        long delay = 1200L * reconnectAttempts;
        reconnectRunnable = () -> {
            // The runnable clears its own reference first, so a failure during this attempt can
            // schedule the next one; it also re-checks the call because it may run after endCall.
            reconnectRunnable = null;
            MossLiveClient c = client;
            if (!callActive || c == null) return;
            if (fresh) c.restartSession();
            else c.reconnect();
        };
        main.postDelayed(reconnectRunnable, delay);
    }

    // ─────────────────────────────────────────────
    //  消息气泡（流式字幕聚合）
    // ─────────────────────────────────────────────

    private void upsertUser(String text, boolean done) {
        // userIndex points at the bubble still streaming; each call replaces that bubble's text,
        // so every event carries the whole utterance so far, e.g. "Hel" then "Hello".
        if (text == null) text = "";
        if (userIndex < 0) {
            if (text.trim().isEmpty()) return;
            ConversationAdapter.Item item = new ConversationAdapter.Item(
                    ConversationAdapter.Item.ROLE_USER, text, now());
            item.streaming = !done;
            messages.add(item);
            // A text that arrives already final creates a finished bubble and leaves no index, so
            // the next event starts a new bubble.
            userIndex = done ? -1 : messages.size() - 1;
        } else {
            ConversationAdapter.Item item = messages.get(userIndex);
            item.text = text;
            if (done) {
                item.streaming = false;
                item.time = now();
                userIndex = -1;
            }
        }
        notifyMessages();
    }

    /**
     * Works like upsertUser for assistant bubbles; assistantIndex is also cleared by
     * finalizeAssistant when a response ends, is interrupted or a new run starts.
     */
    private void upsertAssistant(String text, boolean done) {
        if (text == null) text = "";
        if (assistantIndex < 0) {
            if (text.trim().isEmpty()) return;
            ConversationAdapter.Item item = new ConversationAdapter.Item(
                    ConversationAdapter.Item.ROLE_ASSISTANT, text, now());
            item.streaming = !done;
            messages.add(item);
            assistantIndex = done ? -1 : messages.size() - 1;
        } else {
            ConversationAdapter.Item item = messages.get(assistantIndex);
            item.text = text;
            if (done) {
                item.streaming = false;
                item.time = now();
                assistantIndex = -1;
            }
        }
        notifyMessages();
    }

    /**
     * Freezes the streaming assistant bubble with the current time; the bound check avoids reading
     * past the list if it was cleared.
     */
    private void finalizeAssistant() {
        if (assistantIndex >= 0 && assistantIndex < messages.size()) {
            ConversationAdapter.Item item = messages.get(assistantIndex);
            item.streaming = false;
            item.time = now();
            assistantIndex = -1;
            notifyMessages();
        }
    }

    /**
     * Every change redraws the whole list and scrolls to the newest bubble; the empty hint is
     * visible only when no messages remain.
     */
    private void notifyMessages() {
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        if (!messages.isEmpty()) {
            messageList.scrollToPosition(messages.size() - 1);
        }
    }

    private String now() {
        // Time stamps are hour and minute only, in the device locale.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    // ─────────────────────────────────────────────
    //  状态与 UI
    // ─────────────────────────────────────────────

    private void updateStatus(String status) {
        updateStatus(status, null);
    }

    /**
     * Records the status for other methods to compare against, then maps it to a dot and label;
     * unknown values fall back to the idle look, and labelOverride replaces the label text.
     */
    private void updateStatus(String status, String labelOverride) {
        currentStatus = status;
        int dotRes;
        int labelRes;
        switch (status) {
            case Constants.STATUS_LISTENING:
                dotRes = R.drawable.dot_listening; labelRes = R.string.status_listening; break;
            case Constants.STATUS_THINKING:
                dotRes = R.drawable.dot_speaking; labelRes = R.string.status_thinking; break;
            case Constants.STATUS_SPEAKING:
                dotRes = R.drawable.dot_speaking;
                labelRes = interpretMode ? R.string.status_interpreting : R.string.status_speaking;
                break;
            case Constants.STATUS_MUTED:
                dotRes = R.drawable.dot_idle; labelRes = R.string.status_muted; break;
            case Constants.STATUS_TOOL:
                dotRes = R.drawable.dot_speaking; labelRes = R.string.status_tool; break;
            case Constants.STATUS_CONNECTING:
                dotRes = R.drawable.dot_listening; labelRes = R.string.status_connecting; break;
            case Constants.STATUS_READY:
                dotRes = R.drawable.dot_connected;
                labelRes = interpretMode ? R.string.status_interpret_ready : R.string.status_ready;
                break;
            case Constants.STATUS_ERROR:
                dotRes = R.drawable.dot_error; labelRes = R.string.status_error; break;
            case Constants.STATUS_RECONNECTING:
                dotRes = R.drawable.dot_error; labelRes = R.string.status_reconnecting; break;
            case Constants.STATUS_IDLE:
            default:
                dotRes = R.drawable.dot_idle; labelRes = R.string.status_idle; break;
        }
        statusDot.setBackgroundResource(dotRes);
        statusLabel.setText(labelOverride != null ? labelOverride : getString(labelRes));

        if (interpretMode) {
            heroHint.setText(callActive
                    ? R.string.hero_hint_interpret_active : R.string.hero_hint_interpret_idle);
        } else {
            heroHint.setText(callActive ? R.string.hero_hint_active : R.string.hero_hint_idle);
        }

        // The orb animates for listening, speaking, thinking and tool; every other status stops
        // it.
        boolean pulse = Constants.STATUS_LISTENING.equals(status)
                || Constants.STATUS_SPEAKING.equals(status)
                || Constants.STATUS_THINKING.equals(status)
                || Constants.STATUS_TOOL.equals(status);
        if (pulse) startPulse(); else stopPulse();
    }

    private void startPulse() {
        // A running animation is left alone, so repeated updates to active statuses do not restart
        // the pulse.
        if (pulseAnimator != null) return;
        PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f);
        PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f);
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(orbRing, sx, sy);
        pulseAnimator.setDuration(900);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.start();

        glowAnimator = ObjectAnimator.ofFloat(orbGlow, View.ALPHA, 0.45f, 1f);
        glowAnimator.setDuration(1200);
        glowAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        glowAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        glowAnimator.start();
    }

    private void stopPulse() {
        // Cancelling leaves the views at an in-between scale and alpha, so they are reset to their
        // resting values.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
            orbRing.setScaleX(1f);
            orbRing.setScaleY(1f);
        }
        if (glowAnimator != null) {
            glowAnimator.cancel();
            glowAnimator = null;
            orbGlow.setAlpha(1f);
        }
    }

    /**
     * Switches the main button between start and end looks; the start label depends on the mode.
     */
    private void updateCallUi() {
        if (callActive) {
            btnCall.setBackgroundResource(R.drawable.bg_btn_call_end);
            iconCall.setImageResource(R.drawable.ic_stop);
            iconCall.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            labelCall.setText(R.string.end_call);
            labelCall.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            btnCall.setBackgroundResource(R.drawable.bg_btn_call);
            iconCall.setImageResource(R.drawable.ic_call);
            iconCall.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.on_accent)));
            labelCall.setText(interpretMode ? R.string.start_interpret : R.string.start_call);
            labelCall.setTextColor(ContextCompat.getColor(this, R.color.on_accent));
            // The timer text is reset when idle, since stopTimer only halts the ticks.
            txtTimer.setText("00:00");
        }
    }

    /**
     * Muted shows a highlighted mic-off button with an unmute label; unmuted shows the normal mic.
     */
    private void updateMicUi() {
        if (muted) {
            iconMic.setImageResource(R.drawable.ic_mic_off);
            iconMic.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.danger)));
            btnMic.setBackgroundResource(R.drawable.bg_control_btn_active);
            labelMic.setText(R.string.unmute);
            labelMic.setTextColor(ContextCompat.getColor(this, R.color.danger));
        } else {
            iconMic.setImageResource(R.drawable.ic_mic);
            iconMic.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent)));
            btnMic.setBackgroundResource(R.drawable.bg_control_btn);
            labelMic.setText(R.string.mute);
            labelMic.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        }
    }

    private void updateCameraUi() {
        if (cameraOn) {
            iconCamera.setImageResource(R.drawable.ic_cam);
            iconCamera.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent)));
            btnCamera.setBackgroundResource(R.drawable.bg_control_btn_active);
            labelCamera.setText(R.string.camera_on);
            labelCamera.setTextColor(ContextCompat.getColor(this, R.color.accent));
        } else {
            iconCamera.setImageResource(R.drawable.ic_cam_off);
            iconCamera.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_muted)));
            btnCamera.setBackgroundResource(R.drawable.bg_control_btn);
            labelCamera.setText(R.string.camera);
            labelCamera.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        }
        // The preview card is hidden whenever video is off or no call runs; showing it is left to
        // startCamera.
        if (!callActive || !cameraOn) cameraCard.setVisibility(View.GONE);
    }

    /**
     * Removing any queued tick first keeps a single timer chain, and the first tick lands one
     * second after the call starts.
     */
    private void startTimer() {
        callStartAt = System.currentTimeMillis();
        txtTimer.setText("00:00");
        main.removeCallbacks(timerTick);
        main.postDelayed(timerTick, 1000);
    }

    private void stopTimer() {
        main.removeCallbacks(timerTick);
    }

    // ─────────────────────────────────────────────
    //  权限
    // ─────────────────────────────────────────────

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only for what the pending action needs: the microphone whenever it is missing, and the
     * camera only for a call-mode start with video on or for the mid-call camera toggle.
     */
    private void requestPermissions() {
        List<String> request = new ArrayList<>();
        if (!hasAudioPermission()) request.add(Manifest.permission.RECORD_AUDIO);
        if (!hasCameraPermission()
                && ((pendingAction == ACTION_START && !interpretMode && cameraOn)
                || pendingAction == ACTION_CAMERA)) {
            request.add(Manifest.permission.CAMERA);
        }
        // When everything needed is already granted no dialog is shown, and the pending action
        // runs straight away.
        if (request.isEmpty()) {
            int action = pendingAction;
            pendingAction = ACTION_NONE;
            handlePermissionAction(action);
            return;
        }
        ActivityCompat.requestPermissions(this, request.toArray(new String[0]),
                Constants.REQ_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pending action is consumed before the grants are checked, so a denied request leaves
        // nothing waiting.
        if (requestCode != Constants.REQ_PERMISSIONS) return;
        int action = pendingAction;
        pendingAction = ACTION_NONE;
        boolean audioGranted = hasAudioPermission();
        if (!audioGranted) {
            toast(getString(R.string.permission_needed));
            // Without microphone access nothing proceeds, and the camera switch is turned off for
            // this session without changing the saved default.
            if (!interpretMode && cameraOn) {
                cameraOn = false;
                updateCameraUi();
            }
            return;
        }
        handlePermissionAction(action);
    }

    private void handlePermissionAction(int action) {
        // A start goes ahead even if the camera was refused; video is then just turned off for
        // this call.
        if (action == ACTION_START) {
            if (!interpretMode && cameraOn && !hasCameraPermission()) {
                cameraOn = false;
                updateCameraUi();
            }
            beginCall();
        } else if (action == ACTION_CAMERA) {
            // A refused camera permission leaves video off and the call running.
            if (!hasCameraPermission()) {
                toast(getString(R.string.permission_camera_needed));
                return;
            }
            // The call may have ended while the prompt was shown; the camera then stays off.
            if (!callActive) return;
            cameraOn = true;
            startCamera();
            MossLiveClient c = client;
            if (c != null) c.setCameraEnabled(true);
            updateCameraUi();
        }
    }

    // ─────────────────────────────────────────────
    //  其他
    // ─────────────────────────────────────────────

    private void refreshTip() {
        // The hint banner is shown while the stored key is blank or whitespace, matching the check
        // in startCall.
        String apiKey = prefs().getString(Constants.PREF_API_KEY, "");
        tipBanner.setVisibility(apiKey.trim().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Every preference read and write in this activity goes through this one private file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
    }

    private void openSettings() {
        // Settings are blocked during a call because the running session already holds the values
        // buildConfig read.
        if (callActive) {
            toast(getString(R.string.stop_before_settings));
            return;
        }
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
