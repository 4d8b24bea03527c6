/*
 * Looks up current weather for a city name and delivers one JSON object to a callback on a
 * background thread. query runs fetch on a shared daemon pool. fetch normalizes the name, then
 * races up to three sources (weather.com.cn, Open-Meteo and wttr.in) in a pool made for that call,
 * and returns the first result whose "ok" is true. Each source maps its own response fields into
 * one common JSON shape and updates a shared volatile health flag that decides whether later calls
 * try it. Failures at every level come back as an object with "ok" false and an "error" message
 * rather than as exceptions.
 */
package com.renroza.live;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherTool {

    private static final String TAG = "WeatherTool";

    /**
     * Called on a pool thread, not on the thread that called query; success and failure both
     * arrive here as a JSON object.
     */
    public interface Callback {
        void onResult(JSONObject result);
    }

    /**
     * Wall-clock budget for one whole race, in milliseconds; each single HTTP call is also bounded
     * by the client's own callTimeout.
     */
    private static final long TOTAL_TIMEOUT_MS = 20000;

    /**
     * connectTimeout and readTimeout bound each phase of a request, while callTimeout bounds one
     * call from start to end, so a slow trickle of reads still stops at 14 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(14, TimeUnit.SECONDS)
            .build();

    /**
     * Daemon threads keep pending lookups from holding the process open; the cached pool reuses
     * idle threads and adds one per concurrent query.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "moss-weather");
        t.setDaemon(true);
        return t;
    });

    // 数据源健康缓存：失败过的源下次跳过，避免每次都等超时
    private static volatile boolean cnHealthy = true;
    /**
     * Written by source threads and read by fetch on other threads; volatile makes each write
     * visible without locking. A flag turns false only when its source throws, not when it returns
     * an error object such as a city not found.
     */
    private static volatile boolean openMeteoHealthy = true;
    private static volatile boolean wttrHealthy = true;

    /**
     * Maps a known city name to a nine-digit weather.com.cn id, filled once by the static block.
     * It is only read afterwards, so concurrent lookups need no lock. Names missing here go
     * through resolveCityId on every call, because that result is not stored.
     */
    private static final Map<String, String> CITY_IDS = new HashMap<>();

    private WeatherTool() {
    }

    /**
     * Returns at once. An Exception thrown inside fetch is logged and replaced by an error object,
     * so the callback still receives a result.
     */
    public static void query(String city, String unit, Callback callback) {
        POOL.execute(() -> {
            JSONObject result;
            try {
                result = fetch(city, unit);
            } catch (Exception e) {
                Log.e(TAG, "查询天气失败", e);
                result = error("天气服务暂时不可用");
            }
            callback.onResult(result);
        });
    }

    /**
     * Returns the first ok result among the raced sources; otherwise an error carrying the last
     * source message seen, a timeout message, or a generic message when none was recorded.
     */
    private static JSONObject fetch(String rawCity, String unit) {
        String city = normalize(rawCity);
        // A null or blank name fails here, before any thread or network request is started.
        if (city.isEmpty()) {
            return error("缺少城市名称");
        }

        // 三源并行竞速：取第一个「真正成功」的结果
        ExecutorService race = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "moss-weather-race");
            t.setDaemon(true);
            return t;
        });
        // ExecutorCompletionService yields futures in the order they finish, so the loop below
        // sees whichever source answers first rather than the order of submission. A fixed pool of
        // three per call keeps this race's threads apart from POOL.
        CompletionService<JSONObject> ecs = new ExecutorCompletionService<>(race);
        int submitted = 0;
        // Example: if only openMeteoHealthy is false, two tasks are submitted and submitted is 2,
        // so the loop below polls at most twice.
        if (cnHealthy) {
            ecs.submit(() -> chinaWeather(city, unit));
            submitted++;
        }
        if (openMeteoHealthy) {
            ecs.submit(() -> openMeteo(city, unit));
            submitted++;
        }
        if (wttrHealthy) {
            ecs.submit(() -> wttr(city, unit));
            submitted++;
        }
        // When all three flags are false, they are reset and every source is tried again instead
        // of returning with nothing tried; a source that throws once more sets its own flag back
        // to false.
        if (submitted == 0) {
            cnHealthy = true;
            openMeteoHealthy = true;
            wttrHealthy = true;
            ecs.submit(() -> chinaWeather(city, unit));
            ecs.submit(() -> openMeteo(city, unit));
            ecs.submit(() -> wttr(city, unit));
            submitted = 3;
        }

        // Stays empty when no source supplied error text, which selects the generic message at the
        // end.
        String lastError = "";
        // The 20 s budget covers the whole race. A source that makes two calls (a search then the
        // data) can take up to 2 × 14 s under callTimeout. The loop then stops waiting and reports
        // a timeout. Sources still fetching are not interrupted: they finish on their own and
        // keep their health flag true to what they met.
        long deadline = System.currentTimeMillis() + TOTAL_TIMEOUT_MS;
        try {
            for (int i = 0; i < submitted; i++) {
                // Each poll waits only for what is left of the shared deadline. Example: if the
                // first result arrives after 6 s and is not ok, the next poll waits at most 14 s.
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) {
                    lastError = "天气服务响应超时";
                    break;
                }
                // poll returns null when nothing finished within the remaining time.
                Future<JSONObject> f = ecs.poll(remain, TimeUnit.MILLISECONDS);
                if (f == null) {
                    lastError = "天气服务响应超时";
                    break;
                }
                try {
                    // The future is already complete, so get does not block; the catch below
                    // covers a task that threw anyway.
                    JSONObject d = f.get();
                    // A result with ok false is not returned. Its error text is kept and the loop
                    // waits for the next source, so a later failure's message replaces an earlier
                    // one.
                    if (d != null && d.optBoolean("ok")) {
                        Log.d(TAG, "天气源: " + d.optString("source"));
                        return d;
                    }
                    if (d != null && !d.optString("error", "").isEmpty()) {
                        lastError = d.optString("error");
                    }
                } catch (Exception e) {
                    lastError = e.getMessage() == null ? "" : e.getMessage();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status for the pool thread; the method then falls through to
            // the error return.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path, including the early return of a winner, so each call's race
            // pool stops taking work and its threads end once running sources return.
            race.shutdown();
        }

        Log.w(TAG, "所有天气源均失败: " + lastError);
        return error(lastError.isEmpty() ? "天气服务暂时不可用，请稍后再试" : lastError);
    }

    /* ---------------- 中国天气网（免 Key） ---------------- */

    private static JSONObject chinaWeather(String city, String unit) {
        // Uses the built-in id table first and falls back to a search. resolveCityId swallows its
        // own errors, so a failed search gives "not found" here without marking the source down.
        // The data response is decoded as GBK and cut to its outermost braces before parsing, and
        // the timestamp parameter makes each request URL distinct.
        try {
            String id = CITY_IDS.get(city);
            if (id == null) {
                id = resolveCityId(city);
            }
            if (id == null) {
                return error("没有找到城市：" + city);
            }

            boolean fahrenheit = isFahrenheit(unit);
            String referer = "https://www.weather.com.cn/weather/" + id + ".shtml";
            String text = requestText("https://d1.weather.com.cn/sk_2d/" + id + ".html?_="
                    + System.currentTimeMillis(), true, referer);
            JSONObject sk = new JSONObject(extractJsonObject(text));

            // A document with no temp field is reported as empty without touching cnHealthy, so it
            // does not mark the source down.
            if (!sk.has("temp")) {
                return error("中国天气网数据为空");
            }

            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("city", firstNonEmpty(sk.optString("cityname", ""), city));
            // Fahrenheit is read directly from tempf rather than converted from temp; unparsable
            // text becomes 0 through parseDouble.
            out.put("temperature", fahrenheit
                    ? parseDouble(sk.optString("tempf", ""))
                    : parseDouble(sk.optString("temp", "")));
            out.put("unit", fahrenheit ? "fahrenheit" : "celsius");
            out.put("weather", firstNonEmpty(sk.optString("weather", ""), "未知"));

            // Percent signs are dropped before parsing, so "65%" gives 65; parseInt returns -1 on
            // failure, and humidity is then left out instead of being sent as -1.
            int humidity = parseInt(sk.optString("SD", "").replace("%", ""));
            if (humidity >= 0) {
                out.put("humidity", humidity);
            }
            // Direction and speed are joined by a space, and trim removes that space when either
            // part is empty.
            out.put("wind", (sk.optString("WD", "") + " " + sk.optString("WS", "")).trim());

            String vis = sk.optString("njd", "");
            if (!vis.isEmpty()) {
                out.put("visibility", vis);
            }
            // Only a positive value is kept, so a missing field (-1) or 0 leaves aqi out.
            int aqi = parseInt(sk.optString("aqi", ""));
            if (aqi > 0) {
                out.put("aqi", aqi);
            }
            out.put("observed_at", sk.optString("time", ""));
            out.put("source", "weather.com.cn");
            // Success sets the flag true again, even after an earlier call marked it down.
            cnHealthy = true;
            return out;
        } catch (Exception e) {
            // Any exception here, whether network, HTTP status or JSON, marks the source down for
            // later calls.
            cnHealthy = false;
            Log.w(TAG, "中国天气网不可用: " + e);
            return error("中国天气网不可用");
        }
    }

    private static String resolveCityId(String city) {
        // The response is cut from its first '[' to its last ']' and parsed as an array. The first
        // entry whose ref, taken up to the first '~', is exactly nine digits wins. Example: ref
        // "123456789~a~b" gives "123456789"; a ref without '~' is used whole, and one starting
        // with '~' fails the check. Any failure is logged and yields null.
        try {
            String text = requestText("https://toy1.weather.com.cn/search?cityname="
                    + encode(city), false, "https://www.weather.com.cn/");
            int start = text.indexOf('[');
            int end = text.lastIndexOf(']');
            if (start < 0 || end <= start) {
                return null;
            }
            JSONArray arr = new JSONArray(text.substring(start, end + 1));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String ref = item.optString("ref", "");
                int idx = ref.indexOf('~');
                String id = idx > 0 ? ref.substring(0, idx) : ref;
                if (id.length() == 9 && isDigits(id)) {
                    Log.d(TAG, "城市 " + city + " → " + id);
                    return id;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "城市搜索失败: " + e);
        }
        return null;
    }

    /* ---------------- Open-Meteo ---------------- */

    private static JSONObject openMeteo(String city, String unit) {
        // Makes two requests: geocoding takes only the top match (count=1), and its coordinates
        // feed the current-conditions request. For fahrenheit the service is asked for °F and mph,
        // so nothing is converted here. Missing coordinates default to 0.
        try {
            JSONObject geo = getJson("https://geocoding-api.open-meteo.com/v1/search?name="
                    + encode(city) + "&count=1&language=zh&format=json");
            JSONArray results = geo.optJSONArray("results");
            if (results == null || results.length() == 0) {
                return error("没有找到城市：" + city);
            }
            JSONObject place = results.getJSONObject(0);
            boolean fahrenheit = isFahrenheit(unit);
            String forecastUrl =
                    "https://api.open-meteo.com/v1/forecast?latitude=" + place.optDouble("latitude", 0)
                            + "&longitude=" + place.optDouble("longitude", 0)
                            + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,"
                            + "weather_code,wind_speed_10m,is_day&timezone=auto"
                            + (fahrenheit ? "&temperature_unit=fahrenheit&wind_speed_unit=mph" : "");
            JSONObject data = getJson(forecastUrl);
            JSONObject cur = data.optJSONObject("current");
            if (cur == null) {
                return error("天气数据为空");
            }
            int code = cur.optInt("weather_code", -1);
            // Rounded to one decimal place, e.g. 12.34 becomes 12.3 before " km/h" or " mph" is
            // appended.
            double wind = round(cur.optDouble("wind_speed_10m", 0));
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("city", firstNonEmpty(place.optString("name", ""), city));
            out.put("region", place.optString("admin1", ""));
            out.put("country", place.optString("country", ""));
            out.put("temperature", round(cur.optDouble("temperature_2m", 0)));
            out.put("unit", fahrenheit ? "fahrenheit" : "celsius");
            out.put("feels_like", round(cur.optDouble("apparent_temperature", 0)));
            int hum = cur.optInt("relative_humidity_2m", -1);
            if (hum >= 0) out.put("humidity", hum);
            out.put("wind", wind + (fahrenheit ? " mph" : " km/h"));
            out.put("weather", describeWmo(code));
            out.put("weather_code", code);
            // is_day defaults to 1, so a missing field reads as daytime.
            out.put("is_day", cur.optInt("is_day", 1) == 1);
            out.put("observed_at", cur.optString("time", ""));
            out.put("source", "open-meteo");
            openMeteoHealthy = true;
            return out;
        } catch (Exception e) {
            openMeteoHealthy = false;
            Log.w(TAG, "Open-Meteo 不可用: " + e);
            return error("Open-Meteo 不可用");
        }
    }

    /* ---------------- wttr.in ---------------- */

    private static JSONObject wttr(String city, String unit) {
        // One request; only the first entry of current_condition is read. The unit chooses which
        // of the service's paired fields is read (temp_F or temp_C, FeelsLikeF or FeelsLikeC,
        // windspeedMiles or windspeedKmph). city echoes the normalized input, because no resolved
        // name is taken from the response.
        try {
            JSONObject data = getJson("https://wttr.in/" + encode(city) + "?format=j1");
            JSONArray cur = data.optJSONArray("current_condition");
            if (cur == null || cur.length() == 0) {
                return error("wttr.in 无实况数据");
            }
            JSONObject c = cur.getJSONObject(0);
            boolean fahrenheit = isFahrenheit(unit);
            int code = c.optInt("weatherCode", -1);
            String windKey = fahrenheit ? "windspeedMiles" : "windspeedKmph";
            // Example: fahrenheit, windspeedMiles "7" and winddir16Point "NW" give "NW 7 mph" once
            // the direction is joined in below.
            String wind = c.optString(windKey, "") + (fahrenheit ? " mph" : " km/h");
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("city", city);
            out.put("temperature", fahrenheit
                    ? parseDouble(c.optString("temp_F", ""))
                    : parseDouble(c.optString("temp_C", "")));
            out.put("unit", fahrenheit ? "fahrenheit" : "celsius");
            out.put("feels_like", fahrenheit
                    ? parseDouble(c.optString("FeelsLikeF", ""))
                    : parseDouble(c.optString("FeelsLikeC", "")));
            int hum = parseInt(c.optString("humidity", ""));
            if (hum >= 0) out.put("humidity", hum);
            out.put("wind", (c.optString("winddir16Point", "") + " " + wind).trim());
            out.put("weather", describeWwo(code));
            out.put("weather_code", code);
            out.put("observed_at", c.optString("observation_time", ""));
            out.put("source", "wttr.in");
            wttrHealthy = true;
            return out;
        } catch (Exception e) {
            wttrHealthy = false;
            Log.w(TAG, "wttr.in 不可用: " + e);
            return error("wttr.in 不可用");
        }
    }

    /* ---------------- HTTP ---------------- */

    private static JSONObject getJson(String url) throws IOException, JSONException {
        // The whole body must parse as one JSON object; unlike the weather.com.cn data path, no
        // surrounding text is cut away first.
        return new JSONObject(requestText(url, false, null));
    }

    /**
     * A non-2xx status or a missing body throws IOException, so callers' catch blocks treat HTTP
     * errors like network errors. The body is read fully and decoded as GBK when gbk is set,
     * otherwise as UTF-8; try-with-resources closes the response on every path.
     */
    private static String requestText(String url, boolean gbk, String referer) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) MossLive/1.0")
                .header("Accept", "application/json,text/plain,*/*");
        if (referer != null) {
            builder.header("Referer", referer);
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            byte[] data = response.body().bytes();
            return new String(data, Charset.forName(gbk ? "GBK" : "UTF-8"));
        }
    }

    /**
     * Keeps the text from the first '{' to the last '}' inclusive, so "cb({"a":1});" gives
     * {"a":1}. Missing or reversed braces throw JSONException, which the caller's catch turns into
     * an unavailable-source error.
     */
    private static String extractJsonObject(String text) throws JSONException {
        if (text == null) {
            throw new JSONException("响应为空");
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) {
            throw new JSONException("响应格式异常");
        }
        return text.substring(start, end + 1);
    }

    /* ---------------- 工具 ---------------- */

    private static boolean isDigits(String s) {
        // An empty string counts as all digits. Character.isDigit also accepts digits from
        // non-ASCII scripts.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Percent-encodes in form style, where a space becomes '+'; if encoding throws, the text is
     * returned unchanged.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Builds the common failure shape; the checked JSONException from put is swallowed so callers
     * need no throws clause.
     */
    private static JSONObject error(String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", msg);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * Trims and drops one trailing 市 when at least two characters would remain: "北京市" becomes
     * "北京", while a two-character name keeps its 市. null becomes "".
     */
    private static String normalize(String city) {
        if (city == null) {
            return "";
        }
        String c = city.trim();
        if (c.endsWith("市") && c.length() > 2) {
            c = c.substring(0, c.length() - 1);
        }
        return c;
    }

    /**
     * Any other value, including null or an empty string, means Celsius.
     */
    private static boolean isFahrenheit(String unit) {
        return "fahrenheit".equalsIgnoreCase(unit);
    }

    /**
     * Returns "" instead of null when neither argument has text.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) {
            return a;
        }
        return b == null ? "" : b;
    }

    /**
     * Trims, then parses; null or unparsable text gives 0.
     */
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses as a double and rounds half up, so "64.5" gives 65 and "12" gives 12. Failure gives
     * -1, which callers treat as absent.
     */
    private static int parseInt(String s) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim()));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Rounds to tenths: 7.06 × 10 = 70.6, Math.round gives 71, and dividing by 10 gives 7.1.
     */
    private static double round(double v) {
        return Math.round(v * 10.0) / 10.0;
    }

    /**
     * Maps Open-Meteo's weather_code to a short Chinese label, with several codes sharing one
     * label; any unlisted code, including the -1 default for a missing field, gives 未知.
     */
    private static String describeWmo(int code) {
        switch (code) {
            case 0: return "晴";
            case 1: return "晴间少云";
            case 2: return "多云";
            case 3: return "阴";
            case 45:
            case 48: return "有雾";
            case 51:
            case 53:
            case 55: return "毛毛雨";
            case 56:
            case 57: return "冻毛毛雨";
            case 61: return "小雨";
            case 63: return "中雨";
            case 65: return "大雨";
            case 66:
            case 67: return "冻雨";
            case 71: return "小雪";
            case 73: return "中雪";
            case 75: return "大雪";
            case 77: return "米雪";
            case 80: return "阵雨";
            case 81: return "强阵雨";
            case 82: return "暴雨";
            case 85: return "阵雪";
            case 86: return "强阵雪";
            case 95: return "雷阵雨";
            case 96:
            case 99: return "雷阵雨伴冰雹";
            default: return "未知";
        }
    }

    /**
     * Same idea for wttr.in's weatherCode, a different numbering from describeWmo; unlisted codes
     * and the -1 default give 未知.
     */
    private static String describeWwo(int code) {
        switch (code) {
            case 113: return "晴";
            case 116: return "多云";
            case 119: return "阴";
            case 122: return "阴";
            case 143: return "薄雾";
            case 248:
            case 260: return "有雾";
            case 176:
            case 293:
            case 296: return "零星小雨";
            case 266:
            case 263: return "毛毛雨";
            case 281:
            case 284: return "冻毛毛雨";
            case 200:
            case 386:
            case 389: return "雷阵雨";
            case 227:
            case 230: return "吹雪";
            case 179:
            case 182:
            case 185: return "零星雨夹雪";
            case 317:
            case 320:
            case 362:
            case 365: return "雨夹雪";
            case 323:
            case 326:
            case 368: return "小雪";
            case 329:
            case 332:
            case 371: return "中雪";
            case 335:
            case 338: return "大雪";
            case 350:
            case 374:
            case 377: return "冰粒";
            case 299:
            case 302: return "中雨";
            case 305:
            case 308: return "大雨";
            case 311:
            case 314: return "冻雨";
            case 392:
            case 395: return "雷阵雪";
            case 353:
            case 356:
            case 359: return "阵雨";
            default: return "未知";
        }
    }

    static {
        // Runs once at class load, after CITY_IDS has been created, because static initializers
        // run in textual order. Keys are names as normalize leaves them, without a trailing 市.
        CITY_IDS.put("北京", "101010100");
        CITY_IDS.put("上海", "101020100");
        CITY_IDS.put("天津", "101030100");
        CITY_IDS.put("重庆", "101040100");
        CITY_IDS.put("哈尔滨", "101050101");
        CITY_IDS.put("长春", "101060101");
        CITY_IDS.put("沈阳", "101070101");
        CITY_IDS.put("大连", "101070201");
        CITY_IDS.put("呼和浩特", "101080101");
        CITY_IDS.put("包头", "101080201");
        CITY_IDS.put("石家庄", "101090101");
        CITY_IDS.put("唐山", "101090501");
        CITY_IDS.put("保定", "101090201");
        CITY_IDS.put("廊坊", "101090601");
        CITY_IDS.put("太原", "101100101");
        CITY_IDS.put("西安", "101110101");
        CITY_IDS.put("济南", "101120101");
        CITY_IDS.put("青岛", "101120201");
        CITY_IDS.put("烟台", "101120501");
        CITY_IDS.put("乌鲁木齐", "101130101");
        CITY_IDS.put("拉萨", "101140101");
        CITY_IDS.put("西宁", "101150101");
        CITY_IDS.put("兰州", "101160101");
        CITY_IDS.put("银川", "101170101");
        CITY_IDS.put("郑州", "101180101");
        CITY_IDS.put("洛阳", "101180901");
        CITY_IDS.put("南京", "101190101");
        CITY_IDS.put("苏州", "101190401");
        CITY_IDS.put("无锡", "101190201");
        CITY_IDS.put("常州", "101191101");
        CITY_IDS.put("南通", "101190501");
        CITY_IDS.put("扬州", "101190601");
        CITY_IDS.put("徐州", "101190801");
        CITY_IDS.put("武汉", "101200101");
        CITY_IDS.put("宜昌", "101200901");
        CITY_IDS.put("杭州", "101210101");
        CITY_IDS.put("宁波", "101210401");
        CITY_IDS.put("温州", "101210701");
        CITY_IDS.put("合肥", "101220101");
        CITY_IDS.put("福州", "101230101");
        CITY_IDS.put("厦门", "101230201");
        CITY_IDS.put("南昌", "101240101");
        CITY_IDS.put("长沙", "101250101");
        CITY_IDS.put("贵阳", "101260101");
        CITY_IDS.put("成都", "101270101");
        CITY_IDS.put("绵阳", "101270401");
        CITY_IDS.put("广州", "101280101");
        CITY_IDS.put("深圳", "101280601");
        CITY_IDS.put("东莞", "101281601");
        CITY_IDS.put("佛山", "101280800");
        CITY_IDS.put("珠海", "101280701");
        CITY_IDS.put("昆明", "101290101");
        CITY_IDS.put("大理", "101290201");
        CITY_IDS.put("南宁", "101300101");
        CITY_IDS.put("桂林", "101300501");
        CITY_IDS.put("海口", "101310101");
        CITY_IDS.put("三亚", "101310201");
        CITY_IDS.put("香港", "101320101");
        CITY_IDS.put("澳门", "101330101");
        CITY_IDS.put("台北", "101340101");
    }
}
