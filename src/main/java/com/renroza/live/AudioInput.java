/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM on a background thread and hands it to a
 * listener in 640-byte (20 ms) frames. start creates and starts an AudioRecord, then spawns a
 * thread running loop, which gathers partial reads into one buffer until a whole frame is ready.
 * Muting keeps capture running but delivers a shared all-zero frame in place of the audio. stop
 * clears the running flag, waits briefly for the thread, then releases the recorder; releaseRecord
 * is also reached from the capture thread when a read fails.
 */
package com.renroza.live;

import static com.renroza.live.Constants.INPUT_FRAME_BYTES;
import static com.renroza.live.Constants.INPUT_SAMPLE_RATE;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 麦克风采集：16 kHz / 单声道 / s16le，按 20ms 帧（640 字节）回调。
 *
 * 使用 {@link MediaRecorder.AudioSource#VOICE_COMMUNICATION} 作为录音源；静音时回调全零帧。
 */
public class AudioInput {

    private static final String TAG = "AudioInput";
    private static final int FRAME_BYTES = INPUT_FRAME_BYTES; // 640

    public interface FrameListener {
        void onFrame(@NonNull byte[] pcm);
    }

    private final FrameListener listener;
    private volatile boolean running;
    private volatile boolean muted;
    @Nullable
    private AudioRecord record;
    @Nullable
    private Thread thread;
    /**
     * One zero buffer is reused for every muted frame, so a listener that writes into it changes
     * every later muted frame.
     */
    private final byte[] silence = new byte[FRAME_BYTES];

    public AudioInput(@NonNull FrameListener listener) {
        this.listener = listener;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Returns true at once when already running; returns false, with the recorder released, when
     * it cannot initialize or start.
     */
    public boolean start() {
        if (running) {
            return true;
        }

        int minBuf = AudioRecord.getMinBufferSize(
                INPUT_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least eight frames of buffering: 640 × 8 = 5120 bytes (160 ms), or the platform
        // minimum if that is larger.
        int bufferSize = Math.max(minBuf, FRAME_BYTES * 8);

        try {
            record = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    INPUT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            // A bad configuration can yield an uninitialized recorder without an exception, so the
            // state is checked explicitly.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 初始化失败");
                releaseRecord();
                return false;
            }
            record.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "启动录音失败", e);
            releaseRecord();
            return false;
        }

        // The flag must be true before the thread starts, or loop's while check would end it
        // immediately.
        running = true;
        thread = new Thread(this::loop, "moss-mic");
        thread.start();
        Log.d(TAG, "麦克风已启动");
        return true;
    }

    private void loop() {
        byte[] buf = new byte[FRAME_BYTES];
        int offset = 0;
        while (running) {
            // Read the field once into a local, because stop or a failed read can null it from
            // another thread.
            AudioRecord rec = record;
            if (rec == null) {
                break;
            }
            // Asks only for the bytes still missing from the current frame: if a read returns 400,
            // the next one asks for 240.
            int read = rec.read(buf, offset, FRAME_BYTES - offset);
            if (read < 0) {
                Log.w(TAG, "read error: " + read);
                // Stopped and released, so a later start opens a new recorder.
                running = false;
                releaseRecord();
                break;
            }
            // A zero-byte read delivers nothing, so the loop simply tries again.
            if (read == 0) {
                continue;
            }
            offset += read;
            if (offset < FRAME_BYTES) {
                continue;
            }
            // The offset is reset before delivery so the next read starts a fresh frame at byte 0.
            offset = 0;

            byte[] out;
            if (muted) {
                out = silence;
            } else {
                // The capture buffer is overwritten by the next read, so the listener gets its own
                // copy.
                out = buf.clone();
            }
            // The listener runs on the capture thread; a slow listener delays the next read.
            listener.onFrame(out);
        }
    }

    /**
     * Waits at most 400 ms for the thread, then releases the recorder regardless; the loop stops
     * at its next check of running or of record.
     */
    public void stop() {
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join(400);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        releaseRecord();
        Log.d(TAG, "麦克风已停止");
    }

    /**
     * The field is cleared before stopping so the capture thread sees null, and stop and release
     * are caught separately so release still runs when stop throws.
     */
    private void releaseRecord() {
        AudioRecord rec = record;
        record = null;
        if (rec != null) {
            try {
                rec.stop();
            } catch (Exception ignored) {
            }
            try {
                rec.release();
            } catch (Exception ignored) {
            }
        }
    }
}
