/*
 * Serialises maps into JSON object text with JSONStringer and logs the result. toJson writes each
 * entry as a flat key/value pair. toJsonWithArray does the same, but for a base entry keyed array
 * it nests the second map as an object under the name that entry holds.
 */
package com.ralrolix.gfax.utils;

import android.util.Log;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonUtils {

    public static String toJson(Map map) {
        Set<String> keys = map.keySet();
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            // Keys are read as String, so a map with other key types fails with a
            // ClassCastException; output order follows the map's own iteration.
            for (String string : keys) {
                js.key(string);
                js.value(map.get(string));
            }
            js.endObject();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Log.d("JSON", js.toString());
        return js.toString();
    }

    public static String toJsonWithArray(Map basemap,
                                         Map arraymap) {
        Set<String> basekeys = basemap.keySet();
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            for (String string : basekeys) {
                // For example, basemap {array=items, id=7} with arraymap {a=1} gives an object
                // holding id 7 and items {"a":1}, in map order.
                if (string.equals("array")) {
                    Set<String> arraykeys = arraymap.keySet();
                    js.key((String) basemap.get(string));
                    js.object();
                    for (String arraykey : arraykeys) {
                        js.key(arraykey);
                        js.value(arraymap.get(arraykey) == null ? "" : arraymap.get(arraykey));
                    }

                    js.endObject();
                } else {
                    js.key(string);
                    js.value(basemap.get(string) == null ? "" : basemap.get(string));
                }
            }
            js.endObject();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // null values are written as ""
        String str = js.toString();
        Log.d("JSON", str);
        return str;
    }

}
