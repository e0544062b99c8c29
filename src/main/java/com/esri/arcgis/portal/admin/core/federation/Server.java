package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server federated with the portal, held as the JSON the federation manager keeps for it. */
public class Server {

    private final JSONObject json;

    Server(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.getString("id");
    }

    JSONObject getJSON() {
        return json;
    }

    /** What the resources show: everything kept but the password. */
    public JSONObject toJSON() {
        JSONObject shown = new JSONObject(json.toString());
        shown.remove("password");
        return shown;
    }
}
