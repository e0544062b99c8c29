package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's answer about the signed-in user, as the JSON it sent. */
public class ServerRestSelfJson extends JSONObject {

    public ServerRestSelfJson(String json) {
        super(json);
    }
}
