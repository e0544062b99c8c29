package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The token settings, among them the key that tokens are signed with.
 */
public class TokenConfig extends JSONObject {

    public TokenConfig() {
        super();
    }

    public TokenConfig(String json) {
        super(json);
    }

    public String getSharedKey() {
        return optString("sharedKey", null);
    }
}
