/*
 * Covers the voice call against the local realtime server, whose received requests, text events,
 * binary frames and close code the tests read back. Calling without an API key opens a dialog that
 * leads to settings. A saved key and a granted microphone permission lead to a connection, a fixed
 * handshake order, 20 ms microphone frames and a normal close. The other tests check caption
 * bubbles, receipts for reply audio played and stopped, and mute.
 */
package com.renroza.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

/** The voice call, live captions, reply audio and mute. */
public class VoiceCallTest extends LiveTestBase {

    /**
     * Without a saved key, the call button shows a titled dialog, and confirming it opens settings
     * with no connection attempted.
     */
    @Test
    public void callStartsWithSavedSettingsStreamsMicAndEnds() throws Exception {
        open();
        click(R.id.btn_call);
        assertEquals(activity.getString(R.string.set_api_key_first),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(
                        androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirmDialog();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests().isEmpty());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.input_api_key)).setText("key-1");
        ((EditText) s.findViewById(R.id.input_base_url)).setText(server.url());
        ((EditText) s.findViewById(R.id.input_persona_name)).setText("阿福");
        ((EditText) s.findViewById(R.id.input_user)).setText("u42");
        // One tap sets the memory scope to user; with user id u42 set, attach_session carries user
        // and the request carries user=u42.
        s.findViewById(R.id.tv_memory_scope).performClick();
        s.findViewById(R.id.btn_save).performClick();

