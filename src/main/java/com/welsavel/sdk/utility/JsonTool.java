/*
 * Reads members of a JsonObject by key without throwing for absent or ill-typed data. Every reader
 * goes through get(), which turns a null object, a null key, a missing member or a JSON null into
 * null. Each typed reader then checks the kind of element and falls back to the caller's default.
 * The int and long readers have boxed overloads that do the work, and the primitive overloads turn
 * a null result into the default.
 */
package com.welsavel.sdk.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-safe reads from a JsonObject: a null object, a missing member, a JSON null or a value of
 * another type give the default.
 */
public final class JsonTool {

    private JsonTool() {
    }

    /**
     * This single entry check is what lets every reader treat null input and JSON null as missing.
     */
    private static JsonElement get(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    public static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement element = get(json, key);
        // Objects and arrays give the default here, not their JSON text.
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        // Numbers and booleans come back as their text; for example, 5 gives "5" and true gives
        // "true".
        return element.getAsString();
    }

    public static String getStringOrEmpty(JsonObject json, String key) {
        return getString(json, key, "");
    }

    /**
     * A missing or non-primitive member gives null rather than "".
     */
    public static String getStringOrNull(JsonObject json, String key) {
        return getString(json, key, null);
    }

    public static boolean getBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonElement element = get(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        // Booleans are used as they are; numbers count as true unless their int value is 0;
        // strings are matched next.
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            // The number is cut to an int first, so 2 gives true, 0 gives false and 0.5 gives
            // false.
            return element.getAsInt() != 0;
        }
        String value = element.getAsString();
        // The match ignores case for "true" and "false"; "1" and "0" also count, while text such
        // as "yes" gives the default.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    public static int getInt(JsonObject json, String key, int defaultValue) {
        // The cast picks the boxed overload, where null means no usable value; that null is then
        // swapped for the int default.
        Integer value = getInt(json, key, (Integer) null);
        return value == null ? defaultValue : value;
    }

    public static Integer getInt(JsonObject json, String key, Integer defaultValue) {
        JsonElement element = get(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            // A string primitive is parsed as an int, so "12" gives 12 and "abc" is caught below
            // and gives the default.
            return element.getAsInt();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntOrZero(JsonObject json, String key) {
        return getInt(json, key, 0);
    }

    public static long getLong(JsonObject json, String key, long defaultValue) {
        // As with getInt, the cast picks the boxed overload, and a null result becomes the
        // primitive default.
        Long value = getLong(json, key, (Long) null);
        return value == null ? defaultValue : value;
    }

    public static Long getLong(JsonObject json, String key, Long defaultValue) {
        JsonElement element = get(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            // A non-numeric string throws NumberFormatException, which gives the default.
            return element.getAsLong();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static JsonArray getJsonArray(JsonObject json, String key) {
        JsonElement element = get(json, key);
        // Gives null, not an empty array, when the member is missing or is not an array.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        JsonElement element = get(json, key);
        // Gives null when the member is missing or is not an object.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * @return the string value, or the first string of an array value, or the default
     */
    public static String getFirstFromStringOrArray(JsonObject json, String key, String defaultValue) {
        JsonElement element = get(json, key);
        if (element != null && element.isJsonPrimitive()) {
            // A number or boolean also counts as a primitive here and is returned as its text,
            // before the array path is tried.
            return element.getAsString();
        }
        // An object member reaches the array path, where getJsonArray gives null, so the default
        // is returned.
        return getFirstStringFromArray(json, key, defaultValue);
    }

    /**
     * @return the first element of an array value as a string, or the default
     */
    public static String getFirstStringFromArray(JsonObject json, String key, String defaultValue) {
        JsonArray array = getJsonArray(json, key);
        // An empty array gives the default, just as a missing member does.
        if (array == null || array.size() == 0) {
            return defaultValue;
        }
        JsonElement first = array.get(0);
        // Only a primitive first element is used; if it is null, an object or an array, the
        // default is returned without looking at later elements.
        if (first == null || first.isJsonNull() || !first.isJsonPrimitive()) {
            return defaultValue;
        }
        return first.getAsString();
    }
}
