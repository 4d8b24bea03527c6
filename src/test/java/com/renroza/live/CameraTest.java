package com.renroza.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera, outside and in a call. The camera device is not rebuilt: CameraX starts and
 * finds no camera, and the call goes on; JPEGs reach the app through its CameraStreamer listener.
 */
public class CameraTest extends LiveTestBase {

    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private boolean serverGotJpeg() {
        return server.frames().stream().anyMatch(f -> f[0] == Constants.TAG_CAMERA
                && Arrays.equals(Arrays.copyOfRange(f, 1, f.length), JPEG));
    }

    private JSONObject lastCameraState() {
        JSONObject last = null;
        for (JSONObject e : events("video.state")) {
            if ("camera".equals(e.optString("source"))) last = e;
        }
        return last;
    }

    @Test
    public void cameraDefaultThenPermissionStartStopAndFlipInCall() throws Exception {
        saveSettings("key-3", server.url());
        open();
        click(R.id.btn_camera);
        assertTrue(activity.getSharedPreferences("moss_prefs", Context.MODE_PRIVATE)
                .getBoolean("camera_default", false));
        assertEquals("下次通话将开启画面", toast());
        assertEquals(activity.getString(R.string.camera_on), text(R.id.label_camera));

        // A call started with the camera on announces it once ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btn_call);
        awaitEvent("mic_state", 1);
        assertTrue(lastCameraState().getBoolean("enabled"));
        waitFor("camera card", () -> activity.findViewById(R.id.camera_card).isShown());

        click(R.id.btn_camera);
        waitFor("camera off at server", () -> !lastCameraState().optBoolean("enabled"));
        assertEquals(View.GONE, activity.findViewById(R.id.camera_card).getVisibility());
        activity.onJpeg(JPEG);

        // Without the permission the button asks for it first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(R.id.btn_camera);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.CAMERA);
        waitFor("camera on at server", () -> lastCameraState().optBoolean("enabled"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_card).getVisibility());
        assertFalse(serverGotJpeg());
        activity.onJpeg(JPEG);
        waitFor("jpeg tagged 0x01", this::serverGotJpeg);

        click(R.id.btn_flip_camera);
        assertEquals(activity.getString(R.string.camera_back), toast());
        click(R.id.btn_flip_camera);
        assertEquals(activity.getString(R.string.camera_front), toast());

        // A permission granted after the call has ended starts no camera.
        click(R.id.btn_camera);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(R.id.btn_camera);
        click(R.id.btn_call);
        confirmDialog();
        grant(Manifest.permission.CAMERA);
        assertEquals(activity.getString(R.string.camera), text(R.id.label_camera));
    }
}
