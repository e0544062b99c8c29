package com.esri.arcgis.discovery.json;

/** A JSON array on top of org.json whose nested objects are this package's JSONObject. */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return (JSONObject) JSONObject.ours(super.getJSONObject(index));
    }

    @Override
    public JSONObject optJSONObject(int index) {
        return (JSONObject) JSONObject.ours(super.optJSONObject(index));
    }
}
