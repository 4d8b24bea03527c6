/*
 * Stand-in for the three public weather services WeatherTool reads (weather.com.cn's city search
 * and sk_2d readings, Open-Meteo's geocoding and forecast, wttr.in's j1 format), for tests on this
 * machine only. It is an HTTPS proxy on 127.0.0.1: it accepts CONNECT for any host, serves TLS
 * under a certificate for those host names signed by its own authority (which a test's trust
 * store must hold), and answers each source's requests in that source's format from its data
 * file, weather-cities.json. It computes what the sources compute (the city search, Fahrenheit
 * and mph from Celsius and km/h); an unknown city gets what each source gives when it finds none.
 */
package com.renroza.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherServer implements Closeable {

    private static final String[] HOSTS = {
            "toy1.weather.com.cn", "d1.weather.com.cn", "geocoding-api.open-meteo.com",
            "api.open-meteo.com", "wttr.in"};

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate authority =
            new HeldCertificate.Builder().certificateAuthority(0).build();
    private final JSONArray cities;
    private final Map<String, Long> delays = new ConcurrentHashMap<>();

    public WeatherServer() throws IOException, JSONException {
        try (InputStream in = WeatherServer.class.getResourceAsStream("/weather-cities.json")) {
            cities = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void start() throws IOException {
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(authority);
        for (String host : HOSTS) leaf.addSubjectAlternativeName(host);
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(leaf.build(), authority.certificate()).build();
        server.useHttps(certificates.sslSocketFactory(), true);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // Each connection opens with a CONNECT; TLS starts after its answer.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                try {
                    String host = request.getHeader("Host");
                    return serve(host, HttpUrl.get("https://host" + request.getPath()))
                            .setHeadersDelay(delays.getOrDefault(host, 0L), TimeUnit.MILLISECONDS);
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public int port() {
        return server.getPort();
    }

    /** From now on these hosts answer only after the given milliseconds; 0 answers at once. */
    public void delay(long ms, String... hosts) {
        for (String host : hosts) delays.put(host, ms);
    }

    /** The authority that signs the served certificate, for the trust store. */
    public X509Certificate certificateAuthority() {
        return authority.certificate();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse serve(String host, HttpUrl url) throws JSONException {
        List<String> path = url.pathSegments();
        switch (host) {
            case "toy1.weather.com.cn": {
                // The search answers a JSONP-style list of refs "id~province~name~pinyin".
                JSONArray refs = new JSONArray();
                JSONObject c = city("name", url.queryParameter("cityname"));
                if (c != null && c.has("id")) {
                    refs.put(new JSONObject().put("ref", c.getString("id") + "~"
                            + c.getString("province") + "~" + c.getString("name") + "~"
                            + c.getString("pinyin")));
                }
                return text("(" + refs + ")", StandardCharsets.UTF_8);
            }
            case "d1.weather.com.cn": {
                JSONObject c = city("id", path.get(path.size() - 1).replace(".html", ""));
                if (c == null) return new MockResponse().setResponseCode(404);
                double celsius = c.getDouble("temp_c");
                JSONObject sk = new JSONObject()
                        .put("cityname", c.getString("name"))
                        .put("temp", number(celsius))
                        .put("tempf", number(fahrenheit(celsius)))
                        .put("weather", c.getString("weather"))
                        .put("SD", c.getInt("humidity") + "%")
                        .put("WD", c.getString("wind_dir"))
                        .put("WS", c.getString("wind_level"))
                        .put("njd", c.getString("visibility"))
                        .put("aqi", String.valueOf(c.getInt("aqi")))
                        .put("time", c.getString("observed"));
                return text("var dataSK=" + sk, Charset.forName("GBK"));
            }
            case "geocoding-api.open-meteo.com": {
                // Open-Meteo reports how long each request actually took to generate, but this
                // stub always sends 0.1.
                JSONObject out = new JSONObject().put("generationtime_ms", 0.1);
                // Open-Meteo's geocoding search can list several matching places (up to ten by
                // default), each with more fields. This stub returns at most one result, and only
                // for a city whose name equals the query exactly.
                JSONObject c = city("name", url.queryParameter("name"));
                if (c != null) {
                    out.put("results", new JSONArray().put(new JSONObject()
                            .put("name", c.getString("name"))
                            .put("latitude", c.getDouble("latitude"))
                            .put("longitude", c.getDouble("longitude"))
                            .put("admin1", c.getString("region"))
                            .put("country", c.getString("country"))));
                }
                return text(out.toString(), StandardCharsets.UTF_8);
            }
            case "api.open-meteo.com": {
                JSONObject c = null;
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject o = cities.getJSONObject(i);
                    if (String.valueOf(o.getDouble("latitude")).equals(url.queryParameter("latitude"))
                            && String.valueOf(o.getDouble("longitude"))
                                    .equals(url.queryParameter("longitude"))) {
                        c = o;
                    }
                }
                // Open-Meteo's forecast answers for any valid coordinate, but this stub answers
                // only a pair whose decimal strings equal a city's latitude and longitude in the
                // data file, and gives 400 otherwise; where several cities match, the last one
                // wins.
                if (c == null) return new MockResponse().setResponseCode(400);
                boolean f = "fahrenheit".equals(url.queryParameter("temperature_unit"));
                boolean mph = "mph".equals(url.queryParameter("wind_speed_unit"));
                double celsius = c.getDouble("temp_c");
                double feels = c.getDouble("feels_c");
                // Open-Meteo sets is_day to 0 at night, but this stub always sends 1, whatever the
                // observed time.
                JSONObject current = new JSONObject()
                        .put("time", c.getString("observed"))
                        .put("temperature_2m", f ? fahrenheit(celsius) : celsius)
                        .put("relative_humidity_2m", c.getInt("humidity"))
                        .put("apparent_temperature", f ? fahrenheit(feels) : feels)
                        .put("weather_code", c.getInt("wmo"))
                        .put("wind_speed_10m", mph ? miles(c.getDouble("wind_kmph"))
                                : c.getDouble("wind_kmph"))
                        .put("is_day", 1);
                return text(new JSONObject().put("current", current).toString(),
                        StandardCharsets.UTF_8);
            }
            case "wttr.in": {
                JSONObject c = city("name", path.get(0));
                if (c == null) return new MockResponse().setResponseCode(404).setBody("Unknown location");
                double celsius = c.getDouble("temp_c");
                double feels = c.getDouble("feels_c");
                double kmph = c.getDouble("wind_kmph");
                JSONObject current = new JSONObject()
                        .put("temp_C", String.valueOf(Math.round(celsius)))
                        .put("temp_F", String.valueOf(Math.round(fahrenheit(celsius))))
                        .put("FeelsLikeC", String.valueOf(Math.round(feels)))
                        .put("FeelsLikeF", String.valueOf(Math.round(fahrenheit(feels))))
                        .put("humidity", String.valueOf(c.getInt("humidity")))
                        .put("weatherCode", String.valueOf(c.getInt("wwo")))
                        .put("windspeedKmph", String.valueOf(Math.round(kmph)))
                        .put("windspeedMiles", String.valueOf(Math.round(miles(kmph))))
                        .put("winddir16Point", c.getString("wind_dir16"))
                        .put("observation_time", c.getString("observed"));
                return text(new JSONObject().put("current_condition",
                        new JSONArray().put(current)).toString(), StandardCharsets.UTF_8);
            }
            default:
                return new MockResponse().setResponseCode(502);
        }
    }

    private JSONObject city(String key, String value) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            if (c.has(key) && c.getString(key).equals(value)) return c;
        }
        return null;
    }

    private static double fahrenheit(double celsius) {
        return Math.round((celsius * 9 / 5 + 32) * 10) / 10.0;
    }

    private static double miles(double kmph) {
        return Math.round(kmph / 1.609344 * 10) / 10.0;
    }

    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static MockResponse text(String body, Charset charset) {
        return new MockResponse().setBody(new Buffer().writeString(body, charset));
    }
}
