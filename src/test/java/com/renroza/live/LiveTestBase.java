package com.renroza.live;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.stubs.RealtimeServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity as a user would, against the realtime stand-in on 127.0.0.1, with the
 * microphone and speaker through Robolectric's AudioRecord and AudioTrack shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestBase {

    protected RealtimeServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Bytes the app wrote to the speaker, one entry per write. */
    protected final List<byte[]> played = new CopyOnWriteArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        server = new RealtimeServer();
        server.start();
        // The microphone yields one 20 ms frame of a fixed pattern every 20 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopStandIn() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        server.close();
    }

    /** Grants the permission and answers the activity's pending request as the system does. */
    protected void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                                new String[] {permission})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                new int[] {PackageManager.PERMISSION_GRANTED}));
        ShadowLooper.idleMainLooper();
    }

    /** Saves settings through the settings screen, as a user would. */
    protected void saveSettings(String apiKey, String baseUrl) {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.input_api_key)).setText(apiKey);
        ((EditText) s.findViewById(R.id.input_base_url)).setText(baseUrl);
        s.findViewById(R.id.btn_save).performClick();
    }

    protected MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Key and stand-in address saved, main screen open, call started and ready. */
    protected MainActivity openInCall() {
        saveSettings("test-key", server.url());
        open();
        click(R.id.btn_call);
        waitFor("ready", () -> text(R.id.status_label).equals(
                activity.getString(R.string.status_ready)));
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Texts of the message bubbles, laid out as the screen shows them, with their time lines. */
    protected List<String> bubbles() {
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.msg_avatar)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.msg_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.msg_time)).getText());
        }
        return out;
    }

    protected void confirmDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        List<String> received = new ArrayList<>();
        for (JSONObject e : server.events()) received.add(e.optString("action"));
        fail("timed out waiting for " + what + "; received " + received);
    }

    protected List<JSONObject> events(String action) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : server.events()) {
            if (action.equals(e.optString("action"))) out.add(e);
        }
        return out;
    }

    /** Waits for the n-th (from 1) event of this action at the stand-in and returns it. */
    protected JSONObject awaitEvent(String action, int n) {
        waitFor(action + " #" + n, () -> events(action).size() >= n);
        return events(action).get(n - 1);
    }

    protected void serverSends(String json) throws Exception {
        server.send(new JSONObject(json));
    }
}
