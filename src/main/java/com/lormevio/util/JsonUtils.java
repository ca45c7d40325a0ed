/*
 * Null-tolerant readers over org.json that fall back to null, 0 or an empty string, plus Gson
 * mapping that returns null instead of throwing on bad input. One shared Gson instance does all
 * the mapping.
 */
package com.lormevio.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON 工具：org.json 的空安全读取，以及基于 Gson 的对象映射
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /**
     * 逐级取子对象，任一级缺失时返回 null
     */
    public static JSONObject getJsonObject(JSONObject json, String... path) {
        // With no keys, the input object itself is returned; a key that is missing or not an
        // object makes the next step see null.
        JSONObject current = json;
        for (String key : path) {
            if (current == null) {
                return null;
            }
            current = current.optJSONObject(key);
        }
        return current;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static int getInt(JSONObject json, String key) {
        // A missing key or a value that cannot be converted to int gives 0, the same as a null
        // object, so 0 cannot be told apart from absence.
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static String getString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key, "");
    }

    /**
     * 空串或无法解析时返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 按泛型类型映射，空串或无法解析时返回 null
     */
    public static <T> T fromJson(String json, java.lang.reflect.Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> List<T> parseList(JSONArray json, Class<T> clazz) {
        // Goes back through the string form so that both overloads share one parse path.
        return json == null ? null : parseList(json.toString(), clazz);
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        // Null or empty text returns null without calling Gson.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            // TypeToken builds List of clazz at runtime, since plain List.class would lose the
            // element type.
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
