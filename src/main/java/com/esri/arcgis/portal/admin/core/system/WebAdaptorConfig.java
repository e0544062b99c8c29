package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings shared by all web adaptors, among them the key they share with the portal.
 */
public class WebAdaptorConfig extends JSONObject {

    public WebAdaptorConfig(String json) {
        super(json);
    }

    public String getSharedKey() {
        return optString("sharedKey");
    }

    public JSONObject toJSON() {
        return this;
    }

    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(json);
    }
}
