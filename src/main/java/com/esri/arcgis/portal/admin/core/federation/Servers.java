/*
 * Shows a list of federated servers as one JSON object whose single key is the given name, for
 * example {"servers": [...]}, each server in the form Server.toJSON gives, its password left out.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/** A list of federated servers, shown under the given name. */
public class Servers {

    private final List<Server> servers;
    private final String name;

    public Servers(List<Server> servers, String name) {
        this.servers = servers;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (Server server : servers) {
            array.put(server.toJSON());
        }
        JSONObject json = new JSONObject();
        json.put(name, array);
        return json;
    }
}