        // With the permission denied, the call first requests RECORD_AUDIO, and the grant is what
        // lets it continue.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.RECORD_AUDIO);
        click(R.id.btn_call);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.RECORD_AUDIO);

        JSONObject attach = awaitEvent("attach_session", 1);
        assertEquals("user", attach.getString("memory_scope"));
        RecordedRequest req = server.requests().get(0);
        HttpUrl url = req.getRequestUrl();
        // No model was saved, so the default model is in the query.
        assertEquals("moss-live-1.0", url.queryParameter("model"));
        assertEquals("u42", url.queryParameter("user"));
        // The server answers 401 unless the header is "Bearer " followed by a non-blank key.
        assertEquals("Bearer key-1", req.getHeader("Authorization"));

        JSONObject session = awaitEvent("session.update", 1).getJSONObject("session");
        assertEquals("阿福", session.getJSONObject("persona").getString("name"));
        // The session configuration names get_weather in its instructions and as the first tool.
        assertTrue(session.getString("instructions").contains("get_weather"));
        assertEquals("get_weather", session.getJSONArray("tools").getJSONObject(0).getString("name"));

        awaitEvent("mic_state", 1);
        List<String> order = new ArrayList<>();
        for (JSONObject e : server.events()) order.add(e.getString("action"));
        // The call must send these four text events first and in this order before anything else.
        assertEquals(Arrays.asList("attach_session", "session.update", "media.mode", "mic_state"),
                order.subList(0, 4));
        waitFor("mic frames", () -> server.frames().size() >= 3);
        // Each uplink frame is the audio tag plus 640 bytes of PCM; at the server's 32 bytes per
        // millisecond that is 20 ms per frame.
        for (byte[] f : server.frames()) {
            assertEquals(Constants.TAG_AUDIO, f[0]);
            assertEquals(641, f.length);
        }
        waitFor("ready", () -> text(R.id.status_label).equals(
                activity.getString(R.string.status_ready)));

        // Ending the call asks for confirmation, and the socket then closes with the normal code
        // 1000 that the server records when the closing frame arrives.
        click(R.id.btn_call);
        confirmDialog();
        waitFor("socket closed", () -> server.closeCode() == 1000);
        assertEquals(activity.getString(R.string.status_idle), text(R.id.status_label));
        assertEquals(activity.getString(R.string.start_call), text(R.id.label_call));
        assertEquals(activity.getString(R.string.call_ended), toast());
    }

    /**
     * Each bubble reads as speaker, colon, text, bar, then a trailing marker, with "· · ·" while
     * it is still streaming. An updated transcript replaces the bubble's text rather than adding a
     * bubble, and done sets the final text and drops the marker.
     */
    @Test
    public void transcriptsStreamIntoBubblesAndAreFinalized() throws Exception {
        openInCall();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_hint).getVisibility());
        serverSends("{\"action\":\"input.transcript.updated\",\"data\":{\"text\":\"今天\"}}");
        waitFor("user bubble", () -> bubbles().equals(List.of("我:今天|· · ·")));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_hint).getVisibility());
        serverSends("{\"action\":\"input.transcript.updated\",\"data\":{\"text\":\"今天天气\"}}");
        waitFor("user text replaced", () -> bubbles().equals(List.of("我:今天天气|· · ·")));
        serverSends("{\"action\":\"input.transcript.done\",\"data\":{\"text\":\"今天天气好吗\"}}");
        waitFor("user done", () -> bubbles().get(0).startsWith("我:今天天气好吗|")
                && !bubbles().get(0).endsWith("· · ·"));
        // After the user's transcript is done, the status shows thinking until the reply starts.
        assertEquals(activity.getString(R.string.status_thinking), text(R.id.status_label));

        serverSends("{\"action\":\"output.transcript.updated\",\"data\":{\"text\":\"很好\","
                + "\"run_id\":\"r1\",\"turn_id\":\"t1\"}}");
        // The first output transcript opens a second, assistant bubble and switches the status to
        // speaking.
        waitFor("assistant bubble", () -> bubbles().size() == 2
                && bubbles().get(1).equals("MOSS:很好|· · ·"));
        assertEquals(activity.getString(R.string.status_speaking), text(R.id.status_label));
        serverSends("{\"action\":\"output.transcript.done\",\"data\":{\"text\":\"很好，晴天。\","
                + "\"run_id\":\"r1\",\"turn_id\":\"t1\"}}");
        waitFor("assistant done", () -> bubbles().get(1).startsWith("MOSS:很好，晴天。|")
                && !bubbles().get(1).endsWith("· · ·"));
        // Finishing the reply adds no bubble.
        assertEquals(2, bubbles().size());
    }

    /** A downlink audio frame under the tagged binary protocol: 0x00, then the PCM. */
    private static byte[] audio(byte[] pcm) {
        // Frame is one byte longer than the PCM: the tag at index 0, then the samples copied from
        // index 1.
        byte[] frame = new byte[1 + pcm.length];
        frame[0] = Constants.TAG_AUDIO;
        System.arraycopy(pcm, 0, frame, 1, pcm.length);
        return frame;
    }

    /**
     * Reply audio is played chunk by chunk, and each chunk is acknowledged. Its two chunk sizes
     * make 60 ms in all.
     */
    @Test
    public void replyAudioPlaysIsAcknowledgedAndStops() throws Exception {
        openInCall();
        // Two chunks of 40 and 20 ms, then audio_done at once: the audio streams faster than it
        // plays, so the turn is marked done before any chunk has been acknowledged.
        byte[] k1 = new byte[Constants.OUTPUT_FRAME_BYTES * 2];
        // Distinct fill bytes let each chunk be matched among the written buffers.
        Arrays.fill(k1, (byte) 3);
        byte[] k2 = new byte[Constants.OUTPUT_FRAME_BYTES];
        Arrays.fill(k2, (byte) 4);
        serverSends("{\"action\":\"response.audio.context\",\"data\":{\"chunk_id\":\"k1\","
                + "\"run_id\":\"r1\",\"turn_id\":\"t1\"}}");
        server.send(audio(k1));
        serverSends("{\"action\":\"response.audio.context\",\"data\":{\"chunk_id\":\"k2\","
                + "\"run_id\":\"r1\",\"turn_id\":\"t1\"}}");
        server.send(audio(k2));
        serverSends("{\"action\":\"response.audio.done\",\"data\":{\"run_id\":\"r1\","
                + "\"turn_id\":\"t1\"}}");
        // Completion is reported once both chunks have played, even though audio_done arrived
        // first.
        awaitEvent("playback.completed", 1);
        assertTrue(played.stream().anyMatch(b -> Arrays.equals(b, k1)));
        assertTrue(played.stream().anyMatch(b -> Arrays.equals(b, k2)));
        List<String> receipts = new ArrayList<>();
        for (JSONObject e : server.events()) {
            if (e.getString("action").startsWith("playback.")) {
                receipts.add(e.optString("chunk_id") + "@" + e.getString("run_id") + "/"
                        + e.getString("turn_id"));
            }
        }
        // One receipt per chunk carries its chunk_id, and the final completion has none, so
        // optString gives the empty prefix in "@r1/t1".
        assertEquals(Arrays.asList("k1@r1/t1", "k2@r1/t1", "@r1/t1"), receipts);

        // A second reply of 100 ms is stopped by the server: only that reply's audio counts.
        byte[] second = new byte[Constants.OUTPUT_FRAME_BYTES * 5];
        serverSends("{\"action\":\"response.audio.context\",\"data\":{\"chunk_id\":\"c2\","
                + "\"run_id\":\"r2\",\"turn_id\":\"t2\"}}");
        server.send(audio(second));
        // Waits until that 100 ms buffer has been written, so the stop comes after it is all
        // played.
        waitFor("second written", () -> played.stream().anyMatch(b -> b.length == second.length));
        serverSends("{\"action\":\"response.audio.stop\",\"data\":{\"run_id\":\"r2\","
                + "\"turn_id\":\"t2\"}}");
        JSONObject stopped = awaitEvent("playback.stopped", 1);
        assertEquals("r2", stopped.getString("run_id"));
        // The stop reports 100 ms, all of the second reply and none of the first reply's 60 ms.
        assertEquals(100, stopped.getLong("played_audio_ms"));
    }

    /**
     * enabled of the newest mic_state, false if the key is absent; throws if none was received.
     */
    private boolean lastMicState() {
        List<JSONObject> states = events("mic_state");
        return states.get(states.size() - 1).optBoolean("enabled");
    }

    @Test
    public void micButtonMutesAndUnmutes() throws Exception {
        openInCall();
        // Muting must reach the server as mic_state false and show the muted status and an unmute
        // label.
        click(R.id.btn_mic);
        waitFor("mic off at server", () -> !lastMicState());
        assertEquals(activity.getString(R.string.status_muted), text(R.id.status_label));
        assertEquals(activity.getString(R.string.unmute), text(R.id.label_mic));
        click(R.id.btn_mic);
        waitFor("mic on at server", this::lastMicState);
        assertEquals(activity.getString(R.string.mute), text(R.id.label_mic));
    }
}
