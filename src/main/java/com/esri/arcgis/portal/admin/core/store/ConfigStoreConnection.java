package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings that connect the config store to its persistence.
 */
public class ConfigStoreConnection extends JSONObject {

    /** When set, the store's loops stop after their first pass. */
    public static boolean flowSwitch;

    public ConfigStoreConnection(String json) {
        super(json);
    }
}
