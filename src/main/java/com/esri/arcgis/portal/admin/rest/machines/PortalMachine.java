package com.esri.arcgis.portal.admin.rest.machines;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of the portal site, known by its name.
 */
public class PortalMachine extends JSONObject {

    public PortalMachine(String json) {
        super(json);
    }

    public String getMachineName() {
        return getString("machineName");
    }

    public JSONObject toJSON() {
        return this;
    }

    public static PortalMachine fromJSONString(String json) {
        return new PortalMachine(json);
    }
}
