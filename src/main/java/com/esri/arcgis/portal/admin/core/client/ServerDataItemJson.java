package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A data item registered with a server, as the JSON it sent. */
public class ServerDataItemJson extends JSONObject {

    /** The kinds of data items. */
    public enum ItemType { folder, cloudStore, rasterStore, egdb, nosql }

    /** The kinds of data stores a data item can hold. */
    public enum DataItemStoreTypes { spatioTemporal }

    public ServerDataItemJson(String json) {
        super(json);
    }

    public String getType() {
        return optString("type");
    }

    public String getProvider() {
        return optString("provider");
    }

    public Info getInfo() {
        return new Info(optJSONObject("info"));
    }

    /** The info part of a data item. */
    public static class Info {
        private final org.json.JSONObject json;

        Info(org.json.JSONObject json) {
            this.json = json == null ? new org.json.JSONObject() : json;
        }

        public String getDsFeature() {
            return json.optString("dsFeature");
        }
    }
}
