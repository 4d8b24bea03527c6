/*
 * Builds the JSON function-tool list sent as tool definitions; it holds only the weather lookup,
 * whose schema requires city and allows an optional unit of celsius or fahrenheit. JSON build
 * failures surface as IllegalStateException.
 */
package com.renroza.live;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具定义（function tools）。
 */
public final class MossTools {

    private MossTools() {
    }

    /** 天气工具名。 */
    public static final String TOOL_WEATHER = "get_weather";

    /** 工具列表。 */
    @NonNull
    public static JSONArray buildTools() {
        // A fresh array is built on every call, so callers can change it without affecting later
        // calls.
        JSONArray tools = new JSONArray();
        tools.put(weatherTool());
        return tools;
    }

    /** 天气工具：city + 可选 unit。 */
    @NonNull
    private static JSONObject weatherTool() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("city", new JSONObject()
                    .put("type", "string")
                    .put("description", "城市名称，例如：北京、上海、杭州、深圳"));
            properties.put("unit", new JSONObject()
                    .put("type", "string")
                    .put("enum", new JSONArray().put("celsius").put("fahrenheit"))
                    .put("description", "温度单位，默认摄氏度"));

            JSONObject parameters = new JSONObject()
                    .put("type", "object")
                    .put("properties", properties)
                    .put("required", new JSONArray().put("city"));

            return new JSONObject()
                    .put("type", "function")
                    .put("name", TOOL_WEATHER)
                    .put("description",
                            "查询指定城市此刻的天气，返回温度、体感温度、湿度、风速和天气状况。"
                            + "当用户询问某地天气、气温、是否下雨、要不要带伞等问题时调用。")
                    .put("parameters", parameters)
                    .put("execution_mode", "sync")
                    .put("read_only", true);
        } catch (Exception e) {
            throw new IllegalStateException("构建天气工具定义失败", e);
        }
    }
}
