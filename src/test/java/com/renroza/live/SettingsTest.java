/*
 * Checks the settings screen opened from the main screen. Default values show, Back finishes
 * without saving, and Save stores every field, so a new SettingsActivity shows them and the next
 * call sends them. Settings cannot be opened while a call runs. Each SettingsActivity is built by
 * Robolectric directly, and the main activity only shows saved values after a pause and resume.
 */
package com.renroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings screen. */
public class SettingsTest extends LiveTestBase {

    /**
     * Text of the EditText with the given id.
     */
    private static String field(SettingsActivity s, int id) {
        return ((EditText) s.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowDefaultsSaveEveryFieldAndAreLockedInCall() throws Exception {
        open();
        click(R.id.btn_settings);
        // The Intent the settings button started is reused to build the activity it names.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<SettingsActivity> c =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity s = c.get();
        assertEquals(Constants.DEFAULT_MODEL, field(s, R.id.input_model));
        assertEquals(Constants.DEFAULT_PERSONA_NAME, field(s, R.id.input_persona_name));
        // Memory scope defaults to session.
        assertEquals(Constants.MEMORY_SESSION,
                ((TextView) s.findViewById(R.id.tv_memory_scope)).getText().toString());

        // Back leaves without saving.
        ((EditText) s.findViewById(R.id.input_api_key)).setText("ignored");
        // Back finishes with the typed key unsaved, so the tip banner stays visible; after the
        // save below it is gone.
        s.findViewById(R.id.btn_back).performClick();
        assertTrue(s.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tip_banner).getVisibility());

        // Built without an Intent; the fields it shows come from what was stored.
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.input_api_key)).setText(" key-9 ");
        ((EditText) s.findViewById(R.id.input_base_url)).setText(server.url());
        ((EditText) s.findViewById(R.id.input_model)).setText("moss-live-2");
        ((EditText) s.findViewById(R.id.input_instructions)).setText("简短回答");
        ((EditText) s.findViewById(R.id.input_persona_prompt)).setText("你是导游");
        ((SwitchCompat) s.findViewById(R.id.switch_camera)).setChecked(true);
        // One tap switches the scope to user while no user id is set, which is why the call below
        // still sends session.
        s.findViewById(R.id.tv_memory_scope).performClick(); // user, but no user id
        s.findViewById(R.id.btn_save).performClick();
        assertTrue(s.isFinishing());
        // The main activity picks up saved values only on resume, so it is paused and resumed
        // here.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.tip_banner).getVisibility());
        assertEquals(activity.getString(R.string.camera_on), text(R.id.label_camera));

        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The key was saved trimmed: " key-9 " comes back as "key-9".
        assertEquals("key-9", field(s, R.id.input_api_key));
        assertTrue(((SwitchCompat) s.findViewById(R.id.switch_camera)).isChecked());

        // The next call uses what was saved.
        click(R.id.btn_call);
        // Scope user with an empty user id falls back to session in attach_session.
        assertEquals("session", awaitEvent("attach_session", 1).getString("memory_scope"));
        // The saved model reaches the server as the model query parameter of the first connection
        // request.
        assertEquals("moss-live-2", server.requests().get(0).getRequestUrl().queryParameter("model"));
        String instructions = awaitEvent("session.update", 1).getJSONObject("session")
                .getString("instructions");
        // Saved instructions come first, followed by a newline and more text the app appends.
        assertTrue(instructions.startsWith("简短回答\n"));
        assertEquals("你是导游", events("session.update").get(0).getJSONObject("session")
                .getJSONObject("persona").getString("prompt"));

        click(R.id.btn_settings);
        // While a call runs, the settings button starts no activity and only shows a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.stop_before_settings), toast());
    }
}
