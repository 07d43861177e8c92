/*
 * Reads a shortcut's name and URL from its init JSON. getString throws JSONException when either
 * key is absent, so construction fails rather than leaving a field unset.
 */
package ru.quavinia.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A launcher shortcut sent by the page in init: its name and the URL it opens.
 */
public class ShortcutModel {

    private final String name;
    private final String url;

    public ShortcutModel(JSONObject json) throws JSONException {
        name = json.getString("name");
        url = json.getString("url");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
