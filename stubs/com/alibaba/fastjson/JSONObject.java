/*
 * Stand-in for the JSON library the code imports: a JSON object, as a map of its values (nested
 * objects are JSONObject, arrays JSONArray). toString() gives its JSON text.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends LinkedHashMap<String, Object> {

    public JSONObject() {
    }

    public JSONObject(Map<String, Object> map) {
        super(map);
    }

    public JSONObject getJSONObject(String key) {
        return JSON.toJSONObject(get(key));
    }

    public JSONArray getJSONArray(String key) {
        return JSON.toJSONArray(get(key));
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Long getLong(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Boolean getBoolean(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Any nonzero number gives true in this stub, unlike fastjson, which treats only 1 as
            // true.
            return ((Number) value).intValue() != 0;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public int getIntValue(String key) {
        Object value = get(key);
        if (value == null) {
            return 0;
        }
        // An empty string throws NumberFormatException here, where fastjson gives 0.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
