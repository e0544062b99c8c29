package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The portal's system properties, a JSON object of settings.
 */
public class SystemProperties extends JSONObject {

    public SystemProperties(String json) {
        super(json);
    }
}
