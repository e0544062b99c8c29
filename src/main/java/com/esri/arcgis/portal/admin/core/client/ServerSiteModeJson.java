package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server site's mode, as the JSON it sent. */
public class ServerSiteModeJson extends JSONObject {

    public ServerSiteModeJson(String json) {
        super(json);
    }
}
