/*
 * Stand-in for the JSON library the code imports: parses JSON text into JSONObject / JSONArray
 * trees or binds it to classes by field name, and writes objects as JSON text. The work is handed
 * on to Gson. Enum constants are written as objects holding "name" and the constant's fields.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class JSON {
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeHierarchyAdapter(Enum.class, new JsonSerializer<Enum<?>>() {
                @Override
                public JsonElement serialize(Enum<?> value, Type type, JsonSerializationContext context) {
                    JsonObject object = new JsonObject();
                    object.addProperty("name", value.name());
                    for (Field field : value.getDeclaringClass().getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            try {
                                object.add(field.getName(), context.serialize(field.get(value)));
                            } catch (IllegalAccessException e) {
                                throw new JSONException(e.toString());
                            }
                        }
                    }
                    return object;
                }
            })
            .create();

    /** The object of the text; null for null or empty text. */
    public static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return (JSONObject) toValue(JsonParser.parseString(text));
        } catch (RuntimeException e) {
            throw new JSONException("not a JSON object: " + text, e);
        }
    }

    /** A new instance of clazz with the text's fields; null for null or empty text. */
    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(text, clazz);
        } catch (RuntimeException e) {
            throw new JSONException("cannot read " + clazz.getName() + " from: " + text, e);
        }
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.put(entry.getKey(), toValue(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            JSONArray array = new JSONArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.add(toValue(item));
            }
            return array;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            if (number.scale() > 0) {
                return number.doubleValue();
            }
            long value = number.longValueExact();
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return primitive.getAsString();
    }

    /** A value as a JSONObject: itself, a copied map, or parsed text. */
    @SuppressWarnings("unchecked")
    static JSONObject toJSONObject(Object value) {
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return value instanceof Map ? new JSONObject((Map<String, Object>) value) : parseObject(value.toString());
    }

    /** A value as a JSONArray: itself, a copied list, or parsed text. */
    @SuppressWarnings("unchecked")
    static JSONArray toJSONArray(Object value) {
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            array.addAll((List<Object>) value);
            return array;
        }
        return (JSONArray) toValue(JsonParser.parseString(value.toString()));
    }
}
