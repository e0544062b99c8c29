package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The web server's certificate settings, a JSON object.
 */
public class SSLConfig extends JSONObject {

    public SSLConfig(String json) {
        super(json);
    }

    public JSONObject toJSON() {
        return this;
    }

    public static SSLConfig fromJSONString(String json) {
        return new SSLConfig(json);
    }
}
