package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a user or group store: its type, the class that implements it and its properties.
 */
public class IdentityStoreConfig {

    private final IdentityStoreType type;
    private final String className;
    private final Map<String, String> properties;

    public IdentityStoreConfig(IdentityStoreType type, String className, Map<String, String> properties) {
        this.type = type;
        this.className = className;
        this.properties = properties == null ? new HashMap<String, String>() : properties;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("class", className == null ? "" : className);
        json.put("properties", properties);
        return json;
    }

    /** Reads a store config; the type is required and must be a known one. */
    public static IdentityStoreConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        Map<String, String> properties = new HashMap<String, String>();
        if (object.has("properties")) {
            JSONObject props = object.getJSONObject("properties");
            for (String key : props.keySet()) {
                properties.put(key, props.get(key).toString());
            }
        }
        return new IdentityStoreConfig(IdentityStoreType.valueOf(object.getString("type").toUpperCase()),
                object.optString("class", null), properties);
    }
}
