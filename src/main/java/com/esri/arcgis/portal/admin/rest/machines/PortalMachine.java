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

    /** Reads a machine record; the machine name is required. */
    public static PortalMachine fromJSONString(String json) {
        PortalMachine machine = new PortalMachine(json);
        if (!machine.has("machineName")) {
            throw new IllegalArgumentException("A machine record needs a machine name.");
        }
        return machine;
    }
}
