package com.renroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Recovery after a drop or a server-ended session, and server errors shown. */
public class RecoveryTest extends LiveTestBase {

    private void awaitStatus(int label) {
        waitFor(activity.getString(label), () -> text(R.id.status_label).equals(
                activity.getString(label)));
    }

    private static void after(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void serverEndsSession() throws Exception {
        serverSends("{\"action\":\"session.closing\",\"data\":{\"code\":4000,"
                + "\"reason\":\"max_duration\",\"reconnect\":true}}");
        serverSends("{\"action\":\"session.closed\",\"data\":{\"usage\":{}}}");
        awaitStatus(R.string.status_cap_reconnect);
    }

    @Test
    public void dropsAndEndedSessionsAreRecoveredUntilRetriesRunOut() throws Exception {
        openInCall();
        server.drop();
        awaitStatus(R.string.status_reconnecting);
        after(1199);
        assertEquals(1, events("attach_session").size());
        after(1);
        assertEquals("sess_1", awaitEvent("attach_session", 2).getString("session_id"));
        awaitStatus(R.string.status_ready);

        // A call whose session the server ends with reconnect allowed resumes that session.
        serverEndsSession();
        after(1200);
        assertEquals("sess_1", awaitEvent("attach_session", 3).getString("session_id"));
        awaitStatus(R.string.status_ready);

        // Interpretation starts afresh instead.
        click(R.id.mode_interpret);
        confirmDialog();
        click(R.id.btn_call);
        awaitStatus(R.string.status_interpret_ready);
        serverEndsSession();
        after(1200);
        assertFalse(awaitEvent("attach_session", 5).has("session_id"));
        awaitStatus(R.string.status_interpret_ready);

        // With the service gone, the fifth failed attempt ends the call.
        server.close();
        waitFor("retries run out", () -> {
            after(1000);
            return "会话恢复失败，请重新开始通话".equals(toast());
        });
        assertEquals(activity.getString(R.string.status_idle), text(R.id.status_label));
        assertEquals(activity.getString(R.string.start_interpret), text(R.id.label_call));
        assertEquals(5, server.requests().size());
    }

    @Test
    public void serverErrorsAreShown() throws Exception {
        server.rejectSessionUpdates("unknown tool type");
        saveSettings("key-4", server.url());
        open();
        click(R.id.btn_call);
        waitFor("config error shown", () -> "会话配置未生效：unknown tool type".equals(toast()));
        serverSends("{\"action\":\"error\",\"data\":{\"error\":{\"code\":\"rate_limited\","
                + "\"message\":\"请求过多\"}}}");
        waitFor("error shown", () -> "服务端错误：请求过多".equals(toast()));
        assertTrue(events("mic_state").isEmpty());
        assertTrue(events("media.mode").isEmpty());
        assertTrue(server.frames().isEmpty());
        assertEquals(activity.getString(R.string.status_connecting), text(R.id.status_label));
    }
}
