package com.renroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Live interpretation. */
public class InterpretationTest extends LiveTestBase {

    private void pick(int button, int position) {
        click(button);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("moss_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void interpretationConnectsTranslatesAndEnds() throws Exception {
        saveSettings("key-2", server.url());
        open();
        click(R.id.mode_interpret);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_camera).getVisibility());
        assertEquals("译", text(R.id.orb_text));
        assertEquals(activity.getString(R.string.hero_title_interpret), text(R.id.hero_title));
        assertEquals(activity.getString(R.string.empty_hint_interpret), text(R.id.empty_hint));

        pick(R.id.btn_source_lang, 2); // auto, zh, en
        assertEquals("en", prefs().getString("interpret_source", null));
        assertEquals(activity.getString(R.string.lang_en), text(R.id.btn_source_lang));
        pick(R.id.btn_target_lang, 1); // zh, en: the source's language is refused
        assertEquals(activity.getString(R.string.lang_same_warning), toast());
        assertNull(prefs().getString("interpret_target", null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 2, 2); // ja
        assertEquals("ja", prefs().getString("interpret_target", null));
        assertEquals(activity.getString(R.string.lang_ja), text(R.id.btn_target_lang));

        click(R.id.btn_call);
        waitFor("interpret ready", () -> text(R.id.status_label).equals(
                activity.getString(R.string.status_interpret_ready)));
        HttpUrl url = server.requests().get(0).getRequestUrl();
        assertEquals("/v1/realtime/interpret", url.encodedPath());
        assertEquals("moss-live-1.0", url.queryParameter("model"));
        assertEquals("ja", url.queryParameter("target"));
        assertEquals("en", url.queryParameter("source"));
        awaitEvent("mic_state", 1);
        assertEquals("media.mode", server.events().get(1).getString("action"));
        assertTrue(events("session.update").isEmpty());

        serverSends("{\"action\":\"input.transcript.updated\",\"data\":{\"text\":\"Hello\"}}");
        serverSends("{\"action\":\"output.transcript.updated\",\"data\":{\"text\":\"你好\","
                + "\"run_id\":\"a\"}}");
        serverSends("{\"action\":\"output.transcript.updated\",\"data\":{\"text\":\"世界\","
                + "\"run_id\":\"b\"}}");
        waitFor("split translations", () -> bubbles().size() == 3);
        assertEquals("原文:Hello|· · ·", bubbles().get(0));
        assertTrue(bubbles().get(1), bubbles().get(1).startsWith("译文:你好|")
                && !bubbles().get(1).endsWith("· · ·"));
        assertEquals("译文:世界|· · ·", bubbles().get(2));

        click(R.id.btn_call);
        confirmDialog();
        awaitEvent("session.close", 1);
        waitFor("closed", () -> server.closeCode() == 1000);
        assertEquals(activity.getString(R.string.interpreting_ended), toast());

        // A base URL with its own query keeps it, with /interpret on the path.
        saveSettings("key-2", server.url() + "?region=cn");
        // During a call the mode switch asks first, then ends the call.
        click(R.id.btn_call);
        waitFor("ready again", () -> text(R.id.status_label).equals(
                activity.getString(R.string.status_interpret_ready)));
        url = server.requests().get(1).getRequestUrl();
        assertEquals("/v1/realtime/interpret", url.encodedPath());
        assertEquals("cn", url.queryParameter("region"));
        assertEquals("ja", url.queryParameter("target"));
        click(R.id.mode_call);
        confirmDialog();
        awaitEvent("session.close", 2);
        assertEquals("call", prefs().getString("home_mode", null));
        assertEquals(activity.getString(R.string.start_call), text(R.id.label_call));
    }
}
