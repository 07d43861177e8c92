/*
 * Copies each top-level key of the init JSON into a string map, storing non-string values such as
 * numbers or nested objects in their string form.
 */
package ru.quavinia.android.api.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The share settings sent by the page in init, kept as their string fields.
 */
public class ShareModel {

    private final Map<String, String> fields = new HashMap<>();

    public ShareModel(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            fields.put(key, json.optString(key));
        }
    }
}
