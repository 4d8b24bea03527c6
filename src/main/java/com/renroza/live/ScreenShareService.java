package com.renroza.live;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 屏幕共享前台服务：MediaProjection → VirtualDisplay → ImageReader，
 * 每 interval_ms 取最新一帧压成 JPEG（长边 long_side），交给 {@link FrameListener}。
 */
public class ScreenShareService extends Service {

    private static final String TAG = "ScreenShare";
    static final String ACTION_START = "com.renroza.live.action.SCREEN_START";
    private static final String CHANNEL_ID = "screen_share";
    private static final int NOTIFICATION_ID = 2001;

    public interface FrameListener {
        void onScreenJpeg(byte[] jpeg);

        void onScreenShareStopped();
    }

    private static volatile FrameListener listener;

    public static void setListener(@Nullable FrameListener l) {
        listener = l;
    }

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    private int quality;
    private long intervalMs;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // 系统或用户从通知处停止投屏
            stopSelf();
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            captureOnce();
            Handler h = handler;
            if (h != null) h.postDelayed(this, intervalMs);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_START.equals(intent.getAction()) || projection != null) {
            return START_NOT_STICKY;
        }
        startForegroundNotification();
        int longSide = intent.getIntExtra("long_side", Constants.SCREEN_LONG_SIDE);
        quality = intent.getIntExtra("quality", Constants.SCREEN_JPEG_QUALITY);
        intervalMs = intent.getLongExtra("interval_ms", Constants.SCREEN_INTERVAL_MS);
        Intent data = intent.getParcelableExtra("result_data");
        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = mpm == null || data == null ? null : mpm.getMediaProjection(
                intent.getIntExtra("result_code", Activity.RESULT_CANCELED), data);
        if (projection == null) {
            Log.e(TAG, "无法获取 MediaProjection");
            stopSelf();
            return START_NOT_STICKY;
        }

        thread = new HandlerThread("moss-screen");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The callback must be registered before the virtual display is created.
        projection.registerCallback(projectionCallback, handler);

        // 按屏幕比例缩放到长边 long_side
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = Math.min(1f, (float) longSide / Math.max(dm.widthPixels, dm.heightPixels));
        int width = Math.max(1, Math.round(dm.widthPixels * scale));
        int height = Math.max(1, Math.round(dm.heightPixels * scale));
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        display = projection.createVirtualDisplay("moss-screen", width, height, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        handler.postDelayed(tick, intervalMs);
        return START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.screen_share_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.screen_share_notification_title))
                .setContentText(getString(R.string.screen_share_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** 取最新一帧压成 JPEG；虚拟屏已按长边 long_side 缩放。 */
    private void captureOnce() {
        ImageReader r = reader;
        FrameListener l = listener;
        if (r == null || l == null) return;
        try (Image image = r.acquireLatestImage()) {
            if (image == null) return;
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowPadding = plane.getRowStride() - pixelStride * image.getWidth();
            Bitmap padded = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride,
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap frame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
            l.onScreenJpeg(out.toByteArray());
        } catch (Exception e) {
            Log.w(TAG, "屏幕抓帧失败", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Handler h = handler;
        handler = null;
        if (h != null) h.removeCallbacks(tick);
        // A capture still running on the thread finishes before the reader is closed under it.
        if (thread != null) {
            thread.quitSafely();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
        if (display != null) display.release();
        display = null;
        if (reader != null) reader.close();
        reader = null;
        MediaProjection p = projection;
        projection = null;
        if (p != null) {
            p.unregisterCallback(projectionCallback);
            p.stop();
        }
        FrameListener l = listener;
        if (l != null) l.onScreenShareStopped();
    }
}
