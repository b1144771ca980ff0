/*
 * Builds an object from JSON text by reflection. It creates the target with its no-argument
 * constructor, then copies each matching public instance field from the JSON object by name, going
 * into nested objects by recursion on the field's type.
 */
package com.torbedor.iReader.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Maps a JSON object onto the public fields of a plain class (ints, longs, booleans, doubles,
 * Strings and nested objects of the same kind). Keys without a matching field are ignored.
 */
public class JsonUtil {

    /**
     * A malformed string or a value of the wrong kind throws JSONException, and a class that can't
     * be created throws ReflectiveOperationException.
     */
    public static <T> T fromJson(String json, Class<T> cls) throws JSONException, ReflectiveOperationException {
        return fill(new JSONObject(json), cls);
    }

    private static <T> T fill(JSONObject obj, Class<T> cls) throws JSONException, ReflectiveOperationException {
        // Class.newInstance needs an accessible no-argument constructor on the target class and on
        // every nested field type.
        T target = cls.newInstance();
        for (Field f : cls.getFields()) {
            // Static fields, absent keys and JSON nulls are skipped, so those fields keep the
            // values the constructor gave them.
            if (Modifier.isStatic(f.getModifiers()) || !obj.has(f.getName()) || obj.isNull(f.getName())) {
                continue;
            }
            String key = f.getName();
            Class<?> type = f.getType();
            if (type == int.class || type == Integer.class) {
                // org.json's getInt also accepts a number written as a string, for example "5". A
                // value it can't turn into an int throws JSONException.
                f.set(target, obj.getInt(key));
            } else if (type == long.class || type == Long.class) {
                f.set(target, obj.getLong(key));
            } else if (type == boolean.class || type == Boolean.class) {
                f.set(target, obj.getBoolean(key));
            } else if (type == double.class || type == Double.class) {
                f.set(target, obj.getDouble(key));
            } else if (type == String.class) {
                f.set(target, obj.getString(key));
            } else {
                // Any other field type, lists included, is treated as a nested JSON object, so an
                // array or a plain value under that key throws JSONException.
                f.set(target, fill(obj.getJSONObject(key), type));
            }
        }
        return target;
    }
}
