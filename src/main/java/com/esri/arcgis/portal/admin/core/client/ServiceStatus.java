package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** The status of a server's service, as the JSON it sent. */
public class ServiceStatus extends JSONObject {

    public ServiceStatus(String json) {
        super(json);
    }
}
