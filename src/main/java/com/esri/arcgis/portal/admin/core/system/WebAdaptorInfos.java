/*
 * Wraps a list of web adaptors so they can be shown as one JSON object with the list under a
 * caller-chosen key.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * A list of web adaptors, shown under the given name.
 */
public class WebAdaptorInfos {

    private final List<WebAdaptor> webAdaptors;
    private final String name;

    public WebAdaptorInfos(List<WebAdaptor> webAdaptors, String name) {
        this.webAdaptors = webAdaptors;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (WebAdaptor webAdaptor : webAdaptors) {
            array.put(webAdaptor.toJSON());
        }
        JSONObject json = new JSONObject();
        // With name "webAdaptors" and one adaptor this gives {"webAdaptors":[{"id":...}]}; an
        // empty list gives an empty array.
        json.put(name, array);
        return json;
    }
}
