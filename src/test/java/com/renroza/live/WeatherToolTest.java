/*
 * Tests get_weather through a call, and WeatherTool.query directly, against a local WeatherServer.
 * Class setup writes a PKCS12 trust store holding that server's certificate authority and points
 * the JVM trust store properties at it. The first @Before starts the server and sets the https
 * proxy to it, so requests to the tool's fixed host names reach it. After the class, every
 * property set here is cleared and the server closed.
 */
package com.renroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renroza.stubs.WeatherServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The get_weather tool answered through the app, and the rules its result rests on. The https proxy
 * settings and a trust store holding the stand-in's authority point WeatherTool's fixed host
 * names at the weather stand-in on this machine; its URLs stay as they are. The stand-in starts
 * inside a test, once Robolectric has installed its TLS provider.
 */
public class WeatherToolTest extends LiveTestBase {

    /**
     * Shared by all tests of the class; started makes sure it is started only once.
     */
    private static WeatherServer weather;
    private static boolean started;

    @BeforeClass
    public static void trustWeatherStandIn() throws Exception {
        weather = new WeatherServer();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store to add the certificate to.
        trust.load(null, null);
        trust.setCertificateEntry("weather-stand-in", weather.certificateAuthority());
        // The store must be a file for the trustStore property; the temporary file is deleted when
        // the JVM exits.
        File file = File.createTempFile("weather-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        // These properties take effect when the default SSL context is first built, so they are
        // set before any test runs.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void startWeatherStandIn() throws Exception {
        // @Before runs before every test, so the static flag keeps the server to one start.
        if (started) return;
        weather.start();
        started = true;
        // The proxy can only be set once the server has started and its port is known.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(weather.port()));
    }

    @AfterClass
    public static void stopWeatherStandIn() throws Exception {
        // Cleared so that later test classes in the same JVM do not go through this proxy and
        // trust store.
        for (String key : List.of("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType", "https.proxyHost", "https.proxyPort")) {
            System.clearProperty(key);
        }
        weather.close();
    }

    /**
     * Turns WeatherTool's callback into a blocking result; get throws TimeoutException if no
     * answer comes within 30 seconds.
     */
    private static JSONObject query(String city, String unit) throws Exception {
        CompletableFuture<JSONObject> result = new CompletableFuture<>();
        WeatherTool.query(city, unit, result::complete);
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Returns the parsed output of the first conversation.item.create whose item has this call_id,
     * and requires it to be a function_call_output.
     */
    private JSONObject output(String callId) throws Exception {
        for (JSONObject e : events("conversation.item.create")) {
            JSONObject item = e.getJSONObject("item");
            if (callId.equals(item.getString("call_id"))) {
                assertEquals("function_call_output", item.getString("type"));
                return new JSONObject(item.getString("output"));
            }
        }
        throw new AssertionError("no output for " + callId);
    }

    /**
     * Sends the event the model sends when a function call's arguments are complete.
     */
    private void call(String callId, String name, String arguments) throws Exception {
        serverSends(new JSONObject().put("action", "response.function_call_arguments.done")
                .put("data", new JSONObject().put("call_id", callId).put("name", name)
                        .put("arguments", arguments)).toString());
    }

    @Test
    public void weatherCallIsAnsweredThenTheResponseResumes() throws Exception {
        openInCall();
        call("call_1", "get_weather", "{\"city\":\"北京市\"}");
        JSONObject response = awaitEvent("response.create", 1);
        // The app asks for a new response listing the answered call id.
        assertEquals("call_1", response.getJSONObject("response").getJSONArray("call_ids").get(0));
        JSONObject result = output("call_1");
        assertTrue(result.toString(), result.getBoolean("ok"));
        // "北京市" was asked for, but the result gives the city as "北京".
        assertEquals("北京", result.getString("city"));
        assertEquals(5.0, result.getDouble("temperature"), 0.0);
        assertEquals("celsius", result.getString("unit"));
        assertEquals(40, result.getInt("humidity"));

        // call_1 repeats, get_time is not a known tool and call_3 gives no city, so only two new
        // outputs arrive and both have ok false.
        call("call_1", "get_weather", "{\"city\":\"北京\"}"); // a repeated call_id runs once
        call("call_2", "get_time", "{}");
        call("call_3", "get_weather", "{\"unit\":\"celsius\"}");
        waitFor("each call answered once", () -> events("conversation.item.create").size() == 3);
        assertFalse(output("call_2").getBoolean("ok"));
        assertFalse(output("call_3").getBoolean("ok"));
    }

    @Test
    public void resultRules() throws Exception {
        // Fahrenheit is asked of every source and returned; 嘉兴 is found through the city search.
        JSONObject f = query("嘉兴市", "fahrenheit");
        assertTrue(f.toString(), f.getBoolean("ok"));
        assertEquals("fahrenheit", f.getString("unit"));
        assertEquals(50.0, f.getDouble("temperature"), 0.0);

        // The sources still fetching when one answers stay in use for the next query.
        String[] others = {"geocoding-api.open-meteo.com", "wttr.in"};
        // The other two hosts are held for 500 ms so weather.com.cn answers first.
        weather.delay(500, others);
        assertEquals("weather.com.cn", query("北京", "celsius").getString("source"));
        weather.delay(0, others);
        // Removes the delay and waits for the held requests to finish before the next query.
        Thread.sleep(1500);

        // weather.com.cn has no 东京: another source answers.
        JSONObject other = query("东京", "celsius");
        assertTrue(other.toString(), other.getBoolean("ok"));
        assertNotEquals("weather.com.cn", other.getString("source"));
        // The source that answers for 东京 is not weather.com.cn and gives 20 degrees.
        assertEquals(20.0, other.getDouble("temperature"), 0.0);

        // No source knows the city: the error says so.
        JSONObject none = query("无名镇", "celsius");
        assertFalse(none.getBoolean("ok"));
        // Either error may come first: the city was not found, or wttr.in is unavailable.
        assertTrue(none.getString("error"),
                none.getString("error").matches("没有找到城市：无名镇|wttr\\.in 不可用"));
    }
}
