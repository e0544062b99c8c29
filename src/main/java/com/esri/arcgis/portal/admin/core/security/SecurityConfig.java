/*
 * Holds the user-store and group-store settings and a properties object, and converts them to and
 * from JSON. Either store may be absent: fromJSONString leaves a missing one null and toJSON then
 * omits its key, while properties is always written.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's security settings: the user and group stores and the security properties.
 */
public class SecurityConfig {

    private IdentityStoreConfig userStoreConfig;
    private IdentityStoreConfig groupStoreConfig;
    /**
     * Starts empty, so toJSON writes "properties": {} when none were set; the getter returns this
     * live object, not a copy.
     */
    private JSONObject properties = new JSONObject();

    public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        this.userStoreConfig = userStoreConfig;
        this.groupStoreConfig = groupStoreConfig;
    }

    public IdentityStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }

    public void setUserStoreConfig(IdentityStoreConfig userStoreConfig) {
        this.userStoreConfig = userStoreConfig;
    }

    public IdentityStoreConfig getGroupStoreConfig() {
        return groupStoreConfig;
    }

    public void setGroupStoreConfig(IdentityStoreConfig groupStoreConfig) {
        this.groupStoreConfig = groupStoreConfig;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // A null store is left out rather than written as null, so fromJSONString reads it back as
        // null.
        if (userStoreConfig != null) {
            json.put("userStoreConfig", userStoreConfig.toJSON());
        }
        if (groupStoreConfig != null) {
            json.put("groupStoreConfig", groupStoreConfig.toJSON());
        }
        json.put("properties", properties);
        return json;
    }

    /** Reads the security settings; each part is optional. */
    public static SecurityConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        SecurityConfig config = new SecurityConfig(storeConfig(object, "userStoreConfig"),
                storeConfig(object, "groupStoreConfig"));
        if (object.has("properties")) {
            // Input without properties keeps the empty default.
            config.setProperties(object.getJSONObject("properties"));
        }
        return config;
    }

    private static IdentityStoreConfig storeConfig(JSONObject object, String key) {
        // The store's JSON is turned back into text and read by
        // IdentityStoreConfig.fromJSONString; a missing key gives null.
        return object.has(key) ? IdentityStoreConfig.fromJSONString(object.get(key).toString()) : null;
    }
}
