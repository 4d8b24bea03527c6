/*
 * Binds a camera preview and a JPEG still-capture use case to a lifecycle through CameraX and
 * takes one picture about every CAMERA_INTERVAL_MS, passing each image's bytes to a listener.
 * start obtains the camera provider asynchronously and binds on the main executor; bindUseCases
 * then schedules a repeating tick on a main-thread Handler, which calls captureOnce and reposts
 * itself while running is true. switchCamera rebinds with the other lens, and stop cancels the
 * tick and unbinds everything. The running flag, provider and imageCapture fields are shared by
 * these paths, and the callbacks they schedule run on the main thread.
 */
package com.renroza.live;

import static com.renroza.live.Constants.CAMERA_INTERVAL_MS;
import static com.renroza.live.Constants.CAMERA_JPEG_QUALITY;
import static com.renroza.live.Constants.CAMERA_LONG_SIDE;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;

/**
 * 用 CameraX 抓图，以约 1 fps 的间隔产出 JPEG（目标分辨率 640x480），
 * 通过 {@link Listener#onJpeg(byte[])} 回调。
 *
 * 生命周期：start(frontCamera) → 持续抓图；switchCamera/stop 控制。
 */
public class CameraStreamer {

    private static final String TAG = "CameraStreamer";

    public interface Listener {
        void onJpeg(@NonNull byte[] jpeg);
    }

    @NonNull
    private final Context context;
    @NonNull
    private final PreviewView previewView;
    @NonNull
    private final LifecycleOwner lifecycleOwner;
    @NonNull
    private final Listener listener;

    /**
     * Tied to the main looper, so the tick runs on the same thread as binding and the capture
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private ProcessCameraProvider provider;
    @Nullable
    private ImageCapture imageCapture;
    private volatile boolean running;
    /**
     * Read only when bindUseCases builds the selector; changing it alone does not rebind.
     */
    private boolean useFront = true;

    /**
     * A new picture is requested every interval whether or not the previous capture has completed.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Once running is cleared the chain ends here, because the tick is not reposted.
            if (!running) {
                return;
            }
            captureOnce();
            handler.postDelayed(this, CAMERA_INTERVAL_MS);
        }
    };

    public CameraStreamer(
            @NonNull Context context,
            @NonNull PreviewView previewView,
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull Listener listener) {
        this.context = context;
        this.previewView = previewView;
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;
    }

    /**
     * running is set before the provider arrives, so a second start while it loads is ignored.
     */
    public void start(boolean front) {
        if (running) {
            return;
        }
        useFront = front;
        running = true;

        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        // The provider future completes later; this listener runs on the main executor.
        future.addListener(() -> {
            try {
                provider = future.get();
                // A stop while the provider was pending leaves the camera unbound.
                if (!running) return;
                bindUseCases(provider);
                Log.d(TAG, "摄像头已启动 front=" + useFront);
            } catch (Exception e) {
                Log.e(TAG, "摄像头启动失败", e);
                // Clearing running lets a later start try again.
                running = false;
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * When stopped only the flag changes; nothing is bound.
     */
    public void switchCamera(boolean front) {
        useFront = front;
        if (!running) {
            return;
        }
        // Cancels the pending tick; bindUseCases posts a fresh one.
        handler.removeCallbacks(tick);
        ProcessCameraProvider p = provider;
        // The provider has not loaded yet, so running is reset and start runs again with the new
        // lens.
        if (p == null) {
            running = false;
            start(front);
            return;
        }
        try {
            p.unbindAll();
            // Cleared so captureOnce skips capturing if rebinding throws.
            imageCapture = null;
            bindUseCases(p);
            Log.d(TAG, "已切换摄像头 front=" + front);
        } catch (Exception e) {
            Log.e(TAG, "切换摄像头失败", e);
            running = false;
        }
    }

    private void bindUseCases(@NonNull ProcessCameraProvider provider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageCapture.Builder builder = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setJpegQuality(CAMERA_JPEG_QUALITY);
        //noinspection deprecation
        try {
            // Requests 640×480; if the call throws, the builder keeps its default resolution.
            builder.setTargetResolution(new Size(CAMERA_LONG_SIDE, 480));
        } catch (Exception ignored) {
        }
        ImageCapture capture = builder.build();

        CameraSelector selector = useFront
                ? CameraSelector.DEFAULT_FRONT_CAMERA
                : CameraSelector.DEFAULT_BACK_CAMERA;

        // Unbinding first leaves exactly this preview and capture bound.
        provider.unbindAll();
        provider.bindToLifecycle(lifecycleOwner, selector, preview, capture);
        imageCapture = capture;

        handler.removeCallbacks(tick);
        // First capture 800 ms after binding, then one every CAMERA_INTERVAL_MS (1000 ms).
        handler.postDelayed(tick, 800);
    }

    /**
     * The provider reference is kept; only the use cases are unbound.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
        imageCapture = null;
        ProcessCameraProvider p = provider;
        if (p != null) {
            try {
                p.unbindAll();
            } catch (Exception ignored) {
            }
        }
        Log.d(TAG, "摄像头已停止");
    }

    private void captureOnce() {
        // Local copy, since stop or switchCamera may clear the field.
        ImageCapture capture = imageCapture;
        if (capture == null) {
            return;
        }
        capture.takePicture(
                ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        try {
                            // For in-memory JPEG capture the first plane holds the whole
                            // compressed image, so its remaining bytes are the file.
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            // Empty buffers are skipped, so the listener never receives a
                            // zero-length array.
                            if (bytes.length > 0) {
                                listener.onJpeg(bytes);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "读取 JPEG 失败", e);
                        } finally {
                            // Each ImageProxy is closed in finally so its buffer is freed even
                            // when reading fails.
                            image.close();
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        // A failed capture is only logged; the next tick tries again.
                        Log.w(TAG, "抓图失败: " + exception.getMessage());
                    }
                });
    }
}
