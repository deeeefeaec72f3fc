/*
 * Gives null-safe reads of Gson objects, plus null-aware serialize and deserialize calls for the
 * SDK's type adapters. Most reads hand off to JsonTool, so a missing member, a JSON null or a
 * value of the wrong kind gives the default. getAsDouble and getAsJsonElement do their own checks
 * in the same way.
 */
package com.welsavel.sdk.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Null-safe reads from Gson objects for the SDK's type adapters.
 */
public final class GsonParserUtils {

    private GsonParserUtils() {
    }

    /**
     * @return the value as a string, "" when missing
     */
    public static String getAsString(JsonObject json, String key) {
        // A member that is an object or an array also gives "", because JsonTool only reads
        // primitives as strings.
        return JsonTool.getStringOrEmpty(json, key);
    }

    public static String getAsString(JsonObject json, String key, String defaultValue) {
        return JsonTool.getString(json, key, defaultValue);
    }

    public static int getAsInt(JsonObject json, String key, int defaultValue) {
        return JsonTool.getInt(json, key, defaultValue);
    }

    public static long getAsLong(JsonObject json, String key, long defaultValue) {
        return JsonTool.getLong(json, key, defaultValue);
    }

    public static double getAsDouble(JsonObject json, String key, double defaultValue) {
        // A missing member, a JSON null or a null json or key all come back as null here, so the
        // default is used.
        JsonElement element = getAsJsonElement(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            // A boolean or a non-numeric string throws NumberFormatException, which gives the
            // default; for example, "2.5" gives 2.5 and "abc" gives defaultValue.
            return element.getAsDouble();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key) {
        return JsonTool.getJsonObject(json, key);
    }

    public static JsonElement getAsJsonElement(JsonObject json, String key) {
        // A null object or key gives null rather than throwing.
        if (json == null || key == null) {
            return null;
        }
        JsonElement element = json.get(key);
        // Turns JSON null into Java null, so callers need only one check.
        return element == null || element.isJsonNull() ? null : element;
    }

    public static JsonElement serialize(JsonSerializationContext context, Object src, Type type) {
        if (src == null) {
            // Writes a null source as JSON null instead of passing it to the context.
            return JsonNull.INSTANCE;
        }
        return context.serialize(src, type);
    }

    /**
     * @return null for a null or JSON-null element
     */
    public static Object deserialize(JsonDeserializationContext context, JsonElement element, Type type) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return context.deserialize(element, type);
    }

    public static JsonElement listToJsonElement(List<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            for (String value : values) {
                // Keeps null entries in place as JSON null, so the array length and order match
                // the list; a null list gives an empty array.
                array.add(value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
            }
        }
        return array;
    }
}
