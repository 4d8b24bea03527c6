package com.renroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen as it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("moss_prefs", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensIdleWithTipUntilKeySavedAndSwitchesMode() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.status_idle), text(a, R.id.status_label));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tip_banner).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lang_row).getVisibility());
        assertEquals(a.getString(R.string.start_call), text(a, R.id.label_call));

        a.findViewById(R.id.mode_interpret).performClick();
        assertEquals("interpret", prefs().getString("home_mode", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lang_row).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_screen).getVisibility());
        assertFalse(a.findViewById(R.id.label_camera).isShown());
        assertFalse(a.findViewById(R.id.label_screen).isShown());
        assertEquals(a.getString(R.string.start_interpret), text(a, R.id.label_call));

        prefs().edit().putString("api_key", "k").apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity b = c.get();
        assertEquals(View.GONE, b.findViewById(R.id.tip_banner).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.lang_row).getVisibility());
        assertEquals(a.getString(R.string.lang_auto), text(b, R.id.btn_source_lang));
        assertEquals(a.getString(R.string.lang_zh), text(b, R.id.btn_target_lang));

        a.findViewById(R.id.btn_tip_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
