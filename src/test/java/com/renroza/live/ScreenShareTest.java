/*
 * Drives a screen share during a call: the screen button asks for capture consent, the test
 * answers with a proxy IMediaProjection binder, and then it starts the ScreenShareService the app
 * asked for. The proxy keeps the callback the projection registers through start in systemSide, so
 * the test can later stop the projection from the system's side. The one test checks the
 * foreground notification, the button label, and the last video.state and video.stream_focus
 * events the realtime server received. It does this for a stop from the button and for a stop
 * through that callback.
 */
package com.renroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Screen sharing in a call. The capture consent and the system's side of the projection
 * are stood in for by an IMediaProjection binder; the test starts and destroys the service as the
 * system would. No pixels reach the ImageReader here: the screen device is not rebuilt.
 */
public class ScreenShareTest extends LiveTestBase {

    /** The system's callback into the projection, to stop it as the system would. */
    private final AtomicReference<IMediaProjectionCallback> systemSide = new AtomicReference<>();

    /**
     * Builds the result Intent of an accepted consent screen, with the projection binder under
     * EXTRA_MEDIA_PROJECTION.
     */
    private Intent consent() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    // start gets the IMediaProjectionCallback as its first argument; keeping it is
                    // the only way the test can later call onStop as the system would.
                    if (method.getName().equals("start")) {
                        systemSide.set((IMediaProjectionCallback) args[0]);
                    }
                    // asBinder must hand back the very Binder this proxy is attached to, so the
                    // interface and the binder stay paired.
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> type = method.getReturnType();
                    // Any other call gets true for a boolean return, 0 for an int and null
                    // otherwise, because a proxy that returns null for a primitive return type
                    // throws NullPointerException.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy for the
        // IMediaProjection descriptor, so a Stub.asInterface on the receiving side gets the proxy
        // back directly.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    /** Presses the screen button, consents, and starts the service the app asked for. */
    private ServiceController<ScreenShareService> share() {
        // The press must have raised a request for result; it is answered with RESULT_OK and the
        // consent Intent, and the service Intent the app then started is the one built and
        // started.
        click(R.id.btn_screen);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, consent());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renroza.live.action.SCREEN_START", start.getAction());
        return Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
    }

    /**
     * Calls events twice and takes the last element, so it throws IndexOutOfBoundsException when
     * there is none; screenAt checks for that first.
     */
    private JSONObject last(String action) {
        return events(action).get(events(action).size() - 1);
    }

    /**
     * True only when the newest video.state has source screen with the given enabled flag and the
     * newest video.stream_focus has the given source; used as a polling condition.
     */
    private boolean screenAt(boolean enabled, String focus) {
        return !events("video.state").isEmpty() && !events("video.stream_focus").isEmpty()
                && last("video.state").optString("source").equals("screen")
                && last("video.state").optBoolean("enabled") == enabled
                && last("video.stream_focus").optString("source").equals(focus);
    }

    @Test
    public void sharingStartsInForegroundAndStopsFromButtonOrSystem() throws Exception {
        openInCall();
        ServiceController<ScreenShareService> service = share();
        // Sharing must run as a foreground service whose notification carries the share title.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(activity.getString(R.string.screen_share_notification_title),
                n.extras.getString(Notification.EXTRA_TITLE));
        waitFor("screen on at server", () -> screenAt(true, "screen"));
        assertEquals(activity.getString(R.string.screen_sharing), text(R.id.label_screen));

        // A second press while sharing only asks the application to stop the service; Robolectric
        // records the stop but does not run it, hence the explicit destroy.
        click(R.id.btn_screen);
        assertEquals(ScreenShareService.class.getName(), shadowOf(RuntimeEnvironment
                .getApplication()).getNextStoppedService().getComponent().getClassName());
        // Screen off and focus back to auto are expected only once the service is destroyed.
        service.destroy();
        waitFor("screen off at server", () -> screenAt(false, "auto"));
        assertEquals(activity.getString(R.string.screen_share), text(R.id.label_screen));

        // The system stops the projection: the service stops itself and the app follows.
        service = share();
        waitFor("screen on again", () -> screenAt(true, "screen"));
        // A fresh share replaced systemSide, so this stops the second projection.
        systemSide.get().onStop();
        // The lambda needs an effectively final reference, as service was reassigned.
        ServiceController<ScreenShareService> stopping = service;
        waitFor("service stops itself", () -> shadowOf(stopping.get()).isStoppedBySelf());
        service.destroy();
        waitFor("screen off after system stop", () -> screenAt(false, "auto"));
        assertEquals(activity.getString(R.string.screen_share), text(R.id.label_screen));
        // After a system stop the app also shows a toast that sharing has ended.
        assertTrue(toast().contains("屏幕共享已结束"));
    }
}
