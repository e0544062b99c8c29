package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Where the portal finds its licence manager, a JSON object.
 */
public class LicenseManagerInfo extends JSONObject {

    public LicenseManagerInfo(String json) {
        super(json);
    }

    public JSONObject toJSON() {
        return this;
    }

    public static LicenseManagerInfo fromJSONString(String json) {
        return new LicenseManagerInfo(json);
    }
}
