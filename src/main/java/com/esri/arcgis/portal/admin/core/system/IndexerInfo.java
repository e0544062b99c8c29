package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of the portal's indexer, a JSON object.
 */
public class IndexerInfo extends JSONObject {

    public IndexerInfo(String json) {
        super(json);
    }
}
