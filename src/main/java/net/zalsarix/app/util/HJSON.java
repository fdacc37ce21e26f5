package net.zalsarix.app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts between org.json trees and plain Map/List trees, nested values all the way down;
 * JSON null becomes Java null and back.
 */
public class HJSON {

    /**
     * A Map becomes a JSONObject, a List a JSONArray; any other value is returned as it is.
     */
    public static Object toJSON(Object object) throws JSONException {
        if(object instanceof Map) {
            JSONObject json = new JSONObject();
            for(Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if(object instanceof List) {
            JSONArray json = new JSONArray();
            for(Object value : (List<?>) object) {
                json.put(toJSON(value));
            }
            return json;
        }
        return object == null ? JSONObject.NULL : object;
    }

    /**
     * Parses a JSON text into a Map (object), a List (array) or a plain value.
     */
    public static Object fromJsonString(String json) throws JSONException {
        return fromJson(new JSONTokener(json).nextValue());
    }

    public static List<Object> arrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    public static Map<String, Object> objectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for(Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object json) throws JSONException {
        if(json instanceof JSONObject) return objectToMap((JSONObject) json);
        if(json instanceof JSONArray) return arrayToList((JSONArray) json);
        return json == JSONObject.NULL ? null : json;
    }
}
