package com.esri.arcgis.discovery.json;

import java.util.ArrayList;

/** A JSON object on top of org.json whose nested objects and arrays are this package's types. */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    /** Parses the text; throws the unchecked org.json.JSONException if it is not a JSON object. */
    public JSONObject(String json) {
        super(json);
        for (String key : new ArrayList<>(keySet())) {
            super.put(key, ours(opt(key)));
        }
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return (JSONObject) ours(super.getJSONObject(key));
    }

    @Override
    public JSONArray getJSONArray(String key) {
        return (JSONArray) ours(super.getJSONArray(key));
    }

    @Override
    public JSONArray optJSONArray(String key) {
        return (JSONArray) ours(super.optJSONArray(key));
    }

    /** Returns the value with every nested org.json object or array turned into this package's type. */
    static Object ours(Object value) {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            org.json.JSONObject src = (org.json.JSONObject) value;
            JSONObject copy = new JSONObject();
            for (String key : src.keySet()) {
                copy.put(key, ours(src.opt(key)));
            }
            return copy;
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            org.json.JSONArray src = (org.json.JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                copy.put(ours(src.opt(i)));
            }
            return copy;
        }
        return value;
    }
}
