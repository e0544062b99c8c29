package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's security configuration, as the JSON it sent. */
public class ServerSecurityConfigJson extends JSONObject {

    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
